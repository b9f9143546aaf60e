/*
 * Saves only a cache that AudioCacheService already holds in memory. The file is written on the
 * IntentService worker thread, and the outcome goes back by local broadcast.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache that AudioCacheService holds in memory under FILENAME to that file, and
 * broadcasts SAVED or ERROR with FILENAME. It runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Moved to the foreground as soon as it is created, before any intent is handled.
		startInForeground(this);
	}

	/**
	 * Starts a helper service of the audio cache in the foreground, on AudioCacheService's channel
	 */
	static void startInForeground(Service service) {
		// The notification id comes from resources and is the same for every helper that calls
		// this, so the helpers share one notification.
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// With no cache in memory under that name there is nothing to save, and ERROR is
		// broadcast; a write failure is logged and reported the same way.
		if(cache != null) {
			try {
				cache.write(this, filename);
				result = "SAVED";
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		Intent outIntent = new Intent("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheSaver.broadcast." + result);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
	}
}
