/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, reporting each
 * result to clients through local broadcasts. onHandleIntent picks a branch by action. Loading
 * goes through loadPlaylist, expansion builds a new playlist from string-array resources, and
 * savePlaylist can run after either. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static is* helpers can read it without a service instance. The static
 * currentPlaylist is set when a loaded or expanded broadcast is sent, and expansion and saving
 * read it back. A cancel is handled in onStartCommand on the main thread, where it flags the
 * loader and expander that the worker is using.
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

/**
 * Handles loading and saving playlists asynchronously using an IntentService
 * and a set of broadcast messages to communicate with clients.
 */
public class Audio566330_PlaylistManager extends IntentService {
	/**
	 * Prefix for action and broadcast names. It is also the SharedPreferences file name that
	 * saveStatus and readStatus share.
	 */
	private static final String BASE_INTENT_NAME =
			"com.mivorio.dev614087.app1006430.Audio566330.PlaylistManager";
	private static final String BASE_EXTRA_NAME =
			"com.mivorio.dev614087.app1006430.PlaylistManager";
	private static final String ACTION_LOAD = BASE_INTENT_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = BASE_INTENT_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = BASE_INTENT_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = BASE_INTENT_NAME + ".action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = BASE_INTENT_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_INTENT_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BASE_INTENT_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_INTENT_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BASE_INTENT_NAME + ".broadcast.ERROR";
	private static final String EXTRA_FILENAME = BASE_EXTRA_NAME + ".extra.FILENAME";
	// This extra is only used internally; it is never included in a broadcast Intent.
	private static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRA_NAME + ".extra.MAX_AGE_MILLISECS";
	// This extra is only used internally; it is never included in a broadcast Intent.
	private static final String EXTRA_FILES_RES_ID = BASE_EXTRA_NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = BASE_EXTRA_NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRA_NAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRA_NAME + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA_NAME + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = BASE_EXTRA_NAME + ".extra.PLAYLIST_ID";
	/**
	 * Public so receivers can read the status name that not-loaded and error broadcasts carry.
	 */
	public static final String EXTRA_STATUS = BASE_EXTRA_NAME + ".extra.STATUS";
	/**
	 * These volatile fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance. Expand and save fail with an error status
	 * while it is still null.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio566330_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a playlist file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio566330_PlaylistManager() {
		super("Audio566330_PlaylistManager");
	}

	/**
	 * Returns the loaded playlist only when it is fresh enough, otherwise null. The reason is left
	 * in the status: STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets none of these and
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus stat = null;
		// A non-positive maximum age accepts a playlist of any age.
		boolean staleOk = (maxAgeMillis <= 0);
		long msSinceLastModified;
		long currentTime;
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before the load starts. With maxAgeMillis 86,400,000 and a
				// timestamp two days back, the difference of 172,800,000 exceeds the limit and
				// yields STALE. A timestamp in the future gives a negative difference, which is
				// also STALE.
				currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					msSinceLastModified = currentTime - loader.timestamp;
					if (staleOk || ((msSinceLastModified >= 0) &&
							(msSinceLastModified <= maxAgeMillis))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						stat = PlaylistStatus.STALE;
					}
				} else if (loader.isFailed()) {
					stat = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				stat = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				stat = PlaylistStatus.ERROR_LOADING;
			}
			// Set only on failure paths. The success path has already set FRESH.
			if (stat != null) {
				setStatus(stat);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		String statusName;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(BASE_INTENT_NAME,
				MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			stat = PlaylistStatus.valueOf(statusName);
		}
		return stat;
	}

	public static String getActionPrefix() {
		// Ends with a dot so receivers can match every action and broadcast name built on
		// BASE_INTENT_NAME.
		return BASE_INTENT_NAME + '.';
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = readStatus(contextWrapper);
		return (stat == PlaylistStatus.LOADING ||
				stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = readStatus(contextWrapper);
		return (stat == PlaylistStatus.SAVING ||
				stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled here, so a save in progress during
		// destruction runs on.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) &&
					(loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Stop an expansion that is still in progress.
		if ((expander != null) &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The system can redeliver a null intent. There is nothing to do then.
		if (intent == null) {
			return;
		}
		String filename;
		String action = intent.getAction();
		Playlist playlist = null;
		String playlistId;

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, a playlist older than one day counts as stale.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loadPlaylist returns, because a cancel arrives on the main thread
			// while the load runs. A flag left over from an earlier expansion counts as well.
			if (cancelled ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result here means stale, not found or a load error, and the not-loaded
			// broadcast carries which one.
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The original playlist that was loaded will be current.
			Playlist sourcePlaylist = getCurrentPlaylist();
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = sourcePlaylist.id;
			// Resource ids default to 0 when missing. Each one names a string array that the
			// expander combines into the expanded track list.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this check. Saving then stops in savePlaylist with
			// ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			// The cancel flag is only ever set to true, so once a cancel arrives every later
			// expand on this instance ends here.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				playlist = null;
				return;
			} else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
							sourcePlaylist.title);

					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = sourcePlaylist.description;
						expander.category = sourcePlaylist.category;
						expander.author = sourcePlaylist.author;
						expander.artwork = sourcePlaylist.artwork;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// expand may return after a cancel, so the result is discarded rather than broadcast.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the expanded playlist. The broadcast below then makes
				// it current.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				if (saveAfterExpanding) {
					// This runs after the broadcast, so clients see EXPANDED before the status
					// moves to SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the last loaded or expanded broadcast made current.
			playlist = getCurrentPlaylist();
			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
	 * the playlist in a new loader and writes it. That replaces the loader field, so a cancel from
	 * this point targets the saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) { 
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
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

	/**
	 * Status is always set before any broadcast. broadcastError and broadcastPlaylistNotLoaded
	 * copy the current status into the intent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(BASE_INTENT_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status before the matching broadcast arrives.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Updated before sending, so a receiver that calls getCurrentPlaylist sees the loaded
		// playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the source playlist, so a later save writes the expanded version.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id extras are added only when present. Receivers must handle
	 * either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf, onDestroy runs once the queue drains and cancels the loader and
				// expander again.
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
