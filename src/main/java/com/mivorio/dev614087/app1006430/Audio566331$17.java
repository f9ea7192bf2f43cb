package com.mivorio.dev614087.app1006430;

final class Audio566331$17 implements TrackInfoCallback {
	final Audio566331 audio;
	final AudioItem item;
	
	Audio566331$17(Audio566331 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks the artist, album and
	 * year instead of keeping earlier values.
	 */
	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.applyTrackInfoText();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
