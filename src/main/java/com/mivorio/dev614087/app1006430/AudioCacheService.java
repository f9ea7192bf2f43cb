/*
 * Tracks downloaded audio files in an AudioCacheMap tied to a selected cache file, and reports
 * status changes to the app over local broadcasts. Clients reach it through the CacheBinding
 * methods or through intents to onStartCommand. Downloads, loads and saves are handed to the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, and their
 * result broadcasts return to the four inner receivers. Those receivers update shared fields: the
 * current map and its key, the load and save in flight, the pending download set, and the count
 * that keeps the service in the foreground. When that count reaches zero, the current map is saved
 * if a status change is newer than the last save, and the notification is removed. A static
 * registry maps cache file keys to maps so a map can be found again by key.
 */
package com.mivorio.dev614087.app1006430;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service callbacks and LocalBroadcastManager deliveries both run on the main thread, so the
 * receivers and binder methods below share these fields without locks.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Counts downloads started by download() that have not yet finished.
     * startForegroundNotification adds one per start. Each cancelled, failed or finished broadcast
     * for a pending key subtracts one, and the count is clamped at 0. For example, two starts give
     * 2; the first DOWNLOADED gives 1 and nothing else happens; the second gives 0, which triggers
     * saveIfModified and stopForeground.
     */
    private int activeCount;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Key of the load request now in flight, or "" when none. loadFile skips a request for this
     * same key, and the loader receiver only acts on CANCELLED, FILE_NOT_FOUND and ERROR results
     * whose key matches.
     */
    private String loadingFile;
    /**
     * Key of the save now in flight, or "" when none. startSave refuses a second save of this key,
     * and saver results with any other key are ignored.
     */
    private String savingFile;
    /**
     * Key to load once the running save reports SAVED, CANCELLED or ERROR; "" means nothing is
     * waiting.
     */
    private String queuedKey = "";
    /**
     * Key of the cache file whose map is in `cache`; "" until selectFile picks one. It is also
     * sent with each download so results can be matched back to this file.
     */
    private String currentKey = "";
    private long lastSaveTime;
    /**
     * Time the running save started. It is copied into lastSaveTime only when that save reports
     * SAVED, so a change made during the save is still counted as unsaved. For example, a save
     * starts at 1000, a change happens at 1100 and SAVED arrives at 1300: lastSaveTime becomes
     * 1000, which is below 1100.
     */
    private long saveStartTime;
    /**
     * Set by statusListener and by the load handlers each time the map changes, and compared
     * against lastSaveTime in hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Keys whose downloads this service counts in activeCount. The set is created on first add and
     * set back to null whenever it empties, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheStatusListener listener;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update edits the same
     * notification as the foreground one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to each map that becomes current. It turns a map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast carrying a readable message.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The map the service works on. switchCache and the merge path replace it, and onDestroy sets
     * it to null, which is why every accessor below checks for null first.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, deleteListener);
    /**
     * Attached to the current map in onCreate, switchCache and the merge path. Besides
     * broadcasting the status name, it stamps lastChangeTime so the next saveIfModified sees the
     * change.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev614087.app1006430.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev614087.app1006430.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Static, so it outlives any one service instance. It is created on first registerCache and is
     * a ConcurrentHashMap. An entry with a null map is removed rather than stored.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Handles the saver's three outcomes in the same way: clear savingFile, then start any queued
	 * load. Only SAVED also moves lastSaveTime forward.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app1006430.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FILENAME");
				if (key != null && key.equals(savingFile)) {
                    // Uses the save's start time, not the current time, so changes that landed
                    // while the file was being written stay newer than lastSaveTime.
                    lastSaveTime = saveStartTime;
					broadcastSaved(key);
					savingFile = "";

                    // load the queued cache file
                    if (queuedKey != null && queuedKey.length() > 0) {
                        loadFile(queuedKey);
                        queuedKey = "";
                    }
				}
			} else if ("com.mivorio.dev614087.app1006430.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FILENAME");
				if (key != null && key.equals(savingFile)) {
					broadcastCancelled(key);
					savingFile = "";

                    // load the queued cache file
                    if (queuedKey != null && queuedKey.length() > 0) {
                        loadFile(queuedKey);
                        queuedKey = "";
                    }
                }
			} else if ("com.mivorio.dev614087.app1006430.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    // The error broadcast carries an empty FILE extra; the failed key is not
                    // reported.
                    broadcastError();
                    savingFile = "";

                    // load the queued cache file
                    if (queuedKey != null && queuedKey.length() > 0) {
                        loadFile(queuedKey);
                        queuedKey = "";
                    }
                }
            }
        }
    }

    /**
     * Accepts a download broadcast when its key is in the current map, or when the download was
     * started for the current cache file. The second case is detected by comparing the
     * AUDIO_CACHE_FILENAME extra with currentKey.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			String parentKey = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was requested while this same cache file was current. A
			// null extra gives false.
			boolean isParentKey = parentKey != null && parentKey.equals(currentKey);
            if ("com.mivorio.dev614087.app1006430.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI");
                // Only the current map is updated; broadcasts for keys it does not know are
                // dropped unless they belong to the current file.
                if (key != null && key.length() > 0 && (isParentKey || cache.contains(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    // The key may already be pending from download(); adding it to a set again
                    // changes nothing.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.mivorio.dev614087.app1006430.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isParentKey || cache.contains(key)) {
						String path = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.TO_PATH");
						// A finished download is pinned before its status becomes DOWNLOADED, so
						// status listeners already see it pinned.
						cache.setPinned(key, true);
						cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
						// A cancelled PendingIntent is ignored so the bookkeeping below still
						// runs.
						if (intent.getBooleanExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {}
							}
						}
                        // Read before the key is removed from the set; removing it first would
                        // make isPendingDownload return false and skip the countdown.
                        boolean pendingDownload = isParentKey || isPendingDownload(key);
                        if (pendingDownloads != null) {
							pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
						}
                        broadcastDownloaded(key, path);
                        // Only downloads counted in activeCount count down. stopForeground(true)
                        // also removes the shared progress notification.
                        if (pendingDownload) {
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache file is handed to
                    // AudioCacheUpdater, which gets that file's key in AUDIO_CACHE_FILENAME. All
                    // the downloader's extras are copied first, and the three extras set
                    // afterwards take precedence.
                    if (!isParentKey) {
						String path = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.TO_PATH");
						if (parentKey != null && parentKey.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
							Intent updateIntent = new Intent("com.mivorio.dev614087.app1006430.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.mivorio.dev614087.app1006430.extra.AUDIO_CACHE_FILENAME", parentKey);
							updateIntent.putExtra("com.mivorio.dev614087.app1006430.extra.KEY", key);
							updateIntent.putExtra("com.mivorio.dev614087.app1006430.extra.PATH", path);
							// On API 26 and above this calls startForegroundService; below that it
							// calls startService.
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
            } else if ("com.mivorio.dev614087.app1006430.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isParentKey || cache.contains(key))) {
                    long progress = intent.getLongExtra("com.mivorio.dev614087.app1006430.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev614087.app1006430.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.TO_PATH");
                    if (path == null) {
                        path = "";
                    } else {
                        // Keeps the text after the last '/', or after the last '\' when there is
                        // no '/'. For example, "/dir/song.mp3" shows as "song.mp3". A path with
                        // neither separator is shown whole.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            path = path.substring(pos + 1);
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder
                            .setContentText(path)
                            .setProgress((int) total, (int) progress, false).build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev614087.app1006430.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isParentKey || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    // For a download from the current file, isParentKey counts it down even when
                    // the key is not in pendingDownloads. The clamp below keeps activeCount from
                    // going negative.
                    boolean pendingDownload = isParentKey || isPendingDownload(key);
                    if (pendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app1006430.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isParentKey || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded in the FILE extra. Without one, an ERROR
                    // broadcast with an empty FILE is sent instead.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev614087.app1006430.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean pendingDownload = isParentKey || isPendingDownload(key);
                    if (pendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. A plain load replaces the current map. A
     * merge-and-delete load, requested by mergeAndDelete, folds another file's map into the
     * current one and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1006430.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app1006430.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The current file is never merged into itself; mergeAndDelete also
                        // refuses currentKey.
                        if (!key.equals(currentKey)) {

                            // merge the loaded items into the current cache, then drop the loaded one
                            AudioCacheMap newCache = findCache(key);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteCallback = deleteListener;
                                    newCache.statusListener = statusListener;
                                    // The loaded map becomes current under currentKey, and the old
                                    // current map is passed to its mergeFrom. From here on, the
                                    // loaded map is what saves write for currentKey.
                                    if (newCache != cache && cache != null) {
                                        newCache.mergeFrom(cache);
                                    }
                                    cache = newCache;
                                    registerCache(currentKey, cache);
                                }
                                // getFileStreamPath resolves the key to a file in the app's
                                // private files directory, which is where the merged file is
                                // removed.
                                File file = getFileStreamPath(key);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {

                                    // the merged cache file is no longer needed
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean success) {
                                        }
                                    });
                                    // The delete runs as a task with an empty callback, so a
                                    // failed delete is not reported.
                                    task.execute(path);
                                }
                                // Recording the key as not found makes later mergeAndDelete calls
                                // for it return without starting a loader.
                                markNotFound(AudioCacheService.this, key);

                                // After this, findCache(key) returns null, so the merged map can
                                // only be reached under currentKey.
                                if (key.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(key);
                                }
                                // Marks the merged map as changed, so the next saveIfModified
                                // writes it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(key);
                            }
                        }
                    } else if (key.equals(currentKey)) {
						// Merges the previous map into the loaded one. If the registry has no map
						// for the key, switchCache makes an empty one; its loadFile call does
						// nothing while loadingFile still equals the key, which is why loadingFile
						// is cleared only afterwards.
						switchCache(key, true);

						if (key.equals(queuedKey)) {
                            queuedKey = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadingFile = "";
                    }
				}
            } else if ("com.mivorio.dev614087.app1006430.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FILENAME");
                if (key != null && key.equals(loadingFile)) {
                    broadcastCancelled(key);
                    loadingFile = "";
                }
			} else if ("com.mivorio.dev614087.app1006430.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app1006430.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, key);
				} else if (key != null && key.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
			} else if ("com.mivorio.dev614087.app1006430.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app1006430.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete && key != null && key.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Receives results of the AudioCacheUpdater runs started for downloads that belonged to other
     * cache files. Each outcome finishes the countdown for keys still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1006430.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {}
						}
					}
					// A DOWNLOADED broadcast goes out either way; only a pending key also counts
					// down activeCount.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						--activeCount;
						if (activeCount <= 0) {
							activeCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev614087.app1006430.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeCount;
						if (activeCount <= 0) {
							activeCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
					}
				}
			} else if ("com.mivorio.dev614087.app1006430.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeCount;
						if (activeCount <= 0) {
							activeCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
					}
				}
            }
        }
    }

    /**
     * Returns the same constant this service passes to each AudioCacheMap constructor.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call must later be matched by one decrement in a receiver, or the service never leaves
     * the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key is ignored. A null map removes the key's entry, since ConcurrentHashMap
     * does not accept null values.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
		if (key != null && key.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(key, cache);
				} else {
					cacheRegistry.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, before any map is registered, or when the key has no
	 * entry.
	 */
	public static AudioCacheMap findCache(String key) {
        AudioCacheMap cache = null;
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            cache = cacheRegistry.get(key);
        }
        return cache;
    }

    /**
     * Reads a flag from the private "AudioCacheService" preferences under "notfound_" plus the
     * key, so it survives process restarts. For example, key "b" is stored as "notfound_b".
     */
    private static boolean isMarkedNotFound(Context context, String key) {
        boolean isNotFound = false;
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return isNotFound;
    }

    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so isMarkedNotFound sees the flag immediately.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the key travels in the intent, so the map is put in the registry under that key first.
     * A save for the key already being saved is dropped, not queued.
     */
    private void startSave(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null && !key.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(key, cache);
			intent.putExtra("com.mivorio.dev614087.app1006430.extra.FILENAME", key);
            savingFile = key;
            saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
    }

    /**
     * Saves the current map under currentKey only when a change is newer than the last completed
     * save.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            startSave(currentKey, cache);
        }
    }

    /**
     * Registers the current map before saving so the registry entry for currentKey is up to date
     * when the file switches away.
     */
    private void saveCurrentCache() {
        registerCache(currentKey, cache);
        saveCache(currentKey);
    }

    /**
     * Saves the current map under the given key, even when that key differs from currentKey.
     */
    private void saveCache(String key) {
        startSave(key, cache);
    }

    /**
     * A load for the key already loading is ignored. The result comes back as a LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR broadcast.
     */
    final void loadFile(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev614087.app1006430.extra.FILENAME", key);
            loadingFile = key;
            startService(intent);

            // if we've queued a load for the same key, clear the queue because we're already loading it
            if (key.equals(queuedKey)) {
                queuedKey = "";
            }
        }
    }

    /**
     * With no registered map for the key, starts from an empty registered map and requests a load,
     * which arrives later through the LOADED handler. With a registered map, rewires its callbacks
     * to this service and, if merge is set, merges the old map into it.
     */
    private void switchCache(String key, boolean merge) {
        AudioCacheMap newCache = findCache(key);
        if (newCache == null) {
            // The constructor passes deleteListener, so only statusListener needs to be attached.
            cache = new AudioCacheMap(1024, deleteListener);
			cache.statusListener = statusListener;
			registerCache(key, cache);
			loadFile(key);
		} else {
            newCache.deleteCallback = deleteListener;
			newCache.statusListener = statusListener;
			if (merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
		}
		// Set last, so the LOADED handler started by loadFile above can match its key against the
		// new currentKey.
		currentKey = key;
    }

    /**
     * Every AudioCache broadcast goes through LocalBroadcastManager, so only receivers in this
     * app's process see it. Each one adds CATEGORY_DEFAULT to match the filters used here.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1006430.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1006430.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1006430.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev614087.app1006430.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev614087.app1006430.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev614087.app1006430.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev614087.app1006430.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1006430.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The text goes in ERROR_MESSAGE and the key in FILE, unlike the downloader error path, which
     * puts its message in FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1006430.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1006430.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev614087.app1006430.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unsaved means a status change happened after the start of the last completed save. For
     * example, a change at 1500 ms and a save started at 1200 ms gives true. Both in the same
     * millisecond gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use; ArraySet keeps the few keys pending at any one time in compact
     * arrays.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The "audio_cache" channel is created in onCreate on API 26 and above. Ongoing plus
     * only-alert-once keeps repeated progress updates silent and undismissable.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(title)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first because the receivers, the broadcast helpers and statusListener all send
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        CacheSettings.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and above, notifications need their channel to exist before the first
        // startForeground in download().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map; a new one is made only if that one is
        // null or the shared EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(1024, deleteListener);
        }
		// The initializer passes only deleteListener, so the status listener is attached here.
		cache.statusListener = statusListener;
        // Each receiver is registered once, and onDestroy unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev614087.app1006430.FileDownloader.broadcast.DOWNLOADED");
            actionFilter.addAction("com.mivorio.dev614087.app1006430.FileDownloader.broadcast.DOWNLOADING");
            actionFilter.addAction("com.mivorio.dev614087.app1006430.FileDownloader.broadcast.PROGRESS");
            actionFilter.addAction("com.mivorio.dev614087.app1006430.FileDownloader.broadcast.CANCELLED");
            actionFilter.addAction("com.mivorio.dev614087.app1006430.FileDownloader.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, actionFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev614087.app1006430.AudioCacheSaver.broadcast.SAVED");
            actionFilter.addAction("com.mivorio.dev614087.app1006430.AudioCacheSaver.broadcast.CANCELLED");
            actionFilter.addAction("com.mivorio.dev614087.app1006430.AudioCacheSaver.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, actionFilter);
                // Clears any save key left from before, so the first startSave is not refused.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev614087.app1006430.AudioCacheLoader.broadcast.LOADED");
            actionFilter.addAction("com.mivorio.dev614087.app1006430.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			actionFilter.addAction("com.mivorio.dev614087.app1006430.AudioCacheLoader.broadcast.CANCELLED");
            actionFilter.addAction("com.mivorio.dev614087.app1006430.AudioCacheLoader.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, actionFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev614087.app1006430.AudioCacheUpdater.broadcast.SAVED");
            actionFilter.addAction("com.mivorio.dev614087.app1006430.AudioCacheUpdater.broadcast.CANCELLED");
            actionFilter.addAction("com.mivorio.dev614087.app1006430.AudioCacheUpdater.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, actionFilter);
            }
        }
    }

    /**
     * Each bind returns a new AudioBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    /**
     * Each action reads its own extras. START only makes sure the service is running, and SET_ITEM
     * does nothing here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
        if ("com.mivorio.dev614087.app1006430.AudioCache.action.START".equals(action)) {
            // do nothing
		} else if ("com.mivorio.dev614087.app1006430.AudioCache.action.SAVE_CACHE".equals(action)) {
            String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentKey; if both are empty, startSave
            // ignores the request.
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when no change is newer than the last
            // completed save.
            boolean saveOnlyIfModified = intent.getBooleanExtra("com.mivorio.dev614087.app1006430.extra.ONLY_IF_CHANGED", false);
            if (!saveOnlyIfModified || hasUnsavedChanges()) {
                saveCache(key);
            }
        } else if ("com.mivorio.dev614087.app1006430.AudioCache.action.LOAD_CACHE".equals(action)) {
            String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            loadFile(key);
        } else if ("com.mivorio.dev614087.app1006430.AudioCache.action.SET_ITEM".equals(action)) {

        } else if ("com.mivorio.dev614087.app1006430.AudioCache.action.DOWNLOAD".equals(action)) {
            String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app1006430.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if ("com.mivorio.dev614087.app1006430.AudioCache.action.DELETE".equals(action)) {
            String key = intent.getStringExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI");
			deleteCachedFile(key);
		}
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start requests are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered before the final save, so this instance will not see that save's
     * result.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before the map is detached and set to null; the save still gets the current map
        // through the registry.
        saveIfModified();
        // Maps in the static registry outlive this service, so their callbacks are cleared so they
        // no longer reach into it.
        if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		// So can the maps of files selected earlier.
		if (cacheRegistry != null) {
			for (AudioCacheMap map : cacheRegistry.values()) {
				map.statusListener = null;
				map.deleteCallback = null;
			}
		}
		// After this, the CacheBinding accessors return their empty defaults and the setters do
		// nothing.
		cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns "" when there is no current map.
     */
    @Override
    public final String getCacheDirectory() {
        String path = "";
        if (cache != null) {
            path = cache.getDirectory();
        }
        return path;
    }

    /**
     * Returns true if the key is already downloading, or the file is already on disk and reported
     * as ALREADY_IN_CACHE. A missing file falls through to a new download. Returns false when
     * caching is disabled, for an empty key, or after onDestroy.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        boolean success = false;
        if (isPendingDownload(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            // With overwrite set, the on-disk check is skipped and a fresh download always starts
            // when caching is enabled.
            if (!overwrite && cache.isCached(key)) {
                String path = cache.getFilePath(key);
                if ((new File(path)).exists()) {
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, path);
					success = true;
                }
            }
            // The foreground notification starts with empty text, and PROGRESS broadcasts fill in
            // the file name later.
            if (!success && CacheSettings.isCachingEnabled()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // This counts up activeCount only for a download that is started, which the key
                // marked pending below counts down again.
                startForegroundNotification(notification);
                cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                // The result of mkdirs is not checked; it returns false when the directory already
                // exists.
                new File(cache.getDirectory()).mkdirs();
                // The save path is stored first, and TO_PATH then reads it back through
                // getFilePath, so the downloader writes where the map expects the file.
                String path = cache.getSavePath(key);
                cache.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev614087.app1006430.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.mivorio.dev614087.app1006430.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY", autoPlay);
				// The current file's key travels with the download. The receiver uses it to
				// recognize this file's results after a switch and to route other files' results
				// to AudioCacheUpdater.
				intent.putExtra("com.mivorio.dev614087.app1006430.extra.AUDIO_CACHE_FILENAME", currentKey);
				intent.putExtra("com.mivorio.dev614087.app1006430.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev614087.app1006430.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite, whatever overwrite was passed
                // in.
                intent.putExtra("com.mivorio.dev614087.app1006430.extra.OVERWRITE", false);
                // A text/html response is listed as unacceptable, so a web page served in place of
                // audio is not saved as the file.
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev614087.app1006430.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                // The key is marked pending after the start request. The downloader's broadcasts
                // arrive later on the main thread, so they cannot see the key missing.
                startService(intent);
                addPendingDownload(key);
                success = true;
            }
        }
        return success;
    }

    @Override
    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The status and the activeCount countdown
     * change only when the downloader's CANCELLED broadcast comes back.
     */
    @Override
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(url);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev614087.app1006430.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev614087.app1006430.extra.FROM_URI", url);
				intent.putExtra("com.mivorio.dev614087.app1006430.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev614087.app1006430.extra.AUDIO_CACHE_FILENAME", currentKey);
				startService(intent);
            }
        }
    }

    /**
     * Returns true once an existing cached entry is accepted, even if its path is empty. The
     * delete's outcome is reported later through DELETED or ERROR broadcasts.
     */
    @Override
    public final boolean deleteCachedFile(final String url) {
        boolean success = false;
        if (cache != null && url != null && url.length() > 0 && CacheSettings.isCachingEnabled() && cache.isCached(url)) {
            final String path = cache.getFilePath(url);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean success) {
                            if (success) {
                                cache.setPinned(url, false);
                                cache.setStatus(url, CacheItem.CacheStatus.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cache.setPinned(url, false);
                    cache.setStatus(url, CacheItem.CacheStatus.READY);
                }
            }
            // Returns false when caching is disabled or the url is not cached in the current map.
            success = true;
        }
        return success;
    }

    /**
     * Returns CacheItem.empty() after onDestroy instead of null.
     */
    @Override
    public final CacheItem getCacheItem(String url) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(url);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Uses the map's contains, which is the same check the downloader receiver uses to accept
     * broadcasts.
     */
    @Override
    public final boolean isDownloaded(String url) {
        boolean downloaded = false;
        if (cache != null) {
            downloaded = cache.contains(url);
        }
        return downloaded;
    }

    @Override
    public final boolean isCached(String url) {
        boolean cached = false;
        if (cache != null) {
            cached = cache.isCached(url);
        }
        return cached;
    }

    @Override
    public final String getFilePath(String url) {
        String path = "";
        if (cache != null) {
            path = cache.getFilePath(url);
        }
        return path;
    }

    @Override
    public final String getCachedFileName(String url) {
        String fileName = "";
        if (cache != null) {
            fileName = cache.getFileName(url);
        }
        return fileName;
    }

    /**
     * This and the setters below are no-ops after onDestroy; otherwise each change reaches
     * statusListener through the map.
     */
    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemState(String key, int size, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setState(key, size, status);
        }
    }

    @Override
    public final void setItemProgress(String key, int size) {
        if (cache != null) {
            cache.setProgress(key, size);
        }
    }

    @Override
    public final void setItemPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned(key, pinned);
        }
    }

    /**
     * Starts a loader in merge mode for another file, unless that file was recorded as not found
     * or is the current one. The outcome arrives at the LOADED handler with MERGE_AND_DELETE set.
     */
    @Override
    public final void mergeAndDelete(String key) {
		if (key.length() > 0 && !isMarkedNotFound(this, key) && !key.equals(currentKey)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev614087.app1006430.extra.FILENAME", key);
			intent.putExtra("com.mivorio.dev614087.app1006430.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	@Override
    public final void selectFile(String url) {
        if (url.length() > 0) {
            if (cache != null) {
                if (url.equals(currentKey)) {
                    return;
                }
                // With no file selected yet, the unnamed map is merged into the selected file's
                // map rather than saved.
                if (currentKey == null || currentKey.length() <= 0) {
                    switchCache(url, true);
                    return;
                }

                // first, save the current cache data
                saveCurrentCache();
            }
            // Merge is off here because the old map has already been saved under its own key.
            // After onDestroy this is the only step that runs.
            switchCache(url, false);
        }
    }
}
