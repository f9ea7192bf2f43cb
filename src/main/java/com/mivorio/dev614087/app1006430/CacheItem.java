/*
 * Keeps one track's cache fields as volatile values, so a write on one thread is seen by readers
 * on others. setPath keeps fileName in step with path, and copy gives a snapshot detached from the
 * original.
 */
package com.mivorio.dev614087.app1006430;

import java.io.File;

/**
 * One entry of the download cache: a track's URL, where its downloaded copy is, what is happening
 * to it, whether it is kept offline and the saved play position.
 */
public class CacheItem {
    /**
     * What is happening to a track. The state files store the name.
     */
    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * Fixed for the item's life; the cache keys the item by it.
     */
    final String url;
    volatile CacheStatus status = CacheStatus.NONE;
    // Kept offline: set when a download ends, cleared when its file is deleted.
    volatile boolean pinned;
    // The absolute path of the downloaded copy and its bare name, "" when there is none.
    volatile String path = "";
    volatile String fileName = "";
    // The saved play position, in AudioService's unit; 0 starts from the beginning.
    volatile int progress;

    CacheItem(String url) {
        this.url = url;
    }

    // A new neutral item on each call, so a caller cannot change a shared one.
    static CacheItem empty() {
        return new CacheItem("");
    }

    void setPath(String path) {
        this.path = path;
        // fileName is the last path element, so "/x/y/a.mp3" gives "a.mp3"; an empty path clears
        // it. The path must not be null.
        this.fileName = path.length() > 0 ? new File(path).getName() : "";
    }

    CacheItem copy() {
        CacheItem item = new CacheItem(this.url);
        item.status = this.status;
        item.pinned = this.pinned;
        // Goes through setPath, so the copy's fileName comes from the same path.
        item.setPath(this.path);
        item.progress = this.progress;
        return item;
    }
}
