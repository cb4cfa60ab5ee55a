package com.velvevia.laguyelse.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;

/**
 * AudioCacheService run as Android runs it, with its worker services run on the intents that it
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String EXTRA = "com.example.laguyelse.fulloffline.extra.";

    private final Host host = Host.cache();

    private Intent intent(final String action, final String fileName) {
        return new Intent("com.example.laguyelse.fulloffline.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private void send(final Intent intent) {
        host.heard.clear();
        host.start(intent);
    }

    private void writeCacheFile(final String name, final String uri) throws Exception {
        try (OutputStream out = host.app.openFileOutput(name, 0)) {
            out.write(("{\"" + uri + "\": {\"file\": \"f.mp3\", \"position\": 5, \"status\": \"READY\", \"downloaded\": true}}").getBytes("UTF-8"));
        }
    }

    @Test
    public void selectingLoadsTheFileKeepingCurrentItemsAndSavesTheOldOneOnSwitching() throws Exception {
        writeCacheFile("one", "http://h/1");
        final AudioCacheService cache = host.cacheService();
        cache.setPosition("http://h/0", 3);
        cache.selectCache("one");
        assertEquals("one", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(5, cache.getItem("http://h/1").position);
        assertEquals(3, cache.getItem("http://h/0").position);

        cache.selectCache("two");
        assertEquals("one", host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        host.await("ERROR");
        assertFalse(cache.contains("http://h/1"));
        final AudioCacheMap saved = AudioCacheLoader.read(host.app, "one");
        assertTrue(saved.isDownloaded("http://h/1"));
        assertEquals(3, saved.getItem("http://h/0").position);
    }

    @Test
    public void saveAndLoadIntentsSaveOnlyChangesWhenAskedAndReportMissingFiles() throws Exception {
        final AudioCacheService cache = host.cacheService();
        cache.selectCache("c");
        send(intent("LOAD_CACHE", "missing"));
        host.await("ERROR");

        send(intent("SAVE_CACHE", null));
        host.await("SAVED");
        assertTrue(host.app.getFileStreamPath("c").exists());
        send(intent("SAVE_CACHE", null).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(host.app).peekNextStartedService());

        Thread.sleep(2);
        cache.setStatus("http://h/1", CacheItem.CacheState.QUEUED);
        final Intent change = host.await("STATUS_CHANGE");
        assertEquals("http://h/1", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        send(intent("SAVE_CACHE", "").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.await("SAVED");
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheLoader.read(host.app, "c").getStatus("http://h/1"));

        send(intent("LOAD_CACHE", "c"));
        assertEquals("c", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergingJoinsTheOtherFileDeletesItAndSkipsItLater() throws Exception {
        writeCacheFile("other", "http://h/2");
        final AudioCacheService cache = host.cacheService();
        cache.selectCache("c");
        host.await("ERROR");
        cache.setPosition("http://h/1", 1);
        cache.mergeCache("other");
        host.await("LOADED");
        assertTrue(cache.isDownloaded("http://h/2"));
        assertEquals(1, cache.getItem("http://h/1").position);
        host.until(() -> !host.app.getFileStreamPath("other").exists());

        writeCacheFile("other", "http://h/3");
        cache.mergeCache("other");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /**
     * Gives the URI a downloaded file in the cache folder, through the current map.
     */
    private File downloaded(final AudioCacheService cache, final String uri, final String fileName) throws Exception {
        AudioCacheService.findCache("c").setFileName(uri, fileName);
        cache.setDownloaded(uri, true);
        final File file = new File(cache.getPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void settersAndQueriesAgreeAndDeleteRemovesADownloadedFile() throws Exception {
        final AudioCacheService cache = host.cacheService();
        cache.selectCache("c");
        cache.setPosition("http://h/1", 7);
        cache.setStatus("http://h/1", CacheItem.CacheState.DOWNLOADED);
        final File file = downloaded(cache, "http://h/1", "one.mp3");
        final CacheItem item = cache.getItem("http://h/1");
        assertEquals(7, item.position);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertTrue(cache.contains("http://h/1") && cache.isDownloaded("http://h/1"));
        assertEquals(new File(cache.getCacheDirectory(), "one.mp3").getPath(), cache.getPath("http://h/1"));

        send(intent("DELETE", null).putExtra(EXTRA + "FROM_URI", "http://h/1"));
        assertEquals(file.getPath(), host.await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists() || cache.isDownloaded("http://h/1"));
        assertFalse(cache.delete("http://h/1"));
    }

    @Test
    public void aMapPastItsSizeDeletesTheDroppedFilesAndReportsEach() throws Exception {
        final AudioCacheService cache = host.cacheService();
        cache.selectCache("c");
        host.await("ERROR");
        host.heard.clear();
        final File first = downloaded(cache, "http://h/first", "first.mp3");
        final File stuck = downloaded(cache, "http://h/stuck", "stuck");
        assertTrue(stuck.delete() && new File(stuck, "inside").mkdirs());
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setPosition("http://h/" + i, i);
        }
        assertEquals("http://h/first", host.await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(first.exists() || cache.contains("http://h/first"));
        assertEquals("Unable to delete " + stuck.getPath(), host.await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
