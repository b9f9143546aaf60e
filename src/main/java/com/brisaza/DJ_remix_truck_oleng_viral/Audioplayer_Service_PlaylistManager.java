/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * around a single static current playlist that each handler reads or replaces. Each step records a
 * status in a volatile field and in shared preferences, so other components can poll it through
 * the static readStatus helpers. Results go out as local broadcasts that carry the filename,
 * playlist id or status. A cancel intent is caught in onStartCommand on the main thread, which
 * raises cancelRequested and cancels the store or expander in flight; the handlers check both
 * before publishing results, and an expansion can chain into a save.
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

public class Audioplayer_Service_PlaylistManager extends IntentService {
    /**
     * Shared by the action names and, through BROADCAST_PREFIX, by the broadcast names, so both
     * kinds of intent begin with the same string; extras use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080980_eb6c00dd5b.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.brisaza.DJ_remix_truck_oleng_viral.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; used only when a load intent
     * carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;
    private static final String BROADCAST_PREFIX = ACTION_PREFIX;
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
    /**
     * Key under which the status enum name is persisted in the SETTINGS_NAME preferences file.
     */
    static final String KEY_STATUS = "STATUS";
    private static final String SETTINGS_NAME = "com.brisaza.DJ_remix_truck_oleng_viral.Audioplayer_1596080980_eb6c00dd5b.PlaylistManager";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these objects
     * while onHandleIntent uses them on the worker thread; playlistLoader holds the store for
     * loads and for saves alike.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;
    /**
     * Set only by onStartCommand when a cancel intent arrives, and read by the worker thread after
     * its step finishes.
     */
    private volatile boolean cancelRequested;
    /**
     * Static so it outlives any one service instance; replaced only after a successful load or
     * expansion, and read by the save and expand actions.
     */
    private static Playlist currentPlaylist;


