/*
 * Drives AudioCacheService downloads end to end against an AudioServer on the loopback address,
 * which counts fetches and can hold a slow response. Each test gets the service through Host,
 * queues work by calling it or by starting DOWNLOAD intents, and then pumps the main looper and
 * the started services with Host.until or Host.await. Assertions check the ordered STATUS_CHANGE
 * broadcasts, the download notification, the bytes and names of files in the cache directory, and
 * the state that AudioCacheLoader reads back from disk. Host and server are fresh per test, and
 * the @After closes the server.
 */
package com.velvevia.laguyelse.fulloffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads through AudioCacheService and FileDownloader from a local HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Prefix of every extra key used here; a key is this prefix plus a name such as FILE, STATUS
     * or FROM_URI.
     */
    static final String EXTRA = "com.example.laguyelse.fulloffline.extra.";

    /**
     * Building the Host also clears the static caches and broadcast manager left over from earlier
     * tests.
     */
    final Host host = Host.cache();
    /**
     * The server starts in this field initializer, so its URL is ready before any test body runs.
     */
    final AudioServer server = new AudioServer();
    final String url = server.url;
    static final byte[] AUDIO = AudioServer.AUDIO;

    /**
     * Java requires this because a field initializer can throw a checked exception, and then every
     * constructor must declare it.
     */
    public DownloadTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Keeps, in the order heard, the STATUS extra of each STATUS_CHANGE broadcast whose FILE is
     * the uri. Clearing heard beforehand makes the result one download's own sequence.
     */
    private List<String> statuses(final String uri) {
        final List<String> statuses = new ArrayList<>();
        for (final Intent intent : host.heard) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Returns null while no notification is posted under the download notification id, which is
     * how the tests check that it was removed.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadsIntoTheCacheAndSavesWhenTheLastEnds() throws Exception {
        final AudioCacheService cache = host.cacheService();
        cache.selectCache("c");
        // Drops the broadcasts that selecting the cache produced, so the status sequences below
        // start at QUEUED.
        host.heard.clear();
        // Both calls must report true for the two downloads to be accepted.
        assertTrue(cache.download(url + "a.mp3") && cache.download(url + "b.mp3"));
        assertNotNull(notification());
        // SAVED is awaited as the sign that the last queued download has ended and the cache was
        // written.
        host.until(() -> host.last("SAVED") != null);
        for (final String uri : new String[] {url + "a.mp3", url + "b.mp3"}) {
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
            assertTrue(cache.isDownloaded(uri));
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
        }
        // Each downloaded file sits directly in the cache directory rather than in a subfolder.
        assertEquals(cache.getCacheDirectory(), new File(cache.getPath(url + "a.mp3")).getParent());
        assertNotNull(host.last("DOWNLOADING"));
        assertNull(notification());
        // Reads cache "c" back from storage, proving the save reached disk and not just the
        // in-memory map.
        assertTrue(AudioCacheLoader.read(host.app, "c").isDownloaded(url + "b.mp3"));
    }

    /**
     * Builds the explicit DOWNLOAD intent that a client would start; the tests use it where they
     * need extras such as OVERWRITE or AUTOPLAY.
     */
    private Intent download(final String uri) {
        return new Intent("com.example.laguyelse.fulloffline.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void urisWithOneFileNameGetFilesOfTheirOwn() throws Exception {
        final AudioCacheService cache = host.cacheService();
        // An empty file already holds the name a.mp3 in the cache directory before anything
        // downloads.
        final File taken = new File(cache.getCacheDirectory(), "a.mp3");
        taken.getParentFile().mkdirs();
        assertTrue(taken.createNewFile());
        cache.download(url + "a.mp3");
        cache.download(url + "x/a.mp3");
        host.until(() -> cache.isDownloaded(url + "a.mp3") && cache.isDownloaded(url + "x/a.mp3"));
        // The existing file is left untouched, so the download of a.mp3 went to another name.
        assertEquals(0, taken.length());
        // Three entries: the pre-existing empty file plus one file for each of the two URIs,
        // though both end in a.mp3.
        assertEquals(3, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void aDownloadedUriIsAlreadyInCacheUnlessForced() {
        final AudioCacheService cache = host.cacheService();
        cache.download(url + "a.mp3");
        host.await("DOWNLOADED");
        host.heard.clear();
        cache.download(url + "a.mp3");
        // A second request for a downloaded uri is answered with ALREADY_IN_CACHE, carrying the
        // uri, without a new fetch.
        assertEquals(url + "a.mp3", host.await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, server.fetches.get());
        assertNull(notification());

        // OVERWRITE forces a fresh fetch, so the server count goes from 1 to 2.
        host.start(download(url + "a.mp3").putExtra(EXTRA + "OVERWRITE", true));
        host.until(() -> server.fetches.get() == 2 && host.last("DOWNLOADED") != null);
    }

    @Test
    public void autoplaySendsTheIntentOnceTheFileIsIn() {
        host.cacheService();
        final Intent play = new Intent("play");
        // FLAG_IMMUTABLE is set on the PendingIntent; the service is expected to send it once the
        // file is complete.
        host.start(download(url + "a.mp3").putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        // filterEquals compares action, data, type, class and categories, so any broadcast with
        // the action "play" counts.
        host.until(() -> shadowOf(host.app).getBroadcastIntents().stream().anyMatch(play::filterEquals));
        assertNotNull(host.last("DOWNLOADED"));
    }

    @Test
    public void aServerErrorOrAPageEndsInErrorWithNoFileLeft() {
        final AudioCacheService cache = host.cacheService();
        // missing.mp3 draws a server error and page.html returns a page, not audio; both must end
        // in ERROR with no partial file kept.
        for (final String uri : new String[] {url + "missing.mp3", url + "page.html"}) {
            host.heard.clear();
            cache.download(uri);
            host.await("ERROR");
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).status);
            assertFalse(new File(cache.getPath(uri)).exists());
        }
        assertNull(notification());
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsAQueuedOne() {
        final AudioCacheService cache = host.cacheService();
        // The server holds slow.mp3 until its slow latch is counted down, so this download stays
        // running.
        final String uri = url + "slow.mp3";
        cache.download(uri);
        cache.download(url + "queued.mp3");
        // The notification text naming slow.mp3 shows it is the active download while queued.mp3
        // waits behind it.
        host.until(() -> notification() != null
                && "slow.mp3".equals(notification().extras.getString("android.text")));
        cache.cancelDownload(uri);
        cache.cancelDownload(url + "queued.mp3");
        // A single pump runs the work that the two cancels posted before the server is allowed to
        // finish the response.
        host.until(() -> true);
        server.slow.countDown();
        host.until(() -> cache.getItem(uri).status == CacheItem.CacheState.CANCELLED
                && cache.getItem(url + "queued.mp3").status == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getPath(uri)).exists());
        // Only slow.mp3 was ever requested; the queued download was dropped before it fetched.
        assertEquals(1, server.fetches.get());
        assertNull(notification());
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
        final AudioCacheService cache = host.cacheService();
        cache.selectCache("a");
        // Waits for the ERROR broadcast that selecting cache "a" gives in a fresh test, so it
        // cannot be confused with later broadcasts.
        host.await("ERROR");
        cache.download(url + "a.mp3");
        // Switching caches while the download is still under way.
        cache.selectCache("b");
        assertEquals(url + "a.mp3", host.await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The now current cache "b" does not list the uri.
        assertFalse(cache.contains(url + "a.mp3"));
        // The finished download was written into cache "a"'s saved file, with its bytes at the
        // recorded path.
        final AudioCacheMap saved = AudioCacheLoader.read(host.app, "a");
        assertTrue(saved.isDownloaded(url + "a.mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(saved.getPath(url + "a.mp3")).toPath()));
    }
}
