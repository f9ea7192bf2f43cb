/*
 * Failure path for Audio566331's track info request; unlike the other result paths, it writes no
 * track info field and never shows dialog 2.
 */
package com.mivorio.dev614087.app1006430;

import android.widget.Toast;

final class Audio566331TrackInfoErrorRunnable implements Runnable {
	final Audio566331 audio;
	
	Audio566331TrackInfoErrorRunnable(Audio566331 audio) {
		this.audio = audio;
	}
	
	/**
	 * Dismisses dialog 3 and reports the failure with a long toast.
	 */
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