    /**
     * Keeps the field and the persisted copy in step, so readStatus in another component sees what
     * this service last did.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }


    private void persistStatus(String key, PlaylistStatus status) {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the status is stored before the
        // following broadcast is sent.
        SharedPreferences pref = this.getSharedPreferences(SETTINGS_NAME, 0);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set just before the call, so receivers can tell loading,
        // expanding, saving and cancellation errors apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Returns UNKNOWN when no status was ever stored; a stored name is turned back into the enum
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, 0);
        if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    /**
     * EXPANDING counts for isLoading and for isSaving, while LOADING and SAVING each count for
     * only one of them.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Targets this service explicitly, so started with startService the intent lands in
     * onHandleIntent as a load with no age limit.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    public Audioplayer_Service_PlaylistManager() {
        // The string passed to super names the IntentService worker thread.
        super("Audioplayer_1596080980_eb6c00dd5b_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled when the service dies, but not while the
        // status is SAVING, because the same field then holds the store doing the write.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
            playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions are tested in the order load, expand, save; cancel has already been acted on in
        // onStartCommand, and an unrecognised action does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            // if action is not load playlist
            if (!ACTION_LOAD.equals(action)) {

                // if action is not expand playlist
                if (!ACTION_EXPAND.equals(action)) {

                    // if action is not save playlist
                    if (!ACTION_SAVE.equals(action)) {

                        // if action is cancel
                        if (ACTION_CANCEL.equals(action)) {
                            // Cancel is handled by onStartCommand()
                        }
                    } else {
                        // Save the current playlist to a playlist file
                        setStatus(PlaylistStatus.SAVING);
                        // Saves the static currentPlaylist; savePlaylist reports ERROR_SAVING when
                        // that playlist is null or the filename is null or empty.
                        this.savePlaylist(currentPlaylist, intent.getStringExtra(Audioplayer_Service_PlaylistManager.EXTRA_FILENAME));
                    }
                } else {
                    // Expand the playlist

                    setStatus(PlaylistStatus.EXPANDING);
                    boolean saveAfterExpanding = false;

                    Playlist playlistToExpand = currentPlaylist;
                    if (playlistToExpand != null) {
                        String playlistId = playlistToExpand.id;
                        // A missing resource id comes back as 0.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving after expansion is read from the intent only when the filename is
                        // not the empty string.
                        if (!"".equals(filename)) {

                            // Save the current playlist into filename after expanding it completely
                            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                        }
                        Playlist expandedPlaylist = null;
                        // A cancel that arrived before this request was handled stops it before an
                        // expander is built.
                        if (cancelRequested) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistToExpand.id);
                            return;
                        } else {

                            if (playlistToExpand != null) {

                                Resources resources = getResources();
                                if (resources != null) {

                                    // Stored in the field, so onStartCommand and onDestroy can
                                    // cancel it from the main thread while expand runs here.
                                    this.playlistExpander = new Playlist.PlaylistExpander(
                                            playlistToExpand.id, playlistToExpand.title);
                                    if (this.playlistExpander != null) {

                                        final String[] files = resources.getStringArray(
                                                filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(
                                                descriptionsResId);
                                        final String[] trackTypes = resources.getStringArray(
                                                trackTypesResId);
                                        this.playlistExpander.artist = playlistToExpand.artist;
                                        this.playlistExpander.genre = playlistToExpand.genre;
                                        this.playlistExpander.album = playlistToExpand.album;
                                        this.playlistExpander.cover = playlistToExpand.cover;
                                        // The four string arrays are passed to expand together
                                        // with the artist, genre, album and cover copied onto the
                                        // expander, and the result becomes the new Playlist.
                                        expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                                    }
                                }
                            }
                        }
                        // If the playlistExpander was destroyed (i.e. cancelled) we don't want to continue
                        // with the post-processing and leave the status as CANCELLED_EXPANDING
                        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                            // Catches a cancel that landed during expand; the expanded result is
                            // then dropped and currentPlaylist keeps the unexpanded playlist.
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                        if (expandedPlaylist != null) {

                            // EXPANDED is recorded before AudioService is told and the broadcast
                            // goes out, so a receiver polling readStatus sees the finished state.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Passes the expanded playlist, which currentPlaylist is replaced
                            // with below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sendBroadcast, so a receiver that calls
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                            // savePlaylist then moves the status on from EXPANDED to SAVING and
                            // then to SAVED or ERROR_SAVING, and sends its own broadcast.
                            if (saveAfterExpanding) {
                                // Save the expanded playlist to a file

                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {

                        // With no current playlist there is neither a filename nor an id to
                        // report, so the error broadcast carries only the status.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
            } else {
                // action is load playlist

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audioplayer_Service_PlaylistManager.EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; buildLoadIntent always supplies
                // 0, meaning no limit.
                final long maxAgeMillisecs = intent.getLongExtra(Audioplayer_Service_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                // A null or empty name is rejected before any store is created, so loadPlaylist
                // always gets a real name.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, so a playlist read just before a cancel
                    // arrived is dropped and currentPlaylist is left unchanged.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        // If the playlistLoader was destroyed (i.e. cancelled) we don't want to continue
                        // with the post-processing and leave the status as CANCELLED_LOADING
                        if (((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;
                        }

                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast for the same reason as after expansion:
                            // receivers can read the new playlist at once.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {

                            // Reached when loadPlaylist returned null without any cancellation,
                            // that is on a failed open, a stale file, a missing file or an I/O
                            // error.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
        }
    }


    /**
     * Opens the stored playlist, checks its age, and reads it only when the age is acceptable;
     * returns null otherwise, with the status set to ERROR_LOADING, STALE or NOT_FOUND, or left at
     * LOADING when the open was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus failedStatus = null;

        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // Sampled before open, so the time spent opening is not added to the computed age.
                final long currentTime = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                // Nothing to load if reading was cancelled or failed
                if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Despite its name this is the playlist's age. With the default limit of
                // 86,400,000 and a timestamp 1,000 ms old, 1,000 ≤ 86,400,000 and the playlist is
                // read; an age of 90,000,000 gives STALE, and so does a negative age from a future
                // timestamp unless the limit is 0 or less.
                final long maxAge = currentTime - playlistLoader.timestamp;
                if ((maxAgeMillisecs <= 0) || (
                        (maxAge >= 0) && (maxAge <= maxAgeMillisecs))) {
                    // The playlist age is less than the max age, hence okay to load
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation and broadcasts the result.
                    AudioService.onPlaylistLoaded(playlist);
                } else {

                    // Signal the max age was exceeded
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (final FileNotFoundException ex) {
                // Caught before IOException because FileNotFoundException is a subclass and would
                // otherwise be reported as ERROR_LOADING.
                failedStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException ex) {
                ex.printStackTrace();
                failedStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Applied after the try so that only one failure status is recorded, and only when an
            // exception was caught.
            if (failedStatus != null) {
                setStatus(failedStatus);
            }
        }
        return playlist;
    }


    /**
     * failed starts true, so a null playlist or a null or empty filename falls through to
     * ERROR_SAVING without touching playlistLoader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = true;
        if (playlist != null) {
            if ((filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // A new store wrapping the playlist replaces playlistLoader, which onDestroy skips
                // cancelling while the status is SAVING.
                playlistLoader = new Playlist.PlaylistStore(playlist);
                if (playlistLoader != null) {
                    failed = false;
                    try {
                        playlistLoader.write(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        this.broadcastPlaylistSaved(filename);
                    } catch (final IOException ex) {
                        ex.printStackTrace();
                        // A failed write is reported the same way as bad input: ERROR_SAVING plus
                        // an error broadcast that carries the filename.
                        failed = true;
                    }
                }
            }
        }
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * work already under way in onHandleIntent; the cancel intent itself is still queued by super
     * and reaches the empty branch there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handles cancel as a special case so we can cancel an inflight operation
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy checking the loader
            // and expander once more.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
