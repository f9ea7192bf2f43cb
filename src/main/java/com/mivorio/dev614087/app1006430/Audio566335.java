/*
 * Runs a playlist screen with three parts: tracks listed in a RecyclerView, a bar of play, pause,
 * skip, shuffle and repeat controls with a seek bar, and per-row context menus for track info,
 * tones, sharing and the download cache. onCreate either builds the playlist from resource arrays
 * or asks Audio566335_PlaylistManager to load or expand it. PlaylistManagerReceiver then adopts
 * the result, hands it to AudioService through syncServicePlaylist and redraws through
 * refreshList. onStart binds AudioService and AudioCacheService and registers four local
 * receivers, and onStop saves the playlist, unbinds and unregisters them. The playlist,
 * audioService and audioCacheService fields are shared by the controls, the receivers and the
 * background CacheSyncTask.
 */
package com.mivorio.dev614087.app1006430;

import android.Manifest;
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

/**
 * Implements View.OnClickListener for the control bar and the two PlaylistAdapter listener
 * interfaces. The adapter reports row taps to onItemClick and context-menu creation to
 * onCreateItemContextMenu.
 */
public class Audio566335 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate fills it from ResourceHelper.getAppNameResId. The label appears in
     * share text.
     */
    int appNameResId = -1;

    /**
     * -1 means no tone request is pending. pendingRequestCode holds the tone code 1 to 3, and
     * pendingPermissionTrackIndex holds the track position.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrackIndex = -1;

    /**
     * The list the activity shows. It is built in onCreate or replaced by PlaylistManagerReceiver,
     * and onServiceConnected swaps in the service's own instance when that holds the same
     * playlist. CacheSyncTask also reads it from a background thread.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences at every onStart; it stays STREAM until the first onStart
     * runs.
     */
    private AudioStreamType streamType = AudioStreamType.STREAM;
    /**
     * Background color taken from the toolbar swatch and applied to the music control bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved under "StatusText", and it is compared
     * with the no_track string to decide whether a new now-playing text may replace the title.
     */
    private String statusText;
    /**
     * Both are created in onCreate. layoutManager is also used by saveListPosition and
     * restoreListPosition to remember the first fully visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again in every updatePlayerUi and set to null in onStop. The receivers and
     * progressUpdater skip their seek-bar work while it is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and setTotalTimeText the first time they need it.
     * timeCurrentView is also the label that blinks while paused.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Only one of play and pause is visible at a time, as chosen by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached title view. onStop and playTrack set it to null, which makes the next updatePlayerUi
     * put the service's now-playing text into the title.
     */
    private TextView trackTitleView;
    /**
     * All four receivers are registered on this manager, so they receive only broadcasts sent
     * inside this process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is true from the bindService
     * call until onStop. Together they decide whether onStart binds and whether onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set true when the system asks to retain state for a configuration change; onPause sets it
     * back to false.
     */
    private boolean retainedForConfig;

    /* Context menu options. */
    private boolean showRingtoneOption = true;
    /**
     * These flags all start true and gate which entries onCreateItemContextMenu offers and which
     * entries onContextItemSelected acts on.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Decides whether the share item is kept on the toolbar with an icon or removed from the
     * options menu.
     */
    private boolean showShareAction = true;

    /**
     * The refresh item that hosts the spinner. It is null before the menu is built or when the
     * menu has no refresh action, and showRefreshSpinner then records the request in
     * refreshSpinning instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created with the activity on the main thread, so runnables posted to it by the metadata
     * callbacks run on the main thread, where they may touch views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * True when the playlist comes through the manager (loaded or expanded) rather than being
     * built directly from resources. It decides saving in onStop and reloading in onRestart, and
     * it is kept across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Row to start automatically, taken from the "AutoPlayTrack" extra; -1 means none. refreshList
     * or onServiceConnected, whichever finds both a playlist and a service first, consumes it and
     * resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True while the track info dialog is open. It is saved across recreation, and the dialog's OK
     * button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Values the info dialog shows. They are saved and restored with the instance state so
     * updateTrackInfoViews can refill the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Declared volatile, so a value stored from another thread is visible to the main thread. It
     * is saved under "LastBad7Html" and read back in onCreate, and isNotLastFailedStream compares
     * live-stream uris with it before UrlMetadataTask is started.
     */
    volatile String lastFailedStreamUrl;
    /**
     * Track whose info is being fetched. While it is set, onCreate treats track info as being
     * restored, and onSaveInstanceState parcels it under "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO, then read by updateTrackInfoViews and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The running metadata task. It is cancelled in onDestroy or when the progress dialog is
     * cancelled, and it is set to null when a fetch ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll offset of the info dialog. It is saved only while the dialog shows, and it
     * is reset to 0 for each new track's info.
     */
    int trackInfoScrollY;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ReachabilityChecker parentHelper = new MivorioActivity.ReachabilityChecker();
    private static boolean enabled = true;

    /**
     * needRefreshAction keeps the refresh item in the options menu and is true only for an
     * expandable playlist. refreshSpinning is a spinner request waiting for that item and is saved
     * as "StartProgressWhenActionReady".
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    /**
     * startCacheSync cancels the previous task before it starts a new one, so at most one of these
     * tasks is live.
     */
    private Audio566335.CacheSyncTask syncTask;

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566335_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ReachabilityChecker about this activity under the key "material".
        return Audio566335.parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A bgColor of -1 leaves the controls' background unchanged. A textColor of -1 makes
     * applyToolbarTheme use the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * controlTint colors the buttons, title and times. indicatorTint, the theme's inactive shade
     * of it, is where the shuffle and repeat indicators start; the indicator updates switch them
     * to controlTint when active. With textColor -1 and no toolbar_theme attribute, controlTint
     * keeps its current value. Every view is optional and skipped when missing.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            // Get text color from toolbar theme
            int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                controlTint = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarThemeId));
            }
        } else {
            controlTint = textColor;
        }

        indicatorTint = controlTint;
        // The theme is looked up again rather than reusing the first branch, so the inactive shade
        // is computed even when an explicit textColor was given. Without a toolbar_theme,
        // indicatorTint stays equal to controlTint, and active and inactive indicators then look
        // the same.
        int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            indicatorTint = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, toolbarThemeId), controlTint);
        }

        ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
        if (playButtonIcon != null) {
            playButtonIcon.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonIcon = (ImageView) findViewById(R.id.pause);
        if (pauseButtonIcon != null) {
            pauseButtonIcon.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlTint);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(controlTint);
        }
        ImageView prevButtonIcon = (ImageView) findViewById(R.id.prev);
        if (prevButtonIcon != null) {
            prevButtonIcon.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonIcon = (ImageView) findViewById(R.id.next);
        if (nextButtonIcon != null) {
            nextButtonIcon.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(controlTint);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers every receiver on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio566335_activity_title);

        // The stub with id music_controls is given the music_controls layout and inflated once.
        // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout. If
        // inflation yields nothing, the stub is hidden.
        ViewStub musicControlsStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // Every control sends its clicks to onClick, which dispatches on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler: recyclerView is used here without a check, and
        // later by playTrack and the receivers. setHasFixedSize tells RecyclerView that adapter
        // changes do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once per instance; share texts use it as a fallback when no track text can be
        // built.
        if (appNameResId == -1) {
            appNameResId = ResourceHelper.getAppNameResId(this);
        }

        // Restore UI state
        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true when the dialog was open or a fetch was still pending,
        // shown by a saved GettingTrackInfo parcel. Below, it lifts the age limit on the saved
        // playlist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once, so the control bar shows it before the service
            // connects; setTrackTitle also stores it into statusText again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags come back before onCreateOptionsMenu runs. That method reads
            // needRefreshAction to keep the refresh item and refreshSpinning to start the spinner
            // on it.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to start playing automatically, if any
        Intent intent = getIntent();
        // A missing extra gives -1, meaning no automatic start.
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, the track type and file arrays decide the source. An
        // expandable playlist is loaded from the saved JSON file, and PLAYLIST_NOT_LOADED later
        // turns a failed load into an expand. Any other playlist is built right here and shown at
        // once.
        if (!Audio566335_PlaylistManager.isLoadingOrExpanding(this)) {
            // Initialize playlist
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio566335_track_types, R.array.Audio566335_track_files);
            // Only an expandable playlist gets the refresh action in the options menu.
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // One day, passed as MAX_AGE_MILLISECS.
                long maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    // Track info is being shown, so load the saved playlist whatever its age
                    maxPlaylistAge = 0;
                }
                loadPlaylist(maxPlaylistAge);
            } else {
                // Create playlist from the track resources
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                // Name, expand mode, modes and owner class match the shell that expandPlaylist
                // builds, so both paths describe the playlist the same way.
                playlistBuilder.name =
                        "Audio566335/playlist_3";
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio566335_track_files,
                        R.array.Audio566335_track_titles,
                        R.array.Audio566335_track_descriptions,
                        R.array.Audio566335_track_types);
                playlistBuilder.expandMode =
                        Playlist.ExpandMode.AUTOMATIC;
                // getShuffleMode and getRepeatMode read the saved preferences first; playlist is
                // still null at this point, so their playlist fallback is not reached.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                // With the playlist built synchronously, refreshList attaches the adapter, starts
                // the cache sync and restores the scroll position. It also starts autoplay if the
                // service is already bound.
                refreshList();
            }
        } else {
            // Loading in progress
            if (savedInstanceState == null) {
                // The manager is busy. A fresh start recomputes the flags from the resource
                // arrays, while a restored start keeps those read from the bundle. The result
                // arrives later through PlaylistManagerReceiver.
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio566335_track_types, R.array.Audio566335_track_files);
            }
            // The spinner is tied to expanding only; a plain load in progress shows none.
            if (Audio566335_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Set the hardware volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Use default theme if toolbar is not ready
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction, the share item is forced onto the toolbar with its icon; without
        // it, the item is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while the refresh action exists. A spinner requested before
        // the menu existed, recorded in refreshSpinning, starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks follow the live modes each time the menu opens. Any shuffle mode other than
        // SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any unlisted mode check repeat_mode_off; ONE_TRACK and ALL_TRACKS check
                // their own entries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Each case sets handled, and a false value lets super.onOptionsItemSelected try the item.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshList can return to it
            // through restoreListPosition once the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries act only with a playlist; without one, handled stays false and the
            // superclass gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text is built in this order of preference. From a prepared service, it is
                // the now-playing text formatted with listening_to (unless that text is the
                // no_track string), then a space and the current item's uri when the item is
                // remote. When the service is missing or not prepared, it is getListeningText for
                // the playlist's current item. Otherwise it is the app-name text below.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getListeningText(playlist.getCurrentItem());
                }
                // An empty message falls back to listening_to with the app name. An example is a
                // prepared service whose text is no_track while its item is local.
                String shareText = message.length() == 0
                        ? getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId))
                        : message;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stopping goes through startService with the service's stop action instead of a
            // direct method call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ads
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binding and the four local receivers are set up here and torn down in onStop. bindRequested
     * stops a second bind while the first connection is pending. Each receiver is registered only
     * when its field is null, so it is never registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Stream type is re-read on every start, so a preference changed elsewhere is picked up.
        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent(
                    "com.mivorio.dev614087.app1006430.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent carries the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates
            // the service if it is not running, and onServiceConnected receives it.
            bindIntent.putExtra(
                    "com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE",
                    0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound whenever cacheBound is false. Its connection selects the
        // cache file and then starts the cache sync.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.START", null, this,
                    AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The playback receiver covers state, now-playing text, position, track change and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev614087.app1006430.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev614087.app1006430.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev614087.app1006430.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev614087.app1006430.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev614087.app1006430.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results from SetRingtoneService; SetRingtoneReceiver receives them without
        // acting.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev614087.app1006430.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Manager results: loaded, not loaded, saved, expanded and error, all handled by
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev614087.app1006430.AudioCache.broadcast.LOADED");
            // Six more actions share the cache broadcast prefix, so the filter holds seven. For
            // example, "DELETED" becomes the action ending in AudioCache.broadcast.DELETED.
            for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "ERROR"}) {
                intentFilter.addAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast." + action);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Draws the controls from the service reference held now, which onStop leaves set;
        // onServiceConnected draws them again once binding completes.
        updatePlayerUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row, the playlist's player state and its current index are
        // written on every pause, so a new instance scrolls back to the same row.
        saveListPosition();
        this.retainedForConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a manager-backed playlist is refreshed on return. The stored status chooses between
        // expanding again and reloading the saved file under the one-day limit; any other status
        // leaves the list as it is.
        if (this.playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus playlistStatus =
                    Audio566335_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                long maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxPlaylistAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the system is retaining state across a configuration change; the flag is set
        // before the superclass builds the retained object.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys mirror the reads in onCreate. GettingTrackInfo is written only while a fetch
        // is pending, so its absence restores pendingTrackInfoItem as null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog only while it is showing. Otherwise
        // TrackInfoScrollY is not written, and onCreate restores the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save current state
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, except while the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio566335_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before audioCacheService is cleared below, because the task's loop reads that
        // field and checks isCancelled on every pass.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // The cache reference is cleared along with the binding. Until the cache connects again,
        // startCacheSync does nothing and the context menu uses intents instead of the service.
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Either flag triggers unbinding, which covers a bind whose connection has not arrived
        // yet. audioService itself stays set until onDestroy.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and set to null, which lets the next onStart register a
        // new one.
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

        // Dropping these cached views makes the next updatePlayerUi look them up again and retitle
        // from the service. hideRefreshSpinner also clears any pending spinner request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled and its item forgotten before the superclass teardown
        // runs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    private void savePlaylist() {
        // The intent carries only the SAVE action and the file name. The playlist itself is handed
        // over through the manager's static setCurrentPlaylist just before startService.
        Intent startPlaylistIntent = new Intent(
                "com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.action.SAVE", null, this,
                Audio566335_PlaylistManager.class);
        startPlaylistIntent.putExtra(
                "com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME",
                "Audio566335_playlist.json");
        Audio566335_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startPlaylistIntent);
    }

    private void loadPlaylist(long maxPlaylistAge) {
        Intent startPlaylistIntent = new Intent(
                "com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.action.LOAD", null, this,
                Audio566335_PlaylistManager.class);
        startPlaylistIntent.putExtra(
                "com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME",
                "Audio566335_playlist.json");
        // MAX_AGE_MILLISECS bounds how old the saved file may be: one day normally, and 0 when
        // track info is being restored.
        startPlaylistIntent.putExtra(
                "com.mivorio.dev614087.app1006430.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAge);
        startService(startPlaylistIntent);
    }

    private void expandPlaylist() {
        Intent expandPlaylistIntent =
                new Intent("com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Audio566335_PlaylistManager.class);
        // Only a named shell goes to the manager through setCurrentPlaylist. The tracks come from
        // the four resource arrays whose ids travel in the intent. SAVE_AFTER_EXPANDING asks for
        // the result to be written to the same JSON file that loadPlaylist reads.
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.name =
                "Audio566335/playlist_3";
        playlistBuilder.expandMode =
                Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio566335_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandPlaylistIntent.putExtra(
                "com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio566335_track_files);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev614087.app1006430.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio566335_track_titles);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev614087.app1006430.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio566335_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev614087.app1006430.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio566335_track_types);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME",
                "Audio566335_playlist.json");
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev614087.app1006430.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);

        // The spinner starts right after the request. PLAYLIST_EXPANDED, or an ERROR carrying
        // ERROR_EXPANDING, hides it.
        showRefreshSpinner();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as context, row-click listener and
        // context-menu listener; later calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio566335));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Each new or swapped playlist triggers a fresh cache sync, then the saved scroll position
        // is applied.
        startCacheSync();
        restoreListPosition();

        // Check if we need to start playing a track
        if (playlist != null && audioService != null) {
            // Autoplay needs both a playlist and a service and runs only when the service is
            // stopped, or paused on another playlist. For example, AutoPlayTrack 2 with the
            // service stopped calls playTrack(2), while a service paused on this same playlist
            // starts nothing. Either way the index returns to -1, so the request runs once.
            if (autoPlayTrackIndex >= 0) {
                // Only start if the service is stopped, or paused on another playlist
                boolean serviceIsPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !serviceIsPlayingThisTrack)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Only start if the service is stopped, or paused on another playlist
                boolean serviceIsPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !serviceIsPlayingThisTrack)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        // Maps the three RingtoneManager types to their label strings, and any other value throws
        // IllegalArgumentException. setRingtoneFromItem passes only these three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private SharedPreferences getPrefs() {
        // One private preferences file holds PLAYLIST_MODE and REPEAT_MODE, which setPlaylistMode
        // and setRepeatMode write.
        return getSharedPreferences("com.mivorio.dev614087.app1006430.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A missing key yields SEQUENTIAL. A stored string that is not a ShuffleMode constant
            // name makes valueOf throw IllegalArgumentException.
            return Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            // No preferences, so no saved value
            return null;
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            // No preferences, so no saved value
            return null;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The fallback order is the saved preference, then the activity playlist, then the
        // service, then SEQUENTIAL. The later steps apply only when getSavedShuffleMode returns
        // null, which happens only when getPrefs returns null.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                // Get options from playlist
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Get options from playback service
                shuffleMode = audioService.getShuffleMode();
            } else {
                // All else fails...
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same fallback order as getShuffleMode, ending at OFF; a missing REPEAT_MODE key already
        // yields OFF from getSavedRepeatMode.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                // Get options from playlist
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // Get options from playback service
                repeatMode = audioService.getRepeatMode();
            } else {
                // All else fails...
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Uses the activity's own preferences, separate from the shared file in getPrefs. A
     * missing value scrolls to 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
        // as with an empty list, and 0 is stored in that case.
        int listPosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listPosition == RecyclerView.NO_POSITION) {
            listPosition = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listPosition);
                // Player state and current index are stored alongside the scroll position whenever
                // a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before the caller
                // continues.
                editor.commit();
            }
        }
    }

    /**
     * Is this activity playing this playlist? The playlist of the running
     * audioService instance must be equal to the playlist we are using to
     * play the a track.
     *
     * @return True if the service is playing this playlist, false if not.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showRefreshSpinner() {
        // With the menu item present, the indeterminate progress layout replaces its icon and no
        // request stays pending. Otherwise refreshSpinning records the request for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            // Start the spinner once the menu item has been created
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist cursor moves first, even when nothing is sent to the service below.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // A track is sent only when the adapter has an item at that index and the service is set.
        // startPosition 0 with resume disabled makes the track start from the beginning.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra(
                    "com.mivorio.dev614087.app1006430.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing trackTitleView makes updatePlayerUi put the service's now-playing text into
            // the title.
            trackTitleView = null;
            // If the service is not bound, the same start intent is used to bind it and
            // onServiceConnected draws the controls; otherwise they are drawn now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
                                 String message) {
        // The activity's list takes the mode first and is reshuffled for SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode ==
                    Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list, when it has one, takes the same mode.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode ==
                    Playlist.ShuffleMode.SHUFFLE) {
                // Only regenerate list if it differs from UI list
                boolean servicePlaylistDifferent = false;
                if (playlist == null) {
                    servicePlaylistDifferent = true;
                } else {
                    // The UI list was shuffled above, so the service list is reshuffled only when
                    // its order differs from that list, or when the activity has no list at all.
                    servicePlaylistDifferent = !serviceList.hasSameOrder(playlist);
                }
                if (servicePlaylistDifferent) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save playlist settings
        SharedPreferences preferences = getPrefs();
        // The mode is stored under PLAYLIST_MODE in getPrefs, which getSavedShuffleMode reads back
        // first.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast
        if (message != null && message.length() > 0) {
            // Menu selections pass null, so only the shuffle button shows a toast.
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Save playlist settings in service
        if (audioService != null) {
            // The service, the activity list, the indicator and REPEAT_MODE in getPrefs are
            // updated in that order. As with shuffle, only the repeat button passes a message for
            // a toast.
            audioService.setRepeatMode(repeatMode);
        }

        // Save playlist settings in activity
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save playlist settings
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Media player and playlist controls

    private boolean canWriteSettings() {
        boolean allowed = true;
        // Writing system settings needs a user grant only from Android 6.0 (API 23); older
        // versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as able. A device reporting PHONE_TYPE_NONE has no
        // phone radio, so the phone ringtone entry is hidden and refused.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Dispatches on the clicked view's id; unknown ids do nothing.
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play the selected track
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and starts at its current
                    // index, or at 0 without a playlist. Unlike playTrack, it leaves the service's
                    // resume setting as it is.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this, audioService.getClass());
                    startIntent.putExtra(
                            "com.mivorio.dev614087.app1006430.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra(
                            "com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE",
                            0);
                    startService(startIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause/resume the player
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                // Stop the player
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous track button was clicked
                if (isPlayingThisPlaylist()) {
                    // When the service is playing this playlist, it moves to the previous track
                    // itself. Otherwise only the activity's cursor moves back and the list is
                    // redrawn, with nothing played.
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    // Go to previous track
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Next track button was clicked
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    // Skip to next track
                    if (playlist != null) {
                        // The activity's own cursor advances in AddMode.MANUAL and the list is
                        // redrawn; nothing is sent to the service.
                        playlist.next(
                                Playlist.AddMode.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle between sequential and shuffle
                Playlist.ShuffleMode mode = getShuffleMode();
                // A two-way toggle based on the current effective mode; the toast says which mode
                // is now on.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A three-way cycle, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Show a string toast.
     * This is in a separate method as a reminder that strings should also be
     * localized.
     * @param toastText   The string to show. It should not be empty.
     */
    private void showToast(String toastText) {
        if (toastText != null &&
                toastText.length() > 0) {
            // One Toast is created lazily and reused. Calling setText on it replaces the message,
            // so quick successive calls update one toast instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel and tells them apart by its which argument.
        // The cancel listener covers a dismissal by the back button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO: {
                // The info layout is inflated without a parent and kept in trackInfoView for
                // updateTrackInfoViews and onSaveInstanceState.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Closing the dialog by OK or by cancel clears showingTrackInfo,
                                // so it is not saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog drops the running fetch and removes the dialog,
                // so the next request builds it afresh.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // This acts only while a task is running; with none, the dialog is
                                // simply dismissed.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO: {
                updateTrackInfoViews();
                break;
            }
            // Starts the metadata lookup for pendingTrackInfoItem. Live streams use
            // UrlMetadataTask only when isNotLastFailedStream accepts the uri; otherwise they go straight
            // to the info dialog without station details. Assets are read through an
            // AssetFileDescriptor, and everything else through StreamMetadataTask. Each path ends
            // by removing the progress dialog and showing DIALOG_TRACK_INFO. With no pending item,
            // the progress dialog is removed and a toast reports the failure.
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNotLastFailedStream(item.uri)) {
                            pendingTrackInfoItem = item;
                            UrlMetadataTask.DownloadListener2 listener = new Audio566335TrackInfoListener(this, item);
                            UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        } else {
                            // Show non-stream track info
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio566335TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            final String fileName = item.uri;
                            // Asset names are prefixed with the playlist folder when one is set:
                            // folder "sounds" and file "a.mp3" give "sounds/a.mp3".
                            final String folderName = playlist.folder;
                            String name = fileName;
                            if (folderName != null && !"".equals(folderName)) {
                                name = folderName + "/" + fileName;
                            }
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed, which lands in the catch below.
                            AssetFileDescriptor fd = getAssets().openFd(name);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            // Allow later attempts to try again
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio566335ShowTrackInfoRunnable(this, item));
                            }
                        }
                        break;
                    }
                    // Any item that is neither an asset nor a live stream has its uri read by
                    // StreamMetadataTask with the same callback.
                    StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Audio566335TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // Fills the track info dialog from the stored fields while it is shown (the body of
    // onPrepareDialog for DIALOG_TRACK_INFO, which calls it).
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            // Move old values into controls
            TextView titleTextView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty or null title falls back to the track_has_no_title string.
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, station and description sections follow one rule. Heading,
            // divider line and text become visible for a non-empty value and GONE otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
            View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
            View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Restore scroll position
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The stored offset is applied in a posted runnable after the new
                        // description text is set, so the scroll view can reach it; only the
                        // description branch restores scrolling.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    // Forgets the track whose info was being fetched.
    void clearTrackInfoLoading() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // The next shown track info starts scrolled to the top.
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null value that differs from lastFailedStreamUrl, including when
     * lastFailedStreamUrl is null.
     */
    private boolean isNotLastFailedStream(String url) {
        return url != null && !url.equals(lastFailedStreamUrl);
    }

    /**
     * Fills the info dialog for a live stream; everything that touches views runs on the main
     * handler. With station info, the current song goes into the title after a blank line: title
     * "Radio" and song "Tune" give "Radio", an empty line, then "Tune". trackInfoShoutcast then
     * lists status, current and unique listeners, peak, maximum and bitrate, one per line. With
     * ShoutcastInfo.empty() or null, only the item's title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fetch is over once this runs, so a new info request may start.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // Without stream info the dialog shows the title and description only.
        if (info == null || info == ShoutcastInfo.empty()) {
            mainHandler.post(new Audio566335ShowTrackInfoRunnable(this, item));
            return;
        }
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed on the main thread before the info dialog is
                    // shown.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast = "";
                    // This is a != comparison with ShoutcastInfo.empty(), so it depends on
                    // reference identity.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String track = info.getSongTitle();
                        if (track.length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + track;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // An online value of 0 reads as offline, and any other value as online.
                        builder.append(getString(info.online == 0 ?
                                R.string.metadata_status_offline
                                : R.string.metadata_status_online));
                        builder.append(lineSep);
                        builder.append(getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners));
                        builder.append(lineSep);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(lineSep);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(lineSep);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcast = builder.toString();
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty, so values left from an earlier track
                    // are hidden. The scroll offset also resets to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastFailedStream(item.uri);
                }
            });
        }
    }

    private boolean isCachedFilePresent(String path) {
        // True only with a bound cache service and a non-empty path whose cache file, as mapped by
        // getFilePath, exists on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Reconciles the cache records of this playlist's tracks, once the cache service is bound.
    private void startCacheSync() {
        if (audioCacheService != null) {
            // The earlier task is cancelled first. With no cache service nothing starts, and the
            // cache connection calls this method again once bound.
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Make sure the service and activity are using the same playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service yet, the new list is simply handed over below.
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service's list already equals the activity's list, only the player
                // state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service is left alone: the method returns
                    // without handing the new one over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current track is recovered for the new list. The service's current index
                    // is kept when its item is the one playing; otherwise the playing item is
                    // looked up with indexOf, then with indexOfUri. For example, if index 4 no
                    // longer holds the playing item and that item sits at 6 in the new list, 6 is
                    // used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // New playlist so service must have new current track
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Find current track using list position
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                // Find current track using filename
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1, or out of range, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the list, so saveListPosition and the
                // rows see what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition 0 accompanies every handover of a list to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown and play hidden only when playing on this playlist; every other case
        // shows play.
        boolean thisPlaylistIsPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (thisPlaylistIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (thisPlaylistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color = indicatorTint;
        if (indicator != null) {
            // SHUFFLE tints with controlTint and keeps the current image. SEQUENTIAL and any other
            // mode reset the shuffle icon and keep the inactive indicatorTint.
            switch (shuffleMode) {
                case SHUFFLE:
                    color = controlTint;
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            // ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the plain
            // repeat icon. The final filter is controlTint for the active modes and indicatorTint
            // for OFF.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = indicatorTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = controlTint;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = controlTint;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void resetTimeBlink() {
        // Stopping the blinker and forcing the label visible means a pause that ended mid-blink
        // never leaves the time hidden.
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts false, so the first blink run hides the time and the next one shows it.
     */
    private boolean timeVisible = false;

    /**
     * Each run flips the current-time label between visible and invisible; startTimeBlink and
     * resetTimeBlink start and stop it.
     */
    private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when the view is missing, so the title still reaches the
        // saved state.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String positionText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(positionText);
        }
    }
    private void setTotalTimeText(String maxDurationText) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setText(maxDurationText);
        }
    }

    /**
     * Starting tint for the controls and indicators until applyToolbarTheme replaces it in
     * onCreate; with textColor -1 and no toolbar theme, it is kept.
     */
    private int controlTint = -536870913;
    private int indicatorTint = -536870913;
    /**
     * Set in onServiceConnected. onServiceDisconnected and onStop leave it set, and only onDestroy
     * clears it, so the code checks for null before using it.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop; CacheSyncTask reads it from its
     * background thread.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to AudioBinder, and the service is taken from its
            // serviceReference; the result can be null, which the checks below allow for.
            audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();
            // A service paused on this playlist makes the time label blink right away.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // Blink the time display while paused
                startTimeBlink();
            }

            // Check if a new instance of the playlist has been created in the service
            if (playlist != null && audioService != null) {
                // A non-empty service list that is the same playlist replaces the activity's
                // instance, and the adapter is pointed at it too.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Use the service's instance of the same playlist
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // startPosition is reset whenever the activity adopts or hands over a
                        // playlist. An adopted one keeps resume on, so a paused track goes on
                        // where it was.
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(true);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty or missing service list receives the activity's list instead, with
                    // resume off so play starts at the beginning of the track.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                // Autoplay left over from onCreate runs here when refreshList found no service;
                // the index is reset, so it runs once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators are redrawn now that the service can supply modes when no saved
            // preference exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same unwrapping as the playback connection. The cache first selects
            // "audio_cache.dat", then receives "Audio566335_cache.dat" through mergeAndDelete, and
            // only after that does startCacheSync compare the tracks with it.
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio566335_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBound false lets the next onStart bind again; audioCacheService keeps its value
            // here.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private CacheBinding cacheBinding;

    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live controls appear only when the service is set and on this playlist; anything
            // else falls to the reset branch below.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // A prepared service gives the seek range and position; before that, the bar stays
                // at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's text only when no title view is
                    // cached yet, no title is set, or no_track is shown. A message set by an ERROR
                    // broadcast therefore stays while the view is cached.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    // A position of -1 shows as 0 and "0:00", and a duration of -1 likewise reads
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int maxDuration = audioService.getDuration();
                    String maxDurationText;
                    if (maxDuration != -1) {
                        maxDurationText = TimeFormat.format(maxDuration);
                    } else {
                        maxDurationText = "0:00";
                    }
                    setTotalTimeText(maxDurationText);
                    // While playing, progressUpdater is posted one second later and then
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only user drags act: the service seeks
                // when it is on this playlist, and the current-time text follows the thumb in
                // either case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset state: a disabled bar, the play button, zero times, the no_track title, no
                // blinking and a redrawn list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread through the seek bar's message queue. It stops rescheduling
            // once the service is not playing or onStop has cleared the seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private String getListeningText(AudioItem item) {
        // Builds the argument for listening_to. For example, title "Song", artist "A", no album
        // and year "1999" give "Song (A, 1999)"; album "B" alone gives "Song (B)"; a remote item
        // adds a space and its uri.
        String listeningText = "";
        if (item != null) {
            String name = item.title;
            // Without a title, the uri alone is used when it is non-empty, with no remote suffix
            // added. An item with neither title nor uri gives an empty argument.
            if (name == null || name.length() == 0) {
                name = item.uri;
                if (name != null && name.length() > 0) {
                    listeningText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String songDetails = name + " (";
                    if (haveArtist) {
                        songDetails = songDetails + artist;
                        if (haveAlbum) {
                            songDetails = songDetails + ", " + album;
                        }
                        if (haveYear) {
                            songDetails = songDetails + ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            songDetails = songDetails + album;
                            if (haveYear) {
                                songDetails = songDetails + ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                songDetails = songDetails + year;
                            }
                        }
                    }
                    name = songDetails + ")";
                }
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + item.uri;
                }
                listeningText = name;
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Entries are built only for a valid index. Each entry's group id names the action and its
        // item id the row, and onContextItemSelected splits them apart again.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info needs a real item; a null item gets a generic header and no info
                // entry.
                menu.add(6, itemIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as checked by canSetRingtone.
            if (showRingtoneOption && canSetRingtone()) {
                menu.add(1, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
            // Cache entries are added only for a real item.
            if (item != null) {
                addCacheMenuItems(menu, item, itemIndex);
            }
        }
    }

    /**
     * The download and playback entries of a row's context menu, groups 11 to 19, offered only
     * where onContextItemSelected acts on them.
     */
    private void addCacheMenuItems(ContextMenu menu, AudioItem item, int itemIndex) {
        // Without a cache service, cached is false and status is NONE. Download entries can still
        // appear then, and onContextItemSelected sends them as intents.
        boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getCacheItem(item.uri).status : CacheItem.CacheStatus.NONE;
        boolean downloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        // current means the service is on this playlist and this row is its current index; it
        // gates the pause and stop entries.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
        if (item.isDownloadable() && !item.trackType.isLiveStream() && !cached && !downloading) {
            menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
        }
        // Group 15 (play offline) is used for a cached track, and 14 otherwise;
        // onContextItemSelected handles both with playTrack.
        menu.add(cached ? 15 : 14, itemIndex, 0, cached ? R.string.audio_context_menu_play_offline : R.string.audio_context_menu_play);
        if (current) {
            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
        }
        // Reset position needs the service plus either the current row or a bound cache service,
        // matching the two branches of case 18.
        if (audioService != null && (current || audioCacheService != null)) {
            menu.add(18, itemIndex, 0, R.string.audio_context_menu_reset_position);
        }
        if (cached) {
            menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Registered in onStart for the seven cache actions.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache change redraws the list; a newly loaded cache state is reconciled first.
            RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // LOADED means the cache state was read anew, so the tracks are reconciled against it.
            if ("com.mivorio.dev614087.app1006430.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
        }
    }

    /**
     * Receives the manager's results; loaded and expanded playlists replace the activity's list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // isPlaylistReloading and both modes are read before the field is replaced. The
            // service counts as reloading when it has no list or holds the same playlist as the
            // old one, and the modes carry over to the loaded list.
            if ("com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the service is using the current playlist.
                boolean isPlaylistReloading =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes from the manager's static slot, not from the intent.
                Playlist loadedPlaylist = Audio566335_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is sent back to the manager to be saved right after
                    // loading.
                    savePlaylist();

                    // Sync player and audio service
                    if (isPlaylistReloading) {
                        // A reloading service takes the new instance directly, after
                        // syncServicePlaylist has handed it over where it could.
                        audioService.setPlaylist(
                                playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        // Blink the time display while paused
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the service is using the current playlist.
                boolean isPlaylistReloading =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same adoption as PLAYLIST_LOADED but without the save, because the expand
                // request set SAVE_AFTER_EXPANDING. The spinner stops whether or not a list
                // arrived.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio566335_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaylistReloading) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must be a PlaylistStatus name, since valueOf throws for any other string.
                // Only ERROR_EXPANDING acts, by stopping the spinner.
                String status =
                        intent.getStringExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives playback broadcasts and updates the title, buttons, seek bar and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped while the service is unset or on another playlist.
            boolean isMyPlaylist = isPlayingThisPlaylist();
            if (!isMyPlaylist) {
                return;
            }
            if ("com.mivorio.dev614087.app1006430.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev614087.app1006430.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE",
                        0);
                // STATE must be a PlayerState name; a missing or unknown value makes valueOf
                // throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's title, the pause button, a steady time label
                    // and a zero position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time and clears the title to an empty string,
                    // except when it shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything, which also posts progressUpdater again.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused shows the play button and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list rows.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app1006430.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION, default 0, moves the bar and the current-time text.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev614087.app1006430.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev614087.app1006430.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev614087.app1006430.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a title other
                // than no_track is showing, the new text becomes an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev614087.app1006430.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev614087.app1006430.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String msg = intent.getStringExtra(
                        "com.mivorio.dev614087.app1006430.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Both ringtone broadcasts are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev614087.app1006430.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /* Information for track info dialog. */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the managed dialogs: DIALOG_TRACK_INFO shows the fetched info and
     * DIALOG_GET_TRACK_INFO shows progress while fetching.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu items carry the action in the group id and the track index in the item id, as
     * built in onCreateItemContextMenu. Item id -1 is not a track and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextItemIndex = item.getItemId();
        if (contextItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Group 6, track info, is handled first; the remaining groups go through the switch.
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Show track info
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(contextItemIndex);
                if (trackItem != null) {
                    // The item is recorded before showDialog, because onPrepareDialog starts the
                    // fetch from pendingTrackInfoItem.
                    pendingTrackInfoItem = trackItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Set ringtone
                if (showRingtoneOption) {
                    // Setting a tone needs two grants. Writing system settings is checked here,
                    // and the user is sent to the settings screen when it is missing; storage is
                    // handled in setRingtoneWithPermission. Group numbers 1 to 3 double as tone
                    // codes.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, contextItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, contextItemIndex);
                    }
                }
                break;
            case 2:
                // Set notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, contextItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, contextItemIndex);
                    }
                }
                break;
            case 3:
                // Set alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, contextItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, contextItemIndex);
                    }
                }
                break;
            case 4:
                // Share
                if (showShareOption) {
                    // Share builds a text/plain send intent from getListeningText. A missing
                    // playlist or item shows a toast and sends nothing.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(contextItemIndex);
                        if (trackItem != null) {
                            String message = getListeningText(trackItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ResourceHelper.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            default: {
                boolean logEvent = false;
                switch (groupId) {
                    case 11:
                        // Download the track and play it when done
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(contextItemIndex);
                            if (trackItem != null && trackItem.isDownloadable()
                                    && !trackItem.trackType.isLiveStream()) {
                                // Each of the two PendingIntents gets a fresh request code from
                                // IdGenerator.next(), so they differ from each other and from
                                // earlier ones, and neither replaces the other.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String newPlaylistTitle = trackItem.title;
                                // The autoplay intent tells the playback service which row to
                                // play, in which playlist and under which manager prefix, plus the
                                // track title when there is one.
                                Intent autoplayIntent = new Intent(
                                        "com.mivorio.dev614087.app1006430.audio.action.PLAY",
                                        null, this, AudioService.class);
                                autoplayIntent.putExtra(
                                        "com.mivorio.dev614087.app1006430.extra.TRACK_INDEX",
                                        contextItemIndex);
                                autoplayIntent.putExtra(
                                        "com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE",
                                        0);
                                if (currentPlaylist != null) {
                                    autoplayIntent.putExtra(
                                            "com.mivorio.dev614087.app1006430.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                autoplayIntent.putExtra(
                                        "com.mivorio.dev614087.app1006430.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio566335_PlaylistManager.getActionPrefix());
                                if (newPlaylistTitle != null &&
                                        !newPlaylistTitle.isEmpty()) {
                                    autoplayIntent.putExtra(
                                            "com.mivorio.dev614087.app1006430.extra.TITLE",
                                            newPlaylistTitle);
                                }
                                // Reload the playlist before playing
                                Intent loadIntent =
                                        Audio566335_PlaylistManager.createLoadIntent(
                                                this,
                                                "Audio566335_playlist.json");
                                autoplayIntent.putExtra(
                                        "com.mivorio.dev614087.app1006430.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayPendingIntent =
                                        PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                                if (autoplayPendingIntent != null) {
                                    // The download goes through the bound cache service when
                                    // present. Otherwise a DOWNLOAD intent to AudioCacheService
                                    // carries the uri, the autoplay flag and the PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(
                                                trackItem.uri,
                                                false,
                                                true,
                                                autoplayPendingIntent);
                                    } else {
                                        Intent downloadIntent =
                                                new Intent(
                                                        "com.mivorio.dev614087.app1006430.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev614087.app1006430.extra.FROM_URI",
                                                trackItem.uri);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev614087.app1006430.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev614087.app1006430.extra.AUTOPLAY_INTENT",
                                                autoplayPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    logEvent = true;
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Download the track without playing it
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(contextItemIndex);
                            if (trackItem != null && trackItem.isDownloadable()
                                    && !trackItem.trackType.isLiveStream()) {
                                // Download only: the same two routes, with AUTOPLAY false and no
                                // PendingIntent.
                                if (audioCacheService == null) {
                                    Intent downloadIntent =
                                            new Intent(
                                                    "com.mivorio.dev614087.app1006430.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev614087.app1006430.extra.FROM_URI",
                                            trackItem.uri);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev614087.app1006430.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.downloadFile(trackItem.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancel the download
                        if (playlist != null && audioCacheService != null) {
                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            AudioItem trackItem = playlist.getItem(contextItemIndex);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.uri);
                            }
                        }
                        break;
                    // Both play entries, offline and normal, start the row through playTrack.
                    case 14:
                    case 15:
                        // Get index of selected list item and start playing it
                        playTrack(contextItemIndex);
                        logEvent = true;
                        break;
                    case 16:
                        // Pause
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(contextItemIndex)) {
                            // Pause and stop act only on the current row of the playlist the
                            // service is playing, and both turn resume off first.
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent pauseRequestIntent =
                                    new Intent(audioService.getPauseAction(), null,
                                            this,
                                            audioService.getClass());
                            startService(pauseRequestIntent);
                        }
                        break;
                    case 17:
                        // Stop
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(contextItemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent stopRequestIntent =
                                    new Intent(audioService.getStopAction(), null,
                                            this,
                                            audioService.getClass());
                            startService(stopRequestIntent);
                        }
                        break;
                    case 18:
                        // Reset the play position
                        if (audioService != null && playlist != null) {
                            boolean isPlaylistChanged = false;
                            // For the current row, the service seeks to 0 and the cache progress
                            // is zeroed. For any other row, only the cache progress record is
                            // zeroed, which needs the cache service. The list redraws when either
                            // branch ran.
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(contextItemIndex)) {
                                audioService.startPosition = 0;
                                audioService.setResumeEnabled(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(
                                            playlist.getUrl(contextItemIndex), 0);
                                }
                                isPlaylistChanged = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getUrl(contextItemIndex), 0);
                                isPlaylistChanged = true;
                            }
                            if (isPlaylistChanged) {
                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Delete the cached file
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(contextItemIndex);
                            if (trackItem != null) {
                                // Delete goes through the bound cache service, or through a DELETE
                                // intent when it is not bound.
                                if (audioCacheService == null) {
                                    Intent deleteIntent =
                                            new Intent(
                                                    "com.mivorio.dev614087.app1006430.AudioCache.action.DELETE",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    deleteIntent.putExtra(
                                            "com.mivorio.dev614087.app1006430.extra.FROM_URI",
                                            trackItem.uri);
                                    startService(deleteIntent);
                                } else {
                                    audioCacheService.deleteCachedFile(trackItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        // Groups outside 11 to 19 reaching here go to the superclass, whose result
                        // is returned without the logEvent step.
                        return super.onContextItemSelected(item);
                }
                if (logEvent) {
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            }
        }
        return true;
    }

    /**
     * Stores the tone type code in pendingRequestCode and the track position in
     * pendingPermissionTrackIndex. onActivityResult passes them back in that order. Both return to -1 when
     * the user declines or cancels. A positive answer opens the system write-settings screen for
     * this package.
     */
    private void requestWriteSettingsPermission(final int ringtoneType,
                                                final int trackPosition) {
        pendingRequestCode = ringtoneType;
        pendingPermissionTrackIndex = trackPosition;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch settings
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the settings screen at this app's own
                                // write-settings switch.
                                settingsIntent.setData(
                                        Uri.parse("package:com.mivorio.dev614087.app1006430"));
                                // Request code PERMISSIONS_REQUEST_WRITE_SETTINGS (50) stays clear
                                // of the tone codes 1 to 3 used for runtime permission requests.
                                startActivityForResult(settingsIntent,
                                        PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                // Permission change will be checked in onActivityResult()
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                });
    }

    private void setRingtoneWithPermission(int ringtoneType, final int trackPosition) {
        pendingRequestCode = ringtoneType;
        pendingPermissionTrackIndex = trackPosition;
        // The pending fields are set first so that a permission answer can find the tone and the
        // track. Without storage permission, the request code is the tone code itself, sent either
        // at once or after the rationale dialog. This lets onRequestPermissionsResult pick the
        // tone type from the code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission to copy files
                                        ActivityCompat.requestPermissions(
                                                Audio566335.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // Result will be handled in onRequestPermissionsResult
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            // Result will be handled in onRequestPermissionsResult
            return;
        }
        // Permission has already been granted
        switch (ringtoneType) {
            // Already granted: tone codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM, and other codes do nothing.
            case 1:
                setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending fields are cleared only on this granted path; the request paths keep them
        // for the permission result.
        pendingRequestCode = -1;
        pendingPermissionTrackIndex = -1;
    }

    /**
     * Request codes 1 to 3 are tone codes from setRingtoneWithPermission, and the track comes from
     * pendingPermissionTrackIndex. An empty or denied result sets nothing. The pending fields are cleared
     * for every request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the tone code chosen in setRingtoneWithPermission. Only the first
        // grant result is checked, since a single permission was requested.
        switch (requestCode)
        {
            // Request code tells which type of tone to set
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted, set ringtone
                    setRingtoneFromItem(pendingPermissionTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted, set notification
                    setRingtoneFromItem(pendingPermissionTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted, set alarm
                    setRingtoneFromItem(pendingPermissionTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen with the grant now present,
        // setRingtoneWithPermission runs again and goes on to the storage check. For example,
        // choosing alarm on row 5 stored pendingRequestCode 3 and index 5, so the call is
        // setRingtoneWithPermission(3, 5).
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            boolean permissionGranted = canWriteSettings();
            if (permissionGranted) {
                // Set ringtone now user granted permission
                if (pendingRequestCode != -1 && pendingPermissionTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPermissionTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionTrackIndex = -1;
            }
        }
        // Every result, including this one, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in this order, and each failure shows a toast: external storage mounted, a
     * playlist, a valid index, not a live stream, and for the phone ringtone a phone.
     */
    private void setRingtoneFromItem(int trackPosition, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPosition)
                        ? playlist.getItem(trackPosition) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!canSetRingtone() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Telephone ringtone can only be set by phone
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item itself, the playlist folder and the
                        // RingtoneManager type. Its outcome comes back as a SetRingtoneService
                        // broadcast.
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra(
                                "com.mivorio.dev614087.app1006430.SetRingtoneService.AUDIO_ITEM",
                                item);
                        String audioFolder = playlist.folder;
                        setIntent.putExtra(
                                "com.mivorio.dev614087.app1006430.SetRingtoneService.AUDIO_FOLDER",
                                audioFolder);
                        setIntent.putExtra(
                                "com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shared by showToast, so a single toast is reused.
     */
    private Toast toast = null;

    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /** Checks the cache state of each playlist track against the player and the stored files. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every field access in doInBackground goes through
         * this reference.
         */
        Audio566335 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread. One pass over the playlist returns whether any cache
            // record changed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The caching and auto-download settings are read once per run.
                boolean storageAvailable = CacheSettings.isCachingEnabled();
                boolean downloadsAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isThisPlaylist decides whether the service's current item and state matter
                    // for this list.
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Tracks of another playlist are matched against AudioItem.empty(), so none of
                    // them counts as current.
                    AudioItem currentItem = isThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled, which is checked before
                    // each track.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.matches(currentItem);
                            // Only tracks that the cache reports as downloaded get their pin and
                            // status reconciled.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned track loses its pin when caching is off or its file is
                                // gone.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(uri))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // An unpinned DOWNLOADED track is pinned when its file exists
                                    // with caching on; otherwise its status drops to NONE. Either
                                    // outcome counts as a change.
                                    if (storageAvailable && activity.isCachedFilePresent(uri)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // status is read from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, a QUEUED track that is downloadable and
                                // not live starts downloading; this alone is not counted as a
                                // change.
                                if (downloadsAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isThisPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current one is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its mark from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and nothing otherwise.
                            if (isThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only pins and DOWNLOADED statuses are
                    // reconciled, as in the first branch.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(uri))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(uri)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // changed is boxed to a Boolean for onPostExecute. It is false when there is no
            // playlist or cache service.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Back on the main thread, the list redraws only for a run that was not cancelled and
            // changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
