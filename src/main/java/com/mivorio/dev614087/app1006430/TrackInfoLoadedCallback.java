/*
 * Presents looked-up track info for an item: drops the progress dialog, fills artist, album and
 * year from the result plus the item's title and description, then opens the dialog.
 */
package com.mivorio.dev614087.app1006430;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

  final Audio566341 activity;
  final AudioItem item;

  TrackInfoLoadedCallback(final Audio566341 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(Audio566341.DIALOG_TRACK_INFO_PROGRESS);
    activity.clearTrackInfoLoading();
    activity.trackInfoTitle = item.title;
    // A null trackInfo still shows the dialog, with artist, album and year blank rather than left
    // from before.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.showingTrackInfo = true;
    activity.resetTrackInfoDialog();
    activity.updateTrackInfoViews();
    activity.showDialog(Audio566341.TRACK_INFO_DIALOG);
  }
}
