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
 * IntentService that loads, expands and saves the one shared playlist on a worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. The status is mirrored into
 * shared preferences so other components can poll it with readStatus().
 */
public class Audio566331_PlaylistManager extends IntentService
{
	/**
	 * Also used as the shared-preferences file name, so changing it loses the stored status. The
	 * extra keys below do not use this prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app1006430.Audio566331.PlaylistManager.";
	
	/**
	 * Broadcast action: playlist loaded.
	 * Extra values that will be sent with the intent:
	 * Extra {@link #EXTRA_FILENAME}
	 * Extra {@link #EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast action: playlist not found, or could not be loaded.
	 * Extra values that will be sent with the intent:
	 * Extra {@link #EXTRA_STATUS} = status of the playlist
	 * Extra {@link #EXTRA_FILENAME} = filename of the playlist that was not found
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action: playlist saved to file.
	 * Extra values that will be sent with the intent:
	 * Extra {@link #EXTRA_FILENAME} = filename
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action: playlist expanded.
	 * Extra values that will be sent with the intent:
	 * Extra {@link #EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action: error occurred while processing playlist.
	 * Extra values that will be sent with the intent:
	 * Extra {@link #EXTRA_STATUS} = status of the playlist at time of error
	 * Extra {@link #EXTRA_FILENAME} = filename of the playlist that had an error
	 * Extra {@link #EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Intent action: load the playlist from the filename given in {@link #EXTRA_FILENAME}.
	 * Note: broadcast {@link #BROADCAST_PLAYLIST_LOADED} with actual playlist ID when done.
	 * If playlist not found or cannot be loaded, instead broadcast {@link #BROADCAST_PLAYLIST_NOT_LOADED}
	 * with filename.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Intent action: expand files into tracks.
	 * See the following extra values to send in the intent:
	 * Extra {@link #EXTRA_TITLES_RES_ID}
	 * Extra {@link #EXTRA_FILES_RES_ID}
	 * Extra {@link #EXTRA_DESCRIPTIONS_RES_ID}
	 * Extra {@link #EXTRA_TRACK_TYPES_RES_ID}
	 * Extra {@link #EXTRA_FILENAME}
	 * Extra {@link #EXTRA_SAVE_AFTER_EXPANDING}
	 * Note: broadcast {@link #BROADCAST_PLAYLIST_EXPANDED} with the actual playlist ID when done.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Intent action: save to the filename given in {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Intent action: cancel saving/loading/expanding.
	 * Can be sent while a Service->Intent handling method is busy, via onStartCommand().
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Resource ID (int) of the resource containing filenames (string[])
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Resource ID (int) of the resource containing titles (string[])
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Resource ID (int) of the resource containing descriptions (string[])
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Resource ID (int) of the resource containing track types (string[])
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Name (String) of the playlist status
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.STATUS";
	
	/**
	 * String filename of playlist
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.FILENAME";
	
	/**
	 * Playlist ID (String)
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Boolean: Should playlist be saved after expanding completes?
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Max age of a playlist, so it is reloaded
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1006430.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Current playlist
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The status of any playlist operations - it is also stored in the shared
	 * preferences, so other components can check whether playlist is currently
	 * being loaded, expanded, etc.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by onStartCommand() on the main thread and read by onHandleIntent() on the worker
	 * thread, hence volatile. It is only ever set to true, and stopSelf() follows straight after.
	 */
	private volatile boolean cancelled; 
	
	/**
	 * Used to load and save playlists
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Used to expand playlists if requested
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Broadcast manager, for broadcasting playlist status messages.
	 */
	private LocalBroadcastManager broadcastManager;
	

	/**
	 * Android creates services through this no-argument constructor. The name is given to the
	 * worker thread.
	 */
	public Audio566331_PlaylistManager()
	{
		super("Audio566331_PlaylistManager");
	}
	
