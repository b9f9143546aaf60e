package com.brisaza.DJ_remix_truck_oleng_viral;

/**
 * Takes the tags read from a track, on the main thread.
 */
public interface MetadataCallback {

    /**
     * @param metadata the track's tags, or null when it has none
     */
    void onMetadata(TrackMetadata metadata);
}
