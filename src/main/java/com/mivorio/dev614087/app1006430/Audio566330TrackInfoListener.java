package com.mivorio.dev614087.app1006430;

/**
 * Forwards track info to the screen; for status codes -3 and -1 the requested stream URL is kept
 * in lastFailedStreamUrl, other codes are ignored.
 */
final class Audio566330TrackInfoListener implements UrlMetadataTask.DownloadListener2
{
    final Audio566330 audio;
    final AudioItem item;

    Audio566330TrackInfoListener(Audio566330 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onHtmlResult(String url, int errorCode) {
        switch (errorCode) {
            case UrlMetadataTask.ERROR_BAD_PAGE:
            case UrlMetadataTask.ERROR_NO_PAGE:
                this.audio.lastFailedStreamUrl = url;
        }
    }
}
