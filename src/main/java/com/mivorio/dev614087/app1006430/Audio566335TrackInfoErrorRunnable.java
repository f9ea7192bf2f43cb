/*
 * Failure path for Audio566335's track info request; it writes no track info field and leaves
 * showingTrackInfo as it was.
 */
package com.mivorio.dev614087.app1006430;

import android.widget.Toast;

final class Audio566335TrackInfoErrorRunnable
	implements Runnable
{
	final Audio566335 audio;
	
	Audio566335TrackInfoErrorRunnable(Audio566335 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(Audio566335.DIALOG_GET_TRACK_INFO);
		// Removes the dialog and reports the failure in a long toast.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
