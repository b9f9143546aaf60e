/*
 * Adds a fetch for listeners that want the error text and code. Its adapter passes onError on and
 * then, except on ERROR_CANCELLED, sends a failed FetchResult too; it passes null for the URL
 * listener, so no URLs are reported.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

/**
 * The same fetch as TrackFetcher, told to a listener that hears why it failed: onError (with
 * TrackFetcher's error codes), then, unless it was cancelled, a failed result.
 */
public class TrackInfoFetcher extends TrackFetcher {

    public interface ResultListener {
        void onResult(FetchResult result);

        void onError(String errorMessage, int errorCode);
    }

    public void fetch(AudioItem item, String cachedPath, final ResultListener listener) {
        start(item, cachedPath, new ResultListener() {
            @Override
            public void onResult(FetchResult result) {
                listener.onResult(result);
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                listener.onError(errorMessage, errorCode);
                // So every fetch that was not cancelled ends in exactly one onResult.
                if (errorCode != ERROR_CANCELLED) {
                    listener.onResult(new FetchResult(true, null, null));
                }
            }
        }, null);
    }
}
