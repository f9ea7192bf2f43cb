/*
 * Runnable for the track-info path when no lookup result is used. It fills the activity's
 * track-info fields from the item, leaves the other fields empty, refreshes the views and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev614087.app1006430;

final class Audio566330ShowTrackInfoRunnable implements Runnable
{
    final Audio566330 audio;
    final AudioItem item;

    Audio566330ShowTrackInfoRunnable(Audio566330 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only title and description.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoLoading();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The dialog is reset only after every field is filled, and the flag is set before the
        // views refresh.
        this.audio.resetTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.updateTrackInfoViews();
        this.audio.showDialog(2);
    }
}
