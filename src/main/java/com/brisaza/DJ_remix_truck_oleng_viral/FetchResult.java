/*
 * A value passed from the fetcher to its result listener; all three fields are final and set once
 * in the constructor.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

/**
 * What a track fetch found: the cached file or the URL the track's tags can be read from, or a
 * failure.
 */
public class FetchResult {

    /**
     * True when the fetch did not succeed; the constructor sets the other two fields either way.
     */
    final boolean failed;
    /**
     * The track's cached file, or null when it is read from its URL
     */
    final String cachedPath;
    /**
     * The URL the track is served from, after redirects
     */
    final String url;

    FetchResult(boolean failed, String cachedPath, String url) {
        this.failed = failed;
        this.cachedPath = cachedPath;
        this.url = url;
    }
}
