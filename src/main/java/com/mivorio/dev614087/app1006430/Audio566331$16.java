package com.mivorio.dev614087.app1006430;

final class Audio566331$16 implements TrackInfoDownloader.DownloadListener2 {
	final Audio566331 audio;
	final AudioItem item;
	
	Audio566331$16(Audio566331 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onDownloadError(String msg, int httpReponseCode) {
		// Only codes -3 and -1 keep the message in lastBadHtml. Other failure codes are ignored.
		if (httpReponseCode == -3 || httpReponseCode == -1) {
			audio.lastBadHtml = msg;
		}
	}
}
