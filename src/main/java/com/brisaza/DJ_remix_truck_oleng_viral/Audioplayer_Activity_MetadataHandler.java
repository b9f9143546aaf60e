/*
 * Turns a track's tags into the info dialog. It closes dialog 3 and ends the pending track-info
 * request, then fills the activity's info fields from the item and the metadata. It refreshes the
 * views and controls, and only then opens dialog 2.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

/**
 * Fills the track info fields from the fetched metadata, then shows dialog 2 after closing dialog
 * 3.
 */
final class Audioplayer_Activity_MetadataHandler implements MetadataCallback {

    Audioplayer_Activity_MetadataHandler(Audioplayer_Activity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();

        // Title and file name come from the item, not from the metadata, so they are filled even
        // when metadata is null.
        activity.infoTitle = item.title;

        // With null metadata, artist, album and year stay empty; the comment is always empty.
        if (metadata != null) {
            activity.infoArtist = metadata.artist;
            activity.infoAlbum = metadata.album;
            activity.infoYear = metadata.year;
        } else {

            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";

        activity.infoFileName = item.fileName;

        // The fields must be set before this call so the views show the new values.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updateControls();
        activity.showDialog(2);
    }

    final Audioplayer_Activity activity;
    final AudioItem item;
}
