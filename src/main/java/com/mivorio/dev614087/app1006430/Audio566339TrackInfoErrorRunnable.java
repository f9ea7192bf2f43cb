/*
 * Posted by Audio566339.fetchTrackInfo when dialog 3 is prepared without a pending item; the task
 * and pendingItem fields are not reset here.
 */
package com.mivorio.dev614087.app1006430;

import android.widget.Toast;

/**
 * Runnable for the failure case: removes dialog 3 and shows a long toast, leaving track info
 * fields untouched.
 */
final class Audio566339TrackInfoErrorRunnable
    implements Runnable
{

    final Audio566339 audio;

    Audio566339TrackInfoErrorRunnable(Audio566339 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
