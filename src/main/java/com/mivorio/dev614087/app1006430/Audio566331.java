/*
 * Shows one audio playlist with transport controls. It drives a bound playback service and keeps
 * each track's cache record in step with a bound cache service. onCreate builds the playlist
 * straight from resource arrays, or asks the playlist manager service to load or expand it; the
 * answer comes back as a local broadcast that PlaylistManagerReceiver adopts and passes to the
 * playback service. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves, unbinds and unregisters them. Playback broadcasts move the seek bar, time labels,
 * title and play/pause buttons, but only while the service holds this playlist. Row context menus
 * route ringtone, share, track info and download actions through group ids in
 * onContextItemSelected.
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

public class Audio566331 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sLoadValues = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ReachabilityChecker sParentReachability = new MivorioActivity.ReachabilityChecker();
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume a pending sound assignment.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566331_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases "Audio" and appends a suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private int mToolbarColor;
    /**
     * Both icon colours start as semi-opaque white in ARGB form; applyToolbarColor replaces them
     * once a toolbar text colour is known. Active colour is used for play, pause, skip and labels,
     * inactive for shuffle and repeat when those modes are off.
     */
    private int mActiveIconColor = 0xDFFFFFFF;
    private int mInactiveIconColor = 0xDFFFFFFF;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; applyTrackInfoText fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View mInfoView;
    /**
     * Last text passed to setTrackTitle, even when the title view was missing. Several handlers
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * survives recreation through the saved state.
     */
    private String mStatusText;

    /**
     * -1 means not yet resolved; onCreate fills it with the app name resource, which share
     * messages fall back to.
     */
    int defaultTitleRes = -1;
    /**
     * Pending sound assignment: the menu type flag (1 ringtone, 2 notification, 3 alarm) and the
     * row index. Both are -1 when nothing waits on a permission, and every dialog outcome or
     * permission result resets them.
     */
    private int mPermissionRequestCode = -1;
    private int mPendingTrackIndex = -1;
    private AudioStreamType playerType = AudioStreamType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Track info dialog state. mShowingTrackInfo is true while the info dialog is up, the mInfo
     * strings are what it displays, and mTrackInfoItem and mTrackInfoTask describe a fetch in
     * progress; all of them go into the saved instance state except the task.
     */
    boolean mShowingTrackInfo;
    int mInfoScrollY;
    String mInfoTitle;
    String mInfoAlbum;
    String mInfoArtist;
    String mInfoYear;
    String mInfoShoutcast;
    String mInfoDescription;
    AudioItem mTrackInfoItem;
    TrackInfoTask mTrackInfoTask;
    /**
     * Volatile, so a write from any thread is seen by the next read on another. It is saved and
     * restored under its own key and checked by isNotLastFailedStream before a stream metadata
     * fetch.
     */
    volatile String lastFailedStreamUrl;

    protected RecyclerView mPlaylistView;
    /**
     * True when the track resources need expanding by the playlist manager; it controls the
     * refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * The list shown by the adapter. onServiceConnected may swap it for the service's own
     * instance, and the playlist manager receiver swaps it for a loaded or expanded list.
     */
    private Playlist mPlaylist;
    private CacheBinding mCacheLoader;
    private boolean mRetainingInstance;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0; onCreate
     * clears it, so only code that sets it again triggers this.
     */
    private boolean mAutoPlayFirst;
    /**
     * Set when a refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once the item is there.
     */
    private boolean mStartProgressWhenReady;
    private boolean mNeedRefreshAction;
    private MenuItem mRefreshItem;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Row index from the AutoPlayTrack launch extra, or -1. It is consumed once, by whichever of
     * refreshPlaylistView and onServiceConnected runs with a bound service first, and then reset
     * to -1.
     */
    private int mAutoPlayTrack = -1;
    private LocalBroadcastManager mBroadcastManager;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private boolean mBlinkOn = false;
    /**
     * Each run flips the current-time label. mBlinkOn starts false, so the first run hides the
     * label and sets the flag, the second shows it again, and so on. Paused playback starts it;
     * stopBlinking ends it and leaves the label visible.
     */
    private BlinkHelper mBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (mCurrentTimeView != null) {
                mCurrentTimeView.setVisibility(mBlinkOn ? View.VISIBLE : View.INVISIBLE);
                mBlinkOn = !mBlinkOn;
            }
        }
    });

    private int mLastRotation = -1;

    private AudioService mAudioService;
    private boolean mServiceBound = false;
    /**
     * Set before bindService so that a second onStart before onServiceConnected does not bind
     * again; onStop unbinds when either this or mServiceBound is set.
     */
    private boolean mServiceBindRequested = false;
    private AudioServiceReceiver mAudioReceiver;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    private AudioCacheService mCacheService;
    private boolean mCacheBound;
    private CacheSyncTask mCacheTask;
    private AudioCacheServiceReceiver mCacheReceiver;

    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables can
     * touch dialogs and views.
     */
    private final Handler mHandler = new Handler();

    /**
     * Ids for the managed dialogs: showDialog creates them through onCreateDialog and refreshes
     * them through onPrepareDialog on each show.
     */
    private final int DIALOG_TRACK_INFO_ID = 2;
    private final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;

    /**
     * Registered in onStart for the cache LOADED broadcast and six per-item cache actions, and
     * unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache change redraws the list; a newly loaded cache state is reconciled first.
            RecyclerView.Adapter adapter = mPlaylistView != null ? mPlaylistView.getAdapter() : null;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ("com.mivorio.dev614087.app1006430.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
        }
    }

    /**
     * Every branch is skipped unless the service holds this playlist, so broadcasts about another
     * list never move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev614087.app1006430.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the state extra is missing or names no PlayerState
                    // constant.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // A new track is being prepared: title from the service, pause button
                        // shown, seek bar and elapsed time back to zero.
                        case Preparing:
                            if (mAudioService != null) {
                                setTrackTitle(mAudioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // updateSeekBar reads the duration and position again and, while
                            // playing, schedules progressUpdater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (mBlinker != null) {
                                // The elapsed time blinks for as long as playback stays paused.
                                mBlinker.start();
                            }
                            break;

                        case Stopped:
                            if (mSeekBar == null) {
                                // onStop nulls mSeekBar, so it is looked up again before being
                                // reset.
                                mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked unless it already reads no_track, so a stopped
                            // list keeps the no_track label but loses a stale track name.
                            if (mStatusText != null &&
                                    !mStatusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows redraw so their play-state indicators follow the new player state.
                    RecyclerView.Adapter adapter = mPlaylistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev614087.app1006430.broadcast.POSITION_CHANGED".equals(action)) {
                    if (mSeekBar != null) {
                        // The position extra is in the same unit as the seek bar maximum, which
                        // updateSeekBar sets from getDuration.
                        int newPosition = intent.getIntExtra("com.mivorio.dev614087.app1006430.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormat.format(newPosition));
                    }
                } else if ("com.mivorio.dev614087.app1006430.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newNowPlaying = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows no_track; a non-empty text while the service is
                    // Stopped and the title shows something other than no_track becomes "",
                    // matching the Stopped branch above.
                    if (newNowPlaying == null || newNowPlaying.length() == 0) {
                        newNowPlaying = getString(R.string.no_track);
                    } else {
                        if (mAudioService != null && mAudioService.getState() == AudioService.PlayerState.Stopped) {
                            if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                                newNowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(newNowPlaying);
                } else if ("com.mivorio.dev614087.app1006430.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev614087.app1006430.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.ERROR_MESSAGE");
                    // Errors reuse the title slot; a broadcast without a message leaves the title
                    // as it was.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614087.app1006430.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Answers the playlist manager's LOAD, EXPAND and SAVE requests made by this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1006430.Audio566331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old mPlaylist before it is replaced. True when the service
                // has no list or holds the same playlist, meaning the new list should be handed to
                // the service.
                boolean lastListWasPlaying = (mAudioService != null) && ((mAudioService.getPlaylist() == null) || mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
                // Modes are read before the swap and copied onto the new list, so the user's
                // shuffle and repeat choice wins over whatever the loaded list carries.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist playlist = Audio566331_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = savedRepeatMode;
                    mPlaylist.shuffleMode = savedShuffleMode;
                    // Carries the service's current track over to the new list before the adapter
                    // shows it.
                    reconcileAndSetServicePlaylist(mPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager's SAVE action.
                    savePlaylist();
                    if (lastListWasPlaying) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A list loaded while the service is paused on it starts the blinking at once
                    // instead of waiting for the next state broadcast.
                    if (mAudioService != null && isPlayingPlaylist() && mAudioService.getState() == AudioService.PlayerState.Paused) {
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app1006430.Audio566331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the tracks are built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1006430.Audio566331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without the save, since expandPlaylist already
                // asks the manager to save after expanding.
                boolean lastListWasPlaying = (mAudioService != null) && ((mAudioService.getPlaylist() == null) || mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist playlist = Audio566331_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = savedRepeatMode;
                    mPlaylist.shuffleMode = savedShuffleMode;
                    reconcileAndSetServicePlaylist(mPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (lastListWasPlaying) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev614087.app1006430.Audio566331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614087.app1006430.Audio566331.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over every playlist row that brings cache records in line with the files on
     * disk and with what the playback service is doing; it returns a Boolean telling onPostExecute
     * whether rows need redrawing. The activity field must be set before execute, as
     * startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio566331 activity;
        @Override
        protected final Object doInBackground(Object [] params) {
            boolean changed = false;
            // Nothing is checked until both the playlist and the bound cache service exist; the
            // pass then returns false.
            if (activity.mPlaylist != null && activity.mCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a playback service the pass also marks the current row as streaming,
                // playing or paused and stops stale play marks; without one it only checks
                // downloaded files.
                if (activity.mAudioService != null) {
                    boolean isSameList = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
                    // When the service plays another list, every row is compared with an empty
                    // item, so no row counts as current.
                    AudioItem currentItem = isSameList ?
                            activity.mAudioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.mPlaylist.size();
                    // Stops early once cancel has been called, for example by a newer
                    // startCacheSync or by onStop.
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = activity.mPlaylist.getItem(index);
                        if (item != null) {
                            String fileUrl = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only rows the cache service reports as downloaded are checked for
                            // their files.
                            if (activity.mCacheService.isDownloaded(fileUrl)) {
                                CacheItem cacheItem = activity.mCacheService.getCacheItem(fileUrl);
                                CacheItem.CacheStatus cacheStatus;
                                // A pinned record stays pinned only while caching is enabled, it
                                // has a file name and the file exists; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    boolean cacheValid = true;
                                    if (!cachingEnabled) {
                                        cacheValid = false;
                                    } else if (activity.mCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0) {
                                        cacheValid = false;
                                    } else {
                                        File file = new File(activity.mCacheService.getFilePath(fileUrl));
                                        if (!file.exists()) {
                                            cacheValid = false;
                                        }
                                    }
                                    if (!cacheValid) {
                                        activity.mCacheService.setItemPinned(fileUrl, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED record is pinned when its file checks
                                    // out, or reset to NONE when not; both outcomes count as a
                                    // change.
                                    cacheStatus = cacheItem.status;
                                    if (cacheStatus == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean cacheValid = true;
                                        if (!cachingEnabled) {
                                            cacheValid = false;
                                        } else if (activity.mCacheService == null
                                                || cacheItem.fileName == null
                                                || cacheItem.fileName.length() == 0) {
                                            cacheValid = false;
                                        } else {
                                            File file = new File(activity.mCacheService.getFilePath(fileUrl));
                                            if (!file.exists()) {
                                                cacheValid = false;
                                            }
                                        }
                                        if (cacheValid) {
                                            activity.mCacheService.setItemPinned(fileUrl, true);
                                        } else {
                                            activity.mCacheService.setItemStatus(fileUrl, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                cacheStatus = cacheItem.status;
                                // With auto-download on, a QUEUED downloadable row that is not a
                                // live stream starts downloading. A PLAYING or STREAMING mark on
                                // any row other than the service's current one becomes STOPPED.
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.mCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!isSameList || !isCurrentItem) {
                                        activity.mCacheService.setItemStatus(fileUrl, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Example: the service is playing this row over the network, so it is
                            // marked STREAMING; if paused, PAUSED. A stopped service leaves the
                            // mark as it is.
                            if (isSameList && isCurrentItem) {
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mCacheService.setItemStatus(fileUrl, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.mCacheService.setItemStatus(fileUrl, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.mAudioService.isPaused()) {
                                    activity.mCacheService.setItemStatus(fileUrl, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run. A valid pinned row and
                    // an unpinned row that is not DOWNLOADED are skipped with continue, and every
                    // other downloaded row counts as changed.
                    int trackCount = activity.mPlaylist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = activity.mPlaylist.getItem(index);
                        if (item != null) {
                            String fileUrl = item.uri;
                            if (activity.mCacheService.isDownloaded(fileUrl)) {
                                CacheItem cacheItem = activity.mCacheService.getCacheItem(fileUrl);
                                boolean cacheValid;
                                if (cacheItem.pinned) {
                                    cacheValid = true;
                                    if (!cachingEnabled) {
                                        cacheValid = false;
                                    } else if (activity.mCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0) {
                                        cacheValid = false;
                                    } else {
                                        File file = new File(activity.mCacheService.getFilePath(fileUrl));
                                        if (!file.exists()) {
                                            cacheValid = false;
                                        }
                                    }
                                    if (!cacheValid) {
                                        activity.mCacheService.setItemPinned(fileUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                    if (cacheStatus != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    cacheValid = true;
                                    if (!cachingEnabled) {
                                        cacheValid = false;
                                    } else if (activity.mCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0) {
                                        cacheValid = false;
                                    } else {
                                        File file = new File(activity.mCacheService.getFilePath(fileUrl));
                                        if (!file.exists()) {
                                            cacheValid = false;
                                        }
                                    }
                                    if (cacheValid) {
                                        activity.mCacheService.setItemPinned(fileUrl, true);
                                    } else {
                                        activity.mCacheService.setItemStatus(fileUrl, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.mPlaylist != null) {
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread with the Boolean from doInBackground.
            Boolean changedResult = (Boolean) result;
            // A cancelled pass leaves the rows alone, even when it had made changes.
            if (!isCancelled()) {
                boolean changed = changedResult;
                if (changed) {
                    if (activity.mPlaylistView != null) {
                        RecyclerView.Adapter adapter = activity.mPlaylistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // Reconciles the cache records of this playlist's tracks, once the cache service is bound.
    private void startCacheSync() {
        // Without a bound cache service nothing runs; mCacheConnection calls this again on
        // connect.
        if (mCacheService != null) {
            if (mCacheTask != null) {
                // Any earlier pass is cancelled so that two passes never edit the same records at
                // once.
                mCacheTask.cancel(true);
            }
            mCacheTask = new CacheSyncTask();
            // doInBackground dereferences this field, so it is set before execute.
            mCacheTask.activity = this;
            mCacheTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio566331_activity_title);
        // The control bar is inflated into the stub; NO_ID keeps the id the inflated layout gives
        // itself.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields; updatePlayPauseButtons looks them up again if these
        // lookups came back null.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        mPlaylistView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter changes skip a full
        // re-measure.
        mPlaylistView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mPlaylistView.setLayoutManager(mLayoutManager);
        // Resolved once; a value already set is kept.
        if (defaultTitleRes == -1) {
            defaultTitleRes = ResourceHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true when the track info dialog was open, or an info request
        // was in progress, when the state was saved.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = mShowingTrackInfo;
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null item means an info fetch was running when the state was saved.
            mTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            mInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mInfoYear = savedInstanceState.getString("TrackInfoYear");
            mInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service reports a state.
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1, which means no track plays automatically.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoPlayFirst = false;
        // Only when the playlist manager is not already loading or expanding does the activity
        // start its own request; otherwise the running request answers through
        // PlaylistManagerReceiver.
        if (!Audio566331_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio566331_track_types, R.array.Audio566331_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. A track info dialog being restored
                // passes 0 in its place.
                long maxAge = 24L * 60L * 60L * 1000L;
                if (mShowingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistService(maxAge);
            } else {
                // Non-expandable tracks are built straight from the four parallel resource arrays,
                // under the same name expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio566331/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio566331_track_files,
                        R.array.Audio566331_track_titles,
                        R.array.Audio566331_track_descriptions,
                        R.array.Audio566331_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                mPlaylist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; on recreation they came from the
            // bundle.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio566331_track_types, R.array.Audio566331_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }
            if (Audio566331_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mLastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to read the text colour of the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * bgColor colours the controls background unless it is -1. textColor goes to applyToolbarColor,
     * where -1 means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            mToolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(mToolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * With -1, the toolbar theme's text colour becomes the active colour; if the theme attribute
     * is missing the current active colour stays. The inactive colour is derived from the active
     * one through the theme. Shuffle and repeat start inactive until updateShuffleIcon and
     * updateRepeatIcon colour them by mode.
     */
    private void applyToolbarColor(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarStyle = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarStyle));
                mActiveIconColor = primaryColor;
            }
        } else {
            mActiveIconColor = primaryColor;
        }
        mInactiveIconColor = mActiveIconColor;
        int toolbarStyle = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            mInactiveIconColor = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, toolbarStyle), mActiveIconColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(mActiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(mActiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(mActiveIconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(mActiveIconColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(mActiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(mActiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(mInactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(mInactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(mActiveIconColor);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item whose info was being fetched is saved so onCreate can tell a fetch was running.
        if (mTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", mTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll offset is read from the dialog only while it is open; otherwise the key is
        // not written and onCreate reads the default 0.
        if (mShowingTrackInfo) {
            if (mInfoView != null) {
                View v = mInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    mInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", mInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", mInfoTitle);
        outState.putString("TrackInfoAlbum", mInfoAlbum);
        outState.putString("TrackInfoArtist", mInfoArtist);
        outState.putString("TrackInfoYear", mInfoYear);
        outState.putString("TrackInfoShoutcast", mInfoShoutcast);
        outState.putString("TrackInfoDescription", mInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }

    /**
     * The ad is loaded again into the same layout once a delayed load is due.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch so its callback finds no state to fill; unbinding happens
        // in onStop.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mTrackInfoItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem mi;
        // Share is forced onto the toolbar with its icon, or removed from the menu entirely.
        if (shareActionEnabled) {
            mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh exists only for expandable lists. A spinner requested before the menu existed
        // starts now that the item does.
        if (mNeedRefreshAction) {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each showing of the menu, so the checked shuffle and repeat entries follow the
     * saved modes. Any shuffle mode other than SEQUENTIAL checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // This entry only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle entries leave handled false, so the superclass also sees the
                // selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so
                // refreshPlaylistView can scroll back to it.
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName(); getActivityTitleForAnalytics();
                break;

            case R.id.share: {
                // With a prepared service the message is the listening_to text for the now-playing
                // title, then a space and the uri for a remote item. Without one, the playlist's
                // current row is used through nowPlayingText, and when nothing applies the app
                // name fills the listening_to text.
                String shareMessage = "";
                if (mAudioService != null && mAudioService.isPrepared()) {
                    String audioTitle = mAudioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0) {
                        if (!audioTitle.equals(getString(R.string.no_track))) {
                            shareMessage = getString(R.string.listening_to, audioTitle);
                        }
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    shareMessage = nowPlayingText(mPlaylist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultTitleRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                break;
        }
        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        AudioItem item;
        if (mPlaylist != null && mPlaylist.isValidIndex(itemIndex)) {
            item = mPlaylist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone radio, or where no telephony
            // manager answers.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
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
        boolean cached = mCacheService != null && mCacheService.isCached(item.uri);
        // Without a cache service every row reads as NONE, which offers the download entries.
        CacheItem.CacheStatus status = mCacheService != null ? mCacheService.getCacheItem(item.uri).status : CacheItem.CacheStatus.NONE;
        boolean downloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        // Current means this row is the service's current track in this same list; the caller has
        // already checked mPlaylist.
        boolean current = mAudioService != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(itemIndex);
        if (item.isDownloadable() && !item.trackType.isLiveStream() && !cached && !downloading) {
            menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play is always offered; 15 differs from 14 only in its label, and both are handled the
        // same way.
        menu.add(cached ? 15 : 14, itemIndex, 0, cached ? R.string.audio_context_menu_play_offline : R.string.audio_context_menu_play);
        if (current) {
            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
        }
        // Reset position needs a bound playback service, and either the row is current or the
        // cache service can clear the saved progress.
        if (mAudioService != null && (current || mCacheService != null)) {
            menu.add(18, itemIndex, 0, R.string.audio_context_menu_reset_position);
        }
        if (cached) {
            menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
        }
    }

    private void setTrackAsSound(int typeFlag, int index) {
        // The type flag doubles as the permission request code, so onRequestPermissionsResult
        // knows which sound type to set for the stored row.
        mPermissionRequestCode = typeFlag;
        mPendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
               android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the request waits behind a confirm dialog; OK
            // asks for the permission and any other outcome clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String infoText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonIndex) {
                        switch (buttonIndex) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(Audio566331.this,
                                                new String[]{
                                                        android.Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE
                                                },
                                                mPermissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                mPermissionRequestCode = -1;
                                mPendingTrackIndex = -1;
                                break;

                            default:
                                mPermissionRequestCode = -1;
                                mPendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mPermissionRequestCode = -1;
                        mPendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(infoText, buttonListener, cancelListener);
            } else {
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{
                                        android.Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE
                                },
                                typeFlag);
            }
        } else {
            // Menu type flags map to sound types: 1 ringtone, 2 notification, 3 alarm (4)
            switch (typeFlag) {
                case 1:
                    startSetSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The pending state is cleared once the assignment has been started, whatever the type
            // flag was.
            mPermissionRequestCode = -1;
            mPendingTrackIndex = -1;
        }
    }

    private void startSetSound(int index, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a phone radio for ringtones. Each failure shows its own message, and only a row that
        // passes them all is sent to SetRingtoneService with its playlist folder and sound type.
        if (isExternalStorageMounted()) {
            if (mPlaylist != null) {
                AudioItem selectedItem = null;
                if (mPlaylist.isValidIndex(index)) {
                    selectedItem = mPlaylist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614087.app1006430.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev614087.app1006430.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        intent.putExtra("com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager types used in this class.
     */
    private String getSoundTypeLabel(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stream type preference is read again on every start.
        playerType = PodcastPreferences.getStreamType(this);
        if (!mServiceBound && !mServiceBindRequested) {
            mServiceBindRequested = true;
            // The service is bound with its START action and player type 0; onServiceConnected
            // finishes the setup.
            Intent intent = new Intent("com.mivorio.dev614087.app1006430.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mCacheBound) {
            // The cache service binding has no requested flag, so it is skipped only after
            // onServiceConnected has set mCacheBound.
            bindService(new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.START", null, this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start; onStop unregisters it and nulls the field so
        // the next start registers again.
        if (mAudioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioReceiver = new AudioServiceReceiver();
            if (mAudioReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioReceiver, filter);
            }
        }
        if (mRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app1006430.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
            }
        }
        if (mPlaylistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.Audio566331.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566331.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566331.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistReceiver, filter);
            }
        }
        if (mCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.AudioCache.broadcast.LOADED");
            // Six per-item actions share the cache broadcast prefix with LOADED.
            for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "ERROR"}) {
                filter.addAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast." + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mCacheReceiver = new AudioCacheServiceReceiver();
            mBroadcastManager.registerReceiver(mCacheReceiver, filter);
        }
        // Before the service connects this resets the controls to the no-track state;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    private void updateSeekBar() {
        // Looked up every time, because onStop nulls the field.
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            // With the service on this list the bar follows the player. Otherwise the bar is
            // disabled and the controls show no track.
            if (mAudioService != null && isPlayingPlaylist()) {
                mSeekBar.setEnabled(true);
                if (mAudioService.isPrepared()) {
                    mSeekBar.setMax(mAudioService.getDuration());
                    // The service title replaces the label only when no title is shown or it reads
                    // no_track, so an error message stays.
                    if ((mTitleView == null || mStatusText == null) ||
                            mStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }
                    int newValue = mAudioService.getPosition();
                    // -1 means the service has no position yet, shown as 0:00.
                    if (newValue != -1) {
                        mSeekBar.setProgress(newValue);
                        setCurrentTimeText(TimeFormat.format(newValue));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = mAudioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (mAudioService.isPlaying()) {
                        // Starts the one-second polling loop in progressUpdater, but only while
                        // audio is actually playing.
                        mSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service holds this list;
                        // the time label follows the thumb either way.
                        if (fromUser) {
                            if (mAudioService != null) {
                                if (isPlayingPlaylist()) {
                                    mAudioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // The pause button shows while playing, the play button otherwise.
                updatePlayPauseButtons(mAudioService.isPlaying());
            } else {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter a = mPlaylistView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible; pause needs both a playing flag and a service
        // holding this list.
        boolean audioIsPlaying = isPlaying && isPlayingPlaylist();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (audioIsPlaying) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (audioIsPlaying) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingPlaylist() {
        return mAudioService != null
                && mPlaylist != null
                && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
    }

    private void setTrackTitle(String newTitle) {
        // Stored before the view lookup, so the saved state and later comparisons see the text
        // even when the view is absent.
        mStatusText = newTitle;
        if (mTitleView == null) {
            mTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTitleView != null) {
            mTitleView.setText(newTitle);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (mTotalTimeView != null) {
            mTotalTimeView.setText(timeText);
        }
    }

    private void stopBlinking() {
        // The blinker may have stopped with the label hidden, so the label is made visible again.
        if (mBlinker != null && mCurrentTimeView != null) {
            mBlinker.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second. Each run reschedules itself while playback continues, so
     * the loop ends at the first run after playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int newValue = mAudioService.getPosition();
                    if (newValue != -1) {
                        mSeekBar.setProgress(newValue);
                        setCurrentTimeText(TimeFormat.format(newValue));
                    } else {
                        mSeekBar.setProgress(newValue);
                        setCurrentTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Back from the system write-settings screen: with the permission granted, a pending
        // assignment resumes through setTrackAsSound, which may still ask for storage access;
        // otherwise it is dropped.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (mPermissionRequestCode != -1 && mPendingTrackIndex != -1) {
                    setTrackAsSound(mPermissionRequestCode, mPendingTrackIndex);
                }
            } else {
                mPermissionRequestCode = -1;
                mPendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Stores the pending assignment, then explains why the app needs the write-settings
     * permission. OK opens the system screen for this package and its result returns through
     * REQUEST_CODE_MANAGE_WRITE_SETTINGS; cancel or dismissal clears the pending state.
     */
    private void requestWriteSettingsPermission(int typeFlag, int index) {
        mPermissionRequestCode = typeFlag;
        mPendingTrackIndex = index;
        String infoText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int buttonIndex) {
                switch (buttonIndex) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app1006430"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        mPermissionRequestCode = -1;
                        mPendingTrackIndex = -1;
                        break;

                    default:
                        mPermissionRequestCode = -1;
                        mPendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mPermissionRequestCode = -1;
                mPendingTrackIndex = -1;
            }
        };

        showConfirmDialog(infoText, buttonListener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the type flags that setTrackAsSound passed; the row index comes
        // from the stored pending index.
        switch (requestCode) {
            case 1:
                // If request is cancelled, result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared for every request code, granted or not.
        mPermissionRequestCode = -1;
        mPendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            // Always true for API < 23
            result = true;
        }
        return result;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE, as on a
        // device without a phone radio, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Selects the row in the activity's list first, so the service receives the list with the
     * right current index. The play intent names the track index, and resume is off so playback
     * starts from the beginning. Nothing is sent without a bound service or an adapter row.
     */
    private void playTrackAt(int trackIndex) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) mPlaylistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startPosition = 0;
            mAudioService.setResumeEnabled(false);
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app1006430.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulled so the next setTrackTitle looks the view up again.
            mTitleView = null;
            // When not bound yet, the play intent doubles as the bind intent and the seek bar
            // waits for onServiceConnected.
            if (!mServiceBound) {
                mServiceBindRequested = true;
                bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file; the list position lives in the
     * activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app1006430.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if (savedState != null) {
            // With nothing saved the list scrolls to row 0.
            int savedFirstVisibleIndex = savedState.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(savedFirstVisibleIndex);
            }
        }
    }

    private void saveListPosition() {
        if (mLayoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0. The player state and current
            // track are stored beside the position, and commit writes synchronously.
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            int savedFirstVisibleIndex = (listIndex != -1) ? listIndex : 0;
            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedFirstVisibleIndex);
                    if (mPlaylist != null) {
                        String playerState = mPlaylist.playerState.name();
                        int currentTrack = mPlaylist.getCurrentIndex();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences savedState = getPrefs();
        if (savedState != null) {
            // A missing key reads as SEQUENTIAL; Enum.valueOf throws for a stored name the enum
            // does not define.
            String stringValue = savedState.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(stringValue);
        }
        return shuffleMode;
    }


    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences savedState = getPrefs();
        if (savedState != null) {
            String stringValue = savedState.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stringValue);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins; the playlist, then the service, then SEQUENTIAL are consulted
        // only when no preferences object is available.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, ending with OFF.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sets the mode on the activity's list and on the service's list, updates the icon, persists
     * the mode and shows the optional message. Switching to SEQUENTIAL only changes the mode
     * field; no reordering happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }

        }
        Playlist servicePlaylist = mAudioService != null ? mAudioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder says its order differs
                // from the activity's list, and always when the activity has no list.
                boolean mustShuffle = true;
                if (mPlaylist != null) {
                    mustShuffle = !servicePlaylist.hasSameOrder(mPlaylist);
                }
                if (mustShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences savedState = getPrefs();
        if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the activity's list through its field;
     * the mode is then persisted so getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(newMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences savedState = getPrefs();
        if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int iconColor = mInactiveIconColor;
            // SHUFFLE keeps the current drawable in the active colour; any other mode resets the
            // shuffle drawable in the inactive colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = mInactiveIconColor;
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iconColor = mActiveIconColor;
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = mInactiveIconColor;
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int iconColor = mInactiveIconColor;
            // OFF ends in the inactive colour; ONE_TRACK, with its own drawable, and ALL_TRACKS
            // end in the active colour.
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = mInactiveIconColor;
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = mActiveIconColor;
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = ThemeAttrs.getColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(iconColor);
                    iconColor = mActiveIconColor;
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = mInactiveIconColor;
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void expandPlaylist() {
        // The manager receives an empty named playlist as its current list, plus the four resource
        // array ids and the file name. It expands the tracks, saves them and answers with
        // PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
        Intent expandIntent = new Intent("com.mivorio.dev614087.app1006430.Audio566331.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio566331_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio566331/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio566331_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566331_track_files);
        expandIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566331_track_titles);
        expandIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566331_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566331_track_types);
        expandIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", "Audio566331_playlist.json");
        expandIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    private void savePlaylist() {
        // The list travels through the manager's static current-playlist slot, not the intent, so
        // it is set before the service starts.
        Intent saveIntent = new Intent("com.mivorio.dev614087.app1006430.Audio566331.PlaylistManager.action.SAVE", null, this, Audio566331_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", "Audio566331_playlist.json");
        Audio566331_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(saveIntent);
    }

    private void loadPlaylistService(long maxTimeInMillis) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, after which the
        // receiver expands the tracks instead.
        Intent loadIntent = new Intent("com.mivorio.dev614087.app1006430.Audio566331.PlaylistManager.action.LOAD", null, this, Audio566331_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", "Audio566331_playlist.json");
        loadIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeInMillis);
        startService(loadIntent);
    }

    /**
     * The first call creates the adapter with this activity as click and context-menu listener;
     * later calls give the existing adapter the new list. It then starts a cache pass and scrolls
     * back to the saved row.
     */
    private void refreshPlaylistView() {
        if (mPlaylistView == null) {
            return;
        }
        if (mPlaylistView.getAdapter() == null) {
            int viewLayout = R.layout.audio_list_row_audio566331;
            mPlaylistView.setAdapter(new PlaylistAdapter(Audio566331.this, Audio566331.this, Audio566331.this, mPlaylist, viewLayout));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mPlaylistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        startCacheSync();
        restoreListPosition();
        if (mPlaylist != null && mAudioService != null) {
            boolean lastListWasPlaying;
            // A launch track plays only when the service is stopped, or paused on a different list
            // (&& binds tighter than ||). Example: paused on this same list, so nothing plays, and
            // the request is consumed anyway.
            if (mAutoPlayTrack >= 0) {
                lastListWasPlaying = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !lastListWasPlaying) {
                    playTrackAt(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            } else {
                // Without a launch track, auto-play needs mAutoPlayFirst; otherwise the method
                // ends here.
                if (!mAutoPlayFirst) {
                    return;
                }
                lastListWasPlaying = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !lastListWasPlaying) {
                    playTrackAt(0);
                }
            }
            mAutoPlayFirst = false;
        }
    }

    /**
     * A service that plays a different playlist keeps it and gets nothing. For the same playlist
     * with different contents, the service's current track is carried over: its index is kept when
     * it still matches the service's current item, else the item is searched by value, then by
     * uri. Example: stale index, current uri at row 2 of the new list, so row 2 becomes current.
     */
    private void reconcileAndSetServicePlaylist(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before isEqualTo.
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(mPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), mAudioService.getCurrentItem())) {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's player state, so rows show the right play mark.
                playlist.playerState = mAudioService.getState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.startPosition = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved whenever the screen leaves the foreground.
        saveListPosition();
        mRetainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change; onPause
        // clears it again.
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed. A list still marked EXPANDED is expanded again, and
        // a SAVED one is reloaded if it is at most a day old.
        if (mPlaylistIsExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio566331_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding it.
        if (mPlaylistIsExpandable) {
            if (!Audio566331_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cache pass is cancelled before the cache service is unbound, since the pass uses it.
        if (mCacheTask != null) {
            mCacheTask.cancel(true);
            mCacheTask = null;
        }
        if (mCacheBound) {
            unbindService(mCacheConnection);
            mCacheBound = false;
            mCacheService = null;
        }
        // Unbinds when a bind was merely requested too, matching the guard in onStart.
        if (mServiceBound || mServiceBindRequested) {
            unbindService(mServiceConnection);
            mServiceBound = false;
            mServiceBindRequested = false;
        }
        if (mAudioReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }
        if (mRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }
        if (mPlaylistReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }
        if (mCacheReceiver != null) {
            mBroadcastManager.unregisterReceiver(mCacheReceiver);
            mCacheReceiver = null;
        }
        // Dropped so that onStart and setTrackTitle look the views up again.
        mTitleView = null;
        mSeekBar = null;
        stopRefreshProgress();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference that may return null, which the
            // checks below allow for.
            mAudioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            mServiceBound = true;
            updateSeekBar();
            if (mAudioService != null) {
                // Paused playback of this list starts blinking at once.
                if (isPlayingPlaylist()) {
                    if (mAudioService.getState() == AudioService.PlayerState.Paused) {
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                    }
                }
            }
            if (mPlaylist != null && mAudioService != null) {
                Playlist servicePlaylist = mAudioService.getPlaylist();
                // If the service already holds a non-empty list that isSamePlaylist this one, the
                // activity adopts the service's instance, so both share one current index and
                // player state. A service with no list, or an empty one, is given this list. A
                // service playing some other list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (mPlaylist.isSamePlaylist(servicePlaylist)) {
                        mPlaylist = servicePlaylist;
                        mAudioService.startPosition = 0;
                        mAudioService.setResumeEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) mPlaylistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    mAudioService.setResumeEnabled(false);
                }
                // A launch track or a first-track request is honoured only now that the service
                // exists, and is then consumed.
                if (mAutoPlayTrack >= 0) {
                    playTrackAt(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlayFirst = false;
                } else if (mAutoPlayFirst) {
                    playTrackAt(0);
                    mAutoPlayFirst = false;
                }
            }
            // Icons are refreshed since the service's modes may now be in play.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mServiceBound = false;
        }
    };

    private ServiceConnection mCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            mCacheBound = true;
            // Selects the shared cache file and merges this activity's own cache file into it
            // before the first sync.
            mCacheService.selectFile("audio_cache.dat");
            mCacheService.mergeAndDelete("Audio566331_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mCacheBound = false;
            // Only the bound flag is cleared here; mCacheService keeps its last value until
            // onStop.
            mCacheLoader = null;
        }
    };

    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        // The fetch is over, so its task and item are forgotten before the dialog is shown.
        mTrackInfoTask = null;
        mTrackInfoItem = null;
        // Without stream info the dialog shows the title and description only.
        if (metadata == null || metadata == ShoutcastInfo.empty()) {
            mHandler.post(new Audio566331ShowTrackInfoRunnable(this, item));
            return;
        }
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed, not dismissed, so the next fetch creates it
                    // afresh.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    String shoutcast = "";
                    // Compared by identity with ShoutcastInfo.empty(), so only a real result fills
                    // in the listener counts. The title and the song title are separated by a
                    // blank line.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        String title;
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item "Morning" with song title "Live" becomes "Morning",
                            // two line separators, then "Live".
                            title = item.title + sep + sep + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        mInfoTitle = title;
                        // An online value of 0 reads as offline, and any other value as online.
                        shoutcast = getString(metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    mInfoShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so those sections are hidden.
                    mInfoArtist = "";
                    mInfoAlbum = "";
                    mInfoYear = "";
                    mInfoDescription = item.description;
                    mInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNotLastFailedStream(item.uri);
                }
            });
        }
    }

    /**
     * lastFailedStreamUrl holds the URL whose stream metadata fetch failed last. A null URL
     * returns false, so it is treated like that URL and no fetch starts.
     */
    private boolean isNotLastFailedStream(String url) {
        // A null url returns false; otherwise false only when it equals lastFailedStreamUrl, so a
        // null lastFailedStreamUrl lets every non-null url through.
        boolean result = false;
        if (url != null) {
            result = !url.equals(lastFailedStreamUrl);
        }
        return result;
    }

    private final void startRefreshProgress() {
        // Before the options menu exists the request is remembered and onCreateOptionsMenu starts
        // the spinner.
        if (mRefreshItem == null) {
            mStartProgressWhenReady = true;
        } else {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshItem, R.layout.actionbar_indeterminate_progress);
            mStartProgressWhenReady = false;
        }
    }

    /**
     * Clears the action view and any deferred request, so a menu built later shows no spinner.
     */
    private final void stopRefreshProgress() {
        if (mRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshItem, null);
        }
        mStartProgressWhenReady = false;
    }

    /**
     * One listener serves both buttons; it tells them apart by button index.
     */
    private void showConfirmDialog(String info, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(info)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String toastText) {
        // Null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO_ID:
                // The info dialog is reused, so its text is refilled from the mInfo fields each
                // time.
                applyTrackInfoText();
                break;

            // Showing the progress dialog starts the fetch. A live stream uses UrlMetadataTask
            // unless its URL failed last time, in which case the info opens at once with empty
            // metadata. Assets are opened from the app's assets, and every other item is fetched
            // by URL.
            case DIALOG_TRACK_INFO_PROGRESS_ID: {
                final AudioItem item = mTrackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNotLastFailedStream(item.uri)) {
                            mTrackInfoItem = item;
                            UrlMetadataTask.DownloadListener2 streamCallback = new Audio566331TrackInfoListener(this, item);
                            UrlMetadataTask task = new UrlMetadataTask(streamCallback);
                            mTrackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        mTrackInfoItem = item;
                        TrackInfoCallback callback = new Audio566331TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            mTrackInfoTask = task;
                            try {
                                String name = item.uri;
                                String directory = mPlaylist.folder;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". An
                                // empty or null folder uses the uri as it is.
                                if (directory != null && !"".equals(directory)) {
                                    name = directory + "/" + name;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; that path shows the error runnable and clears
                                // the fetch state.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(name);
                                task.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                mTrackInfoTask = null;
                                mTrackInfoItem = null;
                                if (mHandler != null) {
                                    mHandler.post(new Audio566331TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            mTrackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (mHandler != null) {
                    mHandler.post(new Audio566331TrackInfoErrorRunnable(this));
                }
                break;
            }

        }
    }

    /**
     * Fills the track info dialog from the mInfo fields while it is shown.
     */
    void applyTrackInfoText() {
        if (mShowingTrackInfo) {
            if (mInfoView != null) {
                TextView tv;
                View v;
                // The title falls back to track_has_no_title when empty.
                tv = (TextView) mInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String s;
                    if (mInfoTitle != null && mInfoTitle.length() > 0) {
                        s = mInfoTitle;
                    } else {
                        s = getString(R.string.track_has_no_title);
                    }
                    tv.setText(s);
                }

                // Each section has a heading, a divider line and a text view, shown only when its
                // text is non-empty and hidden as a group otherwise.
                v = mInfoView.findViewById(R.id.artist_heading);
                View lv = mInfoView.findViewById(R.id.artist_line);
                tv = (TextView) mInfoView.findViewById(R.id.artist_text);
                if (mInfoArtist != null && mInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = mInfoView.findViewById(R.id.album_heading);
                lv = mInfoView.findViewById(R.id.album_line);
                tv = (TextView) mInfoView.findViewById(R.id.album_text);
                if (mInfoAlbum != null && mInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = mInfoView.findViewById(R.id.year_heading);
                lv = mInfoView.findViewById(R.id.year_line);
                tv = (TextView) mInfoView.findViewById(R.id.year_text);
                if (mInfoYear != null && mInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = mInfoView.findViewById(R.id.shoutcast_heading);
                lv = mInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) mInfoView.findViewById(R.id.shoutcast_text);
                if (mInfoShoutcast != null && mInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = mInfoView.findViewById(R.id.description_heading);
                lv = mInfoView.findViewById(R.id.description_line);
                tv = (TextView) mInfoView.findViewById(R.id.description_text);
                if (mInfoDescription != null && mInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) mInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling sooner could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    // Forgets the track whose info was being fetched, so the progress dialog's cancel listener has
    // nothing left to cancel.
    void resetTrackInfoState() {
        mTrackInfoTask = null;
        mTrackInfoItem = null;
    }

    // The next shown track info starts scrolled to the top.
    void prepareTrackInfoDialog() {
        mInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id; mInfoView is captured here for
        // applyTrackInfoText.
        Dialog dlg = null;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                mInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(mInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so saved state no longer
                                // reopens the dialog.
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next fetch builds a
                // new one. With no task running, cancelling does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;

        }

        return dlg;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu; -1 marks items that did not
        // come from there.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            case 1: {
                if (ringtoneMenuEnabled) {
                    // Write-settings access comes first; setTrackAsSound then checks storage
                    // access.
                    if (canWriteSettings()) {
                        setTrackAsSound(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    int errorId = 0;
                    if (mPlaylist != null) {
                        AudioItem selectedItem = mPlaylist.getItem(index);
                        if (selectedItem != null) {
                            // nowPlayingText wraps even an empty title in listening_to, so the
                            // app-name fallback only covers an empty formatted string.
                            String shareMessage = nowPlayingText(selectedItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultTitleRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 6: {
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(index);
                    if (selectedItem != null) {
                        mTrackInfoItem = selectedItem;
                        // Showing the progress dialog starts the fetch in onPrepareDialog.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    }
                }
                break;
            }

            case 11:
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so the
                        // system does not reuse an earlier one built from an equal intent. The
                        // play intent carries the track, playlist id, manager prefix and a load
                        // intent; the cache service fires it once the download finishes.
                        int pendingRequestCode = IdGenerator.next();
                        Playlist playlist = mPlaylist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev614087.app1006430.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio566331_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio566331_PlaylistManager.createLoadIntent(this, "Audio566331_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with autoplay carries the same play PendingIntent.
                            if (mCacheService != null) {
                                mCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName(); getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        if (mCacheService != null) {
                            // Download only; an unbound cache service gets a DOWNLOAD intent
                            // without autoplay.
                            mCacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent path here.
            case 13:
                if (mPlaylist != null) {
                    if (mCacheService != null) {
                        AudioItem selectedItem = mPlaylist.getItem(index);
                        if (selectedItem != null) {
                            mCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                // Both play entries go through playTrackAt, with or without a cached copy.
                playTrackAt(index);
                getEventName(); getActivityTitleForAnalytics();
                break;

            case 16: {
                boolean isCurrentTrack = false;
                if (mAudioService != null && mPlaylist != null) {
                    isCurrentTrack = mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(index);
                }
                // Pause and stop act only on the row the service is playing from this list.
                if (isCurrentTrack) {
                    mAudioService.startPosition = 0;
                    mAudioService.setResumeEnabled(false);
                    Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17: {
                boolean isCurrentTrack = false;
                if (mAudioService != null && mPlaylist != null) {
                    isCurrentTrack = mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(index);
                }
                if (isCurrentTrack) {
                    mAudioService.startPosition = 0;
                    mAudioService.setResumeEnabled(false);
                    Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case 18: {
                if (mAudioService != null && mPlaylist != null) {
                    boolean changed = false;
                    boolean isCurrentTrack = mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(index);
                    // For the current row playback seeks to 0 and the saved progress is cleared;
                    // for another row only the cache progress is cleared, and only with a bound
                    // cache service.
                    if (isCurrentTrack) {
                        mAudioService.startPosition = 0;
                        mAudioService.setResumeEnabled(false);
                        mAudioService.seekTo(0);
                        if (mCacheService != null) {
                            String savedUrl = mPlaylist.getUrl(index);
                            mCacheService.setItemProgress(savedUrl, 0);
                        }
                        changed = true;
                    } else if (mCacheService != null) {
                        String savedUrl = mPlaylist.getUrl(index);
                        mCacheService.setItemProgress(savedUrl, 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = mPlaylistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(index);
                    if (selectedItem != null) {
                        if (mCacheService != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // does it.
                            mCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every matched group reports the item as handled, even when nothing changed.
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName(); getActivityTitleForAnalytics();
    }

    /**
     * Builds the listening_to text. Example: title "Song", album "A", artist "B" and no year give
     * "Song (A, B)", then a space and the uri if the item is remote. With no title the uri is
     * used, and with neither the result is listening_to with "".
     */
    private String nowPlayingText(AudioItem item) {
        String songTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                songTitle = item.title;
                if (item.album != null && item.album.length() > 0 || item.artist != null && item.artist.length() > 0 || item.year != null && item.year.length() > 0) {
                    songTitle += " (";
                    boolean isFirst = true;
                    if (item.album != null && item.album.length() > 0) {
                        songTitle += item.album;
                        isFirst = false;
                    }
                    if (item.artist != null && item.artist.length() > 0) {
                        if (isFirst) {
                            songTitle += item.artist;
                            isFirst = false;
                        } else {
                            songTitle += ", " + item.artist;
                        }
                    }
                    if (item.year != null && item.year.length() > 0) {
                        if (isFirst) {
                            songTitle += item.year;
                        } else {
                            songTitle += ", " + item.year;
                        }
                    }
                    songTitle += ")";
                }
                if (item.isRemote()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    songTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, songTitle);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (mAudioService != null) {
                // Play hands this list to the service and starts its current track, or track 0
                // when there is no list.
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.startPosition = 0;
                int trackIndex = mPlaylist != null ? mPlaylist.getCurrentIndex() : 0;
                Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app1006430.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName(); getActivityTitleForAnalytics();
            }
            return;
        } else if (id == R.id.pause) {
            if (mAudioService != null) {
                Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (mAudioService != null) {
                Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            // While the service holds this list, skipping goes through the service; otherwise only
            // the local current row moves and the rows redraw.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
                startService(intent);
            } else {
                if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mPlaylistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                startService(intent);
            } else {
                if (mPlaylist != null) {
                    mPlaylist.next(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter adapter = mPlaylistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
}
