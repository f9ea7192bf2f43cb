/*
 * Fallback for Audio566339, used when an asset cannot be opened or stream info is null or empty;
 * it also clears the pending request through readTrackInfo.
 */
package com.mivorio.dev614087.app1006430;

/**
 * Runnable that shows an item's track info with artist, album, year and Shoutcast blank.
 */
final class Audio566339ShowTrackInfoRunnable
    implements Runnable
{

    final Audio566339 audio;
    final AudioItem item;

    Audio566339ShowTrackInfoRunnable(Audio566339 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.readTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.saveTrackInfo();
        audio.showingTrackInfo = true;
        // This writes into dialog 2 only if it already exists; otherwise showDialog(2) fills it
        // through onPrepareDialog.
        audio.updateTrackInfo();
        audio.showDialog(2);
    }
}
