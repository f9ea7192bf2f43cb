/*
 * Checks the Audio566330 screen: its list and playback, the toast shown when a track's asset
 * cannot be opened, and a rotation while the playlist manager is mid-refresh. managerRequests
 * keeps only the started-service intents sent to this screen's manager, so the rotation test can
 * count exactly which requests the screen sent.
 */
package com.mivorio.dev614087.app1006430;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio566330 screen's main path, and where it behaves differently from Audio566341 (whose
 * test covers the jobs both screens share).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566330Test extends AudioScreenTest<Audio566330> {
    public Audio566330Test() {
        super(Audio566330.class);
    }

    @Test
    public void theListComesFromItsArraysAndATappedRowPlaysUntilPaused() {
        assertEquals(3, this.list().getAdapter().getItemCount());
        assertEquals("Afternoon", this.rowTitle(0));
        assertEquals("Mivorio Radio", this.rowTitle(1));
        // The podcast entry is expanded into its episode.
        assertEquals("Episode One", this.rowTitle(2));

        this.tap(0);
        assertEquals(AudioService.PlayerState.Playing, this.player.getState());
        assertEquals("Afternoon", this.text(R.id.track_title));
        assertEquals(View.VISIBLE, this.view(R.id.pause).getVisibility());
        this.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, this.player.getState());
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());
        assertEquals(View.GONE, this.view(R.id.pause).getVisibility());
    }

    @Test
    public void aTrackWhoseAssetIsMissingGivesTheFailureToastInsteadOfItsInfo() {
        ((PlaylistAdapter) this.list().getAdapter()).getItem(0).uri = "Audio566330/missing.mp3";
        this.choose(0, 6);
        assertEquals(this.screen().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No track info dialog: the progress dialog is the only one that was shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The screen's flag stays false, so it does not count the track info as showing after the
        // failure.
        assertFalse(this.screen().showingTrackInfo);
    }

    @Test
    public void aRotationDuringARefreshWaitsForItInsteadOfLoadingTheSavedList() {
        // The count is taken before the refresh, so only requests sent from here on are compared.
        int before = this.managerRequests().size();
        shadowOf(this.screen()).clickMenuItem(R.id.refresh);
        // The manager has taken the refresh up and is expanding when the screen turns.
        this.screen().getSharedPreferences("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // host.run has not been called since the click, so the refresh request is still
        // undelivered while the activity is rebuilt.
        this.controller.recreate();
        // The refresh is the only request: the turned screen neither saves nor loads the old list.
        List<Intent> requests = this.managerRequests();
        assertEquals(before + 1, requests.size());
        assertEquals("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager.action.EXPAND", requests.get(before).getAction());
        // While the manager expands, the turned screen has no adapter yet and shows an action view
        // on the refresh item.
        assertNull(this.list().getAdapter());
        assertNotNull(shadowOf(this.screen()).getOptionsMenu().findItem(R.id.refresh).getActionView());

        // Delivering the pending EXPAND lets the manager finish. The screen fills from its result,
        // and the refresh item's action view is removed.
        this.host.run();
        assertEquals(3, this.list().getAdapter().getItemCount());
        assertEquals("Episode One", this.rowTitle(2));
        assertNull(shadowOf(this.screen()).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    // Every request this screen's playlist manager has been sent so far.
    private List<Intent> managerRequests() {
        List<Intent> requests = new ArrayList<>();
        for (Intent intent : shadowOf(this.screen().getApplication()).getAllStartedServices()) {
            // Intents are matched by component class name, which leaves out requests to other
            // services.
            if (Audio566330_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                requests.add(intent);
            }
        }
        return requests;
    }
}
