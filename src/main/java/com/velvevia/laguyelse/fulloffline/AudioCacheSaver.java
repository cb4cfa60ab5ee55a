/*
 * Runs each save request on the IntentService worker thread and always answers with one broadcast.
 * It does not take the map from a file; it serialises whatever map AudioCacheService has
 * registered under the name. That map must therefore be registered before a save is requested.
 * startForeground is shared with AudioCacheUpdater, which is started the same way.
 */
package com.velvevia.laguyelse.fulloffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the private file of that
 * name and reports SAVED, or ERROR when there is no such map or the write fails. Each broadcast
 * echoes FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * It is started with startForegroundService, so on Android O and later it has to call
     * startForeground itself. The notification goes to the channel that AudioCacheService made.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    static void startForeground(final Service service) {
        // Before O there is no duty to call startForeground, so no notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // AudioCacheSaver and AudioCacheUpdater pass the same notification id.
            service.startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setContentTitle(service.getString(R.string.status_saving_cache))
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent can arrive when the system restarts the service, and then there is nothing
        // to save.
        if (intent == null) {
            return;
        }
        final String cacheName = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FILENAME");
        String result = "SAVED";
        try {
            write(this, cacheName, AudioCacheService.findCache(cacheName));
        } catch (Exception e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.example.laguyelse.fulloffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.laguyelse.fulloffline.extra.FILENAME", cacheName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map to the named private file; a null map throws NullPointerException.
     */
    static void write(final Context context, final String cacheName, final AudioCacheMap cache) throws Exception {
        // The JSON is built before the file is opened, because opening a FileOutputStream empties
        // the file; a failure in toJson therefore leaves the existing file as it was.
        final byte[] text = cache.toJson().getBytes("UTF-8");
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(cacheName))) {
            // The whole text is written at once, and try-with-resources closes the stream even
            // when the write fails.
            out.write(text);
        }
    }
}
