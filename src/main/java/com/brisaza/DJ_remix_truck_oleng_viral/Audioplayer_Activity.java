/*
 * Builds the screen around three services: AudioCacheService, started and bound, for per-track
 * cache state and actions; the playlist manager, which loads playlist.json or, when that fails,
 * expands the playlist from resource arrays; and AudioService for playback. One receiver,
 * registered in onCreate, takes their local broadcasts and drives every refresh of rows and
 * buttons. A track info request goes from requestTrackInfo to a fetcher, and its result is read by
 * readTrackInfo, which reads the tags on a worker thread and posts a handler back. The fetcher
 * field ties each posted handler to the request that is still current, and updateControls must
 * follow each change to it.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

/**
 * The player screen: the playlist in a grid, a Download / Cancel / Delete button per track
 * following its cache state, and Play/Stop and Info for the selected track. Info shows dialog 3
 * while the track's info is fetched, then dialog 2 with its title, tags and file name.
 */
public class Audioplayer_Activity extends Activity {

    /**
     * Given to the manager for both loading and expanding, and compared with a broadcast's file
     * name to decide whether a failed load should fall back to expanding.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * Made the service's current cache file as soon as the binder connects.
     */
    static final String CACHE_FILENAME = "audio.cache";
    /**
     * Id of the playlist that expandPlaylist builds.
     */
    private static final String PLAYLIST_ID = "dj_remix_truck_oleng";
    private static final String MANAGER = Audioplayer_1596080989_bd77dc728f_PlaylistManager.class.getName();
    /**
     * Prefix of AudioCacheService's actions and broadcasts; the receiver's filter and the start
     * and save intents are built on it.
     */
    private static final String CACHE = "com.brisaza.DJ_remix_truck_oleng_viral.AudioCache.";
    /**
     * Prefix of the extras exchanged with the cache service.
     */
    private static final String EXTRA = "com.brisaza.DJ_remix_truck_oleng_viral.extra.";

