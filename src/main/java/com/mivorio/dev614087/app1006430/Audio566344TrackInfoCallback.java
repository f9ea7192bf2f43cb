package com.mivorio.dev614087.app1006430;

/**
 * Fills the activity's track-info fields from a lookup result, then shows the info dialog.
 */
final class Audio566344TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio566344 audio;
  final AudioItem item;
  
  Audio566344TrackInfoCallback(Audio566344 paramAudio566344, AudioItem paramAudioItem)
  {
    this.audio = paramAudio566344;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoLoading();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and genre left empty.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoGenre = "";
    }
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
