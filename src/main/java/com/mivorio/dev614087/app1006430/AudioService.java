/*
 * Drives one MediaPlayer at a time through a small state machine. onStartCommand turns action
 * intents into play, pause, stop or a move in the playlist. play either resumes the paused player
 * or calls start, which releases the old player, picks an asset, a cached file or the network URL
 * and prepares asynchronously; onPrepared and onCompletion carry playback on from there. Every
 * state change goes through setState, which mirrors it into the current Playlist and broadcasts
 * it. A PLAY that names a list the service does not hold is parked in the pending fields until
 * onPlaylistLoaded, reached through the static instance, hands that list over on the main thread.
 */
package com.mivorio.dev614087.app1006430;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer. The screens bind to it, hand it their playlist and
 * send it PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it tells them its state by local
 * broadcasts. A downloaded copy of a track is played instead of the network one.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused count as
     * prepared, so duration and position are read from the player only in those two states.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev614087.app1006430.";
    /**
     * Action, broadcast and extra names all share this prefix, so senders and receivers must build
     * them the same way; for example, PLAY is ACTION + "PLAY".
     */
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String EXTRA = PREFIX + "extra.";
    // The cache state file every screen selects.
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Moves onPlaylistLoaded's work onto the main thread, where onStartCommand also runs, so the
     * pending fields and the player are touched from one thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this service; null
     * means there is no service to hand a loaded list to.
     */
    private static AudioService instance;

    // Where the next PLAY starts, in ms, when it does not resume a paused track.
    public int startPosition;
    /**
     * Every call to play sets this back to true, so turning it off affects a single PLAY.
     */
    private boolean resumeEnabled = true;
    /**
     * Null after stop, fail or release; start creates a new one for every track.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * start sets this per track; isStreaming also requires the Playing state.
     */
    private boolean streaming;
    /**
     * setPlaylist copies this from the list, and setRepeatMode can later change it on its own.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    // A PLAY for a list this service does not hold waits here until its manager loads that list.
    private String pendingPlaylistId;
    /**
     * The index the parked PLAY asked for; it counts only while pendingPlaylistId is non-null.
     */
    private int pendingIndex;
    /**
     * Hears the manager's failure broadcasts during a wait; endWaiting unregisters it.
     */
    private BroadcastReceiver pendingReceiver;

    // Called on a playlist manager's worker thread after a fresh load: a PLAY waiting for this
    // list plays it.
    static void onPlaylistLoaded(final Playlist playlist) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Ignores lists other than the awaited one, and any load that arrives after the
                // wait has ended, when pendingPlaylistId is null.
                if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    // endWaiting clears only the id, so pendingIndex is still there to be read two
                    // lines below.
                    service.endWaiting();
                    service.setPlaylist(playlist);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    // Called on a playlist manager's worker thread with the expanded list. The screens hand it
    // over themselves, so nothing changes here.
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new AudioBinder around this same service.
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (this.getPlayAction().equals(action)) {
            // -1 when the extra is missing; play treats it as the first track.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Waits only when a list is named and it differs from the held one. A PLAY without
            // PLAYLIST_ID plays from whatever list is already held.
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                this.waitForPlaylist(intent, playlistId, index);
            } else {
                this.play(index);
            }
        } else if (this.getPauseAction().equals(action)) {
            this.pause();
        } else if (this.getStopAction().equals(action)) {
            this.stop();
        } else if (this.getNextAction().equals(action) && this.playlist != null) {
            this.playlist.next(Playlist.AddMode.MANUAL);
            this.play(this.playlist.getCurrentIndex());
        } else if (this.getPreviousAction().equals(action) && this.playlist != null) {
            this.playlist.previous();
            this.play(this.playlist.getCurrentIndex());
        }
        // The system does not recreate the service after the process is killed, unless new start
        // intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The waiting receiver is unregistered first, so a late failure broadcast cannot reach a
        // destroyed service.
        this.endWaiting();
        this.release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    PlayerState getState() {
        return this.state;
    }

    Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Also writes the current state into the new list, so a screen that reads playlist.playerState
     * sees it at once. The list's repeat mode replaces any value set through setRepeatMode.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            this.repeatMode = playlist.repeatMode;
            playlist.playerState = this.state;
        }
    }

    // With resume off, the next PLAY starts the track at startPosition even when it is paused.
    void setResumeEnabled(boolean enabled) {
        this.resumeEnabled = enabled;
    }

    AudioItem getCurrentItem() {
        return this.currentItem;
    }

    String getNowPlayingText() {
        return this.nowPlayingText;
    }

    boolean isPrepared() {
        return this.state == PlayerState.Playing || this.state == PlayerState.Paused;
    }

    int getDuration() {
        // Gives -1 unless prepared. While Preparing, the player exists but is not asked.
        return this.isPrepared() ? this.player.getDuration() : -1;
    }

    int getPosition() {
        return this.isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    boolean isStopped() {
        return this.state == PlayerState.Stopped;
    }

    // Playing from the network rather than from the app or a downloaded copy.
    boolean isStreaming() {
        // The streaming flag stays set through a pause, but this gives false in every state except
        // Playing.
        return this.isPlaying() && this.streaming;
    }

    void seekTo(int millis) {
        // Outside Playing and Paused the seek is dropped and nothing is broadcast.
        if (this.isPrepared()) {
            this.player.seekTo(millis);
            this.broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return this.repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no list is held.
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Plays the track at the index (the first one for -1), or resumes it when it is the paused one.
    private void play(int index) {
        // Math.max maps -1, and any other negative index, to 0. A missing list, or a null item
        // from getItem, leads to the no-playlist error below.
        AudioItem item = this.playlist != null ? this.playlist.getItem(Math.max(index, 0)) : null;
        // Resume needs all four: resume enabled, state Paused, an item, and that item matching the
        // current one. For example, a PLAY for the paused index continues from its position, while
        // a PLAY for another index starts fresh at startPosition.
        boolean resume = this.resumeEnabled && this.state == PlayerState.Paused && item != null && item.matches(this.currentItem);
        // Reset before any return, so a setResumeEnabled(false) lasts for exactly one call.
        this.resumeEnabled = true;
        if (item == null) {
            this.broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", this.getString(R.string.error_no_playlist)));
            return;
        }
        if (resume) {
            this.player.start();
            this.setState(PlayerState.Playing);
            return;
        }
        // The list's index changes only on a fresh start, never on a resume or an error.
        this.playlist.setCurrentIndex(Math.max(index, 0));
        this.start(item);
    }

    private void start(AudioItem item) {
        // Releasing first keeps at most one MediaPlayer alive.
        this.release();
        this.currentItem = item;
        // Uses the URI when the title is null or empty.
        this.nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Both broadcasts go out before preparing, so the screens show the new track even if its
        // source then fails.
        this.broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        this.broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", this.nowPlayingText));
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            // A null cache leaves only the asset and network branches.
            AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
            this.streaming = false;
            // Order matters: a bundled asset first, then a cached copy, then the network, which is
            // the only branch that sets streaming.
            if (item.isAsset()) {
                // Joins the list's folder and the URI, or uses the bare URI when the folder is
                // null or empty; for example, folder "music" and uri "a.mp3" give "music/a.mp3".
                String path = this.playlist.folder != null && !"".equals(this.playlist.folder) ? this.playlist.folder + "/" + item.uri : item.uri;
                // The descriptor is closed as soon as setDataSource returns, which MediaPlayer
                // allows.
                try (AssetFileDescriptor afd = this.getAssets().openFd(path)) {
                    this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (cache != null && cache.isCached(item.uri)) {
                this.player.setDataSource(cache.getFilePath(item.uri));
            } else {
                this.streaming = true;
                this.player.setDataSource(item.uri);
            }
            // The state becomes Preparing before prepareAsync, so onPrepared always comes after
            // it.
            this.setState(PlayerState.Preparing);
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            this.fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // startPosition applies to every fresh start, including repeats and the next track, until
        // it is changed.
        if (this.startPosition > 0) {
            mediaPlayer.seekTo(this.startPosition);
        }
        mediaPlayer.start();
        this.setState(PlayerState.Playing);
    }

    // At a track's end: repeat it, go on to the next one, wrap to the first with repeat all, or stop.
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // ONE_TRACK goes back through start, so the track is loaded again from its source.
        if (this.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            this.start(this.currentItem);
            return;
        }
        // Kept so that a next that fails leaves the list where it was.
        int last = this.playlist.getCurrentIndex();
        // With ALL_TRACKS, the list's current item is started whatever next returned.
        if (this.playlist.next(Playlist.AddMode.MANUAL) || this.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            this.start(this.playlist.getCurrentItem());
        } else {
            this.playlist.setCurrentIndex(last);
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        this.fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a playing track pauses; PAUSE while Preparing, Paused or Stopped does nothing.
        if (this.state == PlayerState.Playing) {
            this.player.pause();
            this.setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // The player becomes null here, which is why the getters check the state before touching
        // it.
        this.release();
        this.setState(PlayerState.Stopped);
    }

    private void fail() {
        // Stops first, so the error broadcast follows the Stopped state change.
        this.stop();
        this.broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", this.getString(R.string.error_unable_to_play_track)));
    }

    private void release() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }
        // Broadcasts every call, even when the state is unchanged; PLAYER_TYPE is always 0.
        this.broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    // Asks the list's manager to load it, showing the track's title meanwhile; a manager that
    // cannot load it ends the wait.
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // A newer PLAY replaces any earlier wait along with its receiver.
        this.endWaiting();
        this.pendingPlaylistId = playlistId;
        this.pendingIndex = index;
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // With no manager prefix no failure can be heard, so the wait ends only through a load, a
        // newer wait or onDestroy.
        if (prefix != null) {
            this.pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent failure) {
                    AudioService.this.endWaiting();
                    AudioService.this.broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", AudioService.this.getString(R.string.error_no_playlist)));
                }
            };
            // A manager's broadcast names are its prefix plus "broadcast." and the event; both
            // kinds of failure end the wait the same way.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            // Needed because an intent matches a filter only if the filter lists all of the
            // intent's categories, and senders add CATEGORY_DEFAULT, as broadcast below does.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(this.pendingReceiver, filter);
        }
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            this.nowPlayingText = title;
            this.broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", title));
        }
        // The screen's PendingIntent starts the load; without one, the service only waits.
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        try {
            if (load != null) {
                load.send();
            }
        } catch (PendingIntent.CanceledException e) {
            this.endWaiting();
        }
    }

    private void endWaiting() {
        this.pendingPlaylistId = null;
        if (this.pendingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pendingReceiver);
            this.pendingReceiver = null;
        }
    }

    private void broadcast(Intent intent) {
        // Every outgoing intent carries CATEGORY_DEFAULT, so the receivers' filters must list that
        // category.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
