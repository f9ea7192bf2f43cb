/*
 * Shows track info built from the item alone: it drops the progress dialog, resets the activity's
 * track-info state, sets title and description, and opens the track-info dialog.
 */
package com.mivorio.dev614087.app1006430;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio566341 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio566341 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio566341.DIALOG_TRACK_INFO_PROGRESS);
        activity.clearTrackInfoLoading();
        activity.resetTrackInfoDialog();
        // Only title and description come from the item, and the other fields are set blank, so no
        // earlier track's details remain.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.updateTrackInfoViews();
        activity.showDialog(Audio566341.TRACK_INFO_DIALOG);
    }
}
