/*
 * Forwards the results of a UrlMetadataTask for one item to the owning activity: stream info goes
 * to showTrackInfo together with that item, and a page failure records the URL in
 * lastFailedStreamUrl.
 */
package com.mivorio.dev614087.app1006430;

/**
 * Receives stream metadata results for one item of the owning activity.
 */
final class Audio566344TrackInfoListener
  implements UrlMetadataTask.DownloadListener2
{
  final Audio566344 audio;
  final AudioItem item;
  
  Audio566344TrackInfoListener(Audio566344 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    // The item given at construction pairs the info with the track that asked for it.
    this.audio.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onHtmlResult(String url, int errorCode)
  {
    // Only status codes -3 and -1 store the stream URL; other codes leave lastFailedStreamUrl unchanged.
    if ((errorCode == UrlMetadataTask.ERROR_BAD_PAGE) || (errorCode == UrlMetadataTask.ERROR_NO_PAGE)) {
      this.audio.lastFailedStreamUrl = url;
    }
  }
}
