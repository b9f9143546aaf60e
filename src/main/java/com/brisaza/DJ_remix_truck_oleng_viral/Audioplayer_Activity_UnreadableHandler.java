/*
 * A Runnable for a track whose tags cannot be read. It ends the request the same way the metadata
 * path does, fills only the item's title and file name, refreshes the info views and opens dialog
 * 2.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

/**
 * Fallback that shows the info dialog with only the title and file name; all other fields are
 * blank.
 */
final class Audioplayer_Activity_UnreadableHandler implements Runnable {

    Audioplayer_Activity_UnreadableHandler(Audioplayer_Activity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        // Here updateControls runs before showingTrackInfo is set to true, so it sees the flag's
        // earlier value.
        activity.updateControls();

        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoFileName = item.fileName;

        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audioplayer_Activity activity;
    final AudioItem item;
}
