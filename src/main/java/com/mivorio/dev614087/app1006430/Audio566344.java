/*
 * Activity that lists a playlist and, from a row's context menu, shows that track's info in a
 * dialog; tapping a row does nothing. startTrackInfo stores pendingItem and shows progress dialog
 * 3, whose preparation runs fetchTrackInfo to choose a stream status request, an asset tag read or
 * a remote tag read. Result paths clear the loading state, fill the trackInfo fields, remove
 * dialog 3 and show dialog 2, which updateTrackInfoViews fills on every show. Station status goes
 * into the comment field, and the year and station sections of the layout are always hidden.
 */
package com.mivorio.dev614087.app1006430;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio list screen that offers each track's info: stream status, or file tags with the genre. It
 * loads its playlist through its playlist manager and plays nothing.
 */
public class Audio566344 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Prefix of this screen's manager actions and broadcasts, such as MANAGER +
     * "broadcast.PLAYLIST_LOADED".
     */
    private static final String MANAGER = "com.mivorio.dev614087.app1006430.Audio566344.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.";
    private static final String PLAYLIST_FILE = "Audio566344_playlist.json";
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Bound to the creating thread's looper, so posted result runnables run on the thread that
     * owns the dialogs.
     */
    final Handler handler = new Handler();
    /**
     * The worker that is currently fetching; clearTrackInfoLoading clears it, and onDestroy or
     * cancelling dialog 3 cancels it.
     */
    TrackInfoTask task;
    // The track whose info is being fetched.
    AudioItem pendingItem;
    /**
     * Set when dialog 2 is first created; until then updateTrackInfoViews skips its work.
     */
    View trackInfoView;
    /**
     * Offset passed to scrollTo each time dialog 2 is filled.
     */
    int trackInfoScrollY;
    // The last stream whose status page could not be read; it is not asked for again.
    volatile String lastFailedStreamUrl;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    /**
     * Blanked on the stream path; its section shows only when it is non-empty.
     */
    String trackInfoGenre;
    /**
     * Receives the five-line station status on the stream path.
     */
    String trackInfoComment;
    String trackInfoDescription;
    // True while the track info dialog is shown.
    boolean trackInfoAvailable;

    private Playlist playlist;
    private PlaylistAdapter adapter;
    private LocalBroadcastManager broadcastManager;
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing saved list triggers the expand request; the loaded and expanded broadcasts
            // both take the manager's current playlist, which is ignored while null.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audio566344.this.expandPlaylist();
            } else if (Audio566344_PlaylistManager.getCurrentPlaylist() != null) {
                Audio566344.this.playlist = Audio566344_PlaylistManager.getCurrentPlaylist();
                Audio566344.this.adapter.setPlaylist(Audio566344.this.playlist);
            }
        }
    };

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio566344_activity_title);
        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio566339);
        recyclerView.setAdapter(this.adapter);
        // All three manager broadcasts reach the same receiver, which only singles out
        // PLAYLIST_NOT_LOADED.
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the load request is started, so no answer from the manager is missed.
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        // A saved list up to a day old is used; otherwise the list is built anew from the arrays.
        Intent load = new Intent(MANAGER + "action.LOAD", null, this, Audio566344_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // 86400000 ms = 24 h × 3600 s × 1000 ms.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        this.startService(load);
    }

    @Override
    public void onDestroy() {
        // Mirrors the registration in onCreate; a running worker is cancelled too.
        this.broadcastManager.unregisterReceiver(this.playlistReceiver);
        if (this.task != null) {
            this.task.cancel(true);
        }
        super.onDestroy();
    }

    private void expandPlaylist() {
        // The new current playlist has only a name and an owner class; the expand request then
        // names the four resource arrays, and PLAYLIST_EXPANDED brings the manager's current
        // playlist to the adapter.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio566344/playlist_0";
        builder.ownerClassName = this.getClass().getName();
        Audio566344_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = new Intent(MANAGER + "action.EXPAND", null, this, Audio566344_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio566344_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio566344_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio566344_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio566344_track_types);
        expand.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        this.startService(expand);
    }

    // This screen plays nothing; a row's context menu offers its track info.
    @Override
    public void onItemClick(int position) {
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added when the playlist has not arrived or the position has no item.
        AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 with the row position as the item id: selecting row 2 yields id 2, which
            // onContextItemSelected reads back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Looking the item up again covers a playlist that the receiver replaced while the menu
        // was open.
        if (item.getGroupId() == 6 && this.playlist != null && this.playlist.getItem(item.getItemId()) != null) {
            this.startTrackInfo(this.playlist.getItem(item.getItemId()));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Dialog 3 shows progress while the info of the item is fetched; dialog 2 then shows it.
    void startTrackInfo(AudioItem item) {
        // Must come before showDialog, because onPrepareDialog(3) takes the item from pendingItem.
        this.pendingItem = item;
        this.showDialog(3);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Kept after creation so that updateTrackInfoViews can fill it on later shows.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing by OK or by cancel clears the flag that lets
                            // updateTrackInfoViews write.
                            Audio566344.this.trackInfoAvailable = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio566344.this.trackInfoAvailable = false;
                        }
                    }).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(this.getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancel stops the worker, forgets the pending item and removes the dialog, so the
            // next request creates and prepares it again.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (Audio566344.this.task != null) {
                        Audio566344.this.task.cancel(true);
                    }
                    Audio566344.this.clearTrackInfoLoading();
                    Audio566344.this.removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Called on every showDialog: dialog 2 is refilled and dialog 3 starts a fresh fetch.
        if (id == 2) {
            this.updateTrackInfoViews();
        } else if (id == 3) {
            this.fetchTrackInfo(this.pendingItem);
        }
    }

    // A live stream's status page, unless it failed before; a bundled file's or a remote file's tags.
    private void fetchTrackInfo(AudioItem item) {
        if (item == null) {
            // With no pending item, for example after clearTrackInfoLoading,
            // Audio566344TrackInfoErrorRunnable is posted instead of a fetch.
            this.handler.post(new Audio566344TrackInfoErrorRunnable(this));
        } else if (item.trackType.isLiveStream() && item.uri.equals(this.lastFailedStreamUrl)) {
            // A stream that failed before is not requested again; showTrackInfo gets the empty
            // info and takes its fallback.
            this.showTrackInfo(item, ShoutcastInfo.empty());
        } else if (item.trackType.isLiveStream()) {
            UrlMetadataTask stream = new UrlMetadataTask(new Audio566344TrackInfoListener(this, item));
            // Stored before execute so that a cancel of dialog 3 can reach it.
            this.task = stream;
            stream.execute(item.uri);
        } else if (item.isAsset()) {
            AssetMetadataTask asset = new AssetMetadataTask(new Audio566344TrackInfoCallback(this, item));
            this.task = asset;
            try {
                // Folder "sounds" with uri "b.ogg" opens "sounds/b.ogg"; without a folder, the uri
                // is opened directly.
                asset.execute(this.getAssets().openFd(this.playlist.folder != null && !"".equals(this.playlist.folder) ? this.playlist.folder + "/" + item.uri : item.uri));
            } catch (IOException e) {
                // If the asset cannot be opened, the item goes to Audio566344ShowTrackInfoRunnable
                // instead of a worker.
                this.handler.post(new Audio566344ShowTrackInfoRunnable(this, item));
            }
        } else {
            // Everything that is neither a live stream nor an asset is read by uri with
            // StreamMetadataTask.
            StreamMetadataTask file = new StreamMetadataTask(new Audio566344TrackInfoCallback(this, item));
            this.task = file;
            file.execute(item.uri);
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The loading state is cleared at once, before anything is posted.
        this.clearTrackInfoLoading();
        // Null, or the shared empty instance compared by identity, takes the fallback runnable.
        if (info == null || info == ShoutcastInfo.empty()) {
            this.handler.post(new Audio566344ShowTrackInfoRunnable(this, item));
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Audio566344.this.removeDialog(3);
                String newLine = System.getProperty("line.separator");
                // Item "Radio X" and song "Track A" give "Radio X", two line separators, then
                // "Track A"; with no song title, just "Radio X".
                Audio566344.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                // Status, current and unique listeners, peak, maximum and bitrate, one per line,
                // go into the comment section here.
                Audio566344.this.trackInfoComment = Audio566344.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                        + Audio566344.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                        + Audio566344.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                        + Audio566344.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                        + Audio566344.this.getString(R.string.metadata_bitrate, info.bitrate);
                Audio566344.this.trackInfoArtist = "";
                Audio566344.this.trackInfoAlbum = "";
                // Tag-only fields are blanked so an earlier file's values do not remain.
                Audio566344.this.trackInfoGenre = "";
                Audio566344.this.trackInfoDescription = item.description;
                Audio566344.this.resetTrackInfoDialog();
                Audio566344.this.trackInfoAvailable = true;
                // showDialog(2) triggers onPrepareDialog, which copies the fields into the views.
                Audio566344.this.showDialog(2);
            }
        });
    }

    // Forgets the track whose info was being fetched.
    void clearTrackInfoLoading() {
        // Cancel and showTrackInfo call this, so a dialog 3 shown again without startTrackInfo
        // finds no item.
        this.task = null;
        this.pendingItem = null;
    }

    // The next shown track info starts scrolled to the top.
    void resetTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    // Fills the shown track info dialog; an empty field hides its section.
    void updateTrackInfoViews() {
        // Does nothing until dialog 2 exists, or while no info is flagged; onPrepareDialog repeats
        // the call on each show.
        if (this.trackInfoAvailable && this.trackInfoView != null) {
            ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                    ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            this.showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
            this.showSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
            this.showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, this.trackInfoGenre);
            this.showSection(R.id.comment_heading, R.id.comment_line, R.id.comment_text, this.trackInfoComment);
            // This screen shows genre and comment in place of year and station.
            this.showSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
            this.showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, null);
            this.showSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
            // Scroll is applied last so it acts on the new text.
            this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, this.trackInfoScrollY);
        }
    }

    private void showSection(int heading, int line, int text, String value) {
        // Null and empty are treated alike, hiding the heading, line and text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        this.trackInfoView.findViewById(heading).setVisibility(visibility);
        this.trackInfoView.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) this.trackInfoView.findViewById(text);
        textView.setText(value);
        textView.setVisibility(visibility);
    }
}
