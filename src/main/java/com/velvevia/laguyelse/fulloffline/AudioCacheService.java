/*
 * Keeps a current AudioCacheMap of audio entries keyed by URI, and runs its downloads, loads and
 * saves by starting FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater with
 * intents. Each of those reports back by local broadcast to one of four inner receivers registered
 * in onCreate. The receivers update the map, the pending set and the active-download counter, then
 * re-broadcast this service's own AudioCache actions to the rest of the app. Named maps live in a
 * static registry keyed by file name, so a map can be looked up by name after it stops being
 * current. Status changes stamp lastChangeTime, and saveIfChanged uses that stamp to decide
 * whether a save is due when downloads go idle or the service is destroyed.
 */
package com.velvevia.laguyelse.fulloffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Capacity passed to every AudioCacheMap this service creates: the field initializer,
     * switchCache and onCreate all use it.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Set in onCreate and used to create the channel and to post progress updates. Updates go out
     * under the same id that startForeground used, so they replace the foreground notification
     * instead of adding a second one.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so settings made on it carry over from
     * one build to the next; startDownload clears the text before each new download, but the
     * progress bar keeps its last values until the next PROGRESS event.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised by each startDownload call that hands a download to FileDownloader, and lowered when
     * a download ends. When it reaches zero, unsaved changes are saved and the foreground
     * notification is removed. It is clamped at zero, so extra end events cannot drive it
     * negative.
     */
    private int activeDownloads;
    /**
     * URIs handed to FileDownloader and not yet finished. The field is null when empty: every
     * removal site sets it back to null once the set empties, and addPendingDownload recreates it.
     * startDownload uses it to skip duplicates, and the receivers use it to decide whether an end
     * event should lower activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Called once for each download handed to FileDownloader. Every call posts under the same
     * notification id, so there is only ever one notification while the counter tracks how many
     * downloads are active.
     */
    private void showForegroundNotification(final Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Name of the file the current map belongs to; empty until selectCache or switchCache sets it.
     * startDownload and cancelDownload send it with every request, and the receivers compare the
     * AUDIO_CACHE_FILENAME extra of FileDownloader broadcasts against it.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight. startSaver drops a second request for this name, and the saver
     * receiver acts only on broadcasts carrying it, then clears it. The field is null until
     * onCreate sets it to empty.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight. startLoader drops a repeat for it, and the loader's
     * CANCELLED, FILE_NOT_FOUND and ERROR handling acts only when the name matches. A successful
     * LOADED clears it only when the loaded name is still the current file.
     */
    private String loadingFileName;
    private String queuedFileName = "";


    /**
     * Wall-clock stamps in milliseconds. lastChangeTime is set on every forwarded status change
     * and after each load or merge; lastSaveTime is set when the saver confirms a save of the name
     * in flight. Before any change both are 0, so a fresh service has nothing to save, and a
     * change and a save in the same millisecond count as saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Static, so it outlives any one service instance. Maps registered here survive onDestroy, and
     * switchCache adopts them again without reloading. It is created lazily on first registration.
     * As a ConcurrentHashMap it rejects null keys and values, which is why registerCache screens
     * out empty names and removes the name when the map is null.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Passing a null cache unregisters the name instead of storing it, and a null or empty name is
     * ignored, so callers need no checks of their own. Registering a name again replaces the
     * earlier map.
     */
    public static void registerCache(final String cacheName, final AudioCacheMap cache) {
        if (cacheName == null || cacheName.length() <= 0)
            return;
        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cachesByName == null)
            return;
        if (cache != null) {
            cachesByName.put(cacheName, cache);
        } else {
            cachesByName.remove(cacheName);
        }
    }

    /**
     * Returns null for a null or empty name and before anything is registered, as well as for
     * unknown names. Callers treat null as meaning there is no map for this name yet.
     */
    public static AudioCacheMap findCache(String cacheName) {
        return
                (cacheName != null && cacheName.length() > 0 && cachesByName != null)
                ? cachesByName.get(cacheName)
                : null;
    }

    /**
     * Private preferences file holding, per cache name, a flag that its file was not found or has
     * already been merged into the current map.
     */
    private static final String SERVICE_PREFS_NAME = "AudioCacheService";
    private static final String PREFS_NOTFOUND_PREFIX = "notfound_";
    /**
     * Stores notfound_<name> = true, written asynchronously by apply. mergeCache reads the same
     * key and skips any name that carries it, so once the flag is set that name is not loaded for
     * merging again.
     */
    private static void markFileNotFound(final Context context, final String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            final SharedPreferences sp = context.getSharedPreferences(SERVICE_PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                final SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOTFOUND_PREFIX + cacheName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under its name before AudioCacheSaver starts, because only the name
     * travels in the intent. A request for the name already being saved returns early; the guard
     * lifts when the saver reports SAVED, CANCELLED or ERROR for that name. startForegroundService
     * requires the started service to call startForeground soon after it starts, on Android 8.0
     * and later.
     */
    private void startSaver(final String cacheName, final AudioCacheMap cache) {
        if (cacheName == null) {
            return;
        }
        if (cacheName.length() <= 0 || cache == null) {
            return;
        }
        if (cacheName.equals(savingFileName)) {
            return;
        }
        Intent startSaving = new Intent(this, AudioCacheSaver.class);
        registerCache(cacheName, cache);
        startSaving.putExtra("com.example.laguyelse.fulloffline.extra.FILENAME", cacheName);
        savingFileName = cacheName;
        ContextCompat.startForegroundService(this, startSaving);
    }

    /**
     * Starts AudioCacheLoader for the name and records it in loadingFileName; a repeat request for
     * the name already loading is dropped. The loaded content is not returned here: it arrives
     * through AudioCacheLoaderReceiver when the loader broadcasts LOADED.
     */
    final void startLoader(final String cacheName) {
        if (cacheName == null) {
            return;
        }
        if (cacheName.length() <= 0) {
            return;
        }
        if (cacheName.equals(loadingFileName)) {
            return;
        }
        Intent startLoading = new Intent(this, AudioCacheLoader.class);
        startLoading.putExtra("com.example.laguyelse.fulloffline.extra.FILENAME", cacheName);

        loadingFileName = cacheName;
        startService(startLoading);

        if (cacheName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Attached to every map this service creates or adopts. It turns the map's per-entry delete
     * outcome into a DELETED broadcast, or into an ERROR broadcast carrying a localized message
     * that includes the path.
     */
    private final AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public void onDelete(final String key, final String path, final boolean deleted) {
                if (deleted) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * Created at construction, so the accessors have a map before onCreate runs. onCreate replaces
     * it only when it is null or the shared EMPTY map. onDestroy sets it to null, which is why
     * every public accessor checks for null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Attached as statusListener to the current map. Each change stamps lastChangeTime, so the
     * next saveIfChanged will save. It then broadcasts STATUS_CHANGE, and passes the change on to
     * externalStatusListener when one is set.
     */
    private final StatusListener statusForwarder =
        new StatusListener() {
            @Override
            public void onStatusChange(final String file, final CacheItem.CacheState status) {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(file, status);
                if (externalStatusListener != null) {
                    externalStatusListener.onStatusChange(file, status);
                }
            }
        };

    private StatusListener externalStatusListener;

    /**
     * These accessors pass straight through to the current map. Once onDestroy has cleared the map
     * they do nothing, or return false, an empty string or CacheItem.empty() instead of throwing.
     */
    public final void setPosition(final String file, final int position) {
        if (currentCache != null) {
            currentCache.setPosition(file, position);
        }
    }

    public final void setPositionAndStatus(final String file, final int position, final CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setPositionAndStatus(file, position, status);
        }
    }

    public final void setStatus(final String file, final CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(file, status);
        }
    }

    public final void setDownloaded(final String file, final boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(file, downloaded);
        }
    }

    public final boolean isDownloaded(final String uri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(uri);
        }
        return false;
    }

    public final String getPath(final String uri) {
        if (currentCache != null) {
            return currentCache.getPath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if (currentCache != null) {
            return currentCache.getFileName(uri);
        }
        return "";
    }

    public final CacheItem getItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean contains(final String uri) {
        if (currentCache != null) {
            return currentCache.contains(uri);
        }
        return false;
    }

    /**
     * A plain download, with no overwrite and no autoplay. It also returns true when the URI is
     * already pending or already cached, so true does not mean that a new download began.
     */
    public final boolean download(final String uri) {
        return startDownload(uri, false, false, null);
    }

    public final boolean startDownload(final String uri, final boolean force, final boolean autoplay, final PendingIntent autoplayIntent) {
        //Don't download anything already pending
        if (isPending(uri)) {
            return true;
        }

        // The pending test runs before this check and isPending copes with a null URI, so a null
        // or empty URI reaches here and yields false.
        if (currentCache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // Without force, an entry flagged as downloaded whose file still exists ends the call
        // here: its status becomes READY and ALREADY_IN_CACHE is sent instead of downloading. If
        // the flag is set but the file is gone, the call falls through and downloads again.
        if (!force) {
            if (currentCache.isDownloaded(uri)) {
                final String path = currentCache.getPath(uri);
                final File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
        }

        // Runs after the cache check, so cached files are still served without a network while a
        // new download needs one. Returning false here leaves the entry's status untouched.
        if (!NetworkUtils.isAvailable()) {
            return false;
        }

        // QUEUED is set before FileDownloader starts; FileDownloaderReceiver moves it to
        // DOWNLOADING when the first DOWNLOADING broadcast arrives.
        currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);
        // Creates the cache directory and any missing parents. mkdirs also returns false when the
        // directory already exists, and its result is not used.
        new File(currentCache.getDirectory()).mkdirs();
        // The file name is generated and stored in the map before the intent is built, because
        // TO_PATH below is read back through getPath and must include this name.
        final String tempFile = currentCache.createFileName(uri);
        currentCache.setFileName(uri, tempFile);

        final Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.example.laguyelse.fulloffline.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.example.laguyelse.fulloffline.extra.TO_PATH", currentCache.getPath(uri));

        downloadIntent.putExtra("com.example.laguyelse.fulloffline.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.example.laguyelse.fulloffline.extra.AUTOPLAY", autoplay);

        // Tags the request with the current file name and a timestamp. FileDownloaderReceiver
        // compares the AUDIO_CACHE_FILENAME extra of later broadcasts with currentFileName to tell
        // whether a result belongs to the map that is current when it arrives.
        downloadIntent.putExtra("com.example.laguyelse.fulloffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.example.laguyelse.fulloffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.example.laguyelse.fulloffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // OVERWRITE is false in every intent built here, even when force is true; force only
        // bypasses the already-cached check above.
        downloadIntent.putExtra("com.example.laguyelse.fulloffline.extra.OVERWRITE", false);

        final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.example.laguyelse.fulloffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // The text is reset to empty because the shared builder may still hold the previous
        // download's file name.
        final Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();

        // The counter is raised and the service goes into the foreground before the download
        // starts, so the count is in place before any end broadcast for this URI can be handled.
        showForegroundNotification(notification);

        startService(downloadIntent);
        // Marking the URI pending makes repeat calls for it return true early, and lets its end
        // event lower activeDownloads.
        addPendingDownload(uri);

        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL sent to FileDownloader; other states are
     * ignored. The status is not changed here: it becomes CANCELLED only when FileDownloader
     * broadcasts CANCELLED and the receiver handles it.
     */
    public final void cancelDownload(final String uri) {
        if (currentCache == null || uri == null || uri.length() <= 0) {
            return;
        }

        final CacheItem.CacheState curStatus = currentCache.getStatus(uri);
        if (curStatus == CacheItem.CacheState.QUEUED
                || curStatus == CacheItem.CacheState.DOWNLOADING) {
            final Intent cancelIntent =
                new Intent(
                    "com.example.laguyelse.fulloffline.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.example.laguyelse.fulloffline.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.example.laguyelse.fulloffline.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.example.laguyelse.fulloffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }

    /**
     * Returns true whenever the entry is flagged as downloaded: when the file is removed later by
     * FileDeleteTask, when it is already missing, and when the path is empty, in which case the
     * entry is left untouched. Returns false when the entry is not downloaded, on a null or empty
     * URI, and when no network is available.
     */
    public final boolean delete(final String uri) {
        if (currentCache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        if (!NetworkUtils.isAvailable()) {
            return false;
        }

        if (currentCache.isDownloaded(uri)) {
            final String path = currentCache.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // For an existing file, deletion runs in FileDeleteTask and the entry is reset
                // only in its callback, so the map still shows the entry as downloaded until the
                // callback runs.
                if (file.exists()) {
                    FileDeleteTask deleteTask =
                        new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDelete(boolean success) {
                                        // On success the entry is marked not downloaded with
                                        // status READY before DELETED is broadcast; on failure the
                                        // entry is left as it was and only an error message is
                                        // sent.
                                        if (success) {
                                            currentCache.setDownloaded(uri, false);
                                            currentCache.setStatus(uri, CacheItem.CacheState.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });

                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setDownloaded(uri, false);
                    currentCache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        return
                currentCache != null
                ? currentCache.getDirectory()
                : "";
    }

    /**
     * The set is recreated on demand because finished downloads set it back to null once it
     * empties. ArraySet ignores duplicates, so a URI added both here by startDownload and again on
     * DOWNLOADING is stored once.
     */
    private void addPendingDownload(final String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * False for a null URI and whenever nothing is pending, so callers need no null checks.
     */
    final boolean isPending(final String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * A name with no registered map gets a fresh map, registered before the loader starts so
     * later lookups by that name find it; with mergeOldCache it starts with the previous current
     * map's entries. The file's content arrives through the loader's LOADED broadcast. A
     * registered map has the listeners reattached, because maps in the static registry may have
     * had them cleared by onDestroy. With mergeOldCache, the previous current
     * map is merged into it before it takes over.
     */
    private void switchCache(final String cacheName, final boolean mergeOldCache) {
        final AudioCacheMap cache = findCache(cacheName);
        if (cache == null) {
            final AudioCacheMap oldCache = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (mergeOldCache && oldCache != null) {
                currentCache.merge(oldCache);
            }
            currentCache.statusListener = statusForwarder;
            registerCache(cacheName, currentCache);
            startLoader(cacheName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusForwarder;
            // The identity check keeps a map from merging into itself when the named map is
            // already current.
            if (mergeOldCache && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set on both branches after the map is swapped, so from here on the receivers match
        // incoming AUDIO_CACHE_FILENAME extras against the new name.
        currentFileName = cacheName;
    }

    private void saveCache(final String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Saves under currentFileName only when a change is newer than the last confirmed save. With
     * an empty currentFileName, startSaver returns without saving.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Built once on the audio_cache channel that onCreate creates. It is ongoing, so it cannot be
     * dismissed while downloads run, and alerts only once, so repeated progress posts stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Set in onCreate; every broadcast method and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Sends the status by its enum name, so a null status throws here.
     */
    final void broadcastStatusChange(final String file, final CacheItem.CacheState status) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.laguyelse.fulloffline.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.laguyelse.fulloffline.extra.STATUS", status.name());
        statusIntent.putExtra("com.example.laguyelse.fulloffline.extra.FILE", file);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Same FROM_URI and TO_PATH pair as DOWNLOADED, sent when the file was already in the cache
     * and no download was needed.
     */
    private void broadcastAlreadyInCache(final String from, final String to) {
        final Intent alreadyInIntent = new Intent();
        alreadyInIntent.setAction("com.example.laguyelse.fulloffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInIntent.putExtra("com.example.laguyelse.fulloffline.extra.FROM_URI", from);
        alreadyInIntent.putExtra("com.example.laguyelse.fulloffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(alreadyInIntent);
    }

    final void broadcastDownloaded(final String from, final String to) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.example.laguyelse.fulloffline.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.example.laguyelse.fulloffline.extra.FROM_URI", from);
        downloadedIntent.putExtra("com.example.laguyelse.fulloffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(final String from, final String to) {
        final Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.example.laguyelse.fulloffline.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.example.laguyelse.fulloffline.extra.FROM_URI", from);
        deletedIntent.putExtra("com.example.laguyelse.fulloffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Sent after a plain load or a merge has replaced the current map.
     */
    final void broadcastLoaded(final String file) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.example.laguyelse.fulloffline.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.example.laguyelse.fulloffline.extra.FILENAME", file);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used for both a cancelled save and a cancelled load, naming the cache file concerned.
     */
    final void broadcastCancelled(final String file) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.example.laguyelse.fulloffline.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.example.laguyelse.fulloffline.extra.FILENAME", file);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Generic error with an empty FILE and no message. Saver and loader failures use it, and so do
     * downloader errors that carry no text.
     */
    final void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.laguyelse.fulloffline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.laguyelse.fulloffline.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Same action as broadcastError, told apart by the ERROR_MESSAGE extra and by the key or URI
     * placed in FILE.
     */
    final void broadcastErrorMessage(final String file, final String errorMessage) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.laguyelse.fulloffline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.laguyelse.fulloffline.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.example.laguyelse.fulloffline.extra.FILE", file);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Asks AudioCacheLoader to load another named file in merge-and-delete mode; the merge itself
     * happens in AudioCacheLoaderReceiver when LOADED arrives. Names flagged as not found are
     * skipped, and so is the current file.
     */
    public final void mergeCache(String cacheName) {
        if (cacheName.length() <= 0) {
            return;
        }
        boolean markedNotFound = false;
        if (cacheName.length() > 0) {
            SharedPreferences sp = getSharedPreferences(SERVICE_PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                markedNotFound = sp.getBoolean(PREFS_NOTFOUND_PREFIX + cacheName, false);
            }
        }
        // The flag is set after a successful merge and after a merge load reports FILE_NOT_FOUND,
        // so once either has happened the name is not loaded for merging again.
        if (markedNotFound) {
            return;
        }
        if (cacheName.equals(currentFileName)) {
            return;
        }
        // Unlike startLoader, this bypasses loadingFileName, so it can run alongside a plain load.
        // Loader results carrying MERGE_AND_DELETE take the merge branches of the loader receiver.
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.example.laguyelse.fulloffline.extra.FILENAME", cacheName);
        loadIntent.putExtra("com.example.laguyelse.fulloffline.extra.MERGE_AND_DELETE", true);
        startService(loadIntent);
    }

    /**
     * Switches the current map to the named file; selecting the current name does nothing. With no
     * file selected yet, the unnamed map's entries are merged into the new map, so downloads
     * started before selection are kept. Otherwise the outgoing map is registered and saved under
     * its old name first, and the new map does not receive its entries.
     */
    public final void selectCache(String cacheName) {
        if (cacheName.length() <= 0) {
            return;
        }
        if (currentCache != null) {
            if (cacheName.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(cacheName, true);
                return;
            }
            // Registering the outgoing map keeps it in the registry, so selecting that name again
            // later adopts it through findCache instead of starting a load.
            registerCache(currentFileName, currentCache);
            saveCache(currentFileName);
        }
        // Also reached when currentCache is null after onDestroy; then nothing is saved and there
        // is no old map to merge.
        switchCache(cacheName, false);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * had unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26); the id matches the one
        // getNotificationBuilder uses. The channel has low importance, no lights, vibration or
        // badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel =
                new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map made by the field initializer. EMPTY is a shared instance, so it is
        // replaced with a new map instead of having this service's listener attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusForwarder;

        // Each receiver is registered once, guarded by its field, and unregistered in onDestroy.
        // The downloader filter covers the start of a download, progress, and the three end
        // states.
        if (downloaderReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.example.laguyelse.fulloffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.laguyelse.fulloffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.laguyelse.fulloffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.laguyelse.fulloffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.laguyelse.fulloffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.example.laguyelse.fulloffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.laguyelse.fulloffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.laguyelse.fulloffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight save name means the next startSaver proceeds for any
                // name.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.example.laguyelse.fulloffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.laguyelse.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.laguyelse.fulloffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.laguyelse.fulloffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Resetting the in-flight load name means the next startLoader proceeds for any
                // name.
                loadingFileName = "";
            }
        }
        // Updater results report downloads recorded into a file other than the current one, as
        // handed off by FileDownloaderReceiver.
        if (updaterReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.example.laguyelse.fulloffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.laguyelse.fulloffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.laguyelse.fulloffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no downloader, saver, loader or updater result
        // reaches this instance after it is destroyed. That includes the result of the save
        // started below, so lastSaveTime is not updated for it.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A final save under currentFileName if anything changed. startSaver registers the map in
        // the static registry, which keeps it reachable after currentCache is cleared below.
        saveIfChanged();

        // Listeners are detached because the map may stay in the static registry after this
        // instance is gone; switchCache and the merge branch of the loader receiver reattach them
        // when a map is adopted again.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service by itself
     * after killing it. START only brings the service up, SET_ITEM is accepted and ignored, and
     * unknown actions fall through to the same return.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.example.laguyelse.fulloffline.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.example.laguyelse.fulloffline.AudioCache.action.SAVE_CACHE")) {
            String saveFileName = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. With neither, saveCache
            // gets a null or empty name and startSaver returns without saving.
            if ((saveFileName == null || saveFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                saveFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED the save is skipped unless a change is newer than the last
            // confirmed save. Without it, the save starts unless that name is already being saved.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.example.laguyelse.fulloffline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(saveFileName);
            }
        } else if (action.equals("com.example.laguyelse.fulloffline.AudioCache.action.LOAD_CACHE")) {
            String loadFileName = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FILENAME");
            // Same fallback as for saving; startLoader drops a name that is still null or empty.
            if ((loadFileName == null || loadFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                loadFileName = currentFileName;
            }
            startLoader(loadFileName);
        } else if (action.equals("com.example.laguyelse.fulloffline.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.example.laguyelse.fulloffline.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FROM_URI");
            // OVERWRITE on this intent becomes startDownload's force flag, while the intent
            // startDownload builds for FileDownloader carries OVERWRITE false.
            final boolean force = intent.getBooleanExtra("com.example.laguyelse.fulloffline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.laguyelse.fulloffline.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.laguyelse.fulloffline.extra.AUTOPLAY_INTENT");
            startDownload(from, force, autoplay, autoplayIntent);
        } else if (action.equals("com.example.laguyelse.fulloffline.AudioCache.action.DELETE")) {
            final String from = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FROM_URI");
            delete(from);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Non-null only between onCreate and onDestroy; the null checks make registration and
     * unregistration happen once each.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Applies FileDownloader results to the current map. An event is applied when its
     * AUDIO_CACHE_FILENAME equals currentFileName or when the current map already holds the URI;
     * otherwise it is ignored, except DOWNLOADED, which is handed to AudioCacheUpdater for the
     * named file. DOWNLOADED, CANCELLED and ERROR each lower activeDownloads once when the event
     * belongs to the current file or the URI was pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            final String cacheFileName = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.AUDIO_CACHE_FILENAME");
            // False for events without a file name, and for downloads started under a file that is
            // no longer current.
            final boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.example.laguyelse.fulloffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FROM_URI");
                if (from == null || from.length() <= 0) {
                    return;
                }
                // Example: a URI queued under file A while A is current passes through
                // isCurrentCache. After a switch to B, the same event passes only if B's map also
                // holds the URI.
                if (!isCurrentCache && !currentCache.contains(from)) {
                    return;
                }

                final String to = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.TO_PATH");

                // Re-adding the URI to the pending set is harmless when startDownload already
                // added it, because the set ignores duplicates.
                currentCache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                addPendingDownload(from);

                final Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.example.laguyelse.fulloffline.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.example.laguyelse.fulloffline.extra.FROM_URI", from);
                downloadingIntent.putExtra("com.example.laguyelse.fulloffline.extra.TO_PATH", to);
                broadcastManager.sendBroadcast(downloadingIntent);
            }

            if ("com.example.laguyelse.fulloffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FROM_URI");
                if (from == null || from.length() <= 0) {
                    return;
                }
                // Applied when the event names the current file or when the current map holds the
                // URI.
                if (isCurrentCache || currentCache.contains(from)) {
                    final String to = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.TO_PATH");

                    currentCache.setDownloaded(from, true);
                    currentCache.setStatus(from, CacheItem.CacheState.DOWNLOADED);

                    // AUTOPLAY and AUTOPLAY_INTENT are read from the broadcast itself; a
                    // PendingIntent that has been cancelled is ignored.
                    if (intent.getBooleanExtra("com.example.laguyelse.fulloffline.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.laguyelse.fulloffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                //ignore
                            }
                        }
                    }

                    // Read before the URI is removed from the pending set below, because after
                    // removal isPending would return false.
                    final boolean wasPending = isCurrentCache || isPending(from);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(from, to);

                    // Worked example: two downloads started make activeDownloads 2. The first
                    // DOWNLOADED brings it to 1 and keeps the notification; the second brings it
                    // to 0, saves if anything changed, and removes the foreground notification.
                    if (wasPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Runs whether or not the branch above did. A URI held by the current map but
                // queued under another file therefore updates both the current map and, through
                // the updater, that other file.
                if (!isCurrentCache) {
                    // the download belongs to another cache file, so let the updater record it there
                    final String to = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.TO_PATH");
                    // Needs a file name, a URI and a destination path; without all three the
                    // result is not recorded for the other file.
                    if (cacheFileName != null && cacheFileName.length() > 0
                            && from != null && from.length() > 0
                            && to != null && to.length() > 0) {
                        final Intent updateIntent =
                            new Intent(
                                "com.example.laguyelse.fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All original extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, which the updater receiver later reads from the
                            // updater's SAVED broadcast. The three extras put after this override
                            // any extras with the same names.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.example.laguyelse.fulloffline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updateIntent.putExtra("com.example.laguyelse.fulloffline.extra.KEY", from);
                        updateIntent.putExtra("com.example.laguyelse.fulloffline.extra.PATH", to);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            // Only refreshes the notification; the map, the pending set and activeDownloads are
            // unchanged.
            if ("com.example.laguyelse.fulloffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FROM_URI");
                if (from == null || from.length() <= 0) {
                    return;
                }
                if (!isCurrentCache && !currentCache.contains(from)) {
                    return;
                }

                final long bytesRead = intent.getLongExtra("com.example.laguyelse.fulloffline.extra.PROGRESS_BYTES", 0);
                final long bytesTotal = intent.getLongExtra("com.example.laguyelse.fulloffline.extra.TOTAL_BYTES", 0);
                final String path = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.TO_PATH");

                // Shows only the last path segment: for /cache/audio/track.mp3 the text is
                // track.mp3. A backslash is tried only if there is no slash, and a path with
                // neither is shown whole.
                String filename = "";
                if (path != null) {
                    filename = path;
                    int idx = path.lastIndexOf('/');
                    if (idx < 0) {
                        idx = path.lastIndexOf('\\');
                    }
                    if (idx >= 0) {
                        filename = path.substring(idx + 1);
                    }
                }

                // When TOTAL_BYTES is missing, both values are 0, which removes the progress bar
                // instead of showing an indeterminate one.
                final Notification progressNotification =
                    getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) bytesTotal, (int) bytesRead, false)
                        .build();
                // Posted under the id passed to startForeground, so the foreground notification is
                // updated in place.
                notificationManager.notify(R.id.audio_download_notification, progressNotification);
            }

            if ("com.example.laguyelse.fulloffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FROM_URI");
                if (from == null || from.length() <= 0) {
                    return;
                }
                if (!isCurrentCache && !currentCache.contains(from)) {
                    return;
                }

                // CANCELLED is recorded on the entry even when the URI was not pending; only the
                // pending set and the counter depend on that.
                currentCache.setStatus(from, CacheItem.CacheState.CANCELLED);

                // The pending check comes before the removal here, so no separate flag is needed
                // as it is for DOWNLOADED.
                if (isCurrentCache || isPending(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // Forwards the downloader's message under this service's own ERROR action when one is
            // present; otherwise the generic error with an empty FILE is sent.
            if ("com.example.laguyelse.fulloffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FROM_URI");
                if (from == null || from.length() <= 0) {
                    return;
                }
                if (!isCurrentCache && !currentCache.contains(from)) {
                    return;
                }

                currentCache.setStatus(from, CacheItem.CacheState.ERROR);

                final String errorMessage = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    final Intent errorIntent = new Intent();
                    errorIntent.setAction("com.example.laguyelse.fulloffline.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.example.laguyelse.fulloffline.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.example.laguyelse.fulloffline.extra.FILE", from);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                if (isCurrentCache || isPending(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles only results for the name in savingFileName, so results for any other name are
     * dropped. Each handled outcome clears savingFileName, allowing the next save. Only SAVED
     * moves lastSaveTime, so after CANCELLED or ERROR the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.laguyelse.fulloffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // The stamp marks the confirmation, not the request. A status change made
                    // between startSaver and SAVED gets a lastChangeTime earlier than this stamp,
                    // so it counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.laguyelse.fulloffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.laguyelse.fulloffline.extra.FILENAME", cacheFileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.example.laguyelse.fulloffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.example.laguyelse.fulloffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra: a merge
     * load started by mergeCache, and a plain load started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.laguyelse.fulloffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FILENAME");
                if (cacheFileName == null || cacheFileName.length() <= 0) {
                    return;
                }

                // In merge mode, the map registered under the loaded name absorbs the current
                // map's entries and becomes current. It is then registered under currentFileName,
                // so it takes over the current name; if no file is selected yet, it stays
                // unregistered. The loaded file is deleted from app storage, flagged as not found,
                // and its own registry entry is removed.
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.laguyelse.fulloffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    if (cacheFileName == null || cacheFileName.length() <= 0) {
                        return;
                    }
                    if (cacheFileName.equals(currentFileName)) {
                        return;
                    }
                    // A LOADED event with no registered map for the name ends here. Nothing is
                    // merged and the name is not flagged, so a later mergeCache tries again.
                    final AudioCacheMap loadedCache = findCache(cacheFileName);
                    if (loadedCache == null) {
                        return;
                    }

                    if (loadedCache != null) {
                        loadedCache.deleteListener = deleteListener;
                        loadedCache.statusListener = statusForwarder;
                        if (loadedCache != currentCache && currentCache != null) {
                            loadedCache.merge(currentCache);
                        }
                        currentCache = loadedCache;
                        registerCache(currentFileName, currentCache);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The deletion runs in FileDeleteTask, and its outcome is ignored.
                    final File datafile = getFileStreamPath(cacheFileName);
                    final String path = datafile.getAbsolutePath();

                    if (datafile.exists()) {
                        FileDeleteTask deleteTask =
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDelete(boolean success) {
                                    //nothing to do
                                }
                            });

                        deleteTask.execute(path);
                    }

                    markFileNotFound(AudioCacheService.this, cacheFileName);
                    if (cacheFileName != null && cacheFileName.length() > 0) {
                        if (cachesByName != null) {
                            cachesByName.remove(cacheFileName);
                        }
                    }

                    // Marks the cache changed, so the merged entries are saved under the current
                    // name by the next saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(cacheFileName);
                    return;
                }

                // A plain load is applied only if the file is still current when LOADED arrives.
                // For a file deselected in the meantime, nothing happens and loadingFileName stays
                // set. switchCache with merging adopts the map registered under the name and
                // merges the map in use during loading into it, unless the two are the same
                // object.
                if (cacheFileName.equals(currentFileName)) {
                    switchCache(cacheFileName, true);
                    if (cacheFileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(cacheFileName);
                    loadingFileName = "";
                }
            }

            if ("com.example.laguyelse.fulloffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FILENAME");
                // Clearing the guard lets the same name be loaded again. A cancelled merge load
                // does not match, since mergeCache does not set loadingFileName.
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            }

            if ("com.example.laguyelse.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.laguyelse.fulloffline.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged, so mergeCache stops requesting
                // it; no error is broadcast.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, cacheFileName);
                    return;
                }
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.example.laguyelse.fulloffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.laguyelse.fulloffline.extra.MERGE_AND_DELETE", false);
                // Merge failures are silent and leave the name unflagged, so a later mergeCache
                // can retry it.
                if (mergeAndDelete) {
                    return;
                }
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Finishes downloads that FileDownloaderReceiver handed to AudioCacheUpdater because they
     * belonged to another file. A pending URI ends like a normal download: it leaves the set,
     * DOWNLOADED is broadcast, and the counter is lowered. For any other URI only DOWNLOADED is
     * broadcast. CANCELLED and ERROR settle the counter for pending URIs and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.laguyelse.fulloffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String from = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.KEY");
                if (from == null || from.length() <= 0) {
                    return;
                }
                final String to = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.PATH");

                // Autoplay for these downloads is triggered here, once the updater reports the
                // entry saved, using the AUTOPLAY extras copied into the update intent.
                if (intent.getBooleanExtra("com.example.laguyelse.fulloffline.extra.AUTOPLAY", false)) {
                    final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.laguyelse.fulloffline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                            //ignore
                        }
                    }
                }

                // When the current map also held the URI, FileDownloaderReceiver has already
                // removed and counted it. isPending is then false, and only the DOWNLOADED
                // broadcast is sent again.
                if (isPending(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(from, to);

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(from, to);
                }
            }

            if ("com.example.laguyelse.fulloffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.KEY");
                // Events for URIs that are not pending are ignored, so the counter drops only for
                // downloads still tracked here.
                if (from != null && from.length() > 0 && isPending(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.example.laguyelse.fulloffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.example.laguyelse.fulloffline.extra.KEY");
                if (from != null && from.length() > 0 && isPending(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
