/*
 * Declares the calls a screen makes through its binding: starting and cancelling downloads,
 * reading items and file paths, setting status, size, position or pinning, and switching which
 * state file the other calls read and write.
 */
package com.mivorio.dev614087.app1006430;

import android.app.PendingIntent;

/**
 * What a screen holds of the download cache while it is bound to {@link AudioCacheService}. Keys
 * are track URLs.
 */
public interface CacheBinding {
    String getCacheDirectory();

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);

    boolean downloadFile(String url);

    void cancelDownload(String url);

    boolean deleteCachedFile(String url);

    CacheItem getCacheItem(String url);

    // The cache has an entry for the URL.
    boolean isDownloaded(String url);

    // The entry is kept offline and has a file.
    boolean isCached(String url);

    // The absolute path of the URL's file, or "".
    String getFilePath(String url);

    String getCachedFileName(String url);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    /**
     * Sets size and status in one call.
     */
    void setItemState(String key, int size, CacheItem.CacheStatus status);

    // The saved play position; 0 starts the track again.
    void setItemProgress(String key, int size);

    void setItemPinned(String key, boolean pinned);

    // Folds another state file into the current one and deletes it.
    void mergeAndDelete(String key);

    // Makes a state file the current one.
    void selectFile(String url);
}
