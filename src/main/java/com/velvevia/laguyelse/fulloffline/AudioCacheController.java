/*
 * The calls the player makes on the bound cache service: pick a cache file, start a download, and
 * look up a track's downloaded copy.
 */
package com.velvevia.laguyelse.fulloffline;

/**
 * What the player asks of AudioCacheService through its ServiceBinder.
 */
public interface AudioCacheController {

    void selectCache(String cacheName);

    boolean download(String uri);

    boolean isDownloaded(String uri);

    String getPath(String uri);
}
