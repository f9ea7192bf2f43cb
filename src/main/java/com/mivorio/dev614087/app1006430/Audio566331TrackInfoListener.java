/*
 * Relays one AudioItem's stream metadata outcome to Audio566331: status results go to
 * showTrackInfo, and certain failures record the stream URL.
 */
package com.mivorio.dev614087.app1006430;

final class Audio566331TrackInfoListener implements UrlMetadataTask.DownloadListener2 {
	final Audio566331 audio;
	final AudioItem item;
	
	Audio566331TrackInfoListener(Audio566331 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		// The info goes on unchanged, null included, together with this listener's item.
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onHtmlResult(String url, int errorCode) {
		// Only codes -3 and -1 keep the URL in lastFailedStreamUrl. Other failure codes are ignored.
		if (errorCode == UrlMetadataTask.ERROR_BAD_PAGE || errorCode == UrlMetadataTask.ERROR_NO_PAGE) {
			audio.lastFailedStreamUrl = url;
		}
	}
}
