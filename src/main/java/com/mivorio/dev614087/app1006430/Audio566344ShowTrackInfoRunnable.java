/*
 * Fills the owning activity's track-info fields from one item alone, with no metadata lookup, and
 * opens dialog 2, following the same steps in the same order as the lookup callback's null-result
 * path.
 */
package com.mivorio.dev614087.app1006430;

/**
 * Opens the track-info dialog with only the item's own title and description; artist, album and
 * genre are cleared.
 */
final class Audio566344ShowTrackInfoRunnable
  implements Runnable
{
  final Audio566344 audio;
  final AudioItem item;
  
  Audio566344ShowTrackInfoRunnable(Audio566344 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoLoading();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoGenre = "";
    this.audio.trackInfoComment = "";
    this.audio.trackInfoDescription = this.item.description;
    // Called after the fields are written and before the views are updated, which matches the
    // order the lookup callback uses.
    this.audio.resetTrackInfoDialog();
    // Marks the info as available even though most fields are empty.
    this.audio.trackInfoAvailable = true;
    this.audio.updateTrackInfoViews();
    this.audio.showDialog(2);
  }
}
