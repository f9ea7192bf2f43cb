/*
 * Created by Audio566339.fetchTrackInfo for each live stream request, which ties the result to the
 * item that was asked for.
 */
package com.mivorio.dev614087.app1006430;

/**
 * Listener for one item's Shoutcast info download. On success it shows that item's track info.
 */
final class Audio566339TrackInfoListener
    implements UrlMetadataTask.DownloadListener2
{

    final Audio566339 audio;
    final AudioItem item;

    Audio566339TrackInfoListener(Audio566339 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        // The info goes on unchanged, and showTrackInfo treats null and ShoutcastInfo.empty() as
        // nothing to show beyond title and description.
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onHtmlResult(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the stream URL as the last bad one. Every other failure is ignored.
        if(errorCode == UrlMetadataTask.ERROR_BAD_PAGE || errorCode == UrlMetadataTask.ERROR_NO_PAGE)
            audio.lastFailedStreamUrl = url;
    }
}
