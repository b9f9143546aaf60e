/*
 * Launches Audioplayer_Activity through Host, which binds it to the same AudioCacheService
 * instance Host runs. The tests check the track list, each row's Download/Delete button, playback
 * started by tapping a row and stopped by the Play/Stop button, and the grid's column count. A
 * test that needs a known track writes a one-track playlist to the activity's playlist file before
 * launch, since the screen loads it from there.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_ActivityTest {

	private Host host;
	/**
	 * The track list of the screen under test, set at launch and read by action().
	 */
	private RecyclerView list;

	@Before
	public void setUp() {
		host = new Host();
	}

	/**
	 * Saves the screen's playlist with one track, then launches the screen, which loads it
	 */
	private Audioplayer_Activity launchWithTrack(String url) throws Exception {
		Playlist playlist = new Playlist("test", "Test");
		playlist.tracks.add(new AudioItem(url, "Track", "One track", "audio/mpeg"));
		new Playlist.PlaylistStore(playlist).write(host.app, Audioplayer_Activity.PLAYLIST_FILENAME);
		Audioplayer_Activity screen = host.launch(Audioplayer_Activity.class);
		list = (RecyclerView)screen.findViewById(R.id.track_list);
		// Waits for the row and for its button to become enabled before any test clicks it.
		host.until(() -> list.getChildCount() == 1 && action().isEnabled());
		return screen;
	}

	private Button action() {
		return (Button)list.getChildAt(0).findViewById(R.id.track_action);
	}

	@Test
	public void theListShowsThePlaylistExpandedFromTheTrackData() {
		Audioplayer_Activity screen = host.launch(Audioplayer_Activity.class);
		list = (RecyclerView)screen.findViewById(R.id.track_list);
		// With no saved playlist, the list is built from the titles resource, one row per title.
		String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
		host.until(() -> list.getChildCount() == titles.length);
		assertEquals(titles[2], ((TextView)list.getChildAt(2).findViewById(R.id.track_title)).getText().toString());
		assertEquals("Download", action().getText().toString());
		// The screen then saves that playlist to its file.
		host.until(() -> host.app.getFileStreamPath(Audioplayer_Activity.PLAYLIST_FILENAME).exists());
	}

	@Test
	public void aRowButtonDownloadsItsTrackThenDeletesIt() throws Exception {
		// A server of its own serves the one track.
		String url = Host.serve(Collections.singletonMap("/t.mp3", new String[] {"audio/mpeg", "ID3 t"})) + "t.mp3";
		Audioplayer_Activity screen = launchWithTrack(url);
		// Downloads; the label turns to Delete once the file is cached.
		action().performClick();
		host.until(() -> "Delete".equals(action().getText().toString()));
		File file = new File(screen.audioCache.getCachedPath(url));
		assertTrue(file.exists());

		// The same button now deletes, and the label returns to Download.
		action().performClick();
		host.until(() -> "Download".equals(action().getText().toString()));
		assertFalse(file.exists());
	}

	@Test
	public void aTapOnARowPlaysItsTrackAndStopStops() throws Exception {
		// Media info lets the shadow player prepare this URL without a server.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/tap.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Audioplayer_Activity screen = launchWithTrack("http://localhost/tap.mp3");
		Button play = (Button)screen.findViewById(R.id.play_button);
		// Play starts disabled, while no track plays.
		assertFalse(play.isEnabled());
		// A tap on the row plays track 0 and turns the Play button into Stop.
		list.getChildAt(0).performClick();
		host.until(() -> AudioService.getPlayingIndex() == 0 && "Stop".equals(play.getText().toString()));
		// While a track plays, the button stops playback and the playing index returns to -1.
		play.performClick();
		host.until(() -> AudioService.getPlayingIndex() == -1 && "Play".equals(play.getText().toString()));
	}

	@Test
	@Config(qualifiers = "w540dp-h960dp-xhdpi")
	public void theColumnCountFollowsTheWidth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		recyclerView.setLayoutManager(layoutManager);
		activity.setContentView(recyclerView);
		ShadowLooper.idleMainLooper();
		// 540 dp at xhdpi, 2 px per dp, gives 1080 px; with a base width of 720, the manager built
		// with 2 settles on 3 columns.
		assertEquals(1080, recyclerView.getWidth());
		assertEquals(720, DisplayHelper.getBaseWidth(activity));
		assertEquals(3, layoutManager.getSpanCount());

		// detached and attached again, the list keeps its column count
		for(int i = 0; i < 2; i++) {
			activity.setContentView(new View(activity));
			activity.setContentView(recyclerView);
			ShadowLooper.idleMainLooper();
			assertEquals(3, layoutManager.getSpanCount());
		}
	}
}
