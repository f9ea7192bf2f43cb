/*
 * Reports a failed track-info lookup to the user through the owning activity's context, and,
 * unlike the other track-info tasks, leaves the activity's track-info fields untouched.
 */
package com.mivorio.dev614087.app1006430;

import android.widget.Toast;

final class Audio566344TrackInfoErrorRunnable
  implements Runnable
{
  final Audio566344 audio;
  
  Audio566344TrackInfoErrorRunnable(Audio566344 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // This replaces dialog 3 with a message and shows no info dialog.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
