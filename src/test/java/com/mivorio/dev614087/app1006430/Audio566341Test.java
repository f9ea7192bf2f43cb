/*
 * Drives a screen whose playlist holds a bundled file, a live stream and a downloadable episode,
 * using rows, buttons, the options menu and row context menus. Each test starts from
 * AudioScreenTest's setup: the screen is built, the AppHost runs its services, and the MediaServer
 * serves the feed and the stream. Player state is read from the AudioService held by the host.
 * Saved state is checked by ending the activity through the controller and calling start, which
 * builds a fresh instance of the same screen.
 */
package com.mivorio.dev614087.app1006430;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio566341Test extends AudioScreenTest<Audio566341> {
    public Audio566341Test() {
        super(Audio566341.class);
    }

    @Test
    public void theFirstStartBuildsTheListFromItsArraysAndALaterStartLoadsIt() {
        assertEquals(3, this.list().getAdapter().getItemCount());
        assertEquals("Morning", this.rowTitle(0));
        assertEquals("Episode One", this.rowTitle(2));
        // After the first start the playlist manager records the list as SAVED, and that saved
        // copy is what the second start relies on.
        assertEquals(PlaylistStatus.SAVED, Audio566341_PlaylistManager.readStatus(this.screen()));

        // Pause, stop and destroy end the first instance the way the system would, so the next
        // start reads only what the first one wrote.
        this.controller.pause().stop().destroy();
        // Without the feed the list can only come from the saved file.
        this.server.close();
        this.start();
        assertEquals(3, this.list().getAdapter().getItemCount());
        assertEquals("Episode One", this.rowTitle(2));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() {
        assertEquals(this.screen().getString(R.string.no_track), this.text(R.id.track_title));
        this.tap(0);
        assertEquals(AudioService.PlayerState.Playing, this.player.getState());
        assertEquals("Morning", this.text(R.id.track_title));
        assertEquals(View.GONE, this.view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, this.view(R.id.pause).getVisibility());
        // The total time is AppHost.TRACK_MILLIS shown as minutes and seconds, so "1:30" means a
        // 90-second track, and the seek bar's maximum is that same millisecond count.
        assertEquals("1:30", this.text(R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) this.view(R.id.seekbar)).getMax());

        // Idling the main looper for 5.5 seconds of fake time lets the screen's periodic update
        // run. The shown time is cut to whole seconds, so 5500 ms reads "0:05" while the bar is at
        // 5000 or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("0:05", this.text(R.id.time_current));
        assertTrue(((SeekBar) this.view(R.id.seekbar)).getProgress() >= 5000);

        this.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, this.player.getState());
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());
        this.click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, this.player.getState());

        // Next moves from the first row to the stream and previous comes back, so the now-playing
        // text follows the playlist index both ways.
        this.click(R.id.next);
        assertEquals("Mivorio Radio", this.player.getNowPlayingText());
        this.click(R.id.prev);
        assertEquals("Morning", this.player.getNowPlayingText());
        // Stopping resets the position, so the current time returns to "0:00" and the play button
        // shows again.
        this.menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, this.player.getState());
        assertEquals("0:00", this.text(R.id.time_current));
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheIndicatorsAndTheMenu() {
        this.click(R.id.indicator_shuffle);
        assertEquals(this.screen().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        this.click(R.id.indicator_repeat);
        assertEquals(this.screen().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The repeat indicator's icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) this.view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.player.getRepeatMode());

        // The menu sets the opposite modes from the ones the indicators set, so the values found
        // after the restart can only come from what the menu stored.
        this.menu(R.id.repeat_mode_all);
        this.menu(R.id.shuffle_mode_off);
        // The modes are kept for the next start.
        this.controller.pause().stop().destroy();
        this.start();
        this.tap(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.player.getShuffleMode());
    }

    @Test
    public void shareGoToCurrentAndRefreshAnswerFromTheMenu() {
        this.tap(0);
        this.menu(R.id.share);
        Intent share = shadowOf(this.screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is built from the name of the playing track.
        assertEquals("Listening to Morning", share.getStringExtra(Intent.EXTRA_TEXT));

        this.menu(R.id.goto_current_track);
        assertEquals(this.screen().getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // The refresh item is clicked without running the host, so its action view can be seen
        // while the reload is pending. The host's run then finishes the reload, which removes the
        // action view and saves the list again.
        shadowOf(this.screen()).clickMenuItem(R.id.refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(this.screen()).getOptionsMenu().findItem(R.id.refresh).getActionView());
        this.host.run();
        assertNull(shadowOf(this.screen()).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio566341_PlaylistManager.readStatus(this.screen()));
    }

    @Test
    public void rotationKeepsTheListTheTrackAndTheTrackInfoDialog() {
        this.tap(0);
        this.choose(1, 6);
        // After recreate, running the host lets the new instance catch up with the services. Only
        // then are the list, the playing track, the selected row and the still-open dialog
        // checked.
        this.controller.recreate();
        this.host.run();
        assertEquals(3, this.list().getAdapter().getItemCount());
        assertEquals("Morning", this.text(R.id.track_title));
        assertEquals(View.VISIBLE, this.view(R.id.pause).getVisibility());
        assertTrue(this.row(0).isSelected());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(this.dialogText(R.id.title_text).startsWith("Mivorio Radio"));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // The shadow retriever looks metadata up by DataSource, so the transform gives the asset's
        // descriptor a key built from its offset. The source built here then matches the one made
        // when morning.mp3 is opened for its tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = this.screen().getAssets().openFd("Audio566341/morning.mp3");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        this.choose(0, 6);
        assertEquals("Morning", this.dialogText(R.id.title_text));
        assertEquals("Mivorio Band", this.dialogText(R.id.artist_text));
        assertEquals("2024", this.dialogText(R.id.year_text));
        // A bundled file has no status page, so its shoutcast view stays hidden and dialogText
        // returns null.
        assertNull(this.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() {
        this.choose(1, 6);
        assertEquals("Mivorio Radio\n\nMivorio Radio - Song & Dance, live", this.dialogText(R.id.title_text));
        // The status page's listener counts, both total and unique, are shown in the shoutcast
        // view.
        assertTrue(this.dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals("Live, all day.", this.dialogText(R.id.description_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsRememberedAndStillShowsItsInfo() throws Exception {
        this.server.close();
        this.choose(1, 6);
        assertEquals("Mivorio Radio", this.dialogText(R.id.title_text));
        assertNull(this.dialogText(R.id.shoutcast_text));
        // Remembered: with the page back, it is not asked for again. Robolectric prepares a managed
        // dialog only once, so the second showing is read from the fields it shows.
        this.server = new MediaServer();
        this.choose(1, 6);
        // These fields show that the dialog was asked for a second time. The empty shoutcast text
        // shows the page was not fetched again, even though the new server would answer.
        assertTrue(this.screen().showingTrackInfo);
        assertEquals("Mivorio Radio", this.screen().trackInfoTitle);
        assertEquals("", this.screen().trackInfoShoutcast);
    }

    @Test
    public void aMissingAssetShowsNoTagsAndAMissingTrackTheFailureToast() {
        ((PlaylistAdapter) this.list().getAdapter()).getItem(0).uri = "Audio566341/missing.mp3";
        this.choose(0, 6);
        assertEquals("Morning", this.dialogText(R.id.title_text));
        assertNull(this.dialogText(R.id.artist_text));

        // The progress dialog restored without its track.
        this.screen().showDialog(3);
        this.host.run();
        assertEquals(this.screen().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackBecomesTheNotificationSoundOnceBothPermissionsAreGranted() throws Exception {
        // Storage is mounted but the settings right is refused, so confirming first sends the user
        // to the system page for that right. A good result from that page sets no sound on its
        // own, because the storage permission is still missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.allowWriteSettings(false);
        this.choose(0, 2);
        this.confirm();
        Intent settings = shadowOf(this.screen()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        this.allowWriteSettings(true);
        shadowOf(this.screen()).receiveResult(settings, Activity.RESULT_OK, null);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.screen(), RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(this.screen().getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the storage permission's result is delivered and the host runs, the copy is made
        // and set as the notification sound.
        this.screen().onRequestPermissionsResult(2, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        this.host.run();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this.screen(), RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = this.screen().getContentResolver().openInputStream(sound)) {
            // The stream's available count is compared with the asset's length to show that the
            // whole track was copied.
            assertEquals(this.screen().getAssets().openFd("Audio566341/morning.mp3").getLength(), copy.available());
        }
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefusedAsASound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.allowWriteSettings(true);
        shadowOf(this.screen().getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Even with every right granted, the live stream is refused with a toast naming the kind
        // of sound. Unmounting storage then refuses the file as well, and neither choice starts a
        // service.
        this.choose(1, 3);
        assertEquals(this.screen().getString(R.string.unable_to_set_live_stream, "alarm sound"), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        this.choose(0, 1);
        assertEquals(this.screen().getString(R.string.unable_to_set_no_external_storage, "ringtone"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(this.screen().getApplication()).getNextStartedService());
    }

    @Test
    public void aDownloadedEpisodePlaysOfflineAndCanBeDeleted() {
        // Before a download the episode offers no offline play entry. Downloading it swaps the
        // download entry for a delete entry.
        assertNull(this.contextItem(2, 15));
        this.choose(2, 12);
        assertNotNull(this.contextItem(2, 19));
        assertNull(this.contextItem(2, 12));

        this.choose(2, 15);
        assertEquals(AudioService.PlayerState.Playing, this.player.getState());
        // Playing the downloaded copy means the player is not streaming.
        assertFalse(this.player.isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        this.choose(2, 18);
        // After three seconds of play, the chosen entry brings the position back under one second.
        assertTrue(this.player.getPosition() < 1000);

        this.choose(2, 19);
        // Deleting the copy brings the download entry back and removes offline play.
        assertNotNull(this.contextItem(2, 12));
        assertNull(this.contextItem(2, 15));
    }

    @Test
    public void downloadAndPlayPlaysWhenTheDownloadEnds() {
        this.choose(2, 11);
        assertEquals(AudioService.PlayerState.Playing, this.player.getState());
        // The player ends at index 2 playing a local copy, so the download finished within the
        // host's run and playback started after it.
        assertEquals(2, this.player.getPlaylist().getCurrentIndex());
        assertFalse(this.player.isStreaming());
    }

    @Test
    public void cancellingAQueuedDownloadTellsTheDownloader() {
        this.screen().onContextItemSelected(this.contextItem(2, 12));
        this.screen().onContextItemSelected(this.contextItem(2, 13));
        // The first started request is the download itself and is skipped, so the next one read is
        // the CANCEL sent to the same downloader.
        shadowOf(this.screen().getApplication()).getNextStartedService();
        Intent cancel = shadowOf(this.screen().getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        assertEquals("com.mivorio.dev614087.app1006430.FileDownloader.action.CANCEL", cancel.getAction());
    }
}
