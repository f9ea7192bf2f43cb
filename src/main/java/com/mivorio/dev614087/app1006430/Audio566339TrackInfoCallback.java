/*
 * Callback that receives the tags read for one Audio566339 item, from an asset or a remote file,
 * and shows them in dialog 2.
 */
package com.mivorio.dev614087.app1006430;

/**
 * Callback that fills the track-info fields for one item and then shows dialog 2. A null trackInfo
 * blanks artist, album and year.
 */
final class Audio566339TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio566339 audio;
    final AudioItem item;

    Audio566339TrackInfoCallback(Audio566339 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Fields are assigned between readTrackInfo and saveTrackInfo. updateTrackInfo runs after
        // the save.
        audio.readTrackInfo();
        // Unlike the stream path, the tag title is never appended; the item's own title is shown
        // as it is.
        audio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.saveTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateTrackInfo();
        // If dialog 2 already exists, updateTrackInfo has filled it; otherwise onPrepareDialog
        // does so during this call.
        audio.showDialog(2);
    }
}
