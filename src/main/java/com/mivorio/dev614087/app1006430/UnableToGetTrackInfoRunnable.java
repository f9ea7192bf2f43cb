/*
 * Reports a failed track-info lookup by removing the progress dialog and showing a long toast with
 * the unable-to-get-track-info message.
 */
package com.mivorio.dev614087.app1006430;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio566341 activity;

    UnableToGetTrackInfoRunnable(final Audio566341 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio566341.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
