package com.mivorio.dev614087.app1006430;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on a worker thread. The status is persisted
 * in shared preferences so other components can poll it through readStatus and the is* helpers.
 */
public class Audio566341_PlaylistManager
extends IntentService
{
  /**
   * These initializers call getActionPrefix() during class initialization. This works because it
   * only returns a literal.
   */
  private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  private static final String ACTION_BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String EXTRA_DESCRIPTIONS_RES_ID;
  private static final String EXTRA_FILENAME;
  private static final String EXTRA_FILES_RES_ID;
  private static final String EXTRA_MAX_AGE_MILLISECS;
  private static final String EXTRA_PLAYLIST_ID;
  private static final String EXTRA_SAVE_AFTER_EXPANDING;
  private static final String EXTRA_STATUS;
  private static final String EXTRA_TITLES_RES_ID;
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Static, so the playlist outlives any one service instance. It is written on the worker thread
   * and read elsewhere without locking.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads them
   * on the worker thread.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  static
  {
    EXTRA_STATUS = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.STATUS";
    EXTRA_FILENAME = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME";
    EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.PLAYLIST_ID";
    EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILES_RES_ID";
    EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.TITLES_RES_ID";
    EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.MAX_AGE_MILLISECS";
    EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  }
  
  public Audio566341_PlaylistManager()
  {
    super("Audio566341_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so any readable cached file is
   * accepted.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Audio566341_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, each with its own status. It also
   * returns null when the reader reports cancelled or failed; a cancel leaves the status as the
   * caller left it (LOADING), a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The clock is sampled before the read, so time spent reading does not count toward the
        // file's age.
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // Example: now 1,000,000, timestamp 900,000, so the age is 100,000 ms. With a limit of
          // 86,400,000 the file is fresh.
          long l2 = l1 - this.loader.timestamp;
          // A cached playlist older than the allowed age (or dated in the future) is stale
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Returns UNKNOWN if no status was ever saved. valueOf throws if the stored text is not a
   * PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    // This preferences file name must match the one in saveStatus, or status reads and writes
    // diverge.
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null or empty filename or a null playlist is rejected before any write. The error
    // broadcast may then carry a null filename.
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      PlaylistStatus localPlaylistStatus = PlaylistStatus.ERROR_SAVING;
      setStatus(localPlaylistStatus);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader field now holds the writer. onDestroy skips cancelling it while the status is
    // SAVING.
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(paramString);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Every status change is also committed to preferences, so the status broadcast with an error is
   * always the one set just before.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_BROADCAST_SAVED);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev614087.app1006430.Audio566341.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit() writes synchronously, so this blocks the worker thread until the status is on
        // disk.
        localEditor.commit();
      }
    }
  }
  
  /**
   * The broadcast takes its status from the field, so callers must call setStatus first.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_BROADCAST_ERROR);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra(EXTRA_FILENAME, paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any broadcast. Every broadcast helper dereferences it without a null
    // check.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A write in progress is left to finish; only reads and expansions are marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if (ACTION_LOAD.equals(str))
      {
        setStatus(PlaylistStatus.LOADING);
        String localFilename = paramIntent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 24 hours (86,400,000 ms) when the extra is absent; createLoadIntent always
        // sends 0.
        long l = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((localFilename != null) && (!"".equals(localFilename)))
        {
          Playlist localPlaylist = loadPlaylist(localFilename, l);
          // A cancel from any source wins over a successful read. The loaded playlist is then
          // dropped and CANCELLED_LOADING is reported.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction(ACTION_BROADCAST_LOADED);
              localIntent.addCategory("android.intent.category.DEFAULT");
              // The playlist is published before the broadcast, so receivers calling
              // getCurrentPlaylist see the new one.
              currentPlaylist = localPlaylist;
              localIntent.putExtra(EXTRA_FILENAME, localFilename);
              localIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
              this.broadcaster.sendBroadcast(localIntent);
              return;
            }
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
            localIntent.addCategory("android.intent.category.DEFAULT");
            // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
            localIntent.putExtra(EXTRA_STATUS, this.status.name());
            localIntent.putExtra(EXTRA_FILENAME, localFilename);
            this.broadcaster.sendBroadcast(localIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localFilename, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(localFilename, null);
        return;
      }
      if (ACTION_EXPAND.equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localCurrent = currentPlaylist;
        if (localCurrent != null)
        {
          String localId = localCurrent.id;
          boolean bool = false;
          // All four ids must be supplied. Missing extras default to 0, which getStringArray
          // rejects by throwing.
          int filesResId = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String localFilename = paramIntent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(localFilename)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
            bool = true;
          }
          Playlist localExpanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localCurrent.id);
            localExpanded = null;
            return;
          }
          else
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localCurrent.id, localCurrent.title);
              if (this.expander != null)
              {
                String[] files = localResources.getStringArray(filesResId);
                String[] titles = localResources.getStringArray(titlesResId);
                String[] descriptions = localResources.getStringArray(descriptionsResId);
                String[] trackTypes = localResources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander localBuilder = this.expander;
                localBuilder.description = localCurrent.description;
                localBuilder.author = localCurrent.author;
                localBuilder.artwork = localCurrent.artwork;
                localBuilder.copyright = localCurrent.copyright;
                localExpanded = localBuilder.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                localExpanded = null;
              }
            }
            else
            {
              localExpanded = null;
            }
          }
          // Checked after build, so a cancel arriving during expansion discards the result even if
          // one was built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localId);
            return;
          }
          if (localExpanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localExpanded);
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_BROADCAST_EXPANDED);
            localIntent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the current one before receivers are told.
            currentPlaylist = localExpanded;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, localExpanded.id);
            this.broadcaster.sendBroadcast(localIntent);
            if (bool)
            {
              // Saving follows the EXPANDED broadcast, so the status moves EXPANDED, SAVING, then
              // SAVED or ERROR_SAVING.
              savePlaylist(localExpanded, localFilename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, localId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (ACTION_SAVE.equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      // ACTION_CANCEL is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Runs on the main thread, so a cancel takes effect while the worker is still busy, instead of
    // waiting in the queue.
    if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued; onHandleIntent matches no branch for it and does nothing.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
