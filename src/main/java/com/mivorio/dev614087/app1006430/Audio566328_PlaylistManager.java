/*
 * Background worker that loads, expands and saves one shared playlist on request and reports each
 * outcome through local broadcasts. Intents are handled one at a time on the service's worker
 * thread. A CANCEL intent is seen early, in onStartCommand on the main thread, where it flags the
 * running loader or expander. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through readStatus and its helpers. The
 * playlist lives in a static field that SAVE and EXPAND read and LOAD and EXPAND replace; here
 * AudioService is told before each replacement.
 */
package com.mivorio.dev614087.app1006430;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio566328_PlaylistManager extends IntentService
{

    /**
     * Static so the playlist outlives the service, which an IntentService stops once its queue is
     * drained.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy read and cancel them on the main
     * thread while onHandleIntent drives them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirror of the stored status; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent. LOAD checks it after loading; EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;

    public Audio566328_PlaylistManager()
    {
        super("Audio566328_PlaylistManager");
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names the same way.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager.";
    }

    /**
     * Reads the status last committed by setStatus, from any ContextWrapper in the app, and
     * returns UNKNOWN when none was stored. valueOf needs the stored text to be an exact
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check, which applies only above 0, so this load
     * accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent =
                new Intent(Audio566328_PlaylistManager.getActionPrefix() + "action.LOAD",
                        null, context, Audio566328_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any intent is handled, since every broadcast helper uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Runs when the service stops. An active load is marked cancelled unless the status shows
        // a save, while a running or pending expansion is cancelled either way.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.loader != null && ((this.loader.isRunning()) || (this.loader.isPending())))
            {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio566328_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME");
                // Without the extra, a LOAD allows files up to one day old.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING. The ERROR broadcast
                // then carries a filename only if it was empty rather than null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load returns, so a CANCEL that arrived meanwhile drops even a
                // loaded playlist without making it current.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // This also catches a cancel that reached the loader or expander without setting
                // the flag, such as the one onDestroy applies.
                if ((this.loader != null && (this.loader.isCancelled()))
                        || (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The playlist is null here after NOT_FOUND, STALE or ERROR_LOADING, and the
                // status name lets receivers tell them apart. Example: a file older than one day
                // under the default limit arrives as STALE.
                if (playlist == null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;

                }
                else
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before sending, so receivers calling
                        // getCurrentPlaylist see the new one.
                        Audio566328_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                // Expands the current playlist from four parallel string-array resources whose ids
                // come in the extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = Audio566328_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = sourcePlaylist.id;
                int filesResId = intent.getIntExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME");
                // Saving needs a non-empty filename and the SAVE_AFTER_EXPANDING flag. A null
                // filename passes this check and is then rejected by savePlaylist with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename))
                        && intent.getBooleanExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // The flag is tested before expansion, so a CANCEL during the expansion is seen
                // only through expander.isCancelled below.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.expander != null)
                        {
                            // getStringArray throws Resources.NotFoundException for an id that
                            // names no array, such as the 0 default of a missing extra.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The source playlist's album and artist fields are handed to the
                            // expander as its defaults.
                            this.expander.defaultAlbum = sourcePlaylist.album;
                            this.expander.defaultAlbumArtist = sourcePlaylist.albumArtist;
                            this.expander.defaultArtist = sourcePlaylist.artist;
                            this.expander.defaultArtists = sourcePlaylist.artists;

                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (this.expander != null && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // A null here means resources were unavailable or build gave nothing, which ends
                // in ERROR_EXPANDING below.
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the expanded playlist, before the shared playlist
                    // is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio566328_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs after the EXPANDED broadcast, so receivers first see the expansion and
                    // then PLAYLIST_SAVED, or an ERROR carrying ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }

                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;

            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so CANCEL takes effect
            // while an earlier LOAD or EXPAND is still busy on the worker thread. The CANCEL
            // intent itself is still passed to super and later reaches onHandleIntent, where it
            // does nothing.
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                this.cancelled = true;
                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                // Requests a stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field serves this instance's broadcasts and the preference serves readStatus.
        // Because commit writes synchronously, a read right after sees the new value.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app1006430.Audio566328.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }

    }

    /**
     * Sends the current status name, so callers set the status first. The filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
            broadcastIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null on cancel, failure, stale or missing file, or IO error. Cancel leaves the status
     * unchanged; failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        {
            try
            {
                // The time is taken before the file is read, so the age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                if (this.loader.isCancelled() || this.loader.isFailed())
                {
                    if (this.loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with the one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms
                // before now exceeds the limit and is STALE. A timestamp after now gives a
                // negative age and is STALE too.
                long age = now - this.loader.timestamp;
                if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before the caller makes it current.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, separate from other IO errors.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist or filename fails with ERROR_SAVING before the loader is replaced.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing loader lets CANCEL reach this save, while onDestroy skips it as long as
        // the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null)
        {
            return;
        }

        try
        {
            // On IOException the status moves from SAVING to ERROR_SAVING, and an ERROR broadcast
            // carries the filename.
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
