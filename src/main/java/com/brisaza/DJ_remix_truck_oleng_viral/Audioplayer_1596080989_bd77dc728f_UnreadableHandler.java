/*
 * Runs on the main thread when the second screen could not open a track's source: it closes dialog
 * 3, ends the request and shows dialog 2 with only the item's title and location, every other
 * field blank.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

final class Audioplayer_1596080989_bd77dc728f_UnreadableHandler
	implements Runnable {

		final AudioItem audioItem;

		final Audioplayer_1596080989_bd77dc728f activity;

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			activity.finishTrackInfoRequest();
			activity.updateControls();
			activity.trackInfoTitle = audioItem.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
			activity.trackInfoDetails = "";
			activity.trackInfoLocation = audioItem.location;
			activity.updateTrackInfoViews();
			activity.trackInfoReady = true;
			activity.showDialog(2);
		}

		Audioplayer_1596080989_bd77dc728f_UnreadableHandler(Audioplayer_1596080989_bd77dc728f activity, AudioItem item)
		{
			this.activity = activity;
			audioItem = item;
		}
}
