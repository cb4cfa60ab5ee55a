/*
 * A mutable record for one URI, which AudioCacheMap stores and changes under its lock; a new item
 * is READY and has no file.
 */
package com.velvevia.laguyelse.fulloffline;

/**
 * The cache state of one URI: the name of its file in the cache folder, the playback position,
 * the download status and whether the file has been downloaded.
 */
public class CacheItem {

    /**
     * putJson reads these back by name, so a renamed constant no longer reads from files written
     * earlier.
     */
    public enum CacheState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String fileName = "";
    public int position;
    public CacheState status = CacheState.READY;
    public boolean downloaded;

    /**
     * A new item standing for "no item": no file, position 0, READY, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
