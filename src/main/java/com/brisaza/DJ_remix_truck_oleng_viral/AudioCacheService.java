package com.brisaza.DJ_remix_truck_oleng_viral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This Service maintains audio caches. Each cache is associated with a filename, and
 * AudioCacheService keeps an index of the caches held in memory. One cache is current at a time;
 * downloads, saving and loading are handed to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services, whose results arrive as local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * The name of the SharedPreferences used by this service
	 */
	private static final String AUDIOCACHESERVICE_PREFERENCES_KEY = "AudioCacheService";
	/**
	 * This key prefix is used to indicate that the specified cache file is unavailable
	 */
	private static final String AUDIOCACHESERVICE_PREFERENCES_KEY_UNAVAILABLE = "notfound_";

	//--- MEMBER OBJECTS ---
	/**
	 * The broadcast receiver listening for status messages from the file downloader
	 */
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * The broadcast receiver listening for status messages from the cache saver
	 */
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * The broadcast receiver listening for status messages from the cache loader
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * The broadcast receiver listening for status messages from the cache updater
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * The notification builder used when this service needs to be in the foreground
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * The notification manager used when this service needs to be in the foreground
	 */
	private NotificationManager notificationManager;
	/**
	 * The caches held in memory, by filename
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	//--- MEMBER VARIABLES ---
	/**
	 * The URLs of all elements that we are currently waiting to download
	 */
	private Set<String> pendingUrls;
	/**
	 * The name of the file that is currently having its cache saved
	 */
	private String savingFilename;
	/**
	 * The name of the file that is currently being loaded
	 */
	private String loadingFilename;
	/**
	 * The name of the cache file that is queued to be loaded once the current save has finished
	 */
	private String queuedFilename = "";
	/**
	 * The filename of the current cache
	 */
	private String currentFilename = "";
	/**
	 * The number of foreground jobs in progress
	 */
	private int activeDownloads;
	/**
	 * The timestamp of the last change made to the current cache
	 */
	private long lastChangeTime;
	/**
	 * The timestamp of the last change that was saved successfully
	 */
	private long lastSaveTime;
	/**
	 * The timestamp at which the save now in progress began
	 */
	private long saveStartTime;
	/**
	 * An optional listener which is also told about every status change of the current cache
	 */
	private AudioCacheApi.StatusListener externalListener;

	/**
	 * Sends a broadcast when a cache item was deleted or could not be deleted
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		// This listener is declared above currentCache on purpose. Field initializers run in
		// textual order, so moving it below would hand a null delete listener to the initial
		// cache.
		@Override
		public void onDeleteResult(String file, String key, boolean deleted) {
			if(deleted) {
				broadcastDeleted(file, key);
			}
			else {
				broadcastErrorFor(file, getString(R.string.unable_to_delete_file, key));
			}
		}
	};
	/**
	 * The cache that is currently loaded in memory
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * A listener attached to the cache which records the time of each change and broadcasts it
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String file, CacheItem.Status status) {
			// Every status change counts as an unsaved change. The status is broadcast by its enum
			// name.
			lastChangeTime = System.currentTimeMillis();
			Intent statusChanged = new Intent();
			statusChanged.setAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.broadcast.STATUS_CHANGE");
			statusChanged.addCategory(Intent.CATEGORY_DEFAULT);
			statusChanged.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.STATUS", status.name());
			statusChanged.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILE", file);
			localBroadcastManager.sendBroadcast(statusChanged);
			// The external listener is told after the local broadcast has been sent.
			if(externalListener != null) {
				externalListener.onStatusChanged(file, status);
			}
		}
	};
	/**
	 * The LocalBroadcastManager used to send/receive asynchronous messages from the audio cache
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Returns the default size for the cache
	 * @return the default size for the cache (1024)
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Puts an AudioCacheMap into the set of cache maps that are held in memory
	 * @param filename the filename associated with the cache
	 * @param cache the cache to put, or null to remove the cache for the filename
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		// Null or empty filenames are ignored. The map is static and concurrent, so entries
		// outlive any one service instance. A null cache removes the entry.
		if(filename != null && filename.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(cacheMaps != null) {
				if(cache != null) {
					cacheMaps.put(filename, cache);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Gets a cache from memory (if it exists)
	 * @param filename the filename associated with the cache
	 * @return the cache (if it exists), otherwise null
	 */
	public static AudioCacheMap getCache(String filename) {
		// Returns null for null or empty filenames, and before anything has been put.
		if(filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Marks that a cache file is unavailable
	 * @param context the context to use
	 * @param filename the filename to mark unavailable
	 */
	private static void markNotFound(Context context, String filename) {
		// The flag is stored under "notfound_" plus the filename, so "songs.cache" gives
		// "notfound_songs.cache". apply writes it to disk asynchronously.
		if(filename != null && filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences(AUDIOCACHESERVICE_PREFERENCES_KEY, 0);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putBoolean(AUDIOCACHESERVICE_PREFERENCES_KEY_UNAVAILABLE + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Counts a new foreground job and starts this service in the foreground.
	 * @param notification the notification to show while in the foreground
	 */
	private void startForegroundNotification(Notification notification) {
		// Every call increments the counter. Repeated calls reuse the same notification id, so the
		// shown notification is replaced rather than added.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Starts an AudioCacheSaver to save the cache with the specified filename
	 * @param filename the name of the file to save (if not empty)
	 * @param whichCache the cache to save (if specified)
	 */
	private void startSaver(String filename, AudioCacheMap whichCache) {
		// Only the filename travels in the intent; the cache itself is put into the static
		// cacheMaps under that filename before the saver starts. A request for a file whose save
		// is still outstanding is dropped rather than queued. Any result from the saver clears
		// savingFilename.
		if(filename != null && filename.length() > 0 && whichCache != null && !filename.equals(savingFilename)) {
			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, whichCache);
			serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			// On Android 8.0 and later, ContextCompat.startForegroundService requires the started
			// service to call startForeground promptly.
			ContextCompat.startForegroundService(this, serviceIntent);
		}
	}

	/**
	 * Switches the current cache
	 * @param filename the filename to set as current
	 * @param preserveCache true if the items of the current cache should be merged into the new one
	 */
	private void switchCache(String filename, boolean preserveCache) {
		// A cache not in memory is replaced by an empty placeholder that becomes current at once,
		// and its contents come from the loader. The LOADED broadcast calls back here with
		// preserveCache true.
		AudioCacheMap cacheMap = getCache(filename);
		if(cacheMap == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			currentCache.statusListener = statusListener;
			putCache(filename, currentCache);
			startLoader(filename);
		}
		else {
			// Maps taken from memory may have had their listeners detached in onDestroy, so both
			// are set again before the map becomes current.
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = statusListener;
			// The identity check keeps a cache from being merged into itself when the registered
			// map is already current.
			if(preserveCache && currentCache != null && cacheMap != currentCache) {
				cacheMap.mergeFrom(currentCache);
			}
			currentCache = cacheMap;
		}
		// currentFilename changes even while the load is still running, which is what lets the
		// LOADED handler accept the result for this file.
		currentFilename = filename;
	}

	/**
	 * Saves this cache, but only if it is newer than any previously-saved data
	 */
	private void saveIfModified() {
		// This writes currentCache under currentFilename. startSaver skips the request while
		// currentFilename is empty.
		if(hasUnsavedChanges()) {
			startSaver(currentFilename, currentCache);
		}
	}

	/**
	 * Sends a broadcast indicating that the requested file is already in the cache
	 * @param fromUri the URI that is already in the cache
	 * @param toPath the path to the requested file
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FROM_URI", fromUri);
		intent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns true if the current cache has unsaved changes
	 * @return true if the current cache has unsaved changes
	 */
	private boolean hasUnsavedChanges() {
		// Both times start at 0, so a cache with no recorded change never counts as modified.
		// statusListener and the loader receiver advance lastChangeTime.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Gets the notification builder for this cache service. Creates one if it needs it.
	 * @return the notification builder for this cache service
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			// The "audio_cache" id must match the channel created in onCreate. The builder is
			// reused, so a value set for one notification, such as progress, carries into the next
			// build unless it is set again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Saves the cache
	 * @param filename the name of the cache file
	 */
	private void saveCache(String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * Adds a pending download URL to the set
	 * @param url the URL to add
	 */
	private void addPendingUrl(String url) {
		if(pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Starts an AudioCacheLoader to load the cache with the specified filename
	 * @param filename the name of the file to load (if not empty)
	 */
	void startLoader(String filename) {
		// A repeated request for the file already loading is dropped. loadingFilename is cleared
		// when the loader reports LOADED for the current file, CANCELLED, or an error for a plain
		// load.
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(serviceIntent);
			// Starting the queued file here satisfies the queue.
			if(filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	/**
	 * Sets the length of the specified item in the cache
	 * @param item the name of the item whose length to set
	 * @param length the length to set
	 */
	public void setItemLength(String item, int length) {
		// After onDestroy, currentCache is null and these setters do nothing.
		if(currentCache != null) {
			currentCache.setItemLength(item, length);
		}
	}

	/**
	 * Sets the state (with position) of the specified item in the cache
	 * @param item the name of the item whose state to set
	 * @param position the position to set the state
	 * @param status the state to set
	 */
	public void setItemStateAt(String item, int position, CacheItem.Status status) {
		if(currentCache != null) {
			currentCache.setItemStateAt(item, position, status);
		}
	}

	/**
	 * Sets the state of the specified item in the cache
	 * @param item the name of the item whose state to set
	 * @param status the state to set
	 */
	public void setItemState(String item, CacheItem.Status status) {
		if(currentCache != null) {
			currentCache.setItemState(item, status);
		}
	}

	/**
	 * Sends a broadcast indicating that the requested file has been downloaded
	 * @param fromUri the URI that was downloaded
	 * @param toPath the path to the requested file
	 */
	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FROM_URI", fromUri);
		intent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets the optional listener which is also told about every status change of the current cache
	 * @param listener the listener, or null to remove it
	 */
	public void setStatusListener(AudioCacheApi.StatusListener listener) {
		externalListener = listener;
	}

	/**
	 * Sets the flag of the specified item in the cache
	 * @param item the name of the item whose flag to set
	 * @param flag the flag value to set
	 */
	public void setItemFlag(String item, boolean flag) {
		if(currentCache != null) {
			currentCache.setItemFlag(item, flag);
		}
	}

	//--- EXPOSED BROADCASTER HANDLERS ---
	/**
	 * Downloads a file into the cache (if not already in cache). Broadcasts ALREADY_IN_CACHE if in
	 * the cache, else DOWNLOADING when started.
	 * @param url the URI to download from
	 * @param overwriteIfFound true if the file should still be downloaded if it already exists in the cache
	 * @param autoplay whether to autoplay the downloaded file or not
	 * @param autoplayIntent the intent to start once the download is complete, for autoplay
	 * @return true if the file is already cached, already pending or its download was started, else false
	 */
	public boolean download(String url, boolean overwriteIfFound, boolean autoplay, PendingIntent autoplayIntent) {
		//a download for this URL is already pending
		if(isPending(url)) {
			// A URL that is already pending returns before the foreground notification, so it does
			// not add to activeDownloads.
			return true;
		}
		if(currentCache != null && url != null && url.length() > 0) {
			//unless overwriting, report a file that is already in the cache
			if(!overwriteIfFound && currentCache.isCached(url)) {
				String cachedPath = currentCache.getCachedPath(url);
				// An isCached entry alone is not enough: when its file is gone from disk, the
				// method falls through and downloads again.
				if(new File(cachedPath).exists()) {
					currentCache.setItemState(url, CacheItem.Status.READY);
					broadcastAlreadyInCache(url, cachedPath);
					return true;
				}
			}
			// When offline, nothing is queued, the item's state is left as it was, and the method
			// returns false.
			if(ConnectivityUtil.isAvailable()) {
				//starts this service in the foreground
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				startForegroundNotification(notification);
				currentCache.setItemState(url, CacheItem.Status.QUEUED);
				File audioCacheFolder = new File(currentCache.getDirectory());
				audioCacheFolder.mkdirs();
				String cacheFilename = currentCache.createCacheFilename(url);
				currentCache.setItemFilename(url, cacheFilename);
				Intent serviceIntent = new Intent(this, FileDownloader.class);
				serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FROM_URI", url);
				serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.TO_PATH", currentCache.getCachedPath(url));
				serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.ACCEPT_HEADER", "audio/*");
				serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.AUTOPLAY", autoplay);
				// This tags the download with the cache that is current now. On completion the
				// downloader receiver compares it with currentFilename and hands downloads for
				// other files to AudioCacheUpdater.
				serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.AUDIO_CACHE_FILENAME", currentFilename);
				serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) {
					serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader is always told not to overwrite. overwriteIfFound only decides
				// whether the cached-file check above is skipped.
				serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				serviceIntent.putStringArrayListExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(serviceIntent);
				// The URL is marked pending only once the downloader has been started.
				addPendingUrl(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the directory containing cached files
	 * @return the directory containing cached files, or empty if not set
	 */
	public String getCacheDirectory() {
		if(currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}

	/**
	 * Sends a broadcast indicating that the requested file has been deleted from the cache
	 * @param fromUri the URI that was deleted
	 * @param toPath the path to the deleted file
	 */
	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FROM_URI", fromUri);
		intent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a broadcast indicating an error, without a message
	 */
	void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILE", "");
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Requests that the specified cache be loaded, merged into the current cache and deleted,
	 * unless it is the current cache or was marked unavailable.
	 * @param filename the filename of the cache to load
	 */
	public void requestLoad(String filename) {
		// filename must not be null, and an empty name does nothing.
		if(filename.length() > 0) {
			boolean fileUnavailable = false;
			if(filename.length() > 0) {
				SharedPreferences settings = getSharedPreferences(AUDIOCACHESERVICE_PREFERENCES_KEY, 0);
				if(settings != null) {
					// A file marked by markNotFound is skipped. So is the current file, which
					// would otherwise be merged into itself.
					fileUnavailable = settings.getBoolean(AUDIOCACHESERVICE_PREFERENCES_KEY_UNAVAILABLE + filename, false);
				}
			}
			// The loader is started directly rather than through startLoader, so loadingFilename
			// and its duplicate check are bypassed.
			if(!fileUnavailable && !filename.equals(currentFilename)) {
				Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
				serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME", filename);
				serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.MERGE_AND_DELETE", true);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Sends a broadcast indicating an error for the specified file
	 * @param fromUri the URI the error is about
	 * @param errorMessage the error message
	 */
	void broadcastErrorFor(String fromUri, String errorMessage) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Sets the filename of the file which is currently considered "current", saving the previous
	 * cache first
	 * @param filename the filename of the file to set
	 */
	public void setCurrentFile(String filename) {
		// filename must not be null. Setting the file that is already current does nothing.
		if(filename.length() > 0) {
			if(currentCache != null) {
				if(filename.equals(currentFilename)) {
					return;
				}
				// On the first call there is no previous file to save, so the items of the startup
				// cache are merged into the new one instead of being lost.
				if(currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				// The old cache stays registered under its filename, so switching back finds it in
				// memory instead of loading it again.
				putCache(currentFilename, currentCache);
				saveCache(currentFilename);
			}
			// This is also reached when currentCache is null after onDestroy; switchCache then
			// builds or reuses a cache without merging.
			switchCache(filename, false);
		}
	}

	/**
	 * Returns true if the specified URL is pending download
	 * @param url the URL to check
	 * @return true if pending, else false
	 */
	boolean isPending(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	/**
	 * Downloads a file into the cache (if not already in cache). Broadcasts ALREADY_IN_CACHE if in
	 * the cache, else DOWNLOADING when started.
	 * @param url the URI to download from
	 * @return true if the file is already cached, already pending or its download was started, else false
	 */
	public boolean downloadFile(String url) {
		return download(url, false, false, null);
	}

	/**
	 * Cancels a queued or ongoing download
	 * @param url the URL of the download to cancel
	 */
	public void cancelDownload(String url) {
		if(currentCache != null && url != null && url.length() > 0) {
			CacheItem.Status cacheItemStatus = currentCache.getItemState(url);
			// Only queued or running downloads can be cancelled. The item's state changes when the
			// downloader broadcasts CANCELLED.
			if(cacheItemStatus == CacheItem.Status.QUEUED || cacheItemStatus == CacheItem.Status.DOWNLOADING) {
				Intent serviceIntent = new Intent("com.brisaza.DJ_remix_truck_oleng_viral.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FROM_URI", url);
				serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.TIMESTAMP", System.currentTimeMillis());
				serviceIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Deletes the specified file from the cache, if it is in the cache. Broadcasts DELETED when
	 * successfully deleted, else ERROR.
	 *
	 * @param url the URI of the file to delete
	 * @return true if the item was in the cache and its deletion was handled
	 */
	public boolean deleteCachedFile(String url) {
		if(currentCache != null && url != null && url.length() > 0) {
			if(currentCache.isCached(url)) {
				final String key = currentCache.getCachedPath(url);
				// Returns true whenever the URL is cached, even before the asynchronous deletion
				// finishes or when the path is empty. The outcome arrives as DELETED or ERROR.
				if (key != null && key.length() > 0) {
					File fullyCachedFile = new File(key);
					if (fullyCachedFile.exists()) {
						FileCheckTask fileCheckTask = new FileCheckTask(new FileCheckTask.FileCheckCallback() {
							@Override
							public void onComplete(boolean deleted) {
								if (deleted) {
									// A deleted item keeps its entry, with the flag cleared and
									// state READY.
									currentCache.setItemFlag(url, false);
									currentCache.setItemState(url, CacheItem.Status.READY);
									broadcastDeleted(url, key);
								} else {
									broadcastErrorFor(url, getString(R.string.unable_to_delete_file, key));
								}
							}
						});
						fileCheckTask.execute(key);
					} else {
						// The file is already gone, so the item is reset directly and nothing is
						// broadcast.
						currentCache.setItemFlag(url, false);
						currentCache.setItemState(url, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the cache item for the specified key, if it exists in the map
	 * @param key the key of the cache item to get
	 * @return the cache item for the specified key, or the empty cache item if there is no cache
	 */
	public CacheItem getCacheItem(String key) {
		if(currentCache != null) {
			return currentCache.getItem(key);
		}
		// After onDestroy, the empty item is returned rather than null.
		return CacheItem.empty();
	}

	/**
	 * Checks the specified URL against the items of the current cache
	 * @param url the URL to check
	 * @return the result of the current cache, or false if there is no cache
	 */
	public boolean isDownloaded(String url) {
		if(currentCache != null) {
			return currentCache.hasItem(url);
		}
		return false;
	}

	/**
	 * Returns true if the specified URL is cached
	 * @param url the URL to check
	 * @return true if in cache, else false
	 */
	public boolean isCached(String url) {
		if(currentCache != null) {
			return currentCache.isCached(url);
		}
		return false;
	}

	/**
	 * Gets the path to a cached URL
	 * @param url the URL to use
	 * @return the path to the cached URL (may be blank)
	 */
	public String getCachedPath(String url) {
		if(currentCache != null) {
			return currentCache.getCachedPath(url);
		}
		return "";
	}

	/**
	 * Gets the cached filename for the specified URL
	 * @param url the URL to use
	 * @return the cached filename for the specified URL
	 */
	public String getCachedFileName(String url) {
		if(currentCache != null) {
			return currentCache.getCachedFileName(url);
		}
		return "";
	}

	/**
	 * Sends a broadcast indicating that the requested cache has been loaded
	 * @param filename the filename of the cache
	 */
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a broadcast indicating that loading or saving the specified cache was cancelled
	 * @param filename the filename of the cache
	 */
	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityUtil.init(this);
		AudioCacheMap.setDirectory(new File(getFilesDir(), "audio"));

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8.0 and later show no notification without a channel. IMPORTANCE_LOW keeps the
		// download notification silent, and the id matches the builder's.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		//create the cache map if we are starting up
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// The statusListener field is initialized after currentCache, so the cache built by the
		// field initializer starts without it. It is attached here, and later caches get it in
		// switchCache or in the loader receiver.
		currentCache.statusListener = statusListener;

		//listen for broadcasts from the file downloader
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brisaza.DJ_remix_truck_oleng_viral.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.brisaza.DJ_remix_truck_oleng_viral.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.brisaza.DJ_remix_truck_oleng_viral.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.brisaza.DJ_remix_truck_oleng_viral.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.brisaza.DJ_remix_truck_oleng_viral.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		//listen for broadcasts from the cache saver
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		//listen for broadcasts from the cache loader
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		//listen for broadcasts from the cache updater
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	//--- SERVICE LOGIC ---
	@Override
	public void onDestroy() {
		// Receivers are unregistered before currentCache is cleared, which keeps currentCache
		// non-null inside every onReceive below. It also means this instance does not handle the
		// result of the save started by saveIfModified here.
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfModified();
		// Cache maps stay in the static cacheMaps after the service is destroyed, so the
		// listeners, which refer to this instance, are detached. switchCache and the loader
		// receiver attach them again when a map is reused.
		if(currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If we get killed, after returning from here, do not restart
		String action = intent.getAction();
		if (action.equals("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.action.START")) {
			//nothing to do here; call to start has already initialized this service
		}
		else if (action.equals("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.action.SAVE_CACHE")) {
			final String filename = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME");
			// SAVE_CACHE without a filename falls back to the current file, and when both are
			// empty startSaver ignores the request. Whatever the filename, the content written is
			// currentCache.
			final String finalFilename = (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ?
					currentFilename :
					filename;
			boolean onlyIfChanged = intent.getBooleanExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(finalFilename);
			}
		}
		else if (action.equals("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME");
			// LOAD_CACHE without a filename falls back to the current file in the same way.
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoader(filename);
		}
		else if (action.equals("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.action.SET_ITEM")) {
			//nothing to do here
		}
		else if(action.equals("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FROM_URI");
			boolean overwriteIfFound = intent.getBooleanExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.AUTOPLAY_INTENT");
			download(fromUri, overwriteIfFound, autoplay, autoplayIntent);
		}
		else if(action.equals("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		// The system does not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;

	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes the system call onRebind for later binds to this instance.
		return true;
	}

	/**
	 * The class which listens for broadcasts from the FileDownloader service
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.AUDIO_CACHE_FILENAME");
			// Broadcasts tagged with the current cache file are always applied. Broadcasts tagged
			// with another file are still applied when the current cache holds the same URL.
			boolean isCurrentFilename = filename != null && filename.equals(currentFilename);
			if("com.brisaza.DJ_remix_truck_oleng_viral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentFilename || currentCache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.TO_PATH");
						currentCache.setItemState(fromUri, CacheItem.Status.DOWNLOADING);
						addPendingUrl(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if("com.brisaza.DJ_remix_truck_oleng_viral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentFilename || currentCache.hasItem(fromUri)) {
						String key = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.TO_PATH");

						currentCache.setItemFlag(fromUri, true);
						currentCache.setItemState(fromUri, CacheItem.Status.DOWNLOADED);

						//execute the autoplay intent if requested
						boolean autoplay = intent.getBooleanExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.AUTOPLAY", false);
						if(autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.AUTOPLAY_INTENT");
							if(pendingIntent != null) {
								try {
									// A PendingIntent that has been cancelled is skipped without
									// further action.
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// This is evaluated before the URL is removed from pendingUrls below,
						// because isPending reads that set.
						boolean setDownloaded = isCurrentFilename || isPending(fromUri);

						//this download is no longer pending
						if(pendingUrls != null) {
							pendingUrls.remove(fromUri);
							// The set is dropped when it empties. isPending treats null as empty,
							// and addPendingUrl recreates the set.
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUri, key);
						if(setDownloaded) {
							// Each finished, cancelled or failed job undoes one increment from
							// startForegroundNotification. The count is clamped at zero, and only
							// when the last job ends is the cache saved and the foreground
							// notification removed.
							activeDownloads--;

							//update the active downloads counter
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}

					//let the updater mark the item as downloaded in the cache file the download was started for
					if(!isCurrentFilename) {
						// If the block above ran, it already took this URL out of pendingUrls. The
						// updater's later SAVED result then only rebroadcasts DOWNLOADED and does
						// not decrement activeDownloads a second time.
						String key = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.TO_PATH");
						if(filename != null && filename.length() > 0 && key != null && key.length() > 0) {
							Intent updaterIntent = new Intent("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null) {
								// All of the downloader's extras are forwarded, including AUTOPLAY
								// and AUTOPLAY_INTENT. The puts that follow overwrite the cache
								// filename and add KEY and PATH.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.KEY", fromUri);
							updaterIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.PATH", key);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if("com.brisaza.DJ_remix_truck_oleng_viral.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentFilename || currentCache.hasItem(fromUri)) {
						long numBytesRead = intent.getLongExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.PROGRESS_BYTES", 0);
						long numBytesTotal = intent.getLongExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.TO_PATH");
						String displayFilename = "";
						if(toPath != null) {
							// The display name is the text after the last '/', or after the last
							// '\' when there is no '/'. For example, "/x/a.mp3" gives "a.mp3", and
							// a path without separators is shown whole.
							int lastSlashIndex = toPath.lastIndexOf('/');
							if(lastSlashIndex < 0) {
								lastSlashIndex = toPath.lastIndexOf('\\');
							}
							if(lastSlashIndex >= 0) {
								displayFilename = toPath.substring(lastSlashIndex+1);
							}
							else {
								displayFilename = toPath;
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(displayFilename)
								.setProgress((int)numBytesTotal, (int)numBytesRead, false)
								.build();
						// This uses the same id as startForeground, so it replaces the foreground
						// notification rather than adding another.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if("com.brisaza.DJ_remix_truck_oleng_viral.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentFilename || currentCache.hasItem(fromUri)) {
						currentCache.setItemState(fromUri, CacheItem.Status.CANCELLED);

						boolean cancelDownload = isCurrentFilename || isPending(fromUri);

						//remove this pending download because it was cancelled
						if(pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						if(cancelDownload) {
							activeDownloads--;

							//update the active downloads counter
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.brisaza.DJ_remix_truck_oleng_viral.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentFilename || currentCache.hasItem(fromUri)) {
						currentCache.setItemState(fromUri, CacheItem.Status.ERROR);

						String errorMessage = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILE", fromUri);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else {
							// Without a message, the error goes out with an empty FILE extra.
							broadcastError();
						}

						boolean stopDownload = isCurrentFilename || isPending(fromUri);

						//remove this pending download because it failed
						if(pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						if(stopDownload) {
							activeDownloads--;

							//update the active downloads counter
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
				}
			}
		} //end onReceive
	}

	/**
	 * The class which listens for broadcasts from the AudioCacheUpdater service
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.KEY");
				if(key != null && key.length() > 0) {
					String downloadPath = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.PATH");

					//open the autoplay intent, if it was requested
					boolean autoplay = intent.getBooleanExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.AUTOPLAY", false);
					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								// A cancelled autoplay intent is skipped; DOWNLOADED is still
								// broadcast below.
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException cle) {
							}
						}
					}

					// Only a download still in pendingUrls counts against activeDownloads. A key
					// the downloader receiver already removed only gets the DOWNLOADED broadcast.
					if(isPending(key)) {
						//remove this pending download because the updater has saved it
						if(pendingUrls != null) {
							pendingUrls.remove(key);
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, downloadPath);
						activeDownloads--;

						//update the active downloads counter
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
					else {
						//notify even if the download was not pending
						broadcastDownloaded(key, downloadPath);
					}
				}
			}
			else if("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.KEY");
				if(key != null && key.length() > 0) {
					// A cancel result for a key that is no longer pending changes nothing.
					if(isPending(key)) {
						//remove this pending download because it was cancelled
						if(pendingUrls != null) {
							pendingUrls.remove(key);
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;

						//update the active downloads counter
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.KEY");
				if(key != null && key.length() > 0) {
					if(isPending(key)) {
						//remove this pending download because it failed
						if(pendingUrls != null) {
							pendingUrls.remove(key);
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;

						//update the active downloads counter
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
		} //end onReceive
	}

	/**
	 * The class which listens for broadcasts from the AudioCacheLoader service
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					// MERGE_AND_DELETE comes only from requestLoad in this class, which starts the
					// loader without setting loadingFilename. For that reason this branch leaves
					// loadingFilename alone.
					boolean merge = intent.getBooleanExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.MERGE_AND_DELETE", false);
					if(merge) {
						if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap cacheMap = getCache(filename);
							if(cacheMap != null) {
								cacheMap.deleteListener = deleteListener;
								cacheMap.statusListener = statusListener;
								// The current items are merged into the loaded map. That map then
								// becomes current and is registered under the current filename,
								// replacing the map held there.
								if(cacheMap != currentCache && currentCache != null) {
									cacheMap.mergeFrom(currentCache);
								}
								currentCache = cacheMap;
								putCache(currentFilename, currentCache);

								//delete the stored file of the merged cache
								File cacheFile = getFileStreamPath(filename);
								final String key = cacheFile.getAbsolutePath();
								if(cacheFile.exists()) {
									FileCheckTask fileCheckTask = new FileCheckTask(new FileCheckTask.FileCheckCallback() {
										@Override
										public void onComplete(boolean deleted) {
										}
									});
									fileCheckTask.execute(key);
								}

								// The mark is set even if deletion fails, so requestLoad skips
								// this file from then on. Nothing in this class clears the mark.
								markNotFound(AudioCacheService.this, filename);

								//drop the merged cache from memory
								if(filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}

								// Advancing lastChangeTime makes hasUnsavedChanges true, so the
								// next saveIfModified writes the merged content.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else if(filename.equals(currentFilename)) {
						// preserveCache true merges whatever the placeholder cache recorded while
						// the load ran into the loaded map.
						switchCache(filename, true);

						if(filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME");
				// Results for any load other than the one in progress are ignored.
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.MERGE_AND_DELETE", false);
				// A merge source that does not exist is marked unavailable so requestLoad skips it
				// next time. No error is broadcast.
				if(merge) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.MERGE_AND_DELETE", false);
				// Failures while loading a merge source are dropped without a broadcast.
				if(!merge) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		} //end onReceive
	}

	/**
	 * The class which listens for broadcasts from the AudioCacheSaver service
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME");
				// Results for any file other than the one being saved are ignored.
				if(filename != null && filename.equals(savingFilename)) {
					// This is stamped with the time the save began, so changes made while it ran
					// still count as unsaved. hasUnsavedChanges compares lastChangeTime against it.
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					// A queued load waits for the save to end, whatever the outcome: saved,
					// cancelled or failed.
					if(queuedFilename != null && queuedFilename.length() > 0) {
						// startLoader clears queuedFilename itself when it starts that file. The
						// assignment below also clears it when startLoader skipped the file
						// because it was already loading.
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if("com.brisaza.DJ_remix_truck_oleng_viral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		} //end onReceive
	}

}
