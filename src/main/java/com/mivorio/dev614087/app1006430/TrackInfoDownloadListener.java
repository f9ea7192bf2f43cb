package com.mivorio.dev614087.app1006430;

final class TrackInfoDownloadListener implements UrlMetadataTask.DownloadListener2 {

  final Audio566341 activity;
  final AudioItem item;

  TrackInfoDownloadListener(final Audio566341 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info) {
    activity.showTrackInfo(item, info);
  }

  @Override
  public final void onHtmlResult(String url, int errorCode) {
    // Only these two reasons, the int values -3 and -1, keep the stream URL on the activity. Other
    // reasons are dropped.
    if (errorCode == 0xFFFFFFFD || errorCode == 0xFFFFFFFF) {
      activity.lastFailedStreamUrl = url;
    }
  }
}
