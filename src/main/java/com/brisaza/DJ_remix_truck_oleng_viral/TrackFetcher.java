/*
 * Decides, on a worker thread, where a track's tags should be read: from a cached file that
 * exists, or from the track URL after an HTTP HEAD request that follows redirects. The outcome is
 * posted to the main looper. fetch adapts start for listeners that only want a result and the
 * URLs, turning every failure except cancellation into a failed FetchResult. TrackInfoFetcher
 * calls start with its own adapter. The only shared state is the volatile cancelled flag, which
 * cancel sets and each report reads when it runs.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds where a track's tags can be read from, on its own thread: its cached file when it has one,
 * else its URL, asked over HTTP with redirects followed. The listener is called on the main thread;
 * a cancelled fetch gives no result.
 */
public class TrackFetcher {

    /**
     * Listener for fetch: onUrl comes before onResult, once for the track URL and once more if the
     * request was redirected; onResult comes once unless the fetch was cancelled.
     */
    public interface ResultListener {
        void onResult(FetchResult result);

        /**
         * @param url a URL of the track
         * @param urlType URL_TRACK or URL_REDIRECTED
         */
        void onUrl(String url, int urlType);
    }

    /** onUrl: the track's own URL */
    static final int URL_TRACK = -1;
    /** onUrl: the URL the track's URL redirected to */
    static final int URL_REDIRECTED = -3;
    /** onError: the track could not be reached */
    static final int ERROR_UNREACHABLE = -1;
    /** onError: the fetch was cancelled */
    static final int ERROR_CANCELLED = -2;
    /** onError: the server refused the track */
    static final int ERROR_REFUSED = -3;

    /**
     * Posts every report to the main looper, so listeners always run on the main thread whichever
     * thread reports.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because cancel may be called on any thread, while the flag is read on the worker
     * and on the main thread.
     */
    private volatile boolean cancelled;

    /**
     * Does not stop the worker or its request; it only turns reports that run afterwards into
     * ERROR_CANCELLED and drops URL reports not yet posted.
     */
    public void cancel() {
        cancelled = true;
    }

    public void fetch(AudioItem item, String cachedPath, final ResultListener listener) {
        start(item, cachedPath, new TrackInfoFetcher.ResultListener() {
            @Override
            public void onResult(FetchResult result) {
                listener.onResult(result);
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                // A cancelled fetch ends silently; any other error becomes a failed result, so the
                // caller still gets exactly one onResult.
                if (errorCode != ERROR_CANCELLED) {
                    listener.onResult(new FetchResult(true, null, null));
                }
            }
        }, listener);
    }

    /**
     * Fetches on its own thread and reports on the main thread: the URLs to urlListener (if any),
     * then a failure to onError, or the result to onResult
     */
    void start(final AudioItem item, final String cachedPath, final TrackInfoFetcher.ResultListener listener,
            final ResultListener urlListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An existing cached file wins without any network access; the result carries the
                // cached path and the track URL, and no URL is reported.
                if (cachedPath != null && new File(cachedPath).exists()) {
                    report(listener, new FetchResult(false, cachedPath, item.location), null, 0);
                    return;
                }
                // Reported before the request, so a listener sees the URL even if the request then
                // fails.
                reportUrl(urlListener, item.location, URL_TRACK);
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(item.location).openConnection();
                    // With redirects followed, getURL below returns the last URL reached, not the
                    // one asked for.
                    connection.setInstanceFollowRedirects(true);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    // HEAD fetches headers only, so the status and final URL come without
                    // downloading the track's body.
                    connection.setRequestMethod("HEAD");
                    int responseCode = connection.getResponseCode();
                    // Read after getResponseCode, once the connection is made and redirects are
                    // followed; a track URL that redirects to a mirror gives the mirror's URL
                    // here.
                    String url = connection.getURL().toString();
                    connection.disconnect();
                    if (!url.equals(item.location)) {
                        reportUrl(urlListener, url, URL_REDIRECTED);
                    }
                    // Any 4xx or 5xx status becomes ERROR_REFUSED; for a 404 the message is "HTTP
                    // 404 " plus the final URL. Every status below 400 counts as success.
                    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        report(listener, null, "HTTP " + responseCode + " " + url, ERROR_REFUSED);
                    } else {
                        // Success carries no cached path and the final URL, so tags are read from
                        // where the redirects led.
                        report(listener, new FetchResult(false, null, url), null, 0);
                    }
                } catch (IOException e) {
                    // Connection failures and timeouts are both IOExceptions and become
                    // ERROR_UNREACHABLE with the exception text.
                    report(listener, null, e.toString(), ERROR_UNREACHABLE);
                }
            }
        }).start();
    }

    private void reportUrl(final ResultListener urlListener, final String url, final int urlType) {
        // Checked here on the worker before posting, so a URL posted just before cancel still
        // reaches the listener.
        if (urlListener != null && !cancelled) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    urlListener.onUrl(url, urlType);
                }
            });
        }
    }

    private void report(final TrackInfoFetcher.ResultListener listener, final FetchResult result,
            final String errorMessage, final int errorCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted task runs, so a cancel that arrives after the worker
                // finished, but before the main thread ran this, still wins over the result.
                if (cancelled) {
                    listener.onError("Cancelled", ERROR_CANCELLED);
                } else if (result != null) {
                    listener.onResult(result);
                } else {
                    listener.onError(errorMessage, errorCode);
                }
            }
        });
    }
}
