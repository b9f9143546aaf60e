package com.brisaza.DJ_remix_truck_oleng_viral;

final class Audioplayer_1596080989_bd77dc728f_MetadataHandler
	implements MetadataCallback {

		final AudioItem audioItem;

		final Audioplayer_1596080989_bd77dc728f this$0;

		@Override
		public final void onMetadata(TrackMetadata metadata)
		{
			this$0.removeDialog(3);
			Audioplayer_1596080989_bd77dc728f.access$5300(this$0);
			this$0.trackInfoTitle = audioItem.title;
			if (metadata != null)
			{
				this$0.trackInfoArtist = metadata.artist;
				this$0.trackInfoAlbum = metadata.album;
				this$0.trackInfoGenre = metadata.genre;
			} else
			{
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoGenre = "";
			}
			this$0.trackInfoDetails = "";
			this$0.trackInfoLocation = audioItem.location;
			Audioplayer_1596080989_bd77dc728f.access$5100(this$0);
			this$0.trackInfoReady = true;
			Audioplayer_1596080989_bd77dc728f.access$5500(this$0);
			this$0.showDialog(2);
		}

		Audioplayer_1596080989_bd77dc728f_MetadataHandler(Audioplayer_1596080989_bd77dc728f this$1, AudioItem audioitem)
		{
			super();
			this$0 = this$1;
			audioItem = audioitem;
		}
}
