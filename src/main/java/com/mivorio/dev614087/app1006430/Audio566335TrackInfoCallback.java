/*
 * Callback that turns the tags read for one AudioItem into Audio566335's track info fields and
 * swaps the loading dialog for the track info dialog. For item "Live Set" with tag title "Intro",
 * the title shown is just "Intro"; a null result or an empty tag title falls back to "Live Set".
 */
package com.mivorio.dev614087.app1006430;

final class Audio566335TrackInfoCallback
	implements TrackInfoCallback
{
	final AudioItem item;
	final Audio566335 audio;
	
	Audio566335TrackInfoCallback(Audio566335 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(Audio566335.DIALOG_GET_TRACK_INFO);
		audio.clearTrackInfoLoading();
		// A tag title wins over the item's own title.
		audio.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
		// A null trackInfo blanks artist, album and year, so values from the previously shown item
		// never remain.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// This path has no station status, so it is always blanked.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoViews();
		audio.showDialog(Audio566335.DIALOG_TRACK_INFO);
	}
	
}
