/*
 * Runnable for Audio566331 that replaces progress dialog 3 with track info dialog 2 when an item
 * has no tags or station status to show, writing the fields straight into the activity before
 * applyTrackInfoText.
 */
package com.mivorio.dev614087.app1006430;

final class Audio566331ShowTrackInfoRunnable implements Runnable {
	final Audio566331 audio;
	final AudioItem item;
	
	Audio566331ShowTrackInfoRunnable(Audio566331 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Shows dialog 2 with only the item's title and description. The artist, album, year and
	 * Shoutcast fields are cleared.
	 */
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.prepareTrackInfoDialog();
		audio.mInfoTitle = item.title;
		audio.mInfoArtist = "";
		audio.mInfoAlbum = "";
		audio.mInfoYear = "";
		audio.mInfoShoutcast = "";
		audio.mInfoDescription = item.description;
		audio.mShowingTrackInfo = true;
		audio.applyTrackInfoText();
		audio.showDialog(2);
	}
}
