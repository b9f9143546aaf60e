/*
 * A Runnable bound to one activity: run takes down dialog 3 and then raises a long toast with the
 * unable_to_get_track_info text, leaving the activity's track-info fields and controls as they
 * were.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of opening the info dialog.
 */
final class Audioplayer_Activity_FailureHandler implements Runnable {

    Audioplayer_Activity_FailureHandler(Audioplayer_Activity activity) {
        this.activity = activity;
    }


    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_Activity activity;
}
