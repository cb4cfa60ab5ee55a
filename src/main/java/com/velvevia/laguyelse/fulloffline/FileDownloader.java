package com.velvevia.laguyelse.fulloffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches one URI at a time over HTTP or HTTPS into TO_PATH, reporting DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR by local broadcast. Each broadcast carries FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME; DOWNLOADED also carries AUTOPLAY and AUTOPLAY_INTENT back.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.laguyelse.fulloffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.laguyelse.fulloffline.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.example.laguyelse.fulloffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.laguyelse.fulloffline.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.laguyelse.fulloffline.extra.AUDIO_CACHE_FILENAME";

    /**
     * URIs whose cancel arrived. Filled on the main thread by onStartCommand and emptied by the
     * worker: by the download it stops or drops, or else by the queued cancel intent itself.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is seen here, on the main thread, so that it reaches a download that is running on
     * the worker thread. The cancel intent is still queued by super.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null) {
                cancelled.add(from);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String from = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(from);
            return;
        }
        final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        if (cancelled.remove(from)) {
            send(broadcast("CANCELLED", intent));
            return;
        }
        send(broadcast("DOWNLOADING", intent));
        try {
            if (download(intent, from, file)) {
                final Intent downloaded = broadcast("DOWNLOADED", intent);
                downloaded.putExtra("com.example.laguyelse.fulloffline.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.example.laguyelse.fulloffline.extra.AUTOPLAY", false));
                downloaded.putExtra("com.example.laguyelse.fulloffline.extra.AUTOPLAY_INTENT",
                        intent.<PendingIntent>getParcelableExtra("com.example.laguyelse.fulloffline.extra.AUTOPLAY_INTENT"));
                send(downloaded);
            } else {
                file.delete();
                send(broadcast("CANCELLED", intent));
            }
        } catch (IOException e) {
            file.delete();
            final Intent error = broadcast("ERROR", intent);
            error.putExtra("com.example.laguyelse.fulloffline.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            send(error);
        }
    }

    /**
     * Streams the body into the file. Returns false when a cancel stopped it; an error status or
     * an unacceptable content type throws.
     */
    private boolean download(final Intent intent, final String from, final File file) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.laguyelse.fulloffline.extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.example.laguyelse.fulloffline.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            final long total = connection.getContentLengthLong();
            long read = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled.remove(from)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    // At most five progress reports a second.
                    final long now = System.currentTimeMillis();
                    if (now - lastProgress >= 200) {
                        lastProgress = now;
                        final Intent progress = broadcast("PROGRESS", intent);
                        progress.putExtra("com.example.laguyelse.fulloffline.extra.PROGRESS_BYTES", read);
                        progress.putExtra("com.example.laguyelse.fulloffline.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A broadcast of the given name for the request, with FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME copied from it.
     */
    private Intent broadcast(final String name, final Intent request) {
        final Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return broadcast;
    }

    private void send(final Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
