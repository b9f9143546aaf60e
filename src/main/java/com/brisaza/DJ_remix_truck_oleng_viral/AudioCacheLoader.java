/*
 * Runs on the IntentService worker thread, one intent at a time, so the cache file is read off the
 * main thread. The map it reads is handed to AudioCacheService.putCache, and listeners learn the
 * outcome only from the local broadcast, whose action ends in the result word.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME into a map that it puts into AudioCacheService's caches, then
 * broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. Each broadcast carries FILENAME and
 * MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME = "com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.brisaza.DJ_remix_truck_oleng_viral.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename, AudioCacheService.getDefaultCacheSize()));
			result = "LOADED";
		}
		catch(FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch(Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent outIntent = new Intent("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheLoader.broadcast." + result);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_FILENAME, filename);
		// Passed through unchanged, false when absent; this service does not act on it.
		outIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
	}
}
