/*
 * Exercises the Audio566331 screen. It covers the list and playback path, the track info of a
 * bundled file with seeded tags, and the toast for a track whose file is missing.
 */
package com.mivorio.dev614087.app1006430;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The Audio566331 screen. What it shares with Audio566341 is tested there; here are its main path
 * and the places where it acts differently: a file's tag title in the track info, and the failure
 * toast for a track whose file cannot be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566331Test extends AudioScreenTest<Audio566331> {
    public Audio566331Test() {
        super(Audio566331.class);
    }

    @Test
    public void theListComesFromItsArraysAndATappedRowPlaysUntilPaused() {
        assertEquals(3, this.list().getAdapter().getItemCount());
        assertEquals("Sunset", this.rowTitle(0));
        assertEquals("Mivorio Radio", this.rowTitle(1));
        // The podcast feed is expanded into its episode by the playlist manager, and saved.
        assertEquals("Episode One", this.rowTitle(2));
        // SAVED shows that the manager stored the expanded list, not only returned it.
        assertEquals(PlaylistStatus.SAVED, Audio566331_PlaylistManager.readStatus(this.screen()));

        this.tap(0);
        assertEquals(AudioService.PlayerState.Playing, this.player.getState());
        assertEquals("Sunset", this.text(R.id.track_title));
        assertEquals(View.VISIBLE, this.view(R.id.pause).getVisibility());

        this.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, this.player.getState());
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());
        // Pause and play swap places, so only one of the two buttons is visible at a time.
        assertEquals(View.GONE, this.view(R.id.pause).getVisibility());
    }

    @Test
    public void aFilesTagTitleFollowsItsTitleInTheTrackInfo() throws Exception {
        // Asset descriptors are keyed by start offset alone, so the retriever the screen opens on
        // the same asset finds the seeded tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = this.screen().getAssets().openFd("Audio566331/sunset.mp3");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunset Song");
        // Only title and album are seeded, so the file has no artist tag.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sunset Songs");
        this.choose(0, 6);
        // This screen puts its own row title, a blank line, then the tag title into one field,
        // where other screens let the tag title replace theirs.
        assertEquals("Sunset\n\nSunset Song", this.dialogText(R.id.title_text));
        assertEquals("Sunset Songs", this.dialogText(R.id.album_text));
        assertEquals("The sun goes down.", this.dialogText(R.id.description_text));
    }

    @Test
    public void aTrackWhoseFileCannotBeOpenedGetsTheFailureToastAndNoInfo() {
        ((PlaylistAdapter) this.list().getAdapter()).getItem(0).uri = "Audio566331/missing.mp3";
        this.choose(0, 6);
        assertEquals(this.screen().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The flag is named mShowingTrackInfo on this screen, and it stays false because no info
        // was shown.
        assertFalse(this.screen().mShowingTrackInfo);
    }
}
