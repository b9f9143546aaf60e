/*
 * Runs on the main thread once the second screen has read a track's tags. It closes dialog 3, ends
 * the request and fills the fields from the item and the tags, blanking artist, album and genre
 * when there are none. It formats the fields before showDialog(2), so a newly built dialog takes
 * the new text, and sets trackInfoReady before updateControls, so Info stays off.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

final class Audioplayer_1596080989_bd77dc728f_MetadataHandler
	implements MetadataCallback {

		final AudioItem audioItem;

		final Audioplayer_1596080989_bd77dc728f activity;

		@Override
		public final void onMetadata(TrackMetadata metadata)
		{
			activity.removeDialog(3);
			activity.finishTrackInfoRequest();
			activity.trackInfoTitle = audioItem.title;
			if (metadata != null)
			{
				activity.trackInfoArtist = metadata.artist;
				activity.trackInfoAlbum = metadata.album;
				activity.trackInfoGenre = metadata.genre;
			} else
			{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoGenre = "";
			}
			activity.trackInfoDetails = "";
			activity.trackInfoLocation = audioItem.location;
			activity.updateTrackInfoViews();
			activity.trackInfoReady = true;
			activity.updateControls();
			activity.showDialog(2);
		}

		Audioplayer_1596080989_bd77dc728f_MetadataHandler(Audioplayer_1596080989_bd77dc728f activity, AudioItem item)
		{
			this.activity = activity;
			audioItem = item;
		}
}
