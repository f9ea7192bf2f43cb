/*
 * Handles one finished download per request in a foreground IntentService. It takes the named
 * cache map from the service's registry or, failing that, reads it from its file or starts an
 * empty one. It then marks the key downloaded, pinned and at the given path, and writes the whole
 * map back with the saver's write.
 */
package com.mivorio.dev614087.app1006430;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in the cache state file it was started for, when that file is no
 * longer the cache service's current one (SET_DOWNLOADED), and answers SAVED with the request's
 * extras, or ERROR. It runs in the foreground, like the saver.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev614087.app1006430.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.mivorio.dev614087.app1006430.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file name comes from the AUDIO_CACHE_FILENAME extra, which is a different extra from
        // the loader's FILENAME.
        String parent = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.findCache(parent);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, parent);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error, and the write below then creates a file
                    // holding just this one entry.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // The setters create the entry when it is absent, and on a registered map each call
            // can notify that map's status listener separately.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, parent, map);
            // The service reads KEY, PATH and the autoplay extras back from the answer.
            broadcast = new Intent(BROADCAST + "SAVED").putExtras(intent);
        } catch (Exception e) {
            // Any failure still answers, because the service waits for one answer per request.
            e.printStackTrace();
            // The error answer carries only the key, without the path or the autoplay extras.
            broadcast = new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
