package com.solrovio.lagubanyuwangikoplo;

import com.solrovio.lagubanyuwangikoplo.CacheItem.CacheStatus;

/**
 * Told each time an AudioCacheMap entry changes status.
 */
public interface StatusListener {
    void onStatusChanged(String filename, CacheStatus status);
}
