/*
 * Checks a third screen's playlist and the tags its track info dialog shows for a bundled file.
 * Album and genre are registered with the shadow retriever under a key built from the asset's
 * offset, so they match the source opened for noon.mp3. The year is never registered and so stays
 * hidden.
 */
package com.mivorio.dev614087.app1006430;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class Audio566344Test extends AudioScreenTest<Audio566344> {
    public Audio566344Test() {
        super(Audio566344.class);
    }

    @Test
    public void listsItsPlaylistAndShowsAFilesTagsWithItsGenre() throws Exception {
        assertEquals("Noon", this.rowTitle(0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = this.screen().getAssets().openFd("Audio566344/noon.mp3");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "High Sun");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        this.choose(0, 6);
        assertEquals("Noon", this.dialogText(R.id.title_text));
        assertEquals("High Sun", this.dialogText(R.id.album_text));
        assertEquals("Jazz", this.dialogText(R.id.genre_text));
        // A tag with no value leaves its view hidden, which dialogText reports as null.
        assertNull(this.dialogText(R.id.year_text));
    }
}
