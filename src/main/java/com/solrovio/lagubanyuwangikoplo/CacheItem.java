package com.solrovio.lagubanyuwangikoplo;

/**
 * One entry of an AudioCacheMap: where a song's file is kept, its size, its status and whether
 * it is pinned (kept when the map drops entries).
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    int size;
    CacheStatus status = CacheStatus.READY;
    boolean pinned;

    /**
     * An empty item, for a song that the cache does not know.
     */
    static CacheItem getInstance() {
        return new CacheItem();
    }
}
