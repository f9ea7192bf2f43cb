/*
 * Drives Audio566341_PlaylistManager's EXPAND, SAVE, LOAD and CANCEL actions by calling
 * onHandleIntent directly on a new manager. It then checks the local broadcasts the manager
 * answers with, the status it records, and the current playlist it publishes. Each test gets a
 * fresh MediaServer for the feed and files the expand fetches, plus one receiver that collects
 * every manager broadcast; send reduces those to short action names and clears them. Expand, save
 * and load share one JSON file in app storage, so load tests expand first. The last tests cover
 * cancel handling in two other managers and Playlist's cursor moves.
 */
package com.mivorio.dev614087.app1006430;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named with this prefix plus "action." or "broadcast.", while
     * extras use EXTRA, which lacks the Audio566341 part.
     */
    private static final String PREFIX = "com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.";
    /**
     * Name of the saved list in app file storage; the stale test reads and rewrites it through
     * getFileStreamPath.
     */
    private static final String FILE = "Audio566341_playlist.json";
    /**
     * Every broadcast the receiver sees, kept until send clears it or a test reads it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private MediaServer server;

    @Before
    public void listen() throws Exception {
        AppHost.forgetProcessState();
        this.context = RuntimeEnvironment.getApplication();
        // Opened for each test and closed in stop, since the fixed port cannot be bound twice at
        // once.
        this.server = new MediaServer();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PlaylistManagerTest.this.broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        this.server.close();
    }

    // Hands an intent to a new manager's worker, and returns the broadcasts it answers with.
    private List<String> send(Intent intent) {
        // A new manager each call, run on the test thread rather than on an IntentService worker,
        // so its work is finished when this line returns.
        Robolectric.buildIntentService(Audio566341_PlaylistManager.class).create().get().onHandleIntent(intent);
        // Idling then delivers the broadcasts it queued.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : this.broadcasts) {
            // Strips the prefix, leaving names such as PLAYLIST_SAVED.
            actions.add(broadcast.getAction().substring((PREFIX + "broadcast.").length()));
        }
        // Cleared so the next call returns only its own broadcasts.
        this.broadcasts.clear();
        return actions;
    }

    private Intent load(long maxAge) {
        // The max age is in milliseconds; the tests pass one day, 86400000, or 0.
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    // The EXPAND that the screen sends on its first start, with its template list set first.
    private List<String> expand() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this.context);
        // The builder's name comes back as the loaded list's title in the load test.
        builder.name = "Audio566341/playlist_5";
        builder.ownerClassName = Audio566341_PlaylistManager.class.getName();
        Audio566341_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four array ids supply files, titles, descriptions and types. SAVE_AFTER_EXPANDING
        // makes the manager write FILE straight after, which is why PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED.
        return this.send(new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio566341_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio566341_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio566341_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio566341_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private PlaylistStatus status() {
        return Audio566341_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndFeedThenSavesIt() {
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.expand());
        assertEquals(PlaylistStatus.SAVED, this.status());

        Playlist playlist = Audio566341_PlaylistManager.getCurrentPlaylist();
        // Three entries: an asset path, a live stream, and the episode taken from the feed.
        assertEquals(3, playlist.size());
        assertEquals("Audio566341/morning.mp3", playlist.getItem(0).uri);
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("http://localhost:8093/stream", playlist.getItem(1).uri);
        assertTrue(playlist.getItem(1).trackType.isLiveStream());
        // The feed's one episode with audio replaces the feed entry.
        assertEquals("Episode One", playlist.getItem(2).title);
        assertEquals("http://localhost:8093/episode1.mp3", playlist.getItem(2).uri);
        // The episode fetched from the feed counts as downloadable.
        assertTrue(playlist.getItem(2).isDownloadable());
    }

    @Test
    public void aFeedThatCannotBeFetchedFailsTheExpand() {
        // With the server closed the feed fetch fails, so ERROR is the only broadcast and the
        // status is ERROR_EXPANDING.
        this.server.close();
        assertEquals(List.of("ERROR"), this.expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, this.status());
    }

    @Test
    public void loadReadsBackTheSavedListWhileItIsFresh() {
        this.expand();
        Playlist saved = Audio566341_PlaylistManager.getCurrentPlaylist();
        // Changed after the expand, so the file carries this only if the SAVE below wrote it.
        saved.description = "header";
        this.send(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        // Cleared so that whatever getCurrentPlaylist returns next can only come from the load.
        Audio566341_PlaylistManager.setCurrentPlaylist(null);

        // A one-day limit of 86,400,000 ms against a file written moments ago gives FRESH.
        assertEquals(List.of("PLAYLIST_LOADED"), this.send(this.load(86400000L)));
        assertEquals(PlaylistStatus.FRESH, this.status());
        Playlist loaded = Audio566341_PlaylistManager.getCurrentPlaylist();
        // The loaded list must equal the saved one, and the lines after check fields the file
        // carries: title, description, track type and an episode description.
        assertTrue(loaded.isEqualTo(saved));
        assertEquals("Audio566341/playlist_5", loaded.title);
        assertEquals("header", loaded.description);
        assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(1).trackType);
        assertEquals("The first episode.", loaded.getItem(2).description);
    }

    @Test
    public void loadReportsAMissingStaleOrUnreadableFileAsNotLoaded() throws Exception {
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), this.send(this.load(86400000L)));
        assertEquals(PlaylistStatus.NOT_FOUND, this.status());

        this.expand();
        File file = this.context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Back-dating the timestamp by two days makes the age 172,800,000 ms, over the one-day
        // limit, so the load reports STALE.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), this.send(this.load(86400000L)));
        assertEquals(PlaylistStatus.STALE, this.status());
        // A max age of 0 accepts any age, as the screens ask while a track-info dialog is up.
        assertEquals(List.of("PLAYLIST_LOADED"), this.send(this.load(0L)));

        // A file saved in the future is stale too.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() + 86400000L).toString().getBytes(StandardCharsets.UTF_8));
        // Only the STALE status is checked here, not the broadcast.
        this.send(this.load(86400000L));
        assertEquals(PlaylistStatus.STALE, this.status());

        // A truncated JSON object gives NOT_LOADED with ERROR_LOADING, unlike the missing file's
        // NOT_FOUND.
        Files.write(file.toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), this.send(this.load(86400000L)));
        assertEquals(PlaylistStatus.ERROR_LOADING, this.status());
    }

    @Test
    public void cancelStopsTheLoadThatFollowsIt() {
        this.expand();
        // One manager receives both calls, so the LOAD runs after the CANCEL that was handed to
        // the same instance.
        Audio566341_PlaylistManager manager = Robolectric.buildIntentService(Audio566341_PlaylistManager.class).create().get();
        // CANCEL acts in onStartCommand, on the main thread, while the worker may be busy.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        // With max age 0 this file would otherwise load, so the single ERROR carrying
        // CANCELLED_LOADING comes from the cancel alone.
        manager.onHandleIntent(this.load(0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, this.broadcasts.size());
        assertEquals(PREFIX + "broadcast.ERROR", this.broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", this.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, this.status());
    }

    // Hands CANCEL and then EXPAND to one manager, and returns the statuses of the errors it
    // broadcasts.
    private List<String> expandAfterCancel(Service manager, Consumer<Intent> worker, String prefix) {
        // Collects only the STATUS extras of this prefix's ERROR broadcasts; the receiver stays
        // registered after the call returns.
        List<String> statuses = new ArrayList<>();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // The EXPAND carries no extras; only the statuses the cancel leads to are asserted.
        worker.accept(new Intent(prefix + "action.EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        return statuses;
    }

    @Test
    public void anExpandAfterACancelEndsAsCancelledOnly() {
        // Each manager is given an empty current list before its cancel and expand run.
        Audio566328_PlaylistManager.setCurrentPlaylist(new Playlist());
        Audio566328_PlaylistManager first = Robolectric.buildIntentService(Audio566328_PlaylistManager.class).create().get();
        // Exactly one ERROR, carrying CANCELLED_EXPANDING and nothing from the expand itself, and
        // the stored status matches it.
        assertEquals(List.of("CANCELLED_EXPANDING"), this.expandAfterCancel(first, first::onHandleIntent, Audio566328_PlaylistManager.getActionPrefix()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio566328_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        Audio566330_PlaylistManager.setCurrentPlaylist(new Playlist());
        Audio566330_PlaylistManager second = Robolectric.buildIntentService(Audio566330_PlaylistManager.class).create().get();
        // The same check for the second manager, whose prefix is written out here instead of read
        // from getActionPrefix.
        assertEquals(List.of("CANCELLED_EXPANDING"), this.expandAfterCancel(second, second::onHandleIntent, "com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager."));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio566330_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void nextAndPreviousWrapAndFollowTheShuffledOrder() {
        Playlist playlist = new Playlist.PlaylistBuilder(this.context).addTracks(this.context, R.array.Audio566341_track_files,
                R.array.Audio566341_track_titles, R.array.Audio566341_track_descriptions, R.array.Audio566341_track_types).build();
        // On a newly built list, next lands on 0. Previous from 0 wraps to the last index, 2, and
        // next from 2 wraps back to 0.
        playlist.next(Playlist.AddMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AddMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffle, three nexts must reach each of the three indexes; visited marks every
        // index landed on.
        playlist.shuffle();
        boolean[] visited = new boolean[3];
        for (int i = 0; i < 3; i++) {
            playlist.next(Playlist.AddMode.MANUAL);
            visited[playlist.getCurrentIndex()] = true;
        }
        assertTrue(visited[0] && visited[1] && visited[2]);
        // A list has the same order as itself, but not the same order as an empty list.
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(playlist.hasSameOrder(new Playlist()));
        // An index past the end yields null rather than an exception.
        assertNull(playlist.getItem(3));
    }
}
