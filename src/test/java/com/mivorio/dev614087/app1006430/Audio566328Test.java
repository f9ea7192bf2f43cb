/*
 * Drives the Audio566328 screen through the AudioScreenTest helpers. The first test covers the
 * list built from its arrays, playback and pause, and resuming after the screen is stopped and
 * restarted. The second seeds retriever tags for a bundled asset and reads the track info dialog,
 * then closes the server to see a stream's info.
 */
package com.mivorio.dev614087.app1006430;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio566328 screen. It shares its jobs with Audio566341 (see Audio566341Test); only its main
 * path and what it does differently are checked here.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566328Test extends AudioScreenTest<Audio566328> {
    public Audio566328Test() {
        super(Audio566328.class);
    }

    @Test
    public void theListComesFromItsArraysAndATappedRowPlaysUntilPaused() {
        assertEquals(3, this.list().getAdapter().getItemCount());
        assertEquals("Evening", this.rowTitle(0));
        assertEquals("Mivorio Radio", this.rowTitle(1));
        // The podcast feed of the arrays, expanded by the playlist manager and saved.
        assertEquals("Episode One", this.rowTitle(2));
        // SAVED shows that the playlist manager wrote the expanded list, not only returned it.
        assertEquals(PlaylistStatus.SAVED, Audio566328_PlaylistManager.readStatus(this.screen()));

        this.tap(0);
        assertEquals(AudioService.PlayerState.Playing, this.player.getState());
        assertEquals("Evening", this.text(R.id.track_title));
        // The total time comes from AppHost.TRACK_MILLIS: 90000 ms is 90 s, shown as "1:30".
        assertEquals("1:30", this.text(R.id.time_total));
        assertEquals(View.VISIBLE, this.view(R.id.pause).getVisibility());

        // Five seconds of clock pass while the track plays, so the position is at least 5000 ms
        // when it is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        this.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, this.player.getState());
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());

        // Back on the screen, play goes on where the track was paused.
        this.controller.pause().stop();
        this.host.run();
        this.controller.restart().start().resume();
        this.host.run();
        this.click(R.id.play);
        // The bound service keeps the position, so playing again starts at 5000 ms or later rather
        // than at 0.
        assertTrue(this.player.getPosition() >= 5000);
    }

    @Test
    public void trackInfoOfAFileIsTitledByItsTitleTag() throws Exception {
        // The transform keys an asset descriptor by its start offset alone. The DataSource made
        // here then equals the one the screen's retriever gets when it opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = this.screen().getAssets().openFd("Audio566328/evening.mp3");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // Tags are seeded before the dialog is requested because the metadata task runs inline
        // while choose runs.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening (live)");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Quartet");
        this.choose(0, 6);
        assertEquals("Evening (live)", this.dialogText(R.id.title_text));
        assertEquals("Mivorio Quartet", this.dialogText(R.id.artist_text));
        assertEquals("A calm end to the day.", this.dialogText(R.id.description_text));

        // A stream without a status page then shows its own title and description only.
        this.confirm();
        // With the server closed, no status page can be fetched for the stream.
        this.server.close();
        this.choose(1, 6);
        assertEquals("Mivorio Radio", this.dialogText(R.id.title_text));
        assertNull(this.dialogText(R.id.artist_text));
        assertEquals("Live, all day.", this.dialogText(R.id.description_text));
    }
}
