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
    // Only these two errors keep the stream URL on the activity. Other errors are dropped.
    if (errorCode == UrlMetadataTask.ERROR_BAD_PAGE || errorCode == UrlMetadataTask.ERROR_NO_PAGE) {
      activity.lastFailedStreamUrl = url;
    }
  }
}
