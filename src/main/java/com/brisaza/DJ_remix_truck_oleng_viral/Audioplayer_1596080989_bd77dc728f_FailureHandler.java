/*
 * Posted to the main thread by readTrackInfo when the second screen's fetch failed; the request
 * has already ended by then, so this only removes dialog 3 and shows the toast.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.widget.Toast;

final class Audioplayer_1596080989_bd77dc728f_FailureHandler implements Runnable {

		final Audioplayer_1596080989_bd77dc728f activity;

		@Override
		public final void run()
		{
			// Removes dialog 3 before the toast, so the dialog does not stay on screen after the
			// failure.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		Audioplayer_1596080989_bd77dc728f_FailureHandler(Audioplayer_1596080989_bd77dc728f activity)
		{
			this.activity = activity;
		}
}
