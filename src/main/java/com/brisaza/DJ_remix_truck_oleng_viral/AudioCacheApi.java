/*
 * Screens hold this interface, got from AudioCacheService's binder, instead of the service itself.
 * Audioplayer_Activity sets the current file and the StatusListener once connected, then looks
 * items up by track URL to label rows, start, cancel or delete downloads, and find cached files to
 * play.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

/**
 * The calls a screen makes on the audio cache through the binder of AudioCacheService.
 */
public interface AudioCacheApi {

	/**
	 * Told about every status change of an item of the current cache
	 */
	interface StatusListener {
		void onStatusChanged(String file, CacheItem.Status status);
	}

	boolean downloadFile(String url);

	void cancelDownload(String url);

	boolean deleteCachedFile(String url);

	void setCurrentFile(String filename);

	/**
	 * The screen pairs this with getCachedPath: it asks for a path only once isCached is true.
	 */
	boolean isCached(String url);

	String getCachedPath(String url);

	CacheItem getCacheItem(String key);

	void setItemState(String item, CacheItem.Status status);

	void setItemStateAt(String item, int position, CacheItem.Status status);

	void setItemFlag(String item, boolean flag);

	void setItemLength(String item, int length);

	/**
	 * Sets the optional listener which is also told about every status change of the current cache
	 * @param listener the listener, or null to remove it
	 */
	void setStatusListener(StatusListener listener);
}
