/*
 * Keeps the cache folder in a volatile static set from the app's files directory, plus two fixed
 * switches that cache code reads.
 */
package com.mivorio.dev614087.app1006430;

import android.content.Context;

import java.io.File;

/**
 * The download cache's switches and folder. No screen offers the switches yet, so caching and the
 * automatic download of queued tracks are always on.
 */
final class CacheSettings {
    private static volatile String directory = "";

    private CacheSettings() {
    }

    // The folder never changes for an app, so setting it again is harmless.
    static void init(Context context) {
        // A files directory of /data/data/p/files gives /data/data/p/files/audio_cache; the folder
        // itself is not created here.
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    // The folder downloads go to, "" before init.
    static String getDirectory() {
        return directory;
    }

    static boolean isCachingEnabled() {
        return true;
    }

    // Whether the screens' sync tasks download tracks left QUEUED, e.g. by the end of the process.
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