    /**
     * The playlist the grid shows. It is replaced only by a non-empty one, and it is null until
     * the first arrives, which the adapter reads as zero rows.
     */
    Playlist playlist;
    /**
     * Position in playlist of the highlighted track, or -1 for none. It is not reset when a new
     * playlist is shown, so getSelectedItem checks its range.
     */
    int selectedIndex = -1;
    /**
     * Null until the binder connects and after it disconnects; rows enable their action button
     * only while it is set.
     */
    AudioCacheApi audioCache;
    /**
     * Fields that updateTrackInfoViews formats into the six lines of dialog 2.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    /**
     * What isShowingTrackInfo returns in this class; onTrackInfoClosed clears it.
     */
    boolean showingTrackInfo;
    /**
     * The URL the track info is read from, when the track is not cached
     */
    String trackUrl;
    /**
     * The track info request under way, or null
     */
    private TrackFetcher fetcher;
    /**
     * Kept apart from the dialog because dialog 2 is built later, in onCreateDialog, from this
     * text.
     */
    private String trackInfoText = "";
    /**
     * Dialog 2 once it is built; showTrackInfo updates its message in place.
     */
    private AlertDialog infoDialog;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler mainHandler = new Handler();
    private Button playButton;
    private Button infoButton;
    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * Cache status changes may come from other threads, so the row refresh is posted to the UI
     * thread. The status itself is unused, because the row reads the cache again when it is
     * rebound.
     */
    private final AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(final String file, CacheItem.Status status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshTrack(file);
                }
            });
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service's binder is a ServiceBinder carrying the AudioCacheApi; the cast cannot
            // check the type argument.
            audioCache = ((ServiceBinder<AudioCacheApi>) service).getService();
            // The current file is set before the listener is added, and every row is rebound
            // afterwards, because rows drawn before the connection showed a disabled Download
            // button.
            audioCache.setCurrentFile(CACHE_FILENAME);
            audioCache.setStatusListener(statusListener);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that getCachedPathOf and the row binding treat the cache as absent.
            audioCache = null;
        }
    };

    /**
     * One receiver handles every broadcast in the filter. The checks run in order, so the last
     * branch gets whatever is left: the cache's DOWNLOADED, DELETED and ALREADY_IN_CACHE, and any
     * manager broadcast that is not about loading the playlist file.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(Audioplayer_1596080989_bd77dc728f_PlaylistManager.EXTRA_FILENAME);
            String status = intent.getStringExtra(Audioplayer_1596080989_bd77dc728f_PlaylistManager.EXTRA_STATUS);
            if (Audioplayer_1596080989_bd77dc728f_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audioplayer_1596080989_bd77dc728f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Shows the manager's current playlist rather than anything in the intent;
                // showPlaylist ignores it while it is empty.
                showPlaylist(Audioplayer_1596080989_bd77dc728f_PlaylistManager.getCurrentPlaylist());
            } else if (PLAYLIST_FILENAME.equals(filename)
                    && (Audioplayer_1596080989_bd77dc728f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)
                    || PlaylistStatus.ERROR_LOADING.name().equals(status))) {
                // Loading the saved playlist failed or found no file, so the playlist is rebuilt
                // from resources.
                expandPlaylist();
            } else if ((CACHE + "broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                String file = intent.getStringExtra(EXTRA + "FILE");
                // The toast text falls back from the message to the file name, then to a generic
                // string.
                if (message == null || message.length() == 0) {
                    message = file != null && file.length() > 0 ? file : getString(R.string.audio_cache_error);
                }
                Toast.makeText(Audioplayer_Activity.this, message, Toast.LENGTH_LONG).show();
            } else if (AudioService.BROADCAST_PLAYBACK_CHANGED.equals(action)) {
                updateControls();
            } else {
                // FROM_URI carries a track URL; a null or unknown URL matches no row and refreshes
                // nothing.
                refreshTrack(intent.getStringExtra(EXTRA + "FROM_URI"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_activity);
        RecyclerView trackList = findViewById(R.id.track_list);
        // The column count comes from resources, so it can differ by screen configuration.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.track_columns)));
        trackList.setAdapter(adapter);
        playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any playing track, not only the selected one, turns the button into Stop.
                if (AudioService.getPlayingIndex() >= 0) {
                    startService(new Intent(AudioService.ACTION_STOP, null, Audioplayer_Activity.this, AudioService.class));
                } else {
                    play(selectedIndex);
                }
            }
        });
        infoButton = findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // updateControls enables Info only while getSelectedItem returns an item.
                requestTrackInfo(getSelectedItem());
            }
        });

        // Registered before any service is started, so their first replies are not missed.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {
                Audioplayer_1596080989_bd77dc728f_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1596080989_bd77dc728f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1596080989_bd77dc728f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audioplayer_1596080989_bd77dc728f_PlaylistManager.BROADCAST_ERROR,
                CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.DELETED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.ERROR", AudioService.BROADCAST_PLAYBACK_CHANGED}) {
            filter.addAction(action);
        }
        // Every broadcast sent here carries CATEGORY_DEFAULT, and a filter must list all of an
        // intent's categories to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Started as well as bound, so the cache service outlives this binding; the bind connects
        // asynchronously through cacheConnection.
        startService(new Intent(CACHE + "action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Asks the manager to load the saved playlist; the receiver handles both success and
        // failure.
        startService(Audioplayer_1596080989_bd77dc728f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // Sets the buttons before any playlist or selection exists: Play is off unless something
        // already plays, and Info is off.
        updateControls();
    }

    @Override
    protected void onStop() {
        // Saves the cache on every stop, but only when it has changed.
        startService(new Intent(CACHE + "action.SAVE_CACHE", null, this, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver goes first, so no broadcast arrives during teardown, and the status
        // listener is removed before unbinding, so the service stops calling into this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (audioCache != null) {
            audioCache.setStatusListener(null);
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Makes a new incomplete playlist current and asks the manager to expand it from the track
     * data, saving it after
     */
    private void expandPlaylist() {
        Playlist incomplete = new Playlist(PLAYLIST_ID, getString(R.string.app_name));
        incomplete.title = getString(R.string.app_name);
        // The placeholder becomes the manager's current playlist before the expansion starts;
        // showPlaylist will not show it while it has no tracks.
        Audioplayer_1596080989_bd77dc728f_PlaylistManager.setCurrentPlaylist(incomplete);
        // The four resource arrays give per-track files, titles, descriptions and types, and the
        // result is saved under PLAYLIST_FILENAME, which onCreate loads next time.
        startService(new Intent(Audioplayer_1596080989_bd77dc728f_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1596080989_bd77dc728f_PlaylistManager.class)
                .putExtra(Audioplayer_1596080989_bd77dc728f_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1596080989_bd77dc728f_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1596080989_bd77dc728f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1596080989_bd77dc728f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1596080989_bd77dc728f_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                .putExtra(Audioplayer_1596080989_bd77dc728f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist(Playlist shown) {
        // A null or empty playlist is ignored, keeping the current rows.
        if (shown != null && shown.tracks.size() > 0) {
            playlist = shown;
            adapter.notifyDataSetChanged();
            updateControls();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // Dialog 3 is built fresh each time, because every path that closes it uses
            // removeDialog.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.fetching_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling also clears fetcher, which makes readTrackInfo drop any result of
                    // this request, and re-enables Info.
                    if (fetcher != null) {
                        fetcher.cancel();
                    }
                    removeDialog(3);
                    finishTrackInfoRequest();
                    updateControls();
                }
            });
            return progressDialog;
        }
        if (id == 2) {
            // Built once from trackInfoText; the activity keeps this dialog for later
            // showDialog(2) calls, and showTrackInfo updates its message.
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Dismissal, by OK or back, ends the info display; subclasses follow it through
            // onTrackInfoClosed.
            infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onTrackInfoClosed();
                }
            });
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    String getCachedPathOf(AudioItem item) {
        // Null unless the cache is bound and the file is fully cached, so playback and tag reading
        // fall back to the URL.
        return audioCache != null && audioCache.isCached(item.location) ? audioCache.getCachedPath(item.location) : null;
    }

    /**
     * Shows dialog 3 while the track's info is fetched through TrackFetcher
     */
    void requestTrackInfo(AudioItem item) {
        TrackFetcher request = new TrackFetcher();
        // The request is registered before it starts, so its result is recognised as current.
        beginTrackInfoRequest(request);
        // Cleared so that an earlier request's URL cannot become the source of this one.
        trackUrl = null;
        request.fetch(item, getCachedPathOf(item), new Audioplayer_Activity_FetchListener(this, item));
    }

    void beginTrackInfoRequest(TrackFetcher request) {
        // fetcher is set before updateControls, so Info is disabled while the request runs.
        fetcher = request;
        updateControls();
        showDialog(3);
    }

    void finishTrackInfoRequest() {
        // Once it is cleared, results still posted for the ended request are dropped; callers
        // follow with updateControls.
        fetcher = null;
    }

    void handleFetchResult(AudioItem item, FetchResult result) {
        // Reads from the cached file when the result has one, else from trackUrl.
        readTrackInfo(result, result.cachedPath != null ? result.cachedPath : trackUrl,
                new Audioplayer_Activity_MetadataHandler(this, item), new Audioplayer_Activity_UnreadableHandler(this, item), new Audioplayer_Activity_FailureHandler(this));
    }

    /**
     * Posts onFailure for a failed fetch; else reads the tags from the source off the main thread
     * and gives them to onMetadata, or runs onUnreadable when the source can't be read. Nothing
     * runs once the request has ended.
     */
    void readTrackInfo(FetchResult result, final String source, final MetadataCallback onMetadata,
            final Runnable onUnreadable, Runnable onFailure) {
        // Captured now; the posted result runs only if fetcher still holds this request, so not
        // after dialog 3 was cancelled or a newer request started.
        final TrackFetcher request = fetcher;
        if (result.failed) {
            finishTrackInfoRequest();
            updateControls();
            // Posted rather than run at once, so onFailure runs on the main thread after the
            // current call returns.
            mainHandler.post(onFailure);
            return;
        }
        // Tag extraction may open a network source, so it runs on a new thread rather than the
        // main one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                TrackMetadata metadata = null;
                boolean readable = true;
                try {
                    // Sources starting with http are opened as URLs with an empty header map;
                    // anything else is taken as a local path.
                    if (source.startsWith("http")) {
                        retriever.setDataSource(source, new HashMap<String, String>());
                    } else {
                        retriever.setDataSource(source);
                    }
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    // When none of the four tags exists, metadata stays null and onMetadata
                    // receives null; the second screen's handler then shows blank fields.
                    if (artist != null || album != null || genre != null || year != null) {
                        metadata = new TrackMetadata(artist, album, genre, year);
                    }
                } catch (RuntimeException e) {
                    // setDataSource throws for a source it cannot open; the track is then reported
                    // as unreadable rather than as failed.
                    readable = false;
                } finally {
                    try {
                        // release is declared to throw IOException, hence the catch; the retriever
                        // is released on every path.
                        retriever.release();
                    } catch (IOException e) {
                        // nothing is left to free
                    }
                }
                final TrackMetadata tags = metadata;
                final boolean read = readable;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Compared on the main thread, where fetcher is changed, so the check sees
                        // the latest request.
                        if (fetcher == request && read) {
                            onMetadata.onMetadata(tags);
                        } else if (fetcher == request) {
                            onUnreadable.run();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fills dialog 2 with the track info fields
     */
    void updateTrackInfoViews() {
        showTrackInfo(getString(R.string.info_title, infoTitle), getString(R.string.info_artist, infoArtist),
                getString(R.string.info_album, infoAlbum), getString(R.string.info_year, infoYear),
                getString(R.string.info_comment, infoComment), getString(R.string.info_file_name, infoFileName));
    }

    void showTrackInfo(String... lines) {
        // The lines are joined with newlines into one message, so six lines give a text of six
        // rows.
        trackInfoText = TextUtils.join("\n", lines);
        if (infoDialog != null) {
            infoDialog.setMessage(trackInfoText);
        }
    }

    boolean isShowingTrackInfo() {
        return showingTrackInfo;
    }

    void onTrackInfoClosed() {
        showingTrackInfo = false;
        updateControls();
    }

    AudioItem getSelectedItem() {
        // Null with no playlist, no selection, or a selection beyond the end of a shorter
        // playlist.
        return playlist != null && selectedIndex >= 0 && selectedIndex < playlist.tracks.size()
                ? playlist.tracks.get(selectedIndex) : null;
    }

    private void refreshTrack(String url) {
        // Every row with that URL is refreshed, so a track listed twice updates in both places.
        for (int i = 0; playlist != null && i < playlist.tracks.size(); i++) {
            if (playlist.tracks.get(i).location.equals(url)) {
                adapter.notifyItemChanged(i);
            }
        }
    }

    private void play(int index) {
        if (playlist != null && index >= 0 && index < playlist.tracks.size()) {
            // The index refers to AudioService's own playlist, which the managers keep in step
            // with this one; the cached path, or null, lets it play the local file.
            startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, index)
                    .putExtra(AudioService.EXTRA_PATH, getCachedPathOf(playlist.tracks.get(index))));
        }
    }

    /**
     * Sets the words of the controls and whether they can be pressed
     */
    void updateControls() {
        boolean playing = AudioService.getPlayingIndex() >= 0;
        playButton.setText(playing ? R.string.stop : R.string.play);
        playButton.setEnabled(playing || getSelectedItem() != null);
        // Info needs a selection, no request under way and no info dialog showing, so only one
        // request runs at a time.
        infoButton.setEnabled(getSelectedItem() != null && fetcher == null && !isShowingTrackInfo());
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = playlist.tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // The selected row is highlighted; the others get no background colour.
            holder.itemView.setBackgroundColor(position == selectedIndex ? getResources().getColor(R.color.track_selected) : 0);
            // The label follows the cache state: Cancel while queued or downloading, Delete when
            // fully cached, Download otherwise. With no cache bound the state is null, so the
            // label is Download.
            CacheItem.Status state = audioCache != null ? audioCache.getCacheItem(item.location).status : null;
            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                holder.action.setText(R.string.cancel);
            } else if (audioCache != null && audioCache.isCached(item.location)) {
                holder.action.setText(R.string.delete);
            } else {
                holder.action.setText(R.string.download);
            }
            holder.action.setEnabled(audioCache != null);
        }

        @Override
        public int getItemCount() {
            return playlist != null ? playlist.tracks.size() : 0;
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView description;
        final Button action;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            action = view.findViewById(R.id.track_action);
            view.setOnClickListener(this);
            action.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the row is no longer bound to an item, as during a layout update,
            // so the click is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            String url = playlist.tracks.get(position).location;
            if (view == action) {
                // Decides from the cache state at click time, by the same rules as the label
                // rather than from the label itself.
                CacheItem.Status state = audioCache.getCacheItem(url).status;
                if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                    audioCache.cancelDownload(url);
                } else if (audioCache.isCached(url)) {
                    audioCache.deleteCachedFile(url);
                } else {
                    audioCache.downloadFile(url);
                }
                // The row is redrawn at once; later status changes also arrive through the
                // listener and the broadcasts.
                adapter.notifyItemChanged(position);
            } else {
                int previous = selectedIndex;
                selectedIndex = position;
                // The old row loses its highlight only if there was a selection.
                if (previous >= 0) {
                    adapter.notifyItemChanged(previous);
                }
                adapter.notifyItemChanged(position);
                // Selecting a track also starts playing it.
                play(position);
                updateControls();
            }
        }
    }
}
