/*
 * Callback that turns the tags read for one AudioItem into Audio566331's track info fields and
 * then shows them.
 */
package com.mivorio.dev614087.app1006430;

final class Audio566331TrackInfoCallback implements TrackInfoCallback {
	final Audio566331 audio;
	final AudioItem item;
	
	Audio566331TrackInfoCallback(Audio566331 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks the artist, album and
	 * year instead of keeping earlier values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.mInfoTitle = item.title;
		if (trackInfo != null) {
			// A title in the tags follows the item's title after a blank line.
			if (trackInfo.title != null && trackInfo.title.length() > 0) {
				String sep = System.getProperty("line.separator");
				// Item "Live Set" with tag title "Intro" gives "Live Set", two line separators,
				// then "Intro"; a null or empty tag title leaves "Live Set" alone.
				audio.mInfoTitle = item.title + sep + sep + trackInfo.title;
			}
			audio.mInfoArtist = trackInfo.artist;
			audio.mInfoAlbum = trackInfo.album;
			audio.mInfoYear = trackInfo.year;
		} else {
			audio.mInfoArtist = "";
			audio.mInfoAlbum = "";
			audio.mInfoYear = "";
		}
		// This path has no station status, so any earlier value is blanked.
		audio.mInfoShoutcast = "";
		audio.mInfoDescription = item.description;
		audio.mShowingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.applyTrackInfoText();
		audio.showDialog(2);
	}
}
