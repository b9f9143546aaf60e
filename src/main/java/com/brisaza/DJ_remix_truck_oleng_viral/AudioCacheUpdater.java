/*
 * Records a finished download on a worker thread, in the foreground, whether or not the cache is
 * loaded. When AudioCacheService holds the cache in memory, that copy is changed, so its status
 * listener hears of it. Otherwise the file is read, or started empty, then changed and written
 * back without being handed to the service.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache of AUDIO_CACHE_FILENAME (the copy in
 * memory if AudioCacheService holds one, else the file) and saves that file. Broadcasts SAVED or
 * ERROR with the extras it was given. It runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = "com.brisaza.DJ_remix_truck_oleng_viral.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored, and nothing is broadcast.
		if(!"com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result = "ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if(cache == null) {
				try {
					cache = AudioCacheMap.read(this, filename, AudioCacheService.getDefaultCacheSize());
				}
				catch(FileNotFoundException e) {
					// No file yet: start an empty cache of the default size, which write then
					// creates. Other read errors reach the outer catch and give ERROR.
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Only the last part of PATH is kept, and getCachedPath joins it with the cache
			// folder, so the file is found only if PATH lies in that folder.
			cache.setItemFilename(key, new File(path).getName());
			cache.setItemFlag(key, true);
			// Set last, so a status listener told of DOWNLOADED already sees the file name and the
			// flag.
			cache.setItemState(key, CacheItem.Status.DOWNLOADED);
			cache.write(this, filename);
			result = "SAVED";
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		Intent outIntent = new Intent("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheUpdater.broadcast." + result);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// All incoming extras are echoed, so the receiver gets KEY and PATH back.
		outIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
	}
}
