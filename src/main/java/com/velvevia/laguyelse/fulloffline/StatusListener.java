package com.velvevia.laguyelse.fulloffline;

/**
 * Hears every status change of an AudioCacheMap entry; file is the entry's URI.
 */
public interface StatusListener {
    void onStatusChange(String file, CacheItem.CacheState status);
}
