/*
 * Handles load requests one at a time on the IntentService worker thread. It reads the file's
 * bytes, parses them into a map through putJson, and hands the map to AudioCacheService only when
 * both steps succeed. Whatever happens, exactly one broadcast goes out, so a listener waiting on a
 * file name always hears back. read is static so that AudioCacheUpdater can reuse it outside this
 * service.
 */
package com.velvevia.laguyelse.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name and reports LOADED, FILE_NOT_FOUND or ERROR. Each
 * broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent can arrive when the system restarts the service, and then there is nothing
        // to load.
        if (intent == null) {
            return;
        }
        final String cacheName = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FILENAME");
        // Stays LOADED only if read and registerCache both finish without throwing.
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(cacheName, read(this, cacheName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.example.laguyelse.fulloffline.AudioCacheLoader.broadcast." + result);
        // Receivers' filters must list CATEGORY_DEFAULT, because every category of an intent has
        // to appear in a filter for the intent to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.laguyelse.fulloffline.extra.FILENAME", cacheName);
        // The flag is not acted on here; it is passed back so the receiver knows what to do with
        // the loaded map. It is false when the request had none.
        broadcast.putExtra("com.example.laguyelse.fulloffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.laguyelse.fulloffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the named cache file; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(final Context context, final String cacheName) throws Exception {
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(context.getFileStreamPath(cacheName))) {
            final byte[] buffer = new byte[8192];
            // read returns -1 at end of file, and with a non-empty buffer it does not return 0
            // here, so the loop ends only at the end of the file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        // The map has no delete listener, so entries evicted while putJson fills it still have
        // their files deleted, but no one is told.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // The whole file is decoded as UTF-8 in one step, matching how AudioCacheSaver.write
        // encodes it.
        cache.putJson(text.toString("UTF-8"));
        return cache;
    }
}
