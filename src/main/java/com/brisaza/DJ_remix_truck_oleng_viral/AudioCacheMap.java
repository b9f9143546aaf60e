/*
 * Keeps one cache file's items in a LinkedHashMap whose insertion order is also the eviction
 * order: put adds or replaces an entry, then removes the eldest entries until the size fits,
 * deleting their files from the shared folder. Every setter goes through obtain, so writing a
 * field for an unknown URL creates its item. Only status changes reach the StatusListener. read
 * and write turn the whole map into a JSON object keyed by URL, with one object of fields per
 * item.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of one audio cache file: its items keyed by URL, eldest first. It holds at most the
 * size it is built with; the eldest item goes to make room, and its cached file is deleted. The
 * methods are synchronized because the helper services read and write maps on their own threads.
 */
public class AudioCacheMap {

	/**
	 * Told when the cached file of an evicted item was deleted, or could not be
	 */
	public interface DeleteListener {
		void onDeleteResult(String file, String key, boolean deleted);
	}

	/**
	 * The map that stands for no cache at all
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The folder holding the cached files of every cache, ending with a separator
	 */
	private static String directory = "";

	/**
	 * Assigned from outside this class; changeState calls it while this map's lock is held, on the
	 * thread that made the change.
	 */
	AudioCacheApi.StatusListener statusListener;
	/**
	 * Told only about evictions whose file existed; null in the maps built by read and by
	 * AudioCacheUpdater.
	 */
	DeleteListener deleteListener;

	/**
	 * Upper bound on entries; put evicts down to it.
	 */
	private final int maxSize;
	/**
	 * Insertion-ordered, and replacing a key keeps its place, so the first entry is the one added
	 * earliest.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * Sets the folder holding the cached files
	 * @param folder the folder
	 */
	static void setDirectory(File folder) {
		// Always ends with the separator, so paths are built by joining the folder and a file name
		// directly.
		directory = folder.getAbsolutePath() + File.separator;
	}

	/**
	 * Gets the folder holding the cached files
	 * @return the folder, ending with a separator, or empty if not set
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * Gets the item for a URL, adding it (and making room for it) when it is not there yet
	 */
	private CacheItem obtain(String url) {
		// Not synchronized itself; every caller already holds the map's lock. A new item is put,
		// so it may evict the eldest entry, or the new item itself when the size is 0.
		CacheItem item = items.get(url);
		if(item == null) {
			item = CacheItem.empty();
			put(url, item);
		}
		return item;
	}

	private void put(String url, CacheItem item) {
		// For an existing key the entry is replaced in place and keeps its age; mergeFrom removes
		// the key first to make the entry the newest.
		items.put(url, item);
		// Example with maxSize 2 and entries A, B: putting C makes the size 3, so the loop removes
		// A and stops at 2. The new entry is last, so it goes only when maxSize is 0.
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		while(items.size() > maxSize && eldest.hasNext()) {
			Map.Entry<String, CacheItem> entry = eldest.next();
			eldest.remove();
			// An item with no file name has nothing on disk; for the others, only a file that
			// exists is deleted and reported.
			String path = entry.getValue().filename.length() > 0 ? directory + entry.getValue().filename : "";
			if(path.length() > 0 && new File(path).exists()) {
				boolean deleted = new File(path).delete();
				if(deleteListener != null) {
					deleteListener.onDeleteResult(entry.getKey(), path, deleted);
				}
			}
		}
	}

	private void changeState(String url, CacheItem item, CacheItem.Status status) {
		// The status is stored before the listener is told, so a listener that reads the item back
		// sees the new state.
		item.status = status;
		if(statusListener != null) {
			statusListener.onStatusChanged(url, status);
		}
	}

	public synchronized void setItemState(String url, CacheItem.Status status) {
		changeState(url, obtain(url), status);
	}

	public synchronized void setItemStateAt(String url, int position, CacheItem.Status status) {
		CacheItem item = obtain(url);
		item.position = position;
		changeState(url, item, status);
	}

	public synchronized void setItemFlag(String url, boolean flag) {
		// True marks the file as fully cached; isCached reads only this flag.
		obtain(url).flag = flag;
	}

	public synchronized void setItemLength(String url, int length) {
		obtain(url).length = length;
	}

	public synchronized void setItemFilename(String url, String filename) {
		obtain(url).filename = filename;
	}

	/**
	 * Returns true if the URL has an item whose file is fully cached
	 */
	public synchronized boolean isCached(String url) {
		CacheItem item = items.get(url);
		return item != null && item.flag;
	}

