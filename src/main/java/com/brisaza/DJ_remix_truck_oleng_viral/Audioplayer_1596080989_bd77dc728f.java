/*
 * Reuses the base screen's flow but requests info through TrackInfoFetcher and keeps its own
 * fields, which the handler classes fill and updateTrackInfoViews formats. isShowingTrackInfo is
 * backed by trackInfoReady: the handlers set it before showing dialog 2, and onTrackInfoClosed
 * clears it on dismissal, so Info stays disabled while dialog 2 is open.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.util.Log;

/**
 * The second player screen, on the same playlist. Its track info goes through TrackInfoFetcher and
 * shows the genre, details and location in place of the year, comment and file name.
 */
public class Audioplayer_1596080989_bd77dc728f extends Audioplayer_Activity {

    /**
     * Message of the last refused or unreachable fetch; it is only logged.
     */
    String trackInfoError;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoDetails;
    String trackInfoLocation;
    boolean trackInfoReady;

    @Override
    void requestTrackInfo(AudioItem item) {
        TrackInfoFetcher request = new TrackInfoFetcher();
        beginTrackInfoRequest(request);
        // Cleared before the fetch, so a failure logs only a message from this request.
        trackInfoError = null;
        request.fetch(item, getCachedPathOf(item), new Audioplayer_1596080989_bd77dc728f_FetchListener(this, item));
    }

    @Override
    void updateTrackInfoViews() {
        showTrackInfo(getString(R.string.info_title, trackInfoTitle), getString(R.string.info_artist, trackInfoArtist),
                getString(R.string.info_album, trackInfoAlbum), getString(R.string.info_genre, trackInfoGenre),
                getString(R.string.info_details, trackInfoDetails), getString(R.string.info_location, trackInfoLocation));
    }

    @Override
    boolean isShowingTrackInfo() {
        return trackInfoReady;
    }

    @Override
    void onTrackInfoClosed() {
        trackInfoReady = false;
        updateControls();
    }

    @Override
    void handleFetchResult(AudioItem item, FetchResult result) {
        if (result.failed) {
            Log.w("Audioplayer", "Unable to get the track info: " + trackInfoError);
        }
        // Without a cached file, the tags are read from the result's URL rather than from
        // trackUrl.
        readTrackInfo(result, result.cachedPath != null ? result.cachedPath : result.url,
                new Audioplayer_1596080989_bd77dc728f_MetadataHandler(this, item), new Audioplayer_1596080989_bd77dc728f_UnreadableHandler(this, item),
                new Audioplayer_1596080989_bd77dc728f_FailureHandler(this));
    }
}