	/**
	 * Accepts a cached playlist of any age. Without the max-age extra, onHandleIntent() falls back
	 * to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio566331_PlaylistManager.ACTION_LOAD, null, context, Audio566331_PlaylistManager.class);
		intent.putExtra(Audio566331_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio566331_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // Max age 0: the playlist is never considered stale
		return intent;
	}

	/**
	 * Returns a playlist only when the header reads without error and passes the age check.
	 * Otherwise it returns null with status NOT_FOUND, ERROR_LOADING or STALE. If the loader
	 * reports cancelled without throwing, the status stays LOADING; failed without throwing gives
	 * ERROR_LOADING. Example: with a max age of 86,400,000 and a header stamped 90,000,000 ms ago,
	 * the status is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is sampled before reading, so the time spent reading is not counted in
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Check playlist is not too old
					long age = now - loader.timestamp;
					// A max age of zero or less turns the check off. A header stamped later than
					// now gives a negative age and counts as stale.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						// Load actual playlist
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before the LOADED broadcast is sent from
						// onHandleIntent().
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return playlist;		
	}

	/**
	 * Reads the playlist status stored in the shared preferences, so it can
	 * be read from other components while the service is working.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// Try to find playlist status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf() throws for a name that is not a PlaylistStatus constant. Renaming a
			// constant breaks reading a value stored under the old name.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so the next readStatus() from any component sees
				// this value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Keeps the field and the preference in step. Broadcasts read the field, and other components
	 * read the preference.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		// Also store the status in the shared preferences
		saveStatus("STATUS", playlistStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Send when error occurred (and either of the filename or playlist ID may
	 * also be included, depending on which operations were performed
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The caller must call setStatus() first, because the current status is what this extra
		// reports.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns whether playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// Cancel the loader, unless saving
		boolean canCancelLoading = true;
		// A save in progress is left to finish, while loads and expansions are cancelled.
		if (status == PlaylistStatus.SAVING)
		{
			// Don't cancel while saving
			canCancelLoading = false;
		}
		if (canCancelLoading && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Try interrupting the expander also
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null) return;
		String action = intent.getAction();
		Intent broadcastIntent; // re-used for all broadcasts below
		if (ACTION_LOAD.equals(action))
		{
			// Stored first, so isLoadingOrExpanding() reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours by default
			if (filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over a result, so a playlist that did load is still discarded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					// Loaded
					if (playlist != null)
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Unable to load
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				// No filename given
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Works on the playlist set by an earlier LOAD or by setCurrentPlaylist(). With none,
			// ERROR_EXPANDING is broadcast with no filename or ID.
			Playlist sourcePlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String playlistId = null;
			if (sourcePlaylist != null)
			{
				playlistId = sourcePlaylist.id;
				// All four resource IDs must be supplied. Zero is never a valid resource ID, and
				// getStringArray() throws for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist() then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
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
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The expanded playlist keeps the header fields of the original.
							expander.baseUrl = sourcePlaylist.baseUrl;
							expander.title = sourcePlaylist.title;
							expander.description = sourcePlaylist.description;
							expander.defaultExtension = sourcePlaylist.defaultExtension;
						
							expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Checked after expand() returns, so a cancel during expansion discards the
				// result.
				if (expander != null && expander.isCancelled())
				{
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service gets the expanded playlist, before currentPlaylist is
					// replaced by it.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null)
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Later SAVE intents now save the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						
					}
					if (saveAfterExpanding)
					{
						// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
						// SAVING to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					// Expansion error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// Expansion error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whichever playlist is current. With no playlist, or a null or empty filename,
			// the result is ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand()
		}
	}

	/**
	 * Returns early on success after broadcasting SAVED. Bad arguments or an IOException lead to
	 * ERROR_SAVING. The loader field now holds the saving loader, which onDestroy() leaves alone
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Send broadcast
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach the intent
	 * currently being handled. The CANCEL intent itself is still queued by super, and
	 * onHandleIntent() ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stops the service regardless of start IDs, including any intents still queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
}
