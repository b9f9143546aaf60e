/*
 * Bridges a TrackFetcher to the activity for one AudioItem. onResult hands each FetchResult,
 * together with that item, to handleFetchResult. onUrl writes a track or redirected URL into the
 * activity's trackUrl, so whichever such URL is reported last is the one that stays.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

/**
 * Passes fetch results back to the activity for the given item.
 */
final class Audioplayer_Activity_FetchListener implements TrackFetcher.ResultListener {

    Audioplayer_Activity_FetchListener(Audioplayer_Activity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onResult(FetchResult fetchResult) {
        // The item given at construction goes along so the activity knows which track the result
        // belongs to.
        activity.handleFetchResult(item, fetchResult);
    }


    @Override
    public final void onUrl(String url, int urlType) {
        // Only the track's own and redirected URLs are kept as the track URL; all others are
        // ignored.
        if ((urlType == TrackFetcher.URL_REDIRECTED) || (urlType == TrackFetcher.URL_TRACK)) {
            activity.trackUrl = url;
        }
    }

    final Audioplayer_Activity activity;
    final AudioItem item;
}
