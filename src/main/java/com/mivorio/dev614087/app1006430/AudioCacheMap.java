/*
 * Keeps one least-recently-used table of cache entries behind a single object lock. Every setter
 * funnels into update, which creates a missing entry and evicts the oldest unprotected one when
 * over capacity. Only after leaving the lock does it delete the evicted file and call the delete
 * callback and status listener. restore and mergeFrom fill a map from a file or from another map,
 * and snapshot hands out copies so the saver can serialise without holding the lock.
 */
package com.mivorio.dev614087.app1006430;

import android.webkit.URLUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The download cache's entries: track URL to {@link CacheItem}, least recently used first. The
 * cache service, the screens' sync tasks (through the service) and the saver, loader and updater
 * share a map, so its entries are only touched under the map's lock. The listeners are called
 * after the lock is released.
 */
public class AudioCacheMap {
    /**
     * Told whether the file of an entry evicted to make room could be deleted.
     */
    interface DeleteCallback {
        /**
         * success is the result of File.delete, and the method is called only when the evicted
         * entry's path named a file that existed.
         */
        void onDeleted(String key, String path, boolean success);
    }

    // A sentinel, compared by identity only; nothing is ever put in it.
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both fields are volatile so a listener set on one thread is seen by update on another
     * without the lock; each is read once into a local before use.
     */
    volatile DeleteCallback deleteCallback;
    volatile CacheStatusListener statusListener;
    private final int capacity;
    // In access order: a lookup or a change moves the entry to the end.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * containsKey does not count as an access, so it leaves the LRU order unchanged.
     */
    synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    // The live item, or a new empty one that is not put in the map.
    synchronized CacheItem getItem(String key) {
        // get counts as an access, so even a plain read moves the entry to the most recently used
        // end.
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        return this.getItem(key).status;
    }

    // Kept offline and downloaded.
    synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        // An entry that is pinned but still has an empty path, e.g. one queued for download, does
        // not count.
        return item != null && item.pinned && item.path.length() > 0;
    }

    synchronized String getFilePath(String key) {
        return this.getItem(key).path;
    }

    synchronized String getFileName(String key) {
        return this.getItem(key).fileName;
    }

    String getDirectory() {
        return CacheSettings.getDirectory();
    }

    /**
     * Where the download of key goes: the cache folder, 16 hex digits of the key's SHA-1 (so two
     * URLs ending in the same name do not clash) and the name the URL suggests. Always a file.
     */
    String getSavePath(String key) {
        // Each byte is OR-ed with 0x100 so toHexString gives three digits, and substring(1) keeps
        // the last two with any leading zero, e.g. 0x0a gives "10a" then "0a"; eight bytes make
        // the 16 digits.
        StringBuilder hash = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(Charset.forName("UTF-8")));
            for (int i = 0; i < 8; i++) {
                hash.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return new File(this.getDirectory(), hash + "_" + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    void setPath(String key, String path) {
        this.update(key, path, null, null, null);
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        this.update(key, null, status, null, null);
    }

    void setPinned(String key, boolean pinned) {
        this.update(key, null, null, pinned, null);
    }

    void setProgress(String key, int size) {
        this.update(key, null, null, null, size);
    }

    void setState(String key, int size, CacheItem.CacheStatus status) {
        this.update(key, null, status, null, size);
    }

    /**
     * Copies the other map's items in, field by field. A field of the other map counts only if it
     * is set, so a thin placeholder entry (e.g. PLAYING) never erases a loaded path or pin.
     */
    void mergeFrom(AudioCacheMap other) {
        // Works on copies from the other map's snapshot, so the two maps' locks are never held at
        // the same time.
        for (CacheItem item : other.snapshot()) {
            // A false pin counts as unset, so merging can pin an entry but never unpin one.
            this.update(item.url,
                    item.path.length() > 0 ? item.path : null,
                    item.status != CacheItem.CacheStatus.NONE ? item.status : null,
                    item.pinned ? Boolean.TRUE : null,
                    item.progress != 0 ? item.progress : null);
        }
    }

    // Copies of the items, least recently used first.
    synchronized List<CacheItem> snapshot() {
        List<CacheItem> copies = new ArrayList<>(this.items.size());
        for (CacheItem item : this.items.values()) {
            copies.add(item.copy());
        }
        return copies;
    }

    // Puts a loaded item in, without telling the listener.
    synchronized void restore(CacheItem item) {
        // Replaces any entry with the same URL and skips evict, so the size can stay above
        // capacity until a new key is added.
        this.items.put(item.url, item);
    }

    /**
     * Sets the given fields (null leaves one as it is) of key's item, creating the item if it is
     * absent. Then the listener is told if the item changed, and the file of an entry evicted to
     * make room is deleted.
     */
    private void update(String key, String path, CacheItem.CacheStatus status, Boolean pinned, Integer progress) {
        if (key == null) {
            return;
        }
        CacheItem evicted = null;
        CacheItem.CacheStatus now;
        boolean changed;
        synchronized (this) {
            CacheItem item = this.items.get(key);
            // A newly created item always counts as changed, even when no field is given.
            changed = item == null;
            if (item == null) {
                item = new CacheItem(key);
                this.items.put(key, item);
                // Eviction runs after the put, so the new entry is counted, and passing it in
                // keeps it from being removed straight away.
                evicted = this.evict(item);
            }
            if (path != null && !path.equals(item.path)) {
                item.setPath(path);
                changed = true;
            }
            if (status != null && status != item.status) {
                item.status = status;
                changed = true;
            }
            if (pinned != null && pinned != item.pinned) {
                item.pinned = pinned;
                changed = true;
            }
            if (progress != null && progress != item.progress) {
                item.progress = progress;
                changed = true;
            }
            // The status is captured under the lock, so the listener gets the value this update
            // left even if another thread changes it before the call.
            now = item.status;
        }
        // File deletion and the callbacks run outside the lock, so a slow delete or a listener
        // that calls back into the map cannot block or deadlock other users.
        if (evicted != null && evicted.path.length() > 0 && new File(evicted.path).exists()) {
            boolean deleted = new File(evicted.path).delete();
            DeleteCallback callback = this.deleteCallback;
            if (callback != null) {
                callback.onDeleted(evicted.url, evicted.path, deleted);
            }
        }
        CacheStatusListener listener = this.statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, now);
        }
    }

    // Over capacity, removes the least recently used entry that is neither kept offline nor being
    // downloaded (never the one just added) and returns it.
    private CacheItem evict(CacheItem added) {
        // At most one entry is removed per call; if every other entry is pinned, queued or
        // downloading, nothing is removed and the map grows past capacity.
        if (this.items.size() <= this.capacity) {
            return null;
        }
        // values() iterates from least recently used, so the first unprotected entry found is the
        // oldest.
        for (Iterator<CacheItem> it = this.items.values().iterator(); it.hasNext(); ) {
            CacheItem item = it.next();
            if (item != added && !item.pinned && item.status != CacheItem.CacheStatus.QUEUED
                    && item.status != CacheItem.CacheStatus.DOWNLOADING) {
                it.remove();
                return item;
            }
        }
        return null;
    }
}
