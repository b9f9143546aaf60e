/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * a volatile field and under the "STATUS" key of private shared preferences, so the static readers
 * can check progress from any ContextWrapper. The static currentPlaylist is shared state. A
 * successful load or expand replaces it, EXPAND reads it as input, and SAVE writes it out. A
 * CANCEL intent is handled in onStartCommand before it is queued, and it marks the running store
 * or expander cancelled.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596080986_d2e2ef3f0b_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance. It is replaced by setCurrentPlaylist and by
	 * the loaded and expanded broadcasts.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy and the error broadcasts read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. Nothing here clears
	 * it, so it holds for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager; 

	public Audioplayer_1596080986_d2e2ef3f0b_PlaylistManager() {
		super("Audioplayer_1596080986_d2e2ef3f0b_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running store is cancelled unless a save is under way, which leaves a write in
		// progress to finish. The expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
			&& (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if ((expander != null)
			&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a stored
	 * name that no constant has.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080986_d2e2ef3f0b.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String sSt = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			st = PlaylistStatus.valueOf(sSt);
		}
		return st;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING));
	}

	public static String getActionPrefix() {
		return "com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080986_d2e2ef3f0b.PlaylistManager.";
	}

	/**
	 * commit() writes synchronously, so the status is persisted before the next step runs and the
	 * static readers see it at once.
	 */
	private void putStatusPref(String settingName, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080986_d2e2ef3f0b.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(settingName, value.name());
				ed.commit();
			}
		}
	}

	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref("STATUS", status);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
			&& "com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080986_d2e2ef3f0b.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued. onHandleIntent then matches it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080986_d2e2ef3f0b.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((fileName == null) || "".equals(fileName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked before the result. A cancelled load therefore
					// reports CANCELLED_LOADING even if a playlist was read. An expander left
					// cancelled by an earlier EXPAND also triggers this branch.
					if (cancelled || ((playlistStore != null) 
						&& playlistStore.isCancelled()) || ((expander != null)
						&& expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, fileName);
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING. The status extra tells
						// listeners which one applies.
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			} else if ("com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080986_d2e2ef3f0b.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken as a local snapshot, so a concurrent setCurrentPlaylist cannot swap the
				// input partway through.
				Playlist incompletePlaylist = currentPlaylist;
				if (incompletePlaylist != null) {
					final String incompletePlaylistId = incompletePlaylist.id;

					// Each id defaults to 0, which is not a valid resource id, so getStringArray
					// throws Resources.NotFoundException if an extra is missing.
					final int filesArrayId = intent.getIntExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayId = intent.getIntExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayId = intent.getIntExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int tracksTypesArrayId = intent.getIntExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.FILENAME");
					// A null fileName passes the "" test. The save then runs and ends in
					// ERROR_SAVING inside savePlaylist.
					boolean savePlaylistAfterExpanding = (!"".equals(fileName) 
						&& intent.getBooleanExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A CANCEL that arrived before expanding started ends the intent here, with no
					// expander created.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylist.id);
						return;
					} else if (incompletePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(incompletePlaylist.id,
									incompletePlaylist.title);
							if (expander != null) {

								String[] files = res.getStringArray(filesArrayId);
								String[] titles = res.getStringArray(titlesArrayId);
								String[] descriptions = res.getStringArray(descriptionsArrayId);
								String[] trackTypes = res.getStringArray(tracksTypesArrayId);

								expander.artist = incompletePlaylist.artist;
								expander.album = incompletePlaylist.album;
								expander.genre = incompletePlaylist.genre;
								expander.year = incompletePlaylist.year;

								playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					// Checked before the result, so a cancel during expand wins even when a
					// playlist came back.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, as
						// broadcastPlaylistExpanded makes it the current one.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);

						if (savePlaylistAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, incompletePlaylistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080986_d2e2ef3f0b.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds. A null one ends as ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080986_d2e2ef3f0b.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Opens the store first to read its timestamp, and reads the contents only when the file is
	 * fresh enough. For example, with now 100000 and lastModified 40000, age is 60000: that is
	 * fresh for a max age of 86400000 and stale for 50000. A negative age, meaning a timestamp in
	 * the future, counts as stale unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				long lastModified = 0;
				final long timestamp = System.currentTimeMillis();
				playlistStore.open(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					lastModified = playlistStore.timestamp;
					long age = (timestamp - lastModified);
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						// AudioService receives the playlist here, before onHandleIntent
						// broadcasts it and makes it current.
						result = playlistStore.read(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist, or a null or empty file name, is reported as ERROR_SAVING without touching
	 * the store. Otherwise, a new store wraps the playlist and its write sets SAVED or
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null)
			|| "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore means onDestroy and CANCEL now act on this writer, not on an
			// earlier loader.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 tells loadPlaylist to skip the freshness check.
	 */
	static Intent createLoadIntent(Context packageContext, String fileName) {
		Intent intent = new Intent(
				"com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080986_d2e2ef3f0b.PlaylistManager.action.LOAD", null, packageContext,
				Audioplayer_1596080986_d2e2ef3f0b_PlaylistManager.class);
		intent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastPlaylistLoaded(Playlist result, String fileName) {
		if (result != null) {
			Intent i = new Intent();
			i.setAction("com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080986_d2e2ef3f0b.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Success is what makes the loaded playlist the shared current one. Failed or stale
			// loads leave the previous one in place.
			currentPlaylist = result;

			i.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.FILENAME", fileName);
			i.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.PLAYLIST_ID", result.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistExpanded(Playlist result) {
		if (result != null) {
			Intent i = new Intent();
			i.setAction("com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080986_d2e2ef3f0b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = result;

			i.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.PLAYLIST_ID", result.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
		i.setAction("com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080986_d2e2ef3f0b.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Sends the current status name, so every caller must call updateStatus first. The file name
	 * and id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080986_d2e2ef3f0b.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			i.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			i.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Like broadcastError, this carries the status set by loadPlaylist, so listeners can tell a
	 * stale, missing or unreadable file apart.
	 */
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent i = new Intent();
		i.setAction("com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080986_d2e2ef3f0b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.STATUS", status.name());
		i.putExtra("com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

}
