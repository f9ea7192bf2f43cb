/*
 * A single callback that gives the changed item's key and its new status.
 */
package com.mivorio.dev614087.app1006430;

/**
 * Told by an {@link AudioCacheMap} each time one of its items changes. It is the cache service's
 * sign that there is something to save.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