	public synchronized boolean hasItem(String url) {
		return items.containsKey(url);
	}

	/**
	 * Gets the item of a URL
	 * @return the item, or the empty item when the URL has none
	 */
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// Nothing is stored for a missing URL here, unlike obtain.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Gets the state of a URL's item
	 * @return the state, or null when the URL has no item
	 */
	public synchronized CacheItem.Status getItemState(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.status : null;
	}

	public synchronized String getCachedFileName(String url) {
		CacheItem item = items.get(url);
		// Empty rather than null for a missing URL, which getCachedPath and createCacheFilename
		// rely on.
		return item != null ? item.filename : "";
	}

	/**
	 * Gets the path of a URL's cached file
	 * @return the folder and the item's file name, or empty when the URL has no file name
	 */
	public synchronized String getCachedPath(String url) {
		String filename = getCachedFileName(url);
		return filename.length() > 0 ? directory + filename : "";
	}

	/**
	 * Makes a file name for a URL, from the last part of its path, that no other URL of this cache
	 * and no other file in the folder uses. The URL's own file name is kept.
	 */
	public synchronized String createCacheFilename(String url) {
		// The URL's current file name: when the search reaches it, it is returned even though it
		// is in use, because the file is this URL's own.
		String own = getCachedFileName(url);
		// Example: a path ending in "mix 1.mp3?t=5" loses the query, keeps "mix 1.mp3" after the
		// last slash and becomes "mix_1.mp3"; if that name is taken, 1_mix_1.mp3 and then
		// 2_mix_1.mp3 are tried.
		String path = url.replaceFirst("[?#].*$", "");
		String base = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// A URL ending in a slash leaves nothing after it, so a fixed base is used.
		if(base.length() == 0) {
			base = "audio";
		}
		String candidate = base;
		// A name is taken when another item of this map uses it or a file of that name is already
		// in the folder.
		for(int n = 1; !candidate.equals(own) && (isUsed(candidate) || new File(directory + candidate).exists()); n++) {
			candidate = n + "_" + base;
		}
		return candidate;
	}

	/**
	 * Linear scan over all items; it relies on the caller holding the map's lock.
	 */
	private boolean isUsed(String filename) {
		for(CacheItem item : items.values()) {
			if(filename.equals(item.filename)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the items of another cache into this one, replacing those of the same URLs
	 */
	public void mergeFrom(AudioCacheMap other) {
		// Copies the other map's entries under its lock and releases that lock before taking this
		// one, so the two locks are never held together and two maps merging into each other
		// cannot deadlock. The copy holds the same CacheItem objects, so both maps then share
		// them.
		LinkedHashMap<String, CacheItem> others;
		synchronized(other) {
			others = new LinkedHashMap<>(other.items);
		}
		synchronized(this) {
			for(Map.Entry<String, CacheItem> entry : others.entrySet()) {
				// Removing first makes each merged entry the newest. Merged entries beyond maxSize
				// evict this map's eldest entries, then the eldest merged ones, and their files
				// are deleted.
				items.remove(entry.getKey());
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Reads a cache file from the app's files folder
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	static AudioCacheMap read(Context context, String filename, int maxSize) throws IOException, JSONException {
		// The whole file is read into memory first, because JSONObject needs the complete text.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for(int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		}
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		for(Iterator<String> urls = json.keys(); urls.hasNext(); ) {
			String url = urls.next();
			JSONObject fields = json.getJSONObject(url);
			CacheItem item = CacheItem.empty();
			item.filename = fields.optString("filename");
			item.length = fields.optInt("length");
			// A missing status becomes READY; a status name that CacheItem.Status lacks throws and
			// fails the whole read.
			item.status = CacheItem.Status.valueOf(fields.optString("status", CacheItem.Status.READY.name()));
			item.position = fields.optInt("position");
			item.flag = fields.optBoolean("flag");
			// put applies maxSize here too: a file holding more items than maxSize loses its first
			// entries while it is read, and their cached files are deleted.
			map.put(url, item);
		}
		return map;
	}

	/**
	 * Writes this cache to a file in the app's files folder
	 */
	synchronized void write(Context context, String filename) throws IOException, JSONException {
		// Runs under the map's lock, so no item changes while the JSON is built.
		JSONObject json = new JSONObject();
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject()
					.put("filename", item.filename)
					.put("length", item.length)
					.put("status", item.status.name())
					.put("position", item.position)
					.put("flag", item.flag));
		}
		// MODE_PRIVATE replaces any earlier content of the file.
		try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}
}
