/*
 * An IntentService that handles download requests one at a time on its worker thread. Each request
 * names a source URL, a target path, a timestamp and options in its extras. The body is streamed
 * into a part file and renamed onto the target when complete. Every status broadcast copies all of
 * the request's extras, so a listener can tell which request it belongs to. A cancel Intent is
 * recorded on the main thread in a shared map that the worker checks before each buffer read.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to a path at a time, on its own thread, and reports through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carrying the extras it was started with. A
 * download is written to a part file that is renamed when complete, so a failed or cancelled one
 * leaves no file at its path.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.brisaza.DJ_remix_truck_oleng_viral.FileDownloader.";
	/**
	 * The action of an Intent that cancels every download of its FROM_URI extra stamped at or
	 * before its TIMESTAMP extra.
	 */
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA = "com.brisaza.DJ_remix_truck_oleng_viral.extra.";

	/**
	 * The time of the latest cancel of each URL; downloads asked for before it are cancelled
	 */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	private LocalBroadcastManager localBroadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * CANCEL is taken here, on the main thread, so that it reaches the download that is running;
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String url = intent.getStringExtra(EXTRA + "FROM_URI");
			if(url != null) {
				// Without a TIMESTAMP extra the cancel time is now, which catches every request
				// for that URL stamped up to this moment. A later cancel replaces an earlier one.
				cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String url, long timestamp) {
		Long cancelTime = cancelTimes.get(url);
		// A request counts as cancelled when its timestamp is not after the URL's cancel time. For
		// example, a cancel at 2000 stops requests stamped 1500 or 2000 but not 2500. A request
		// without a TIMESTAMP has 0, so any cancel of its URL stops it.
		return cancelTime != null && cancelTime >= timestamp;
	}

	private void broadcast(Intent request, String status, String errorMessage) {
		Intent intent = new Intent(PREFIX + "broadcast." + status);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets a receiver match the status to the FROM_URI, TO_PATH
		// or any other extra it set.
		intent.putExtras(request.getExtras());
		if(errorMessage != null) {
			intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL Intent has already been recorded in onStartCommand, so nothing is left to do
		// here.
		if(intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		if(fromUri == null || toPath == null || toPath.length() == 0) {
			broadcast(intent, "ERROR", "Nothing to download");
			return;
		}
		// A cancel that arrived while this request waited in the queue stops it before any network
		// work.
		if(isCancelled(fromUri, timestamp)) {
			broadcast(intent, "CANCELLED", null);
			return;
		}
		File file = new File(toPath);
		// An existing target file counts as already downloaded unless OVERWRITE is set.
		if(file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcast(intent, "DOWNLOADED", null);
			return;
		}
		broadcast(intent, "DOWNLOADING", null);
		// Data goes to a sibling part file, so the target path only appears once the copy is
		// complete.
		File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if(acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int responseCode = connection.getResponseCode();
			if(responseCode != HttpURLConnection.HTTP_OK) {
				broadcast(intent, "ERROR", "HTTP " + responseCode + " " + fromUri);
				return;
			}
			// Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", and a
			// missing Content-Type gives an empty string.
			String mimeType = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if(unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				broadcast(intent, "ERROR", "Unacceptable type " + mimeType + " " + fromUri);
				return;
			}
			// An unknown length of -1 becomes 0. The PROGRESS total uses max(total, read), so it
			// never falls below the bytes already read.
			long total = Math.max(connection.getContentLength(), 0);
			long read = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[16384];
				// The cancel check runs before each read, so a cancel stops the copy within one
				// 16384-byte buffer. The loop also ends when read returns -1 at the end of the
				// body.
				for(int n; !(cancelled = isCancelled(fromUri, timestamp)) && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					read += n;
					// Progress goes out at most every 250 ms, and because lastProgress starts at
					// 0, the first buffer always reports.
					if(System.currentTimeMillis() - lastProgress >= 250) {
						lastProgress = System.currentTimeMillis();
						Intent progress = new Intent(PREFIX + "broadcast.PROGRESS");
						progress.addCategory(Intent.CATEGORY_DEFAULT);
						progress.putExtras(intent.getExtras());
						progress.putExtra(EXTRA + "PROGRESS_BYTES", read);
						progress.putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, read));
						localBroadcastManager.sendBroadcast(progress);
					}
				}
			}
			// Both streams are closed by this point, so the part file is complete before the
			// rename.
			if(cancelled) {
				broadcast(intent, "CANCELLED", null);
			}
			else if(partFile.renameTo(file)) {
				broadcast(intent, "DOWNLOADED", null);
			}
			else {
				broadcast(intent, "ERROR", "Unable to write " + toPath);
			}
		}
		catch(IOException e) {
			// Failures to connect, read or write, timeouts included, end as ERROR, using the
			// exception's message when it has one and its string otherwise.
			broadcast(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
		}
		finally {
			// After a successful rename the part file no longer exists. This delete only clears
			// what an HTTP error, type error, cancel or exception left behind.
			partFile.delete();
			if(connection != null) {
				connection.disconnect();
			}
		}
	}
}
