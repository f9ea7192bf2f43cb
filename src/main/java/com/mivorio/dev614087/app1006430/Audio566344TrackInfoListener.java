package com.mivorio.dev614087.app1006430;

/**
 * Receives stream metadata results for one item of the owning activity.
 */
final class Audio566344TrackInfoListener
  implements UrlMetadataTask.DownloadListener2
{
  final Audio566344 audio;
  final AudioItem item;
  
  Audio566344TrackInfoListener(Audio566344 paramAudio566344, AudioItem paramAudioItem)
  {
    this.audio = paramAudio566344;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo)
  {
    this.audio.showTrackInfo(this.item, paramShoutcastInfo);
  }
  
  @Override
  public final void onHtmlResult(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 store the stream URL; other codes leave metadataError unchanged.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.audio.metadataError = paramString;
    }
  }
}
