/*
 * Runs playlist jobs one intent at a time on a background worker thread: loading a playlist from a
 * named file, expanding the current playlist with tracks from string-array resources, and saving
 * it. Each step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can poll it through readStatus and the isXxx helpers. Each result is announced by a
 * local broadcast that carries the filename, the playlist id or the status name. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later expand and save requests
 * read, so a load has to succeed before either can do useful work. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the store or expander that is running.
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

// IntentService can perform, e.g. ACTION_LOAD
public class Audioplayer_1596080989_bd77dc728f_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance and is readable through getCurrentPlaylist;
   * it is replaced only by a successful load or expand, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistStore playlistStore;
  /**
   * Set on the main thread by a cancel request and checked by the load and expand branches after
   * their work has run.
   */
  private volatile boolean cancelled;


  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While a save is running, its store is not cancelled, so the write continues; otherwise a
    // pending or running load store is marked CANCELLED.
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistStore != null)
      {
        if (playlistStore.isPending() || playlistStore.isRunning())
        {
          playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
      }
    }

    if (playlistExpander != null)
    {
      if (playlistExpander.isPending() || playlistExpander.isRunning())
      {
        playlistExpander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With the extra absent, the maximum age is one day, which is 86,400,000 ms;
        // createLoadIntent passes 0 instead, and that turns the age check in loadPlaylist off.
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECS);
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
        // Cancellation is tested before the null check, so a load cancelled after the file was
        // read still reports CANCELLED_LOADING and does not replace currentPlaylist.
        if (cancelled ||
          (playlistStore != null && playlistStore.isCancelled()) ||
          (playlistExpander != null && playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist != null)
        {
          final Intent outIntent = new Intent();
          outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          outIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          outIntent.putExtra(EXTRA_FILENAME, filename);
          outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(outIntent);
        }
        else
        {
          // The status sent here was set by loadPlaylist and tells receivers why there is no
          // playlist, for example STALE, NOT_FOUND or ERROR_LOADING.
          final Intent outIntent = new Intent();
          outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          outIntent.addCategory(Intent.CATEGORY_DEFAULT);
          outIntent.putExtra(EXTRA_STATUS, status.name());
          outIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(outIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local, so the whole expansion works on one playlist even if
        // setCurrentPlaylist replaces the static field in the meantime.
        final Playlist currentPlaylistCopy = currentPlaylist;
        if (currentPlaylistCopy == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String descendantOfPlaylistId = currentPlaylistCopy.id;
        Playlist expandedPlaylist = null;
        // A missing resource-id extra becomes 0, and getStringArray(0) then throws
        // Resources.NotFoundException, which this method does not catch.
        final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving requires both the flag and a non-empty name; a null filename passes this test,
        // but savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
        boolean saveAfterExpanding = !"".equals(filename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistCopy.id);
          return;
        }
        else if (currentPlaylistCopy != null)
        {
          final Resources resource = getResources();
          if (resource != null)
          {
            playlistExpander = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.name);
            if (playlistExpander != null)
            {
              final String[] filenames = resource.getStringArray(filesResourceId);
              final String[] titles = resource.getStringArray(titlesResourceId);
              final String[] descriptions = resource.getStringArray(descriptionsResourceId);
              final String[] trackTypes = resource.getStringArray(trackTypesResourceId);
              playlistExpander.title = currentPlaylistCopy.title;
              playlistExpander.category = currentPlaylistCopy.category;
              playlistExpander.description = currentPlaylistCopy.description;
              playlistExpander.cover = currentPlaylistCopy.cover;
              expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
            }
          }
        }

        // The expander's own cancellation takes priority over its result, so a cancelled expansion
        // is never published as EXPANDED.
        if (playlistExpander != null && playlistExpander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, descendantOfPlaylistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // This receives the expanded playlist, which currentPlaylist is switched to just below.
          AudioService.onPlaylistExpanded(expandedPlaylist);

          final Intent outIntent = new Intent();
          outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          outIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is switched before the broadcast goes out, so a receiver that calls
          // getCurrentPlaylist already sees the expanded playlist.
          currentPlaylist = expandedPlaylist;
          outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(outIntent);

          // The save runs in the same worker call, so the status moves from EXPANDED to SAVING and
          // then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
          {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, descendantOfPlaylistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current; if nothing has been loaded yet, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      // This runs on the main thread before the intent is queued, so it can stop an earlier intent
      // that is still being handled; the cancel intent itself is still queued, and onHandleIntent
      // ignores it.
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;

        if (playlistStore != null)
        {
          playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }

        if (playlistExpander != null)
        {
          playlistExpander.cancel();
        }

        // stopSelf ends the service, and onDestroy then cancels any store or expander that is
        // still pending.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns a playlist only if the store opens without failing or being cancelled and the file is
   * fresh enough; otherwise it returns null and the status records why.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    Playlist playlist = null;

    playlistStore = new Playlist.PlaylistStore();
    if (playlistStore != null)
    {
      try
      {
        // The time is taken before opening, so the age is measured from the moment of the request
        // rather than from the end of a slow open.
        final long now = System.currentTimeMillis();
        playlistStore.open(this, filename);
        // If the store was cancelled, null is returned and the status is left as the caller set
        // it; if it could not be opened, the status is ERROR_LOADING.
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
        {
          final long age = now - playlistStore.timestamp;
          // Example: with a maximum of 86,400,000 ms and a file written 90,000,000 ms ago, the age
          // is too high and the result is STALE; a timestamp in the future gives a negative age
          // and is also stale, and a maximum of 0 or less skips the check.
          if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = playlistStore.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (playlistStore.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Checks the arguments, then writes through a new store that wraps the playlist; because it
   * replaces playlistStore, the SAVING check in onDestroy applies to this store.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    playlistStore = new Playlist.PlaylistStore(playlist);
    if (playlistStore != null)
    {
      try
      {
        playlistStore.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  private void broadcastPlaylistSaved(String filename)
  {
    final Intent outIntent = new Intent();
    outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(outIntent);
  }

  /**
   * The current status name is always attached, so callers set the status before they call this;
   * the filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String descendantOfPlaylistId)
  {
    final Intent outIntent = new Intent();
    outIntent.setAction(BROADCAST_ERROR);
    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      outIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (descendantOfPlaylistId != null)
    {
      outIntent.putExtra(EXTRA_PLAYLIST_ID, descendantOfPlaylistId);
    }
    broadcastManager.sendBroadcast(outIntent);
  }

  /**
   * Updates the field and the stored copy together, so a poller using readStatus and this service
   * see the same value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatus(PREFS_KEY_STATUS, status);
  }

  private void putStatus(String key, PlaylistStatus status)
  {
    final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
      if (sharedPreferencesEditor != null)
      {
        sharedPreferencesEditor.putString(key, status.name());
        // commit writes synchronously, so the new status can be read back as soon as this returns.
        sharedPreferencesEditor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if
   * the stored name matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      if (sharedPreferences.contains(PREFS_KEY_STATUS))
      {
        status = PlaylistStatus.valueOf(
          sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  public static String getActionPrefix() { return ACTION_PREFIX; }
  private static final String ACTION_PREFIX = "com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080989_bd77dc728f.PlaylistManager.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  static final String EXTRA_PREFIX = "com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.extra.";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * The preferences file name is the action prefix without its trailing dot.
   */
  private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  private static final String PREFS_KEY_STATUS = "STATUS";

  private static final long MAX_AGE_DEFAULT_MILLISECS = 24 * 60 * 60 * 1000L;


  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * These helpers read the stored status rather than the field, so any component with a context
   * can call them without the service running.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
	final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
	final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }


  public Audioplayer_1596080989_bd77dc728f_PlaylistManager()
  {
    super("Audioplayer_1596080989_bd77dc728f_PlaylistManager");
  }

  /**
   * A maximum age of 0 turns off the staleness check, so the file is loaded however old it is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    final Intent intent
      = new Intent(Audioplayer_1596080989_bd77dc728f_PlaylistManager.ACTION_LOAD,
        null, context, Audioplayer_1596080989_bd77dc728f_PlaylistManager.class);
    intent.putExtra(Audioplayer_1596080989_bd77dc728f_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Audioplayer_1596080989_bd77dc728f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }
}
