/*
 * Drives AudioService through its start-command intents and checks three things: the state strings
 * it broadcasts, the player state it reports, and where the playlist cursor lands. Setup builds a
 * playlist from the Audio566341 resource arrays, gives it the id "list" and hands it to the
 * service. It also registers a local receiver that appends every STATE_CHANGED state to states.
 * Each intent goes straight to onStartCommand, and the main looper is then idled so queued work
 * and broadcasts run before the asserts. Track ends are reached only by advancing the looper
 * clock.
 */
package com.mivorio.dev614087.app1006430;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Filled by the receiver registered in start, in broadcast order. JUnit makes a new instance
     * for each test, so each test sees only its own states.
     */
    private final List<String> states = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        this.service = new AppHost().service(AudioService.class);
        this.playlist = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Audio566341_track_files,
                R.array.Audio566341_track_titles, R.array.Audio566341_track_descriptions, R.array.Audio566341_track_types).build();
        // The third test's play intent names this id in its PLAYLIST_ID extra.
        this.playlist.id = "list";
        this.service.setPlaylist(this.playlist);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioServiceTest.this.states.add(intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.STATE"));
            }
        }, this.filter());
    }

    private IntentFilter filter() {
        IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void send(String action, int index) {
        // Every action carries the index extra. The tests pass -1 where the action names no track,
        // and flags 0 and start id 1 are fixed.
        this.service.onStartCommand(new Intent(action).putExtra("com.mivorio.dev614087.app1006430.extra.TRACK_INDEX", index), 0, 1);
        // Idling runs what the command posted to the main looper, including delivery of local
        // broadcasts, so states is current when the asserts read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Plays to the end of the current track.
    private void finishTrack() {
        // The extra second of virtual time ensures that whatever is due when a track of
        // AppHost.TRACK_MILLIS ends has run before this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 1000));
    }

    @Test
    public void playPauseResumeAndStopBroadcastTheirStates() {
        this.send(this.service.getPlayAction(), 0);
        assertEquals(AudioService.PlayerState.Playing, this.playlist.playerState);
        this.send(this.service.getPauseAction(), -1);
        this.send(this.service.getPlayAction(), 0);
        this.send(this.service.getStopAction(), -1);
        // Preparing appears only for the first play, and resuming from pause goes straight to
        // Playing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), this.states);
        assertEquals(-1, this.service.getPosition());
    }

    @Test
    public void aTrackEndGoesOnStopsOrRepeatsAsTheRepeatModeSays() {
        // Starting at index 1 means two track ends first reach and then pass the last index, 2,
        // under the default repeat mode.
        this.send(this.service.getPlayAction(), 1);
        this.finishTrack();
        assertEquals(2, this.playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, this.service.getState());

        // Off: the last track's end stops, and the cursor stays on it.
        this.finishTrack();
        assertEquals(AudioService.PlayerState.Stopped, this.service.getState());
        assertEquals(2, this.playlist.getCurrentIndex());

        this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS set, playing the last index and finishing it wraps the cursor to 0 and
        // keeps playing.
        this.send(this.service.getPlayAction(), 2);
        this.finishTrack();
        assertEquals(0, this.playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, this.service.getState());

        // ONE_TRACK keeps the cursor on 0 across the track end, and playback continues.
        this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        this.finishTrack();
        assertEquals(0, this.playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, this.service.getState());
    }

    @Test
    public void aPlayForAListItDoesNotHoldWaitsForItsManagerToLoadIt() {
        // Built with a null context, no tracks and a different id, so the service holds a list
        // other than the one the play intent names.
        Playlist other = new Playlist.PlaylistBuilder(null).build();
        other.id = "other";
        this.service.setPlaylist(other);
        // The intent names "list", which the service does not hold. Its TITLE extra becomes the
        // now-playing text at once, before that list arrives.
        this.service.onStartCommand(new Intent(this.service.getPlayAction())
                .putExtra("com.mivorio.dev614087.app1006430.extra.TRACK_INDEX", 0)
                .putExtra("com.mivorio.dev614087.app1006430.extra.PLAYLIST_ID", "list")
                .putExtra("com.mivorio.dev614087.app1006430.extra.TITLE", "Morning"), 0, 1);
        assertEquals("Morning", this.service.getNowPlayingText());
        // Handing over the playlist whose id is "list" lets the service take it and start the
        // pending play once the looper runs.
        AudioService.onPlaylistLoaded(this.playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(this.playlist, this.service.getPlaylist());
        assertEquals(AudioService.PlayerState.Playing, this.service.getState());
    }
}
