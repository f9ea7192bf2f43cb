/*
 * Receives the result of a track-info lookup for one item and copies it into the owning activity's
 * track-info fields, then shows dialog 2. Title and description always come from the item, and
 * only artist, album and genre come from the result.
 */
package com.mivorio.dev614087.app1006430;

/**
 * Fills the activity's track-info fields from a lookup result, then shows the info dialog.
 */
final class Audio566344TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio566344 audio;
  final AudioItem item;
  
  Audio566344TrackInfoCallback(Audio566344 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoLoading();
    // The title is taken from the item, not from the lookup result.
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and genre left empty.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoGenre = trackInfo.genre;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoGenre = "";
    }
    // The comment field is always cleared, so no value from the result ever reaches it.
    this.audio.trackInfoComment = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoDialog();
    // The fields are filled and marked available before dialog 2 is shown, since the dialog is
    // built from them.
    this.audio.trackInfoAvailable = true;
    this.audio.updateTrackInfoViews();
    this.audio.showDialog(2);
  }
}
