/*
 * Keeps a bounded, insertion-ordered table from URI to CacheItem, which AudioCacheService holds
 * and the loader, saver and updater fill or write out. Entries go in only through obtain, which
 * every setter uses, so writing any field of an unknown URI creates its entry and may evict the
 * eldest. Reads of unknown URIs return a fresh empty item instead, so they never add entries. The
 * table round-trips through toJson and putJson, and that JSON is what a cache file holds.
 */
package com.velvevia.laguyelse.fulloffline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each audio URI to its CacheItem, holding at most size entries. When an entry has to go to
 * keep the map in size, the eldest one goes, its downloaded file is deleted and the deleteListener
 * is told. The map is read and written by worker services as well, so every access is
 * synchronized.
 */
public class AudioCacheMap {

    /**
     * deleted is File.delete's result, so false means the file stayed on disk or was already gone.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * A shared map that holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * May be set from outside at any time; setStatus reads it once into a local.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * A plain LinkedHashMap keeps insertion order, and get does not reorder it, so "eldest" means
     * the URI added first, not the one used least recently.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // This runs after each put. For example, with size 3, adding a fourth URI makes
                // size() 4, so the first-added URI is dropped. With size 0, every new entry is
                // dropped at once.
                if (size() <= size) {
                    return false;
                }
                // An entry that is not downloaded has no file to delete; it is just dropped.
                if (eldest.getValue().downloaded) {
                    final String path = getPath(eldest.getKey());
                    final boolean deleted = new File(path).delete();
                    // Read once, so the null check and the call see the same listener.
                    final DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), path, deleted);
                    }
                }
                // The entry goes even when its file could not be deleted.
                return true;
            }
        };
    }

    /**
     * The item for the URI, created when the URI is new.
     */
    private CacheItem obtain(final String uri) {
        // Callers must hold the lock; every caller is synchronized or runs inside a synchronized
        // block.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setPosition(final String uri, final int position) {
        obtain(uri).position = position;
    }

    public void setPositionAndStatus(final String uri, final int position, final CacheItem.CacheState status) {
        // These are two separately locked steps, and the status listener runs after the position
        // is stored.
        setPosition(uri, position);
        setStatus(uri, status);
    }

    /**
     * The status listener hears the change outside the lock.
     */
    public void setStatus(final String uri, final CacheItem.CacheState status) {
        synchronized (this) {
            // Checked before obtain, which would create the entry. A new entry always notifies,
            // even when it gets the default READY.
            final boolean created = !items.containsKey(uri);
            final CacheItem item = obtain(uri);
            // An unchanged status on an existing entry returns early, so listeners hear only real
            // changes.
            if (!created && item.status == status) {
                return;
            }
            item.status = status;
        }
        // The listener is called after the lock is released, so a listener that calls back into
        // the map does not run while this thread holds it.
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(uri, status);
        }
    }

    public synchronized void setDownloaded(final String uri, final boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheState getStatus(final String uri) {
        // An unknown URI reports READY, the empty item's status.
        return getItem(uri).status;
    }

    public synchronized CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        // A new empty item is made on each call, so changing it never changes the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(final String uri) {
        return items.containsKey(uri);
    }

    public synchronized String getFileName(final String uri) {
        return getItem(uri).fileName;
    }

    public synchronized void setFileName(final String uri, final String fileName) {
        obtain(uri).fileName = fileName;
    }

    /**
     * A name for the URI's file taken from the last segment of its path. A name that another
     * entry uses, or that a file in the folder other than this URI's own has, gets a number in
     * front until it is free.
     */
    public synchronized String createFileName(final String uri) {
        // getLastPathSegment gives null for a URI without a path, which falls back to "audio".
        final String segment = Uri.parse(uri).getLastPathSegment();
        // Every character other than letters, digits, dot, underscore and dash becomes an
        // underscore; "my song.mp3" becomes "my_song.mp3".
        final String base = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
        // The URI's current name, or "" when it has none, so that its own existing file does not
        // count against it.
        final String own = getFileName(uri);
        String name = base;
        // Tries base, then "1_" + base, then "2_" + base, and so on. If "my_song.mp3" and
        // "1_my_song.mp3" are both taken, the result is "2_my_song.mp3".
        for (int n = 1; isTaken(uri, name, own); n++) {
            name = n + "_" + base;
        }
        return name;
    }

    private boolean isTaken(final String uri, final String name, final String own) {
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        // A name that no entry uses still counts as taken when a file of that name already exists
        // in the folder, unless it is the URI's own name.
        return !name.equals(own) && new File(getDirectory(), name).exists();
    }

    /**
     * The folder plus the URI's file name, or "" when the URI has no file name.
     */
    public synchronized String getPath(final String uri) {
        final String fileName = getFileName(uri);
        // An empty file name gives "" rather than the folder itself.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Downloads go to the public Music folder.
     */
    public String getDirectory() {
        // The folder is asked for afresh on every call rather than stored.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * The entries of other that this map lacks join it.
     */
    public void merge(final AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        // Each lock is held on its own, never both at once, so two maps merging into each other
        // cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Entries already here are kept as they are; only missing URIs are added.
                if (!items.containsKey(entry.getKey())) {
                    // The same CacheItem object then sits in both maps. Each put can also evict
                    // the eldest entry here, which deletes its downloaded file.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * The map as a cache file holds it: a JSON object from URI to the item's fields.
     */
    synchronized String toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            // Each value keeps the four CacheItem fields under the keys file, position, status and
            // downloaded, with status stored by its enum name.
            json.put(entry.getKey(), new JSONObject()
                    .put("file", item.fileName)
                    .put("position", item.position)
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded));
        }
        return json.toString();
    }

    /**
     * Adds the entries of a cache file's text, as toJson writes it.
     */
    synchronized void putJson(final String text) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        final JSONObject json = new JSONObject(text);
        for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String uri = keys.next();
            final JSONObject fields = json.getJSONObject(uri);
            // A URI that is already present has its fields overwritten. A new one is added and may
            // evict the eldest entry, deleting its downloaded file.
            final CacheItem item = obtain(uri);
            item.fileName = fields.getString("file");
            item.position = fields.getInt("position");
            // A missing field throws JSONException and an unknown status name throws
            // IllegalArgumentException; entries added before the failure stay in the map.
            item.status = CacheItem.CacheState.valueOf(fields.getString("status"));
            item.downloaded = fields.getBoolean("downloaded");
        }
    }
}
