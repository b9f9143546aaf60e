/*
 * Runs the app's launch against a files folder that lasts between runs: the folder is copied into
 * the Robolectric app before the screen starts and copied back after the output is written. The
 * copy in must come first so the screen finds the playlist files saved by earlier runs.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's start: launches the launcher screen (or, with -Dscreen=second, the second screen) with
 * Robolectric as the device, doing only Android's part, prints the rows it shows and writes
 * target/screen.png. The app's files folder is kept in target/device between runs, as a device
 * keeps it. Run it with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	/**
	 * Copies recursively and overwrites files of the same name, but never deletes target files
	 * missing from the source. A missing source folder makes listFiles return null, so only the
	 * target folder is created.
	 */
	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		File[] files = from.listFiles();
		for(int i = 0; files != null && i < files.length; i++) {
			if(files[i].isDirectory()) {
				copy(files[i], new File(to, files[i].getName()));
			}
			else {
				Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	@Test
	public void start() throws Exception {
		Host host = new Host();
		File device = new File("target/device/files");
		copy(device, host.app.getFilesDir());
		// Only the exact value "second" selects the other screen; any other value, or none,
		// launches Audioplayer_Activity.
		Class<? extends Activity> type = "second".equals(System.getProperty("screen"))
				? Audioplayer_1596080989_bd77dc728f.class : Audioplayer_Activity.class;
		Activity screen = host.launch(type);
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.track_list);
		// Waits for rows and also for the status to move past EXPANDED, so the status printed
		// below is the one that follows expanding.
		host.until(() -> list.getChildCount() > 0 && Audioplayer_1596080989_bd77dc728f_PlaylistManager.readStatus(host.app) != PlaylistStatus.EXPANDED);

		System.out.println(screen.getTitle() + ": playlist " + Audioplayer_1596080989_bd77dc728f_PlaylistManager.readStatus(host.app));
		for(int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + ((TextView)row.findViewById(R.id.track_title)).getText() + " - "
					+ ((TextView)row.findViewById(R.id.track_description)).getText() + " ["
					+ ((TextView)row.findViewById(R.id.track_action)).getText() + "]");
		}
		View window = screen.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode lets draw
		// paint real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try(OutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		copy(host.app.getFilesDir(), device);
	}
}
