/*
 * The item is fixed at construction, so a late result still names the track it was requested for;
 * trackInfoError is read only by handleFetchResult, for its log line when the result failed.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

/**
 * Forwards fetch results to the activity for the given item.
 */
final class Audioplayer_1596080989_bd77dc728f_FetchListener
	implements TrackInfoFetcher.ResultListener {

		final AudioItem audioItem;

		final Audioplayer_1596080989_bd77dc728f activity;

		@Override
		public final void onResult(FetchResult result)
		{
			activity.handleFetchResult(audioItem, result);
		}

		@Override
		public final void onError(String errorMessage, int errorCode)
		{
			// Only a refused or unreachable track stores the message. Every other error code is
			// ignored.
			if (errorCode == TrackFetcher.ERROR_REFUSED || errorCode == TrackFetcher.ERROR_UNREACHABLE)
				activity.trackInfoError = errorMessage;
		}

		Audioplayer_1596080989_bd77dc728f_FetchListener(Audioplayer_1596080989_bd77dc728f activity, AudioItem item)
		{
			this.activity = activity;
			audioItem = item;
		}
}
