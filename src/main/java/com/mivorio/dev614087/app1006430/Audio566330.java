/*
 * Shows a playlist built from the track resource arrays and plays it through a bound AudioService,
 * while a bound AudioCacheService keeps download and playback state for each row. When the arrays
 * mark the playlist as expandable, the list is loaded or expanded by Audio566330_PlaylistManager.
 * The result comes back through local broadcasts, which also carry player state, position, title
 * and cache changes to the receivers that redraw the list and controls. Both services and all four
 * receivers are attached in onStart and released in onStop, and the audio connection reconciles
 * the activity's playlist with the one the service already holds. Row context menus set ringtone,
 * notification or alarm sounds after the write-settings and storage permission steps, share
 * tracks, show track info fetched by background metadata tasks, and drive download, play, pause,
 * stop, reset and delete actions. Shuffle and repeat modes are kept in shared preferences.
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio566330 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * View inflated for dialog 2 in onCreateDialog. updateTrackInfoViews fills it, and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved with the instance state and
     * reapplied by a posted scrollTo, and it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text dialog 2 shows. They are kept across recreation in the
     * instance state, and a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, so onCreate can tell that a fetch was interrupted by recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the live stream that last returned no stream info. onPrepareDialog skips a new fetch
     * for it. The field is volatile, so a write made on another thread is seen here.
     */
    volatile String lastFailedStreamUrl;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it in once.
     */
    int appNameResId = -1;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * between loading and building in onCreate, saving in onStop and reloading in onRestart, and
     * it is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played as soon as both the playlist and the service are ready,
     * and the flag is then cleared. A pending autoPlayTrackIndex takes precedence and also clears
     * it.
     */
    private boolean playlistRefreshPending;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action once the options menu exists, else null. showRefreshAction records a
     * request in startProgressWhenReady while this is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a requested refresh spinner until onCreateOptionsMenu can show it. It is saved in
     * the instance state so the spinner survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown. Its OK button and cancel clear it, and
     * updateTrackInfoViews does nothing while it is false.
     */
    boolean showingTrackInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no permission request is pending. Otherwise it holds 1, 2 or 3 (ringtone,
     * notification, alarm), and pendingPermissionTrackIndex holds the playlist position.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrackIndex = -1;
    /**
     * Stream type read from the podcast preferences in each onStart.
     */
    private AudioStreamType playerType = AudioStreamType.STREAM;

    /**
     * One Toast reused by showToast, so each new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Last text written to the title view, kept even when the view is missing. It is compared with
     * the no_track string to decide whether broadcasts may clear it, and it is saved with the
     * instance state.
     */
    private String statusText;

    /**
     * Tint for active controls, an ARGB colour with alpha 0xDF, until applyThemeColors replaces it
     * with the toolbar text colour.
     */
    private int activeTint = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from activeTint.
     */
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Set when the audio service connects and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called for the audio service, before it connects. Together
     * with serviceBound it stops onStart and playTrackAt from binding twice, and it decides
     * whether onStop unbinds.
     */
    private boolean serviceBindRequested = false;

    /**
     * The showXxxMenu flags decide which context menu rows are added. onContextItemSelected checks
     * them again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Service instance taken from the binder on connect. onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * Bound cache service; null before it connects and after onStop unbinds it.
     */
    private AudioCacheService cacheService;
    private Playlist playlist;
    /**
     * Background reconciliation of cache records. startCacheSync keeps at most one such task here.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheBinding pendingCacheBinding;
    /**
     * True once the cache service has connected; onStop unbinds it only then.
     */
    private boolean cacheServiceBound;

    /**
     * All four receivers are registered on this local manager in onStart and unregistered in
     * onStop; a null field means that receiver is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Playback controls
    private SeekBar seekBar;
    /**
     * The view fields are looked up lazily by the setters below. onStop nulls trackTitleView and
     * seekBar, so the next use finds them again in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Alternates on each blink tick to show and hide the current time while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; the track info results
     * are posted here.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Row to play automatically, taken from the "AutoPlayTrack" intent extra; -1 means none. It is
     * consumed once both the playlist and the service are ready, whichever becomes ready second.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. get() may yield null, so the steps
            // below check audioService before use.
            audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            serviceBound = true;
            // Redraws the controls at once, since broadcasts sent before binding were not seen.
            updatePlaybackUi();

            // A track of this playlist left paused makes the current time blink again, as the
            // Paused broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkHelper != null)
                { blinkHelper.start(); }
            }

            // Reconciles the two playlists. If the service already holds a non-empty copy of this
            // same playlist, that instance is adopted so both sides share the current index and
            // state. If the service holds nothing, the activity's playlist is handed over with
            // resume off. If the service holds a different playlist, both keep their own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition is reset every time the activity hands over or adopts a
                        // playlist. An adopted playlist keeps resume on, so a paused track goes on
                        // where it was.
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // An autoplay row from the start intent wins over a pending refresh. Both are
                // cleared, so the track starts only once even if the service reconnects later.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playlistRefreshPending = false;
                }
                else if (playlistRefreshPending) {
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }

            // The indicators are redrawn after binding because getShuffleMode and getRepeatMode
            // can fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the cache file by name and passes the activity-specific file name to
            // mergeAndDelete. Then it starts the reconciliation, which needs cacheService and so
            // can only run after connection.
            cacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            cacheServiceBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio566330_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingCacheBinding is dropped along with the binding.
            cacheServiceBound = false;
            pendingCacheBinding = null;
        }
    };

    /**
     * Builds "title (album, artist, year)" with only the parts that are present. For example,
     * title "Song" with artist "Band" and nothing else gives "Song (Band)". A remote item gets its
     * uri appended after a space. With no title, the uri alone is used. The result is always
     * wrapped in the listening_to string, even when the text is empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0)
                    { title += " "; }
                    title += item.uri;
                }
                text = title;
            }
            else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = title;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request first, so the rationale dialog's listener and onRequestPermissionsResult
     * can read it. There are three paths: the permission is already granted, so the sound is set
     * at once; a rationale dialog asks first; or the system prompt is shown directly. The request
     * code doubles as the permission request code. For example, a notification sound for row 4
     * uses code 2, and on grant onRequestPermissionsResult calls setRingtoneFromPlaylist(4,
     * TYPE_NOTIFICATION).
     */
    private void requestStoragePermissionForSound(int requestCode, int trackNumber) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrackIndex = trackNumber;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog passes this one listener to both buttons, so
                                // "which" tells OK from Cancel. Anything but OK clears the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionRequest rather than
                                        // requestCode, since the listener runs later when the user
                                        // answers.
                                        ActivityCompat.requestPermissions(Audio566330.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Codes other than 1 to 3 set nothing, but the pending state is still cleared below.
            switch (requestCode) {
                case 1:
                    setRingtoneFromPlaylist(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromPlaylist(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromPlaylist(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * as an extra. onCreate passes one day, or 0 when a track info dialog was being restored;
     * onRestart passes one day. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager.action.LOAD", null, this, Audio566330_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", "Audio566330_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected. At both
     * call sites the playlist field already equals newPlaylist. If the service holds nothing, the
     * new list is simply handed over. If its list differs and is not the same playlist, the method
     * returns and the service keeps its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The comparison below depends on this static preparation step being called first.
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise the item is searched for in the new list, first as
                    // an item and then by uri. For example, with index -1 and a current item whose
                    // uri sits at row 5 of the new list, index becomes 5. With no current item, no
                    // row is selected.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state, so saved state and row drawing match
                // the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id is the action and its item id is the row position;
        // onContextItemSelected reads both back. The track info entry, group 6, needs a non-null
        // item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report telephony.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                addCacheMenuItems(menu, item, position);
            }
        }

    }

    /**
     * The download and playback entries of a row's context menu, groups 11 to 19, offered only
     * where onContextItemSelected acts on them.
     */
    private void addCacheMenuItems(ContextMenu menu, AudioItem item, int position) {
        // The status falls back to NONE without a cache service, so downloading is false and only
        // the play entry and reset-position logic remain.
        boolean cached = cacheService != null && cacheService.isCached(item.uri);
        CacheItem.CacheStatus status = cacheService != null ? cacheService.getCacheItem(item.uri).status : CacheItem.CacheStatus.NONE;
        boolean downloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        // "current" means this row is the service's current track in this same playlist. Pause and
        // stop are offered only then.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        // Download entries need a downloadable, non-live track that is neither cached nor already
        // queued or downloading.
        if (item.isDownloadable() && !item.trackType.isLiveStream() && !cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // A play entry is always offered: group 15 "play offline" when cached, else group 14. Both
        // lead to playTrackAt.
        menu.add(cached ? 15 : 14, position, 0, cached ? R.string.audio_context_menu_play_offline : R.string.audio_context_menu_play);
        if (current) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Reset position needs the audio service, and either this row playing or a cache service
        // to clear the stored progress.
        if (audioService != null && (current || cacheService != null)) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
        { trackTitleView = (TextView) findViewById(R.id.track_title); }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
        { currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
        { totalTimeView = (TextView) findViewById(R.id.time_total); }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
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
     * Player broadcasts are applied only while the service plays this activity's playlist, so
     * playback started elsewhere does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) { return; }

            if ("com.mivorio.dev614087.app1006430.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                RecyclerView.Adapter adapter;

                switch (playerState) {
                    // Preparing shows the new title and the pause button, and resets the seek bar
                    // and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // seekBar is null after onStop until updatePlaybackUi runs, so it is looked up
                    // here before reset.
                    case Stopped:

                        if (seekBar == null)
                        { seekBar = (SeekBar) findViewById(R.id.seekbar); }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Stopping clears the title, except when it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and starts the blinking of the current time,
                    // which resetBlink stops on the next state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }

                // Every state change redraws the rows, so the playing row's marker follows the
                // player.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev614087.app1006430.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while the seek bar has not been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614087.app1006430.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev614087.app1006430.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the player is stopped, any other text
                // clears the title instead, unless it already shows no_track. For example, "Song"
                // arriving when stopped with title "Old" gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev614087.app1006430.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev614087.app1006430.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String text = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev614087.app1006430.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service
                // holds no playlist or holds this one, and in that case the service gets the new
                // list below.
                boolean playlistWasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist = null;

                // Modes come from preferences, not from the loaded file, so the user's latest
                // choice wins.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio566330_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before the adapter refresh. refreshPlaylistAdapter may
                    // autoplay, and that should see the service already holding the reconciled
                    // list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A paused track of this list resumes blinking, as after binding.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null)
                        { blinkHelper.start(); }
                    }
                }
            }
            else if ("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that no save is sent, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // spinner is hidden in every case, even when no playlist came back.
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist newPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio566330_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws on an unknown name. Only
                // ERROR_EXPANDING has an effect: it stops the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon with the inactive tint. SHUFFLE keeps the icon
     * and uses the active tint. Any other mode gets the plain icon and inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView == null) { return; }
        int color;

        switch (shuffleMode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTint;
                break;

            case SHUFFLE:
                color = activeTint;
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
        }

        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. When both are one
     * instance, as after adoption on connect, the first shuffle leaves hasSameOrder true, so it is
     * not shuffled twice. The mode is committed synchronously to preferences, and a non-empty
     * toastText is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            { playlist.shuffle(); }
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (currentPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.hasSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        { showToast(toastText); }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. Only OFF
     * gets the inactive tint; any unknown mode falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView == null) { return; }
        int color;

        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTint;
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeTint;
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                color = activeTint;
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
        }

        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service gets the mode through its setter and the activity's playlist directly. The mode
     * is then committed to preferences and announced when toastText is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        { showToast(toastText); }
    }

    /**
     * doInBackground runs off the UI thread and reads the activity's fields through "activity",
     * which must be set before execute. It returns whether any cache record changed, and
     * onPostExecute redraws the list only then and only if not cancelled. With a bound audio
     * service it also mirrors the player's state into the record of the playing track. Without one
     * it only reconciles download records with the files on disk.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio566330 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean downloadOnPlay = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Whether the service is playing this same playlist; when false, no row counts
                    // as playing.
                    boolean playlistWasPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Get current like this to avoid race condition
                    AudioItem audioItem = playlistWasPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // itemPlaying marks the row that is the service's current track.
                            boolean itemPlaying = item.matches(audioItem);

                            // Only records the cache reports as downloaded are reconciled.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cache = activity.cacheService.getCacheItem(uri);
                                // A record marked pinned loses that mark when caching is turned
                                // off or its file is missing or unnamed.
                                if (cache.pinned) {
                                    boolean fileExists = cacheEnabled && activity.cacheService != null &&
                                            cache.fileName != null &&
                                            cache.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled &&
                                            activity.cacheService != null && cache.fileName != null &&
                                            cache.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus currentStatus = cache.status;

                                // Queued items start downloading only when download-on-play is on.
                                // Live tracks and items that are not downloadable are never
                                // downloaded.
                                if (downloadOnPlay && currentStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (currentStatus == CacheItem.CacheStatus.PLAYING || currentStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!playlistWasPlaying || !itemPlaying) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The playing track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other player state leaves
                            // the record unchanged.
                            if (playlistWasPlaying && itemPlaying) {
                                CacheItem.CacheStatus playerStatus = CacheItem.CacheStatus.NONE;
                                boolean updateStatus = true;

                                if (activity.audioService.isPlaying()) {
                                    playerStatus = activity.audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING :
                                            CacheItem.CacheStatus.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    playerStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                else {
                                    updateStatus = false;
                                }

                                if (updateStatus) {
                                    activity.cacheService.setItemStatus(uri, playerStatus);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service there is no playing track, so only pinned and
                    // downloaded records are reconciled.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cache = activity.cacheService.getCacheItem(uri);
                                boolean fileExists = cacheEnabled && activity.cacheService != null &&
                                        cache.fileName != null &&
                                        cache.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(uri)).exists();
                                if (cache.pinned) {
                                    if (fileExists) {
                                        // A pinned record whose file still exists needs no change,
                                        // so it is skipped before changed is set.
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(uri, false);
                                }
                                else {
                                    // Among unpinned records, only DOWNLOADED ones are touched;
                                    // others are skipped without setting changed.
                                    if (cache.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground, unboxed in the condition below.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Reconciles the cache records of this playlist's tracks, once the cache service is bound.
    private void startCacheSync() {
        if (cacheService != null) {
            // Cancels any earlier task, so only one task walks the playlist at a time. Both loops
            // stop early once isCancelled is true.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The activity is set before execute because doInBackground reads it on the worker
            // thread.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            // Check again in case creation failed
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon, or removed when sharing is
        // off.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed (startProgressWhenReady) is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops a running info fetch and drops the pending item and the service reference as the
        // activity is destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:

                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // restore it when the expanded list arrives.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The shuffle entries leave handled false, so after the mode change the item is also
            // passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries change the mode only when a playlist exists; otherwise they fall
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // Get the stream being played in the app (if any), otherwise track
                // playlist selection
                String listeningTo = "";
                // A prepared player's now-playing text is preferred, unless it is the no_track
                // text. For a remote item the uri is appended after a space. Without a prepared
                // player the selected playlist row is formatted, and if nothing gives text, the
                // app name is shared.
                if (audioService != null && audioService.isPrepared()) {
                    String titleString = audioService.getNowPlayingText();
                    if (titleString != null && titleString.length() > 0 &&
                            !titleString.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, titleString);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0)
                        { listeningTo += " "; }
                        listeningTo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = formatNowPlaying(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and the playlist's player state and current row are saved whenever
        // the activity leaves the foreground.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode. SEQUENTIAL maps to "off"
        // and any other mode to "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat modes other than ALL_TRACKS and ONE_TRACK check the "off" entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones requestStoragePermissionForSound uses. On a grant the sound is
        // set for the row remembered in pendingPermissionTrackIndex. Other codes go to super, and
        // the pending request is cleared on every path.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission starts the settings screen with. Returning
        // with permission continues with the storage step for the remembered request; returning
        // without it drops the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrackIndex != -1) {
                    requestStoragePermissionForSound(pendingPermissionRequest, pendingPermissionTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set by onCreateItemContextMenu, and the group id is the
        // action. An item id of -1 goes straight to super.
        int trackNumber = menuItem.getItemId();

        if (trackNumber == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 need write-settings permission first, then storage permission, then
            // the sound is set. For example, alarm on row 2 without write-settings permission
            // gives requestWriteSettingsPermission(3, 2). The settings screen returns to
            // onActivityResult(50), which calls requestStoragePermissionForSound(3, 2) and finally
            // setRingtoneFromPlaylist(2, TYPE_ALARM).
            case 1:
                // Ringtone
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(1, trackNumber);
                    } else {
                        requestWriteSettingsPermission(1, trackNumber);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(2, trackNumber);
                    } else {
                        requestWriteSettingsPermission(2, trackNumber);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(3, trackNumber);
                    } else {
                        requestWriteSettingsPermission(3, trackNumber);
                    }
                }
                break;

            case 4:
                // Share
                if (showShareMenu) {
                    String text = null;
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackNumber);
                        if (track != null) {
                            // formatNowPlaying always wraps its text in listening_to, so the
                            // app-name fallback applies only when that string itself is empty.
                            text = formatNowPlaying(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackNumber);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the track and plays it when the download is done. A PLAY intent for the
            // audio service carries the row, the playlist id, the manager's action prefix, the
            // title, and a pending intent that reloads the playlist file. It is wrapped in a
            // PendingIntent and handed to the cache service, through the binder when bound, else
            // through a DOWNLOAD intent.
            case 11:
                // Play and cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackNumber);
                    if (item != null && item.isDownloadable()) {
                        if (!item.trackType.isLiveStream()) {
                            PendingIntent autoPlayIntent = null;
                            Intent intent = null;
                            int requestCode;

                            // A fresh request code keeps this PendingIntent from matching an
                            // earlier one. Intents that differ only in extras count as the same
                            // PendingIntent unless their request codes differ.
                            requestCode = IdGenerator.next();

                            // This local copy shadows the playlist field for the intent building
                            // below.
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            intent = new Intent("com.mivorio.dev614087.app1006430.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev614087.app1006430.extra.TRACK_INDEX", trackNumber);
                            intent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYLIST_MANAGER_PREFIX", Audio566330_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev614087.app1006430.extra.TITLE", title);
                            }
                            // The reload intent gets its own request code too, for the same
                            // reason.
                            Intent managerIntent = Audio566330_PlaylistManager.createLoadIntent(this, "Audio566330_playlist.json");
                            intent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            managerIntent, 0));

                            autoPlayIntent = PendingIntent.getService(this, requestCode,
                                    intent, 0);

                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                break;

            case 12:
                // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackNumber);
                    if (item != null && item.isDownloadable()) {
                        if (!item.trackType.isLiveStream()) {
                            Intent intent = null;

                            // Without a bound cache service, the download is requested by starting
                            // the cache service with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Stop download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(trackNumber);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Play
                playTrackAt(trackNumber);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Reset position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(trackNumber), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(trackNumber), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackNumber);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Both buttons share confirmListener, which tells them apart by "which". onCancelListener
     * covers closing the dialog without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, confirmListener);
        builder.setNegativeButton(android.R.string.cancel, confirmListener);

        builder.setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    private boolean isNotLastFailedStream(String url) {
        boolean result = false;

        // A null URL never counts as new; otherwise any uri other than the last one that returned
        // no stream info does.
        if (url != null && !url.equals(lastFailedStreamUrl)) {
            result = true;
        }

        return result;
    }

    /**
     * Clears the fetch state first, since the fetch has ended. Every dialog change is posted to
     * the handler, which runs it on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        // Without stream info the dialog shows the title and description only.
        if (info == null || info == ShoutcastInfo.empty()) {
            handler.post(new Audio566330ShowTrackInfoRunnable(this, item));
            return;
        }

        if (handler != null) {
            // Replaces the progress dialog with the info dialog. The stream's song title goes
            // under the track title after a blank line. The status text lists online or offline,
            // current and unique listeners, peak and maximum listeners, and bitrate, one per line.
            // Artist, album and year are cleared, so those sections stay hidden for a stream.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status = "";

                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        if (title.length() > 0)
                        { trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle(); }
                        else
                        { trackInfoTitle = item.title; }
                        // A non-zero online field counts as online.
                        status = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)  +
                                lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = status;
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
     * True only when the service is bound and holds this same playlist, whatever the play state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return !(audioService == null || playlist == null ||
                !playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Both ways of closing the info dialog clear showingTrackInfo, so it is neither saved nor
     * shown again after recreation.
     */
    private DialogInterface.OnCancelListener showTrackInfoCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
        }
    };

    private DialogInterface.OnClickListener showTrackInfoClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
        }
    };

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled each time it is shown. Dialog 3 starts the fetch for
        // pendingTrackInfoItem: a live stream goes to UrlMetadataTask; an asset is opened from the
        // assets at the playlist's folder plus the uri and passed to AssetMetadataTask; any other
        // track goes to StreamMetadataTask.
        switch (id) {
            case 2:
                updateTrackInfoViews();
                break;

            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.trackType.isLiveStream()) {
                        // A live stream's uri that previously returned no stream info
                        // (lastFailedStreamUrl) is not fetched again. It shows the basic info
                        // straight away.
                        if (isNotLastFailedStream(item.uri)) {
                            pendingTrackInfoItem = item;
                            UrlMetadataTask shoutcastInfoTask = new UrlMetadataTask(new Audio566330TrackInfoListener(this, item));
                            metadataTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        final TrackInfoCallback completionListener = new Audio566330TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(completionListener);
                            metadataTask = assetMetadataTask;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                // With an empty folder the uri is the asset path itself. Folder
                                // "music" and uri "a.mp3" give "music/a.mp3".
                                if (folder == null || "".equals(folder))
                                { folder = path; }
                                else
                                { folder += "/" + path; }
                                assetMetadataTask.execute(new AssetFileDescriptor[] {
                                        getAssets().openFd(folder)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio566330TrackInfoErrorRunnable(this));
                                }
                            }
                        }
                        else {
                            StreamMetadataTask urlMetadataTask = new StreamMetadataTask(completionListener);
                            metadataTask = urlMetadataTask;
                            urlMetadataTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else {
                    // No pending item, for example when the dialog is prepared again after
                    // recreation without one, posts the error runnable.
                    if (handler != null) {
                        handler.post(new Audio566330TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    void updateTrackInfoViews() {
        // Does nothing unless the info dialog is marked showing and its view exists. The title
        // falls back to track_has_no_title. Each of artist, album, year, stream status and
        // description shows its heading, line and text only when the text is non-empty, and is
        // GONE otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleView;
            View artistHeadingView;
            View artistLineView;
            TextView artistTextView;
            View albumHeadingView;
            View albumLineView;
            TextView albumTextView;
            View yearHeadingView;
            View yearLineView;
            TextView yearTextView;
            View shoutcastHeadingView;
            View shoutcastLineView;
            TextView shoutcastTextView;
            View descriptionHeadingView;
            View descriptionLineView;
            TextView descriptionTextView;

            titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String newTitle;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                { newTitle = trackInfoTitle; }
                else
                { newTitle = getString(R.string.track_has_no_title); }

                titleView.setText(newTitle);
            }

            artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            artistLineView = trackInfoView.findViewById(R.id.artist_line);
            artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            albumLineView = trackInfoView.findViewById(R.id.album_line);
            albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            yearLineView = trackInfoView.findViewById(R.id.year_line);
            yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new description is laid out;
                        // scrolling before layout would have no height to scroll within.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    // Forgets the track whose info was being fetched.
    void clearTrackInfoLoading() {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    // The next shown track info starts scrolled to the top.
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // The info view is kept in trackInfoView, so updateTrackInfoViews and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, showTrackInfoClickListener)
                        .setOnCancelListener(showTrackInfoCancelListener)
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch. removeDialog discards the
                // managed dialog, so the next showDialog(3) builds a fresh one. Nothing happens
                // when no fetch is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    private boolean canWriteSettings() {
        // Before API level 23 there is no separate write-settings permission, so it counts as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then asks the user whether to open the system page for this
     * package. The result comes back to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackNumber) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrackIndex = trackNumber;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app1006430"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, a non-live track, and
     * telephony when a ringtone is asked for. Each failure shows its own toast. The work is done
     * by SetRingtoneService, which receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromPlaylist(final int trackNumber, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackNumber))
                { audioItem = playlist.getItem(trackNumber); }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614087.app1006430.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev614087.app1006430.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this activity are accepted; any other throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String title = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                title = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                title = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                title = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return title;
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) { return; }

        // The adapter is created on first use and has its playlist swapped later. The scroll is
        // then restored and the cache records reconciled for the new rows.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio566330));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        startCacheSync();

        // Autoplay runs only when the service is stopped, or paused on a different playlist, so a
        // track of this list that is already playing or paused is not restarted. For example, with
        // autoPlayTrackIndex 2 and the service playing another list, nothing plays and the index
        // is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistIsDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && playlistIsDifferent)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                playlistRefreshPending = false;
            } else if (playlistRefreshPending) {
                boolean playlistIsDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistIsDifferent)) {
                    playTrackAt(0);
                }
                playlistRefreshPending = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Modes live in the preferences file named by PREFKEY_PREFERENCES, apart from the
        // activity's own getPreferences file used for scroll state.
        return this.getSharedPreferences(PREFKEY_PREFERENCES, Context.MODE_PRIVATE);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony being present.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Preferences come first. loadRepeatMode returns a mode whenever preferences exist, defaulting
     * to OFF, so the playlist, service and OFF fallbacks apply only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
            { repeatMode = playlist.repeatMode; }
            else if (audioService != null)
            { repeatMode = audioService.getRepeatMode(); }
            else
            { repeatMode = Playlist.RepeatMode.OFF; }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
            { shuffleMode = playlist.shuffleMode; }
            else if (audioService != null)
            { shuffleMode = audioService.getShuffleMode(); }
            else
            { shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            // valueOf throws if the stored name is not a RepeatMode constant.
            String repeatModeText = prefs.getString(PREFKEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }

        return repeatMode;
    }

    /**
     * Same rules as loadRepeatMode: SEQUENTIAL by default, and valueOf throws on an unknown stored
     * name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String shuffleModeText = prefs.getString(PREFKEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
        }

        return shuffleMode;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Makes a new, trackless playlist with the current modes the manager's current playlist. It
     * then asks the manager to expand it from the four resource arrays and save it afterwards. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, both of which hide the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio566330_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio566330/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio566330_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio566330_track_files);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio566330_track_titles);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio566330_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566330_track_types);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", "Audio566330_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void showRefreshAction() {
        // Without the menu item yet, the request is remembered and onCreateOptionsMenu shows the
        // spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void restoreListScroll() {
        // Scrolls to the row saved by saveListScroll, or to row 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int listIndex;
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Looks up the seek bar anew on each call. When the service is not playing this playlist, the
     * controls reset to zero and no_track. Otherwise the seek bar is enabled, and for a prepared
     * player it is set from position and duration, with -1 shown as "0:00". The title is replaced
     * only when none is shown, and progressUpdater starts while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        String timeText;

        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int position;
                    int duration;

                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        { setTrackTitle(audioService.getNowPlayingText()); }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    duration = audioService.getDuration();
                    if (duration != -1)
                    { timeText = TimeFormat.format(duration); }
                    else
                    { timeText = "0:00"; }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                            { audioService.seekTo(progress); }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Selects the row in the playlist, then plays it through the service with resume off. Nothing
     * is sent when the adapter has no item at that row or the service is not bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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

                // Cleared so the next setTrackTitle looks up the view again.
                trackTitleView = null;

                // The PLAY intent is reused for binding when no binding exists yet; otherwise the
                // controls are redrawn at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void resetBlink() {
        // Stopping the blink also forces the time visible, in case it stopped on the hidden phase.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing state counts only when the service plays this playlist. Play and pause buttons
        // are always shown one at a time.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
        { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (isPlaying)
            { playButton.setVisibility(View.GONE); }
            else
            { playButton.setVisibility(View.VISIBLE); }
        }

        if (pauseButton == null)
        { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (isPlaying)
            { pauseButton.setVisibility(View.VISIBLE); }
            else
            { pauseButton.setVisibility(View.GONE); }
        }
    }

    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time between visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while the service is playing. It stops when playback
            // stops, or when onStop nulls seekBar.
            if (audioService != null && seekBar != null) {
                String timeText;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormat.format(position);
                }
                else {
                    seekBar.setProgress(position);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void saveListScroll() {
        if (layoutManager != null) {
            // Stores the first fully visible row, with -1 for an empty list stored as 0. The
            // playlist's player state and current row go into the same commit.
            int firstListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstListIndex == -1) { firstListIndex = 0; }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstListIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager.action.SAVE",
                null, this, Audio566330_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", "Audio566330_playlist.json");
        // The manager saves its current playlist, so this one is made current before the SAVE
        // intent is sent.
        Audio566330_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566330_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, restores dialog and title state, then obtains the playlist. If the
        // manager is idle, an expandable list is loaded from its saved file and a fixed list is
        // built straight from the resource arrays. If it is busy, the result is left to arrive by
        // broadcast once onStart registers the receivers.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio566330_activity_title);

        // The controls are inflated from a stub; the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            { stub.setVisibility(View.GONE); }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) { playButton.setOnClickListener(this); }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }

        // recyclerView must exist in the layout; it is used below and in many later methods
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        { appNameResId = ResourceHelper.getAppNameResId(this); }

        boolean trackInfoFetchInterrupted = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The restored strings refill the track info dialog; "GettingTrackInfo" marks a fetch
            // cut off by recreation.
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoFetchInterrupted = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            { setTrackTitle(statusText); }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();

        if (startIntent != null) {
            // -1 when the start intent carries no autoplay row.
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playlistRefreshPending = false;
        if (!Audio566330_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566330_track_types, R.array.Audio566330_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day normally, and 0 when an info dialog was showing or
                // its fetch was interrupted.
                boolean freshData = !showingTrackInfo && !trackInfoFetchInterrupted;
                loadPlaylistWithMaxAge(freshData ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio566330/playlist_1";
                builder = builder.addTracks(this, R.array.Audio566330_track_files,
                        R.array.Audio566330_track_titles,
                        R.array.Audio566330_track_descriptions,
                        R.array.Audio566330_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after recreation the restored values
                // stand.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio566330_track_types, R.array.Audio566330_track_files);
            }
            if (Audio566330_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation; a null display leaves -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        { rotation = display.getRotation(); }

        // -1 makes the tints come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds both services and registers the four receivers, each only when it is not already
        // bound or registered. Then it redraws the controls. Everything here is undone in onStop.
        playerType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // A START action is used for the initial binding; playTrackAt binds with its PLAY
            // intent instead.
            Intent intent = new Intent("com.mivorio.dev614087.app1006430.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app1006430.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.AudioCache.broadcast.LOADED");
            // The cache filter gets LOADED plus six more broadcast names built from a shared
            // prefix.
            for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "ERROR"}) {
                filter.addAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast." + action);
            }
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves, stops the cache sync, unbinds both services, unregisters every receiver and drops
        // cached views, so nothing acts on this activity while it is stopped.
        super.onStop();

        // An expandable playlist that the manager is not saving or expanding is saved before the
        // activity goes to the background.
        if (playlistExpandable && !Audio566330_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // unbindService is called once a bind was requested, even if it has not connected yet. The
        // flags are reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling seekBar also ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, the ad is refreshed and the manager's last status decides
        // what to do. EXPANDED expands again, and SAVED reloads the saved file with a one-day
        // maximum age. Any other status changes nothing.
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio566330_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch has no background colour; the controls then keep their background.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
	}

    /**
     * A textColor of -1 takes the toolbar theme's text colour when the theme attribute is set,
     * else keeps the current activeTint. The inactive tint is derived from the theme when it can
     * be, else equals activeTint. Playback buttons and time and title texts get the active tint,
     * and the shuffle and repeat indicators the inactive one until their update methods run.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, theme));
                activeTint = textColor;
            }
        }
        else {
            activeTint = textColor;
        }

        inactiveTint = activeTint;
        int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTint = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, theme), activeTint);
        }

        ImageView themedView = (ImageView) findViewById(R.id.play);
        if (themedView != null)
        { themedView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN); }

        themedView = (ImageView) findViewById(R.id.pause);
        if (themedView != null)
        { themedView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN); }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        { trackTitle.setTextColor(activeTint); }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        { timeCurrent.setTextColor(activeTint); }

        themedView = (ImageView) findViewById(R.id.prev);
        if (themedView != null)
        { themedView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN); }

        themedView = (ImageView) findViewById(R.id.next);
        if (themedView != null)
        { themedView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN); }

        themedView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (themedView != null)
        { themedView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN); }

        themedView = (ImageView) findViewById(R.id.indicator_repeat);
        if (themedView != null)
        { themedView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN); }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        { timeTotal.setTextColor(activeTint); }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key that onCreate reads back. The scroll offset is taken from the live
        // dialog view when the dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current row, or 0 without a playlist. Prev and next go through the service
     * while it plays this playlist; otherwise they only move the playlist's selection and redraw
     * the list. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
        { return; }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist with startPosition 0 but keeps its resume
                // setting, unlike playTrackAt, which turns resume off.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app1006430.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AddMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Name of the preferences file that holds the repeat and shuffle modes; the two keys below
     * index it.
     */
    private static final String PREFKEY_PREFERENCES = "com.mivorio.dev614087.app1006430.AudioActivity";
    private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFKEY_PLAYLIST_MODE = "PLAYLIST_MODE";
}
