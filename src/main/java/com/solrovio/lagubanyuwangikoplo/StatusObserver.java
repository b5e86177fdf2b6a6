package com.solrovio.lagubanyuwangikoplo;

/**
 * What a screen reads from the bound AudioCacheService about a song.
 */
public interface StatusObserver {
    boolean isDownloaded(String fromUri);

    String getCachePath(String fromUri);

    CacheItem getCacheItem(String fromUri);
}
