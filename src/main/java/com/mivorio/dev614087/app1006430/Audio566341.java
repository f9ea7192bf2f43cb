/*
 * Shows a list of audio tracks with player controls, drives a bound AudioService for playback and
 * an AudioCacheService for offline copies, and keeps both in step with the list. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio566341_PlaylistManager.
 * Its results come back as local broadcasts and replace the activity's playlist, which is handed
 * to the player service when both are the same playlist. onStart binds both services and registers
 * four receivers, and onStop undoes all of it and saves the playlist. Row context menus set
 * ringtones after a two-step permission flow, share, download, delete, and open a track info
 * dialog filled by background metadata tasks. Shuffle and repeat modes are stored in shared
 * preferences and applied to both the activity's playlist and the service's playlist.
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
 * Listens for clicks on the control buttons and, through PlaylistAdapter, for row clicks and row
 * context menus. All three listener roles are served by this one activity instance.
 */
public class Audio566341 extends MivorioActivity
        implements android.view.View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /**
     * True while the track info dialog is up. showTrackInfo sets it, and the dialog's OK button
     * and cancel clear it. It is saved in the instance state, and onCreate reads it to choose the
     * playlist load age.
     */
    boolean showingTrackInfo;
    // Content view of the track info dialog.
    private View trackInfoView;
    // Contents of the track info dialog, kept across configuration changes.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text that showTrackInfo builds from the ShoutcastInfo counters.
     * Empty when the dialog shows a track without stream info.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track whose information is being fetched for the track info dialog.
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, or null. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared once a result is shown.
     */
    TrackInfoTask metadataTask;

    /**
     * A live stream whose URI equals this value is not queried again: onPrepareDialog shows empty
     * stream info instead. The value is restored from and written to the instance state.
     */
    volatile String lastFailedStreamUrl;

    /**
     * Last text passed to setTrackTitle, even when no title view exists. updateControls and the
     * service receiver compare it with the no_track string to decide whether to overwrite the
     * title.
     */
    private String statusText;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the theme key "material".
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Background color of the music controls, taken from onToolbarSwatchReady when it supplies a
     * color other than -1.
     */
    private int toolbarColor;

    /**
     * True when the resource arrays describe a playlist that PlaylistManager must load or expand.
     * It decides whether onStop saves the playlist and whether onRestart reloads it, and it
     * survives configuration changes through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or adapter refresh plays track 0 and clears the flag;
     * autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance while a configuration change is under way, and
     * cleared at the next onPause.
     */
    private boolean retainingConfig;

    /**
     * -1 means the application name resource has not been looked up yet; onCreate resolves it
     * once, and the share text uses it as a fallback.
     */
    int appNameResId = -1;

    /**
     * The permission request code (1 ringtone, 2 notification, 3 alarm) whose sound is waiting for
     * permission, or -1. It survives the write-settings screen and the runtime permission dialog
     * so the right sound type can be set afterwards.
     */
    private int pendingRequestCode = -1;
    /**
     * Row position paired with pendingRequestCode; both are reset to -1 together whenever a flow
     * ends or is declined.
     */
    private int pendingPermissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private AudioStreamType streamType = AudioStreamType.STREAM;

    /**
     * The list this activity shows. It is replaced by the service's playlist when both are the
     * same playlist, and by PlaylistManager's result after a load or expand.
     */
    private Playlist playlist;
    /**
     * One Toast is reused, so quick mode changes replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause, prev and next buttons, the time labels and active indicators.
     * applyThemeColors overwrites this initial value unless no text color is given and no toolbar
     * theme is found.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
     * it from accentColor.
     */
    private int iconTint = -536870913;

    /**
     * Taken from the binder's weak reference in onServiceConnected, so it can be null even after a
     * connection; every use checks it.
     */
    private AudioService audioService;
    /**
     * Set once the player connection is established; playTrack binds again only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so onStart does not bind twice while a connection is
     * still pending.
     */
    private boolean serviceBinding = false;

    /**
     * These flags decide which context menu entries are offered, and the matching cases in
     * onContextItemSelected check them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Each receiver is created and registered in onStart only when null, and onStop unregisters it
     * and sets it back to null; null therefore means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Visibility the blinker applies on its next run; each run flips it.
     */
    private boolean blinkVisible = false;

    // Makes the current time blink while playback is paused.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        // Each run flips the current time between visible and invisible. resetTimeBlink restores
        // it to visible.
        @Override public void run() {
            TextView view = currentTimeView;
            if (view != null) {
                view.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * metadata callbacks touch the dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * All four receivers are registered with this in-process broadcast manager, so only broadcasts
     * sent through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    // Display rotation at the time the activity was created.
    private int lastRotation = -1;

    /**
     * Track position asked for through the AutoPlayTrack intent extra, or -1. It is consumed once,
     * by onServiceConnected or by refreshAdapter, whichever first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * The refresh action item, kept only when the menu keeps it. Without it, showRefreshButton
     * only records progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * A progress spinner was asked for before the menu existed; onCreateOptionsMenu applies it.
     * Saved across configuration changes.
     */
    private boolean progressPending;

    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the player service is bound. It refreshes the controls, resumes the paused
        // blink, reconciles the two playlists, then plays any track that was asked for.
        @Override public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service only through a reference whose get() may return null,
            // so later steps check audioService again.
            AudioBinder b = (AudioBinder)binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // When the service already holds the same playlist, the activity adopts the service's
            // object so both share one current index and mode. Resume is enabled only in that
            // case. An empty service playlist is replaced by ours with resume disabled.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    // Use the service's playlist if it is the same playlist as ours.
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                // An explicit track from the intent wins over autoPlayPending; both are cleared so
                // a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    // If we were asked to play a specific track, do that now.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn after binding, because getShuffleMode and getRepeatMode may fall back to the
            // service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache service is told which cache file to use before this activity's own cache file
        // is passed to mergeAndDelete. Then a sync starts, because startCacheSync does nothing
        // while cacheService is null.
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioBinder b = (AudioBinder)binder;
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio566341_cache.dat");
            startCacheSync();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the binding, but cacheService keeps its reference until
            // onStop sets it to null.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private Runnable progressUpdater = new Runnable() {
        // Polls the service for the position once a second and writes it to the seek bar and the
        // current time. It reschedules itself only while the service is playing, so the chain ends
        // on pause or stop. A position of -1 shows "0:00".
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ImageButton playButton;
    /**
     * Handles the control buttons by view id. Play, pause and stop send the service's own action
     * intents through startService. Prev and next act on the service only when it plays this
     * playlist, and otherwise just move the local current index.
     */
    @Override public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this activity's playlist before playback starts, so Play
                    // always plays this list. The track index is the playlist's current index, or
                    // 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev614087.app1006430.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Analytics event name and activity title.
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another playlist or nothing is playing, prev only moves the selection in
                // the list and redraws the rows; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast that names
                // the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    @Override public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        // Analytics event name and activity title.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action in the menu group id and the row position in the item id, so
     * onContextItemSelected can tell both apart. Track info needs an item. Ringtone also needs a
     * phone radio. Download and play entries come from addCacheMenuItems.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition) ) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                addCacheMenuItems(menu, item, itemPosition);
            }
        }
    }

    /**
     * The download and playback entries of a row's context menu, groups 11 to 19, offered only
     * where onContextItemSelected acts on them.
     */
    private void addCacheMenuItems(ContextMenu menu, AudioItem item, int itemPosition) {
        // With no bound cache service, the row counts as not cached and its status as NONE, so
        // only the play entry and possibly reset position are offered.
        boolean cached = cacheService != null && cacheService.isCached(item.uri);
        CacheItem.CacheStatus status = cacheService != null ? cacheService.getCacheItem(item.uri).status : CacheItem.CacheStatus.NONE;
        boolean downloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        // Pause and stop are offered only for the row the service is on while it plays this
        // playlist; the caller has already checked that playlist is not null.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);
        if (item.isDownloadable() && !item.trackType.isLiveStream() && !cached && !downloading) {
            menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play is group 15 when a cached copy exists and 14 otherwise; onContextItemSelected
        // handles both the same way.
        menu.add(cached ? 15 : 14, itemPosition, 0, cached ? R.string.audio_context_menu_play_offline : R.string.audio_context_menu_play);
        if (current) {
            menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
            menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
        }
        // Reset position is offered for the current row, or for any row while a cache service is
        // bound to store a zeroed progress.
        if (audioService != null && (current || cacheService != null)) {
            menu.add(18, itemPosition, 0, R.string.audio_context_menu_reset_position);
        }
        if (cached) {
            menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu. An id of -1 cannot come
        // from a row and goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The progress dialog's onPrepareDialog starts the fetch for pendingTrackItem, so the item
        // must be stored before showDialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackItem = selected;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 first need the write-settings permission, through a system screen, and
            // then the storage permission, through a runtime request. For example, group 2 without
            // write-settings access ends in onActivityResult, which continues with code 2 once
            // access is granted.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // The text comes from formatNowPlaying; the fallback with the application name
                    // applies only when that text is empty.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = formatNowPlaying(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents with the same code and equal intents would otherwise be
                        // merged into one.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev614087.app1006430.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio566341_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.TITLE", title);
                        }
                        // A separate request code keeps the load PendingIntent from being merged
                        // with the play PendingIntent.
                        Intent loadIntent = Audio566341_PlaylistManager.createLoadIntent(this, "Audio566341_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the same play PendingIntent starts the service.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling works only through a bound cache service; without one the entry does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Checked again because the service may have moved to another track or playlist
                // since the menu opened. Start position and resume are reset before the pause
                // intent is sent.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Play from the beginning next time.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(itemId), 0);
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
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Without a bound cache service, the deletion goes through a DELETE intent
                        // that starts the service.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", selected.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                // Groups not listed here belong to other menus and go to the superclass; every
                // handled group returns true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only while playing and while the
     * service holds this playlist; when another activity's playlist is playing, Play stays visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and the brackets when all
     * three are empty, then appends the URI for remote items. A title-less item gives its URI
     * alone. For example "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)",
     * which is then wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Only the write-settings screen is handled here. Its result code is not trusted: access is
     * checked again, and the stored sound request continues to the storage permission step when
     * access was granted. Otherwise the pending pair is dropped.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingPermissionTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * These request codes serve both as runtime permission request codes and as the selector of
     * the sound type in setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;

    /**
     * Kept apart from 1 to 3 so that onActivityResult can tell the write-settings screen from the
     * permission requests.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Stores the pending pair first so that every later callback can find it. Three paths follow.
     * A rationale dialog asks again with pendingRequestCode. A direct request goes to
     * onRequestPermissionsResult. With storage permission already held, the sound is set at once
     * and the pair cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPermissionTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio566341.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;

            }
            pendingRequestCode = -1;
            pendingPermissionTrackIndex = -1;
        }
    }

    /**
     * Stores the pending pair and asks for confirmation. OK opens the system write-settings screen
     * for this package, whose result returns to onActivityResult with code 50. Cancel, back or any
     * other button drops the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPermissionTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app1006430"));
                        Audio566341.this.startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which value. The cancel
     * listener covers back and outside touches, so every way out of the dialog reaches one of the
     * two.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Null or empty text shows nothing. The first call creates the Toast with empty text, and
     * later calls only replace its text and show it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Wires the controls, creates the list, restores the saved dialog and title state, then starts
     * or builds the playlist. Results of a load or expand arrive later through
     * PlaylistManagerReceiver, which onStart registers.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio566341_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The buttons are looked up only after this inflation, so ids inside the inflated
            // layout are found.
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id. onToolbarSwatchReady
            // later finds it by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // Get the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes in content do not change the layout size
        // of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ResourceHelper.getAppNameResId(this);
        }

        // A track info fetch counts as in progress when the dialog was showing or a pending track
        // was saved; either one makes the playlist load below pass age 0.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // The AutoPlayTrack extra, or -1 when it is absent, is consumed later once a service and a
        // playlist both exist.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is not already loading or expanding, an expandable playlist is
        // requested from it, and any other playlist is built here from the resource arrays. When
        // it is busy, no second request is sent. On a fresh start the flags are set again, and a
        // running expand shows the spinner.
        if (!Audio566341_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566341_track_types, R.array.Audio566341_track_files);
            if (playlistExpandable) {
                // Enable the refresh menu option
                needRefreshAction = true;
                // While a track info dialog is shown or being fetched, the max age of 0 is passed
                // instead of one day.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Built with the same name and modes that expandPlaylist uses, so this playlist
                // and an expanded one are built the same way.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio566341/playlist_5";
                Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio566341_track_files, R.array.Audio566341_track_titles,
                        R.array.Audio566341_track_descriptions, R.array.Audio566341_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio566341_track_types, R.array.Audio566341_track_files);
            }
            // If the playlist is being expanded, show the refresh progress while this is happening.
            if (Audio566341_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time.
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colors from the toolbar theme; onToolbarSwatchReady
        // may later replace them with the swatch's text color.
        applyThemeColors(-1);
    }

    @Override protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 marks no toolbar color. As an ARGB int it is also opaque white, so white cannot be
        // passed here as a color.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * A text color of -1 means derive the accent from the toolbar theme. iconTint becomes the
     * theme's inactive variant of the accent, or the accent itself without a theme. Play, pause,
     * prev, next and the time and title texts get the accent; shuffle and repeat get iconTint.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            // No color given: take it from the toolbar theme.
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
            }
        } else {
            accentColor = textColor;
        }
        iconTint = accentColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTint = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, toolbarTheme), accentColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Sequential mode resets the icon and uses the inactive tint. Shuffle keeps the icon and uses
     * the accent, so the tint alone tells the two modes apart.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both playlists and shuffles ours. The service's playlist is shuffled
     * only when its order differs from ours. When both are the same object, as after
     * onServiceConnected adopted it, it is shuffled just once. The mode is stored with commit, so
     * the write finishes before the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private ImageButton pauseButton;
    /**
     * loadShuffleMode returns the stored mode, or SEQUENTIAL by default, whenever preferences
     * exist. The playlist and service fallbacks apply only if the preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * OFF shows the repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending with the accent tint set after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to our playlist, which may be the same object, redraws
     * the indicator, and stores the mode with commit. A null or empty toast text shows nothing, as
     * the options menu does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same lookup order as getShuffleMode; the stored value, or OFF by default, wins whenever
     * preferences exist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * The modes live in this named preferences file, apart from the per-activity getPreferences
     * file that keeps the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app1006430.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
        // constant name.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Finds the seek bar again on each call, because onStop drops it. When the service plays this
     * playlist, the bar, title, times, progress polling and seek listener are set. Otherwise
     * everything goes back to zero and "no track".
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingThis = audioService != null && isPlayingCurrentPlaylist();
            if (playingThis){
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when nothing is shown yet or it says no track.
                    // Because playTrack sets titleView to null, a newly started track always gets
                    // its title here.
                    if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String text = null;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int len = audioService.getDuration();
                    text = null;
                    if (len != -1) {
                        text = TimeFormat.format(len);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);
                    // Polling starts only while playing; progressUpdater ends its own chain when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only moves made by the user are handled. The service seeks only while it
                        // still plays this playlist, but the time label follows the thumb either
                        // way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormat.format(progress);
                            setCurrentTime(text);
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // This playlist is not playing: reset the controls.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks PlaylistManager to load the saved JSON playlist, giving the maximum age in
     * milliseconds, for example DateUtils.DAY_IN_MILLIS, 86,400,000 ms. The answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.action.LOAD", null, this,
                Audio566341_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", "Audio566341_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Puts an empty playlist carrying the name and modes into the manager's current-playlist slot
     * before sending the resource array ids. The manager fills the playlist, saves it to the JSON
     * file and sends PLAYLIST_EXPANDED. The spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio566341_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio566341/playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio566341_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566341_track_files);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566341_track_titles);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566341_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566341_track_types);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", "Audio566341_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Creates the adapter once, with this activity as click and context listener, and later only
     * swaps its playlist. It restarts the cache sync and scrolls back to the saved row. Pending
     * auto-play runs only when the service is stopped, or paused on another playlist, so running
     * playback of this list is not interrupted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio566341));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed even when playback was not started, so it is not
                // retried later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the flag is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Carries the current track and player state over from the service's playlist to a newly loaded one.
    private void mergeServicePlaylist(Playlist loaded) {
        // An old playlist equal to ours keeps its index logic and only its player state is carried
        // over. A different old playlist that is not the same playlist as the loaded one leaves
        // the service untouched. Otherwise the current track is found again: the old index if its
        // item is the service's current item, else by item, else by URI. For example, an item at
        // index 3 that moved to 5 makes 5 current.
        if (audioService != null && loaded != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Called before isEqualTo, which appears to depend on it being called first.
                Playlist.prepareComparison();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Scrolls to the first fully visible row that saveListPosition stored, or to row 0 when
     * nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, with the playlist's player state and
     * current index. It runs in onPause and before a refresh, so a rebuilt list can scroll back to
     * the same place.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The playlist goes to the manager through its static current-playlist slot, not through the
     * intent, so the slot must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.action.SAVE", null, this,
                Audio566341_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", "Audio566341_playlist.json");
        Audio566341_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        boolean allowed = true;
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it always
        // counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    private boolean isPhoneAvailable() {
        // A missing telephony manager counts as a phone. Only PHONE_TYPE_NONE, as on devices
        // without a cellular radio, blocks setting a ringtone.
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and for ringtones a phone radio. The first failed check shows its own toast. The item, its
     * folder and the type then go to SetRingtoneService.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev614087.app1006430.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev614087.app1006430.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int name = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(name);
    }

    /**
     * Moves the local current index even when nothing can be played. Playback needs both an
     * adapter row and a service. The service gets our playlist with resume disabled and a PLAY
     * intent with the position. Without a binding, the same intent is used to bind, and
     * onServiceConnected then refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio566341.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app1006430.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes updateControls rewrite the title for the new track.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Shows the indeterminate progress in place of the refresh item, or records the request until
     * onCreateOptionsMenu has created the item.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private TextView titleView;
    /**
     * statusText is set even when no title view exists, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * The view is looked up on first use and cached after that.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }

    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does not
     * show the spinner again.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * True when the service holds the same playlist, whatever its state; playing, paused and
     * stopped all count.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the blinker and leaves the time visible; nothing happens until the time view has been
     * looked up.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566341_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * The info dialog's view is kept in trackInfoView so updateTrackInfoViews and
     * onSaveInstanceState can reach its fields. Cancelling the progress dialog cancels the running
     * task and removes the dialog, so the next showDialog builds a new one.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                d = builder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog dlg = new ProgressDialog(this);
                d = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                d = super.onCreateDialog(id);
        }
        return d;
    }

    /**
     * Runs each time a managed dialog is shown. The info dialog is filled from the stored fields.
     * The progress dialog starts the fetch: a URL query for live streams, an asset file descriptor
     * for assets, a stream task for other files. An asset failure or a missing item posts the
     * fallback result.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                updateTrackInfoViews();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Start fetching the information for the pending track.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams are queried only when their URI differs from lastFailedStreamUrl.
                    // Otherwise the dialog opens at once with empty stream info.
                    if (item.trackType.isLiveStream()) {
                        if (isNotLastFailedStream(item.uri)) {
                            pendingTrackItem = item;
                            UrlMetadataTask.DownloadListener2 listener = new TrackInfoDownloadListener(this, item);
                            UrlMetadataTask task = new UrlMetadataTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // fetch local file track info
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;
                            try {
                                String path = item.uri;
                                // Assets are opened under the playlist folder when one is set; for
                                // example, folder "music" and URI "a.mp3" give "music/a.mp3".
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    path = assetFolder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }

    // Fills the track info dialog from the stored fields while it is shown. Each field shows its
    // heading, line and text only when the value is non-empty, and hides all three otherwise.
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing or empty title shows the track_has_no_title string; the title field
                // itself is never hidden.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View view = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        // Posted so that the scroll runs after the description has been laid out;
                        // trackInfoScrollY holds the position restored from the instance state or
                        // 0.
                        scroller.post(new Runnable() {
                            @Override public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        }
    }

    // Forgets the track whose info was being fetched.
    void clearTrackInfoLoading() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    // The next shown track info starts scrolled to the top.
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the task state, then posts the dialog change to the handler. Without stream info,
     * ShowTrackInfoRunnable shows it. Otherwise the progress dialog is removed, a song title is
     * appended after a blank line, the listener counts and bitrate become the stream text, artist,
     * album and year are emptied, and the dialog opens at the top. For example "Radio" and "Tune"
     * give "Radio", a blank line, "Tune".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        // Without stream info the dialog shows the title and description only.
        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            handler.post(new ShowTrackInfoRunnable(this, item));
            return;
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine +
                                shoutcastInfo.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNotLastFailedStream(item.uri);
                }
            });
        }
    }

    /**
     * A null URL counts as the failed stream, so a live stream without a URI opens the dialog with
     * empty stream info.
     */
    private boolean isNotLastFailedStream(String url) {
        return url != null && !url.equals(lastFailedStreamUrl);
    }

    /**
     * Pins share to the action bar with its icon, or removes it. Refresh is kept only when
     * needRefreshAction is set, and then a pending spinner is applied. Otherwise refreshMenuItem
     * is null and the show and hide methods only change the flag.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

   /**
    * Stop and the repeat items are handled here. Share builds its text from the prepared service,
    * falling back to the playlist's current item and then to the application name. Refresh saves
    * the list position before expanding, so the rebuilt list can scroll back.
    */
   @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
       Playlist.RepeatMode mode;
        int id = item.getItemId();
        switch (id) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // A prepared service gives listening_to with its now-playing text, unless that
                // text is no_track, and then the URI of a remote current item.
                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Only shows a toast that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                mode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                mode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                mode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs only for expandable playlists and follows the manager's saved status. EXPANDED expands
     * again, SAVED reloads the file with a one-day age, and other statuses do nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio566341_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Reads the stream type, binds the player service with a START intent unless a binding exists
     * or is pending, and binds the cache service. Each receiver is registered once. Binding
     * completes later, so updateControls here sees the service only if it was already bound;
     * onServiceConnected calls it again.
     */
    @Override public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev614087.app1006430.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev614087.app1006430.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006430.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app1006430.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006430.AudioCache.broadcast.LOADED");
            // The cache receiver listens for LOADED and six more actions, all built as the same
            // prefix plus a suffix.
            for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "ERROR"}) {
                filter.addAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast." + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        updateControls();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onPause() {
        super.onPause();
        // Saving here keeps the list position even when the activity is later destroyed without
        // onStop finishing its work.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. The sync
     * task is cancelled before the cache service is unbound and set to null. Both connections and
     * all four receivers are released, and the cached views are dropped so updateControls looks
     * them up again.
     */
    @Override public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio566341_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // serviceBinding also covers a bind whose connection has not arrived yet; unbindService is
        // valid once bindService has been called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override public void onDestroy() {
        // Cancelling the task keeps its callbacks from showing dialogs on a destroyed activity;
        // audioService is set to null because its binding ended in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Every branch reads pendingPermissionTrackIndex, which setRingtoneWithPermission stored. The pair is
     * cleared afterwards whatever the outcome.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, so a later permission flow starts without a stale pair.
        pendingRequestCode = -1;
        pendingPermissionTrackIndex = -1;
    }

    /**
     * Gives the base activity the layout resource to set.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the state onCreate reads back. The dialog's scroll position is read only while the
     * info dialog is showing; otherwise the last stored trackInfoScrollY is not saved. The strings
     * are stored even when null.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastFailedStreamUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu radio items that match the current shuffle and repeat modes each time the
     * menu opens; any repeat mode outside the three known ones checks off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Brings the download cache state in line with the files on disk and the player state.
    final class AudioCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs off the main thread, reading the activity's fields. A pinned item loses its pin
         * when caching is off or its file is missing. A DOWNLOADED unpinned item is pinned when
         * its file exists and reset to NONE otherwise. Each changed item sets the result to true.
         */
        @Override protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            boolean keepCached;
            boolean autoDownload;
            if (playlist != null && cacheService != null) {
                keepCached = CacheSettings.isCachingEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, isActiveItem has no effect, because
                    // both later checks also require playlistActive.
                    AudioItem activeItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Checked per item, so cancel(true) from startCacheSync or onStop stops
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isActiveItem = item.matches(activeItem);
                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileExists = keepCached && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(url)).exists();
                                    if (!fileExists) {
                                        cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = keepCached && cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getFilePath(url)).exists();
                                        if (fileExists) {
                                            cacheService.setItemPinned(url, true);
                                        } else {
                                            cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // status is the value read before this iteration's own pin or
                                // status updates. QUEUED items start downloading when
                                // auto-download is on. PLAYING or STREAMING items other than the
                                // active one become STOPPED.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem
                                        .CacheStatus.STREAMING) {
                                    if (!playlistActive || !isActiveItem) {
                                        cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's active item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its status as it
                            // is.
                            if (playlistActive && isActiveItem) {
                                if (audioService.isPlaying()) {
                                    cacheService.setItemStatus(url, audioService.isStreaming() ? CacheItem.CacheStatus
                                            .STREAMING : CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and downloaded-file checks run; no playback
                    // statuses change.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileExists = keepCached && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(url)).exists();
                                    if (!fileExists) {
                                        cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = keepCached && cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getFilePath(url)).exists();
                                        if (fileExists) {
                                            cacheService.setItemPinned(url, true);
                                        } else {
                                            cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override protected void onCancelled() {

        }

        /**
         * The list is redrawn only when the task finished uncancelled and changed something.
         */
        @Override protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private AudioCacheSyncTask syncTask;

    // Reconciles the cache records of this playlist's tracks, once the cache service is bound.
    private void startCacheSync() {
        // Does nothing until the cache service is bound. A running task is cancelled first, so at
        // most one sync runs at a time.
        if (cacheService != null) {
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new AudioCacheSyncTask();
            syncTask.execute();
        }
    }

    /**
     * Loads the banner into the content ad layout after the superclass's delayed load, using the
     * same container as onCreate.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies PlaylistManager's results. Loaded and expanded playlists replace ours, keep the
     * current modes, are merged with the service's and shown. A loaded one is also saved again.
     * PLAYLIST_NOT_LOADED falls back to expanding, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before our playlist is replaced: the new playlist goes to the service
                // only when the service has none or holds the same playlist as the old one.
                boolean handToService = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                // Keep the current repeat and shuffle modes on the loaded playlist.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio566341_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A paused service playing this playlist restarts the blinking time after the
                    // reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist here if we couldn't load it
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                // Keep the current repeat and shuffle modes on the expanded playlist.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio566341_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshButton();
            } else if (!"com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs for LOADED and every other cache broadcast registered in onStart.
     */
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
     * Ignores every broadcast while the service is not on this playlist. State changes update the
     * buttons, blink, times and title, then redraw the rows. Position, now-playing text and error
     * broadcasts update the matching label.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev614087.app1006430.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1006430.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // A stopped player blanks the title unless it already shows no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app1006430.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev614087.app1006430.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev614087.app1006430.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.NOW_PLAYING_TEXT");
                // Empty text shows no track. While the player is stopped, new text blanks the
                // title instead, unless it already shows no track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev614087.app1006430.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a null message leaves the title as it
                // is.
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
            if (!"com.mivorio.dev614087.app1006430.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app1006430.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Set to null when the cache connection is lost.
     */
    private CacheBinding cacheBinding;

    /**
     * Set by cacheConnection on connect and cleared in onStop. Download, cancel and delete fall
     * back to service intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

}
