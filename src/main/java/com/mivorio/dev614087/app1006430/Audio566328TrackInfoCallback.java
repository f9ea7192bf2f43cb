/*
 * Callback that receives a fetched TrackInfo for one item and writes it into the activity's
 * track-info fields, then swaps dialog 3 for dialog 2. A null info leaves artist, album and year
 * empty. The description always comes from the item.
 */
package com.mivorio.dev614087.app1006430;

final class Audio566328TrackInfoCallback implements TrackInfoCallback
{
    final Audio566328 audio;
    final AudioItem item;

    Audio566328TrackInfoCallback(Audio566328 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        audio.clearTrackInfoLoading();
        // The fetched title wins only when it is non-null and non-empty. Otherwise, for example
        // with an empty info.title, the item's own title is kept.
        this.audio.trackInfoTitle = (info != null) && (info.title != null) && (info.title.length() > 0) ? info.title : this.item.title;
        if (info != null) {
            // These are copied as given, with no null or empty checks.
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.updateTrackInfoViews();
        this.audio.showDialog(2);
    }
}
