/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Each step's
 * status is kept in a field and also written to SharedPreferences, so the static helpers can query
 * it from any ContextWrapper without a service instance. The result of a load or an expansion goes
 * into the static currentPlaylist, and a later expand or save starts from it. A cancel intent is
 * handled in onStartCommand on the main thread: it sets volatile flags that the worker checks
 * after loading or expanding.
 */
package com.mivorio.dev614087.app1006430;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app1006430.Playlist.PlaylistExpander;
import com.mivorio.dev614087.app1006430.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio566335_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    public Audio566335_PlaylistManager() {
        super("Audio566335_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, and loadPlaylist treats any value of 0 or less as
     * "accept any age". A LOAD intent without this extra falls back to one day instead (24 * 60 *
     * 60 * 1000 = 86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio566335_PlaylistManager.ACTION_LOAD,
                null, context, Audio566335_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only if the loader was neither cancelled nor failed and its
     * timestamp is inside the age window; otherwise it returns null, and the status (STALE,
     * NOT_FOUND or ERROR_LOADING) tells why. A cancelled load also returns null and leaves the
     * status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Kept in a field rather than a local so that onStartCommand and onDestroy can mark it
        // CANCELLED while load() runs on the worker thread.
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled open returns null and leaves status at LOADING; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // now is taken before load(), so the age is measured from the start of the
                    // request and does not include the time spent loading.
                    long age = now - loader.timestamp;

                    // Example: maxAgeMillis 86,400,000 and a timestamp two hours old gives age
                    // 7,200,000, which is accepted. A timestamp later than now gives a negative
                    // age, which counts as STALE unless maxAgeMillis <= 0.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        result = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Static, so other components can poll the status written by setStatus. It gives UNKNOWN when
     * the key is absent. Enum.valueOf throws IllegalArgumentException for a stored name that is
     * not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)  {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    /**
     * Every broadcast action is this prefix plus a suffix, e.g. PREFS_NAME +
     * ".broadcast.PLAYLIST_LOADED", so receivers must register with the same string.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Writes the static field directly, so the next EXPAND or SAVE intent works on this playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio566335_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null or empty playlist or filename gives ERROR_SAVING and an error broadcast.
     * broadcastError leaves out a null filename, but sends an empty one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) ||
                ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress
            // is not marked cancelled.
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader from an earlier load, so a later cancel reaches this save loader
            // instead.
            loader = new PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Both copies are needed: the field is read by broadcastError and onDestroy in this instance,
     * and the stored copy by the static readStatus helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so the value is stored before the
     * broadcast that follows.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Adds the current status name so receivers can tell which failure occurred. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Every call reads SharedPreferences again; nothing is cached.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcast manager must be set here, because onHandleIntent sends every result through
     * it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is still running or pending is marked CANCELLED, unless a save is in progress.
     * The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING)
                && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time, so LOAD,
     * EXPAND and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding is true from here on.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is absent. createLoadIntent always sets
                // it to 0.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked first, so a playlist that finished loading is still
                    // dropped once cancel has been requested.
                    if(cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast goes out, so a receiver calling
                        // getCurrentPlaylist already sees the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries NOT_FOUND, STALE or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first, so isExpanding and the combined helpers are true during the whole
                // expansion.
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a setCurrentPlaylist call from another thread cannot change the
                // source partway through.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // A missing id extra defaults to 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    Playlist expandedPlaylist = null;

                    // A null filename still passes the empty check: with the flag set,
                    // saveAfterExpanding is true, and savePlaylist then reports ERROR_SAVING for
                    // the null name.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is true only if a CANCEL intent reached onStartCommand on this
                    // instance before this point.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so that a CANCEL arriving during expand() can
                            // call expander.cancel().
                            expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.link = sourcePlaylist.link;
                                // The four arrays are passed in this order: files, titles,
                                // descriptions, track types. The new playlist copies author,
                                // description, artwork and link from the source.
                                expandedPlaylist = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander is checked after expand() returns, so cancellation wins over a
                    // result that may already have been built.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified of the expanded playlist before currentPlaylist
                        // is switched to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes currentPlaylist only after AudioService
                        // has it, and before receivers are told.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set even when the arguments are invalid; savePlaylist then overwrites it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here (see onStartCommand())...
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent is delivered, before it is queued behind a
     * running request, so CANCEL takes effect while a load or expansion is still in progress. The
     * cancelled flag stays true for the rest of this instance's life. The CANCEL intent is still
     * passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Names the preferences file and also serves as the broadcast action prefix.
     */
    private static final String PREFS_NAME = "com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager";

    /**
     * Actions must match exactly; onHandleIntent ignores an intent whose action matches none of
     * these.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app1006430.Audio566335.PlaylistManager.action.CANCEL";

    // Appended to getActionPrefix()
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * Extra keys shared by request intents and broadcast intents.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile so that a CANCELLED state set from the main thread is seen by the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
}
