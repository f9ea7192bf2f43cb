/*
 * Runnable for the failure path of a track-info lookup; the activity is both the owner of dialog 3
 * and the Context for the message.
 */
package com.mivorio.dev614087.app1006430;

import android.widget.Toast;

final class Audio566330TrackInfoErrorRunnable implements Runnable
{
    final Audio566330 audio;

    Audio566330TrackInfoErrorRunnable(Audio566330 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Removes dialog 3, then shows a long toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
