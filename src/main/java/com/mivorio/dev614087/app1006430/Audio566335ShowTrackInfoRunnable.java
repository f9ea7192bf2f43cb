/*
 * Fallback runnable for Audio566335 that replaces the loading dialog with the track info dialog
 * for one item, using the DIALOG_GET_TRACK_INFO and DIALOG_TRACK_INFO constants.
 */
package com.mivorio.dev614087.app1006430;

final class Audio566335ShowTrackInfoRunnable
	implements Runnable
{
	final AudioItem item;
	final Audio566335 audio;
	
	Audio566335ShowTrackInfoRunnable(Audio566335 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// removeDialog, unlike a dismiss, makes the next showDialog build the loading dialog anew.
		audio.removeDialog(Audio566335.DIALOG_GET_TRACK_INFO);
		audio.clearTrackInfoLoading();
		// Used when no track info is available. It shows only the item's title and description and
		// blanks the other fields.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoViews();
		audio.showDialog(Audio566335.DIALOG_TRACK_INFO);
	}
	
}
