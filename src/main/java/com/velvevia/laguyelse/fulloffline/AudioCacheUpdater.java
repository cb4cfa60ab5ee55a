/*
 * Handles only SET_DOWNLOADED requests, one at a time on the worker thread. It prefers the
 * registered map, so the change also reaches whoever holds that map. Otherwise it falls back to
 * the file's contents, or to a new map when the file is missing. It then writes the result back
 * through AudioCacheSaver.write. Any other failure, including a broken file, ends in ERROR without
 * writing.
 */
package com.velvevia.laguyelse.fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a download in a cache file that is no longer current: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map registered under AUDIO_CACHE_FILENAME, or else in the map read
 * from that file, and saves the file. SAVED carries the request's extras back; ERROR carries KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, like AudioCacheSaver.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Other actions are ignored, and no broadcast is sent for them.
        if (intent == null
                || !"com.example.laguyelse.fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String cacheName = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.KEY");
        final String path = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.PATH");
        // The action is set only once the outcome is known.
        final Intent broadcast = new Intent();
        try {
            AudioCacheMap cache = AudioCacheService.findCache(cacheName);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, cacheName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here: the record starts a fresh map, and the
                    // write below creates the file.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the last name of PATH is stored, and getPath later puts it back under the Music
            // folder; a PATH ending in "/song.mp3" stores "song.mp3".
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            // The status is set last, after the file name and the flag, so a status listener on a
            // registered map sees a complete item.
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, cacheName, cache);
            broadcast.setAction("com.example.laguyelse.fulloffline.AudioCacheUpdater.broadcast.SAVED");
            // All of the request's extras go back, so receivers get KEY, PATH and
            // AUDIO_CACHE_FILENAME.
            broadcast.putExtras(intent);
        } catch (Exception e) {
            broadcast.setAction("com.example.laguyelse.fulloffline.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.example.laguyelse.fulloffline.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
