/*
 * Checks a screen whose playlist has three rows and whose track info dialog reads a live stream's
 * status page from the local MediaServer. The first test closes the server partway through, so the
 * same stream's dialog must fall back to its bare title. The second opens dialog 3 with no track
 * chosen and expects the failure toast.
 */
package com.mivorio.dev614087.app1006430;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio566339Test extends AudioScreenTest<Audio566339> {
    public Audio566339Test() {
        super(Audio566339.class);
    }

    @Test
    public void listsItsPlaylistAndShowsAStreamsStatus() {
        assertEquals(3, this.list().getAdapter().getItemCount());
        assertEquals("Night", this.rowTitle(0));
        this.choose(1, 6);
        // The title view joins the stream's own title and the title from its status page with a
        // blank line between them.
        assertEquals("Mivorio Radio\n\nMivorio Radio - Song & Dance, live", this.dialogText(R.id.title_text));
        assertTrue(this.dialogText(R.id.shoutcast_text).contains("Peak listeners: 40"));

        // Without the status page the stream shows its own title, and no earlier status.
        this.confirm();
        this.server.close();
        this.choose(1, 6);
        assertEquals("Mivorio Radio", this.dialogText(R.id.title_text));
        assertNull(this.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoWithoutATrackShowsTheFailureToast() {
        // The host must run before the toast is read, because the failure is only reported once
        // the services have answered.
        this.screen().showDialog(3);
        this.host.run();
        assertEquals(this.screen().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
