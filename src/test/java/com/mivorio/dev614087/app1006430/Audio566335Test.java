/*
 * Covers the Audio566335 screen in three tests. The first checks its list and playback, then a
 * later start that must read the saved list because the feed is gone. The second checks the track
 * info headed by a file's tag title, an episode's own title and a stream's title. The third checks
 * that a download whose cached file is deleted is offered again after the screen returns.
 */
package com.mivorio.dev614087.app1006430;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Sunrise Radio screen. What it shares with Audio566341 is tested there; these are its main
 * path and where its own code shows something else.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566335Test extends AudioScreenTest<Audio566335> {
    public Audio566335Test() {
        super(Audio566335.class);
    }

    @Test
    public void theListIsBuiltFromItsArraysATappedRowPlaysAndALaterStartLoadsTheSavedList() {
        assertEquals(3, this.list().getAdapter().getItemCount());
        assertEquals("Sunrise", this.rowTitle(0));
        assertEquals("Mivorio Radio", this.rowTitle(1));
        assertEquals("Episode One", this.rowTitle(2));
        // The list saved here is what lets the second start load without the feed.
        assertEquals(PlaylistStatus.SAVED, Audio566335_PlaylistManager.readStatus(this.screen()));

        this.tap(0);
        assertEquals(AudioService.PlayerState.Playing, this.player.getState());
        assertEquals("Sunrise", this.text(R.id.track_title));
        assertEquals(View.VISIBLE, this.view(R.id.pause).getVisibility());
        this.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, this.player.getState());
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());

        // destroy ends this activity, so start builds a new one that must load its list again.
        this.controller.pause().stop().destroy();
        // Without the feed the list can only come from the saved file.
        this.server.close();
        this.start();
        assertEquals(3, this.list().getAdapter().getItemCount());
        assertEquals("Episode One", this.rowTitle(2));
    }

    @Test
    public void theTrackInfoOfAFileIsHeadedByItsTagTitle() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = this.screen().getAssets().openFd("Audio566335/sunrise.mp3");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // The tag title replaces the row title here, unlike Audio566331, which shows both.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise (studio take)");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Trio");
        this.choose(0, 6);
        assertEquals("Sunrise (studio take)", this.dialogText(R.id.title_text));
        assertEquals("Mivorio Trio", this.dialogText(R.id.artist_text));

        // The episode's tags have no title, so its own title heads its info. Robolectric prepares
        // a managed dialog only once, so this showing is read from the fields it shows.
        this.choose(2, 6);
        assertTrue(this.screen().showingTrackInfo);
        assertEquals("Episode One", this.screen().trackInfoTitle);

        // A stream without a status page shows its own title, and no tags of an earlier item.
        this.confirm();
        this.server.close();
        this.choose(1, 6);
        assertEquals("Mivorio Radio", this.dialogText(R.id.title_text));
        assertNull(this.dialogText(R.id.artist_text));
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgainAfterARestart() {
        // Row 2 is the episode. Choosing item 12 there makes item 15 appear in its context menu,
        // as the next line asserts.
        this.choose(2, 12);
        assertNotNull(this.contextItem(2, 15));
        AudioCacheService cache = this.host.service(AudioCacheService.class);
        // delete returning true proves the cache wrote a file at the path it reports for the
        // episode URL.
        assertTrue(new File(cache.getFilePath("http://localhost:8093/episode1.mp3")).delete());

        // Leaving and returning makes the screen build its menu state again. host.run delivers
        // what each step sends to the services.
        this.controller.pause().stop();
        this.host.run();
        this.controller.restart().start().resume();
        this.host.run();
        // After the return the menu offers 12 again and no longer 15, because the file is gone.
        assertNull(this.contextItem(2, 15));
        assertNotNull(this.contextItem(2, 12));
    }
}
