/*
 * Runs a screen that lists a playlist of audio tracks, plays them through a bound AudioService and
 * keeps their offline copies in step through a bound AudioCacheService. The playlist is either
 * built straight from four string-array resources in onCreate or, when Playlist.isExpandable says
 * so, comes from a playlist manager service that loads, expands and saves it as a JSON file and
 * reports back by local broadcast. Both services are bound and all four broadcast receivers
 * registered in onStart, and all are released in onStop, so most actions check audioService and
 * audioCacheService for null. The activity hands its playlist to the service when playing and
 * after loading, and isPlayingThisPlaylist decides whether buttons drive the service or only move
 * the local index. Row context menus add ringtone, notification and alarm setting behind two
 * permission steps, sharing, a track-info dialog fed by background metadata tasks, and download
 * controls.
 */
package com.mivorio.dev614087.app1006430;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio566328 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so all instances share it; isParentReachable passes it this activity and the string
     * "material".
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    /**
     * Last toolbar background colour from onToolbarSwatchReady, which paints the music controls
     * with it.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing and saved as
     * "StatusText". updateControls and the service receiver compare it with the no_track string to
     * tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; its uses check it for null, since
     * clicks, broadcasts and the cache task can run before the connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection until onStop or a disconnect; onStart binds only while it is
     * false.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service, or null before the connection and after onStop; several menu actions
     * fall back to intents sent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop, so a restart never registers a second copy.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only one CacheSyncTask is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Root of the track-info dialog layout, inflated when dialog 2 is first created;
     * updateTrackInfoViews and onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, read from the scroll view in onSaveInstanceState and
     * applied after layout by updateTrackInfoViews; zero starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog; a null or empty value hides that section. They are
     * saved and restored with the instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, set before dialog 3 is shown; non-null means a fetch is
     * pending. It is saved as "GettingTrackInfo" and, when restored, makes onCreate call
     * loadPlaylist with 0.
     */
    AudioItem pendingItem;
    /**
     * Metadata task working for pendingItem; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask currentTask;
    /**
     * Saved under "LastBad7Html" and read back in onCreate, so the skip rule of
     * isNotLastFailedStream holds across recreation.
     */
    volatile String lastFailedStreamUrl;
    /**
     * True when Playlist.isExpandable reports that the track resources must go through the
     * playlist manager; the list is then loaded in onCreate, reloaded in onRestart and saved in
     * onStop instead of being built directly.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until onCreateOptionsMenu keeps it; showRefreshAction and
     * hideRefreshAction swap its progress action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate or
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; its OK button and cancel clear it, and
     * updateTrackInfoViews fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheObserver;
    /**
     * Views are found lazily and cached; onStop clears titleView and seekBar, and playTrack clears
     * titleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name used in share texts; -1 until onCreate resolves it through
     * ResourceHelper.
     */
    int appNameResId = -1;
    /**
     * -1 means no permission request is pending; always set and cleared together with
     * pendingPermissionTrackIndex.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionTrackIndex = -1;
    private AudioStreamType streamType = AudioStreamType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast = null;
    /**
     * Both start as translucent white and are replaced by applyToolbarTheme; activeColor tints the
     * control icons and an enabled shuffle or repeat indicator, inactiveColor a disabled one.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The feature switches below start true and are not changed in this class; they decide which
     * context-menu entries, menu items and actions are offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink, flipped on each run of timeBlinker.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * after the current call returns.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. refreshList or
     * onServiceConnected plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() may give null, which the checks
            // below allow for.
            audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            // A paused track of this playlist gets its time blinking at once, as a Paused
            // broadcast would do.
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startTimeBlink();
            }
            // Three outcomes: the service already has a non-empty copy of this same playlist, so
            // the activity adopts the service's instance and the list shows its current track; the
            // service has none or an empty one, so it gets this playlist with resume off; or it
            // holds a different playlist, which is left playing untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // Resume is enabled only when the service's own list is kept.
                        audioService.setResumeEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Every hand-over to the service in this class is followed by startPosition = 0;
                    // keep the pair together.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                // A requested track wins over a plain auto-play of track 0; both flags are cleared
                // after one use, so a later reconnection does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed now that the service can serve as a fallback source for the
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Select the file we are using to store the cache info.
            audioCacheService.selectFile("audio_cache.dat");
            // Runs after selectFile, with the activity-specific file name as argument;
            // startCacheSync then finds audioCacheService set and starts the task.
            audioCacheService.mergeAndDelete("Audio566328_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and observer are cleared; audioCacheService keeps its value until
            // onStop, and onStart binds again because the flag is false.
            cacheServiceBound = false;
            cacheObserver = null;
        }

    };

    /**
     * Toggles the current-time label. Each run flips timeVisible, so two
     * runs make one on-off cycle.
     */
    private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily, so the blink does nothing until it has been found.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label once a second while the service plays, reposting
     * itself each time; once playback stops it is not reposted until updateControls posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int pos = audioService.getPosition();
            // -1 means the service has no position; the label then shows 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text "Title (album, artist, year)" with missing parts left out, adds the
     * URI for remote items, and falls back to the URI alone when there is no title. For example
     * title "Song", no album, artist "Ann", year "1999" gives "Song (Ann, 1999)". The result is
     * always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                boolean hasArtist;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                boolean hasYear;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Parentheses are added only when at least one detail is present; with only a year
                // the text becomes "Song (1999)".
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so remote items always get a space before the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    text = title + item.uri;
                } else {
                    text = title;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        // A null item, or one with neither title nor URI, gives an empty argument to the format.
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Second step of setting a sound: code 1, 2 or 3 picks ringtone, notification or alarm. The
     * code and index are stored first because the permission answer arrives later, through the
     * rationale dialog or onRequestPermissionsResult; when the permission is already held the
     * sound is set at once and the pending values are cleared.
     */
    private void setSoundWithStoragePermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackIndex = trackIndex;
        // Without the storage permission, either explain first and ask on OK, or ask straight
        // away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The pending values are not reset here, since
                            // onRequestPermissionsResult still needs the track index.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio566328.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionRequestCode);
                                return;
                            // The negative button and any other fall through to clearing the
                            // pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                        }
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                });
            } else {
                // The pending values stay set for onRequestPermissionsResult, which clears them.
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            }
            return;
        }

        // Codes other than 1 to 3 set nothing, but still clear the pending values below.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass one day (DAY_IN_MILLIS) or 0.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager.action.LOAD", null, this, Audio566328_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", "Audio566328_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track-info dialog for a track, with stream info when there is any. Task and
     * pending item are cleared first, so saved state no longer records a fetch and a new fetch can
     * start.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        this.pendingItem = null;
        // Without stream info the dialog shows the title and description only.
        if ((info == null) || (info == ShoutcastInfo.empty())) {
            handler.post(new Audio566328ShowTrackInfoRunnable(this, item));
            return;
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens; removeDialog
                    // also drops it, so the next showDialog(3) builds a fresh one.
                    removeDialog(3);
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        // With a current song title the dialog title becomes the track title, a
                        // blank line and the song title; for "Radio" and "Tune" that is "Radio",
                        // two line separators, then "Tune".
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = (item.title + lineSeparator + lineSeparator + info.getSongTitle());
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by line separators: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // each formatted from the info's integers.
                        trackInfoShoutcast = new StringBuilder().append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}))
                                .append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}))
                                .append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}))
                                .append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)}))
                                .toString();
                    }

                    // Stream info has no artist, album or year, so those sections are emptied and
                    // hidden; the description comes from the item and the scroll starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastFailedStream(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor; every other mode resets the shuffle icon and
     * tints it inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    color = inactiveColor;
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, stores it under
     * "PLAYLIST_MODE" and shows the message if one is given; the options menu passes null, the
     * indicator button a confirmation text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = (shuffleMode);
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = (shuffleMode);
            // The service's list is shuffled only when its order differs from the activity's list,
            // or there is no activity list, so a list already shuffled above in the same order is
            // not shuffled a second time.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (
                    playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so the new mode is stored by the time the toast
                // shows.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF, and any unlisted mode, shows the plain repeat icon in inactiveColor; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain one, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the activity's playlist; the mode is stored under
     * "REPEAT_MODE", which getRepeatMode reads before anything else.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * cancel listener handles back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and while the service plays this playlist;
     * otherwise the play button shows. When both exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;

        if ((playing) && (isPlayingThisPlaylist())) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the URL key is null or empty; otherwise checks the
     * file at the path the cache service resolves for that URL.
     */
    private boolean cachedFileExists(String url) {
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    // Reconciles the cache records of this playlist's tracks, once the cache service is bound.
    private void startCacheSync() {
        if (audioCacheService != null) {
            // A running task is cancelled so only the newest one updates the list; its loop stops
            // at the next isCancelled check.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * True for a non-null URL that differs from lastFailedStreamUrl, the last live-stream URL whose
     * metadata came back empty; such a URL is not fetched again.
     */
    private boolean isNotLastFailedStream(final String url) {
        return (url != null) && ((!url.equals(lastFailedStreamUrl)));
    }

    /**
     * First step of setting a sound when the app may not write system settings: OK opens the
     * system screen for this app with request code 50, and onActivityResult resumes with the
     * stored code and index; Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app1006430"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                }
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackIndex = -1;
            }
        });
    }

    // Aligns the given playlist with the one the audio service is playing and hands it to the service.
    private void syncServicePlaylist(Playlist pl) {
        // Nothing happens without a service or a list. When the service has no playlist, pl is
        // handed over without any index matching.
        if ((audioService != null) && (pl != null)) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepareComparison();
                if (!currentList.isEqualTo(playlist)) {
                    // A different playlist in the service is left playing and pl is not handed
                    // over.
                    if (!currentList.isSamePlaylist(pl)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service is playing; otherwise that item is searched in pl with indexOf, then
                    // by its URL. If the item moved from index 3 to 5, indexOf finds 5; an item
                    // missing from pl gives -1 and pl's index is left unchanged.
                    int trackIndex = currentList.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(currentList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = pl.indexOf(item);
                            if (trackIndex == -1) {
                                // Try finding an item with the same URL
                                trackIndex = pl.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (pl.isValidIndex(trackIndex)) {
                        pl.setCurrentIndex(trackIndex);
                    }
                }
                // The list also takes over the service's player state before it goes to the
                // service.
                pl.playerState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * textColor -1 means no swatch colour: the toolbar theme's text colour is used, and without a
     * theme activeColor keeps its previous value. inactiveColor is derived from activeColor
     * through the theme, or equals it. The shuffle and repeat indicators take inactiveColor until
     * updateShuffleIndicator and updateRepeatIndicator tint them by mode.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, toolbarTheme), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(activeColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(activeColor);
        }
    }

    /**
     * trackIndex is the playlist index and ringtoneType a RingtoneManager TYPE_ constant. Checks run
     * in order: external storage mounted, playlist present, index valid, not a live stream, and
     * for TYPE_RINGTONE a telephony radio. The work is done by SetRingtoneService, whose result
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        AudioItem item;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if ((playlist.isValidIndex(trackIndex))) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if ((item.trackType.isLiveStream())) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the ringtone type travel to
                    // SetRingtoneService as extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614087.app1006430.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev614087.app1006430.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                // Reached when the index is invalid or the playlist has no item there.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index the playlist's current track, then asks the service to play it with resume off.
     * The item is looked up through the adapter, so nothing is sent when the adapter has no item
     * there; without a service only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app1006430.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the next setTrackTitle look the view up again.
                titleView = null;
                // The PLAY intent doubles as the bind intent when the activity is not yet bound;
                // once bound, the controls refresh at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Evaluates to "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Callers pass only the three RingtoneManager types, which map to their display names; any
     * other value throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is stored before the view check, so the title survives in saved state even when
     * the view is missing.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Publishes a playlist shell, built without tracks, with this activity's name, modes and owner
     * class to the manager, then asks it to fill the tracks from the four resource arrays and save
     * the result to the JSON file. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio566328_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio566328/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio566328_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566328_track_files);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566328_track_titles);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566328_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566328_track_types);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", "Audio566328_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. Auto-play runs only
     * when audioService.isStopped() or the service is paused on a different list, so a track
     * already paused here is not restarted.
     */
    private void refreshList() {
        PlaylistAdapter adapter;
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio566328));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // After the adapter has the new list, the cache records are reconciled and the saved
        // scroll position restored.
        startCacheSync();
        restoreListPosition();
        // With no service yet, autoPlayTrack and autoPlayPending stay set for onServiceConnected.
        if (playlist != null && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the track was not started, so a list already active in the
                // service is not interrupted later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences for the shuffle and repeat modes, separate from the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app1006430.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF when the key is missing, so the playlist and service fallbacks
     * apply only when getPrefs gives null. A stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the "PLAYLIST_MODE" preference, defaulting to SEQUENTIAL, then
     * the playlist, the service, and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
     * 0 is stored then.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current index are stored beside the row only when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Central test for whether controls act on the service or only on the local list; false when
     * either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * No telephony service counts as available; only PHONE_TYPE_NONE, a device without a phone
     * radio, blocks ringtones.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Compares with the literal value of Environment.MEDIA_MOUNTED; read-only or absent storage
     * fails.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows an indeterminate progress view in place of the refresh item, or, before the menu
     * exists, records the request in startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress view and any request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player controls from the service. The seek bar is re-found on each call and is
     * enabled only when the service plays this playlist; otherwise every control is reset to the
     * no-track state and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if ((seekBar != null)) {

            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);

                // Before preparation, duration and position are not read and the bar sits at 0.
                if ((audioService.isPrepared())) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when none is shown or
                    // it is the no-track placeholder, so a title set by a broadcast is kept.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());

                    }
                    // -1 from getPosition or getDuration shows 0:00, and a position of -1 puts the
                    // bar at 0.
                    int time = audioService.getPosition();

                    String currentTime = "0:00";
                    if (time != -1) {
                        seekBar.setProgress(time);
                        currentTime = TimeFormat.format(time);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    time = audioService.getDuration();
                    String totalTime = "0:00";
                    if (time != -1) {
                        totalTime = TimeFormat.format(time);
                    }
                    setTotalTime(totalTime);

                    // The once-a-second updater is started only while playing; a paused track
                    // keeps a fixed position.
                    if ((audioService.isPlaying())) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the label follows the
                        // thumb even when the service plays another list.
                        if (fromUser) {
                            if ((audioService != null)) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
     * sent; the intent names the same JSON file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager.action.SAVE", null, this, Audio566328_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", "Audio566328_playlist.json");
        Audio566328_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the label visible, so stopping mid-blink never leaves the time hidden.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected reads back. The track-info entry needs an item; the ringtone entry
     * also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
        if ((playlist != null) && (playlist.isValidIndex(selectedIndex))) {
            AudioItem item = playlist.getItem(selectedIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info dialog.
                menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneEnabled) && (isPhoneAvailable())) {
                menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                addCacheMenuItems(menu, item, selectedIndex);
            }
        }
    }

    /**
     * The download and playback entries of a row's context menu, groups 11 to 19, offered only
     * where onContextItemSelected acts on them.
     */
    private void addCacheMenuItems(ContextMenu menu, AudioItem item, int selectedIndex) {
        // With no cache service, cached is false and the status counts as NONE.
        boolean cached = (audioCacheService != null) && (audioCacheService.isCached(item.uri));
        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getCacheItem(item.uri).status : CacheItem.CacheStatus.NONE;
        boolean downloading = (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
        boolean current = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(selectedIndex));
        if ((item.isDownloadable()) && (!item.trackType.isLiveStream()) && (!cached) && (!downloading)) {
            menu.add(11, selectedIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, selectedIndex, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, selectedIndex, 0, R.string.audio_context_menu_cancel_download);
        }
        // Exactly one play entry is added: 15 when a cached copy exists, 14 otherwise; both play
        // through playTrack.
        menu.add(cached ? 15 : 14, selectedIndex, 0, cached ? R.string.audio_context_menu_play_offline : R.string.audio_context_menu_play);
        if (current) {
            menu.add(16, selectedIndex, 0, R.string.audio_context_menu_pause);
            menu.add(17, selectedIndex, 0, R.string.audio_context_menu_stop);
        }
        // Reset position needs the service and either the current track or the cache service to
        // store progress. For a cached row that is the current track, the menu holds groups 15,
        // 16, 17, 18 and 19.
        if ((audioService != null) && (current || (audioCacheService != null))) {
            menu.add(18, selectedIndex, 0, R.string.audio_context_menu_reset_position);
        }
        if (cached) {
            menu.add(19, selectedIndex, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566328_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // result code is not used; canWriteSettings checks the actual grant, then the storage step
        // continues with the stored code and index, or they are cleared.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequestCode != -1) && (pendingPermissionTrackIndex != -1)) {
                        setSoundWithStoragePermission(pendingPermissionRequestCode, pendingPermissionTrackIndex);
                    }
                } else {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionTrackIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.next:
                    // When the service plays this playlist, next and previous go to it as intents;
                    // otherwise only the local current index moves and the rows are redrawn.
                    if ((isPlayingThisPlaylist())) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AddMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return;
                case R.id.play:
                    // Play hands the list to the service and starts its current track, or track 0
                    // without a playlist, with player type 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev614087.app1006430.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.prev:
                    if ((isPlayingThisPlaylist())) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (this.playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF,
                    // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are row indices set in onCreateItemContextMenu; -1 is not a row, so the
        // superclass handles it.
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        AudioItem selectedItem = null;
        switch (item.getGroupId()) {
            // Groups 1 to 3 pass their own number as request code: the write-settings step comes
            // first when needed, then the storage-permission step.
            case 1:
                if (ringtoneEnabled) {
                    if ((canWriteSettings())) {
                        setSoundWithStoragePermission(1, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                break;
            case 2:
                if ((notificationEnabled)) {
                    if ((canWriteSettings())) {
                        setSoundWithStoragePermission(2, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                break;
            case 3:
                if ((alarmEnabled)) {
                    if ((canWriteSettings())) {
                        setSoundWithStoragePermission(3, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                break;
            case 4:
                if ((shareEnabled)) {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{ResourceHelper.getAppName(this, appNameResId)});
                            }
                            // The share text goes out as a plain-text ACTION_SEND intent.
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        // The item waits in pendingItem; showDialog(3) leads to onPrepareDialog,
                        // which starts the metadata fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: {
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream())) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next();
                        // with flags 0, a PendingIntent differing only in extras would otherwise
                        // match an existing one and keep its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        // The PLAY intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix, the title when there is one, and a
                        // PendingIntent built from the manager's load intent for the playlist JSON
                        // file.
                        Intent playIntent = new Intent("com.mivorio.dev614087.app1006430.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.TRACK_INDEX", selectedIndex);
                        playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
                        if ((list != null)) {
                            playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYLIST_MANAGER_PREFIX", Audio566328_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio566328_PlaylistManager.createLoadIntent(this, "Audio566328_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if ((playPendingIntent != null)) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts it, carrying the same play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12: {
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream())) {
                        // Same split as group 11 without the play request: AUTOPLAY is false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;

            case 13: {
                // Cancelling needs the bound service; there is no intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case 14:
            case 15: {
                playTrack(selectedIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16: {
                // Pause and stop from the menu apply only while the service plays this playlist
                // and the row is its current track.
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(selectedIndex))) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case 17: {
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(selectedIndex))) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case 18: {
                // On the current track of this playlist the service seeks to 0 and the stored
                // progress is reset; on any other row only the stored progress is reset, and only
                // with the cache service bound. Rows are redrawn only when something was reset.
                boolean progressReset = false;
                if ((audioService != null) && (playlist != null)) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(selectedIndex))) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(selectedIndex), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(selectedIndex), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deleting works through the bound service or, without it, through a
                            // DELETE intent.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the event handled, even when its checks skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken first, because onStart registers all receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio566328_activity_title);
        // The music controls come from a ViewStub; View.NO_ID keeps the inflated layout's own id,
        // and a failed inflation hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View content = controls.inflate();
            if (content == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
        // other buttons only need this activity as click listener.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // True when saved state shows a track-info fetch in progress; onCreate then loads the
        // playlist with 0 instead of one day.
        boolean fetchingTrackInfo = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are laid out by a vertical LinearLayoutManager, kept in layoutManager for saving
        // and restoring the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = ResourceHelper.getAppNameResId(this);
        }

        // Restores the dialog texts, status title and refresh flags written by
        // onSaveInstanceState; the keys must match on both sides.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fetchingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Read on every create, so recreation from the same intent requests the track again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // If the manager is already loading or expanding, the playlist is left to its broadcasts;
        // otherwise an expandable list is loaded from JSON and any other is built from the four
        // resource arrays and shown at once.
        if (!Audio566328_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566328_track_types, R.array.Audio566328_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                if ((!showingTrackInfo) && (!fetchingTrackInfo)) {
                    // The one-day limit applies normally; 0 is passed while a track-info dialog is
                    // shown or being fetched.
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                    loadPlaylist(0L);
                }
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio566328/playlist_0";
                builder.addTracks(this,
                        R.array.Audio566328_track_files,
                        R.array.Audio566328_track_titles,
                        R.array.Audio566328_track_descriptions,
                        R.array.Audio566328_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they come from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio566328_track_types, R.array.Audio566328_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio566328_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme use the theme's colours until a swatch arrives.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 2 shows track info, dialog 3 the progress while it is fetched.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so updateTrackInfoViews and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch, forgets the track and removes
                        // the dialog so it is rebuilt next time.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon; with shareMenuEnabled false it
        // is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; a spinner requested before
        // this point is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same layout.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, layout);
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled and the pending track dropped, so no result is
        // delivered to a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // No current-track lookup is done here; the item only shows the no_current_track
            // message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by expansion.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries apply only with a playlist; otherwise the superclass gets the event.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                StringBuilder sb = new StringBuilder();
                AudioItem currentItem = null;
                // A prepared service supplies the now-playing text, unless it is the no-track
                // placeholder, and a remote item's URI; otherwise the playlist's current item is
                // described. An empty result falls back to the app name.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        sb.append(getString(R.string.listening_to, new Object[]{title}));
                    }
                    currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(currentItem.uri);
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    currentItem = playlist.getCurrentItem();
                    sb.append(describeTrack(currentItem));
                }

                String shareText = sb.toString();
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{ResourceHelper.getAppName(this, appNameResId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so restoreListPosition can scroll back.
        this.saveListPosition();
        this.activityRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            // Live streams use UrlMetadataTask unless the same URL failed last time, in which case
            // the dialog opens with empty stream info. Assets are read through an
            // AssetFileDescriptor; anything else goes to StreamMetadataTask by URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                if ((item.trackType.isLiveStream())) {
                    if (isNotLastFailedStream(item.uri)) {
                        this.pendingItem = item;
                        UrlMetadataTask.DownloadListener2 listener = new Audio566328TrackInfoListener(this, item);
                        UrlMetadataTask task = new UrlMetadataTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback listener = new Audio566328TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    currentTask = task;
                    try {
                        String url = item.uri;
                        String audioFolder = this.playlist.folder;
                        // The asset path is the playlist folder, "/" and the URI, or the URI alone
                        // when the folder is null or empty; folder "audio" and URI "a.mp3" give
                        // "audio/a.mp3".
                        String path = (audioFolder != null) && (!"".equals(audioFolder)) ? audioFolder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch is dropped and the dialog shows
                        // the item's own info through the handler.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio566328ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamMetadataTask task = new StreamMetadataTask(listener);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No pending item: the progress dialog is removed, and the failure shown, through the
            // handler, so the removal runs after the current showDialog call returns.
            if (handler != null) {
                handler.post(new Audio566328TrackInfoErrorRunnable(this));
            }
        }
    }

    // Fills the track-info dialog from the stored fields while it is shown; onPrepareDialog(2)
    // and the track-info callbacks call it.
    void updateTrackInfoViews() {
        // Five sections follow one pattern: heading, line and text views are shown for a non-empty
        // value and all three hidden otherwise.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or null title shows the track_has_no_title string.
                titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View labelView = trackInfoView.findViewById(R.id.artist_heading);
            View valueView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            labelView = trackInfoView.findViewById(R.id.album_heading);
            valueView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            labelView = trackInfoView.findViewById(R.id.year_heading);
            valueView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            valueView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            labelView = trackInfoView.findViewById(R.id.description_heading);
            valueView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new description has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }

                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    // Forgets the track whose info was being fetched.
    void clearTrackInfoLoading() {
        currentTask = null;
        pendingItem = null;
    }

    // The next shown track info starts scrolled to the top.
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle and repeat submenus check the entry matching the current mode; ALL_TRACKS
        // and ONE_TRACK map to their entries, every other mode to repeat_mode_off.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        MenuItem checkedItem;
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 match those from setSoundWithStoragePermission. The track index comes
     * from pendingPermissionTrackIndex, stored before the request. The pending values are cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackIndex = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload: an EXPANDED status triggers a new expansion, SAVED a load
        // with the one-day limit, any other status nothing.
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio566328_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is retained across a configuration change; onPause clears it.
        this.activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a fetch is running; onCreate treats its presence as a
        // fetch in progress.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        this.streamType = PodcastPreferences.getStreamType(this);

        // serviceBinding stays true until onStop, so at most one bind is made here per start;
        // playTrack may bind if it finds the service unbound.
        if ((!this.serviceBound) && (!this.serviceBinding)) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed and keeps it while the binding lasts.
            final Intent intent = new Intent("com.mivorio.dev614087.app1006430.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app through it arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app1006430.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.AudioCache.broadcast.LOADED");
            // LOADED plus six actions built from the same prefix; the receiver redraws the list
            // for all of them.
            for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "ERROR"}) {
                filter.addAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast." + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Controls are drawn from whatever service state is known, even before the connection
        // arrives.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (this.playlistExpandable) {
            if (!Audio566328_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }
        // The cache task is cancelled before the cache service it reads is released.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }

        // Unbinds while a bind is still pending too, since bindService was already called.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (this.cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped so the next start finds them again, and the spinner is removed.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background colour; the text colour is passed on to applyToolbarTheme either
        // way.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev614087.app1006430.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Takes the playlist manager's answers: a loaded or expanded list replaces the activity's
     * list, a missing saved list triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the list is replaced: true when the service has no playlist or
                // holds the same playlist as the old one, false without a service. After the
                // replacement the comparison would be against the new list.
                boolean playingThisList = (audioService != null) ?
                        (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                // Modes are read before the replacement, so the stored preferences, or the old
                // list, win over modes in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio566328_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again after its modes were applied.
                    savePlaylist();
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that the list is not saved here, since the
                // EXPAND request asks the manager to save, and the spinner is hidden even when no
                // playlist came back.
                boolean playingThisList = (audioService != null) ?
                        (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio566328_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Status names must match PlaylistStatus constants; only ERROR_EXPANDING needs
                    // handling here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache change redraws the list; a newly loaded cache state is reconciled first.
            RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ("com.mivorio.dev614087.app1006430.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
        }

    }

    /**
     * Reacts to the service's local broadcasts, but only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((!isPlayingThisPlaylist())) {
                return;
            }
            if ("com.mivorio.dev614087.app1006430.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets the time; Stopped resets and blanks
                // a real title; Playing redraws all controls; Paused shows play and starts the
                // blink. Rows are redrawn after each state change.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev614087.app1006430.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.dev614087.app1006430.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.mivorio.dev614087.app1006430.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.NOW_PLAYING_TEXT");
                String title;
                // An empty text shows the no-track string; a new text is blanked instead while the
                // service is stopped and a real title is shown.
                if ((text != null) && (text.length() != 0)) {
                    title = text;
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // Of the remaining actions only ERROR changes the view: a non-null message replaces
            // the title.
            if ((!"com.mivorio.dev614087.app1006430.broadcast.TRACK_CHANGED".equals(action)) &&
                    ("com.mivorio.dev614087.app1006430.broadcast.ERROR".equals(action))) {
                String message = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles, off the UI thread, the cache record of each playlist item with the files on
     * disk, the cache settings and the player, and tells the UI thread whether anything changed.
     * startCacheSync sets activity before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio566328 activity;

        // Brings the cache status of each playlist item in line with the files and the player state.
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Nothing is done without a playlist and a bound cache service, and the result is then
            // false.
            if ((currentPlaylist != null) && (this.activity.audioCacheService != null)) {
                final boolean keepOffline = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThisList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // current is the service's item only when it plays this list; otherwise each
                    // item is compared with AudioItem.empty().
                    final AudioItem current = playingThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            final boolean isCurrentItem = item.matches(current);
                            // For downloaded items: a pinned item is unpinned when keeping offline
                            // copies is off or its file is gone; an unpinned DOWNLOADED item is
                            // pinned when caching is on and the file exists, else reset to NONE.
                            // With caching on and the file present, DOWNLOADED becomes pinned and
                            // changed is set.
                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(keepOffline && this.activity.cachedFileExists(url))) {
                                        this.activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepOffline && this.activity.cachedFileExists(url)) {
                                        this.activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, a queued downloadable item that is not a
                                // live stream starts downloading; a PLAYING or STREAMING record
                                // that is not this list's current item becomes STOPPED.
                                if (autoDownload && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
                                        && (!playingThisList || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of this list is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused, and is left alone in other states.
                            if (playingThisList && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin rules run: a pinned item whose copy
                    // still qualifies, and any unpinned item not DOWNLOADED, is skipped without
                    // setting changed.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (keepOffline && this.activity.cachedFileExists(url)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepOffline && this.activity.cachedFileExists(url)) {
                                        this.activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn on the UI thread only if the task was not cancelled and a record
            // changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
