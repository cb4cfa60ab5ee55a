/*
 * Loads, expands and saves one playlist on the IntentService worker thread, picking the job from
 * the incoming intent's action and reporting each outcome as a local broadcast. onHandleIntent
 * sends LOAD through loadPlaylist, builds EXPAND from string-array resources on top of the static
 * currentPlaylist, and hands SAVE to savePlaylist. Status changes go through setStatus, which
 * keeps the value in a field and in shared preferences, so the static helpers such as getStatus
 * and isLoadingOrExpanding can read progress from any Context. CANCEL is caught in onStartCommand
 * on the main thread, where it sets a flag, cancels the live loader or expander and stops the
 * service.
 */
package com.velvevia.laguyelse.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586623387_c6a82c4a88_PlaylistManager extends IntentService {

    /**
     * Actions, broadcasts and the preferences file are built on PACKAGE, while extra keys use
     * APP_PACKAGE without the player segment, so senders and receivers must use these exact
     * constants rather than rebuilding the strings.
     */
    private static final String APP_PACKAGE = "com.example.songs.fulloffline";
    private static final String PACKAGE = APP_PACKAGE + ".Audioplayer_1586623387_c6a82c4a88";
    private static final String MANAGER_NAME = "PlaylistManager";
    private static final String SHARED_PREFS_NAME = PACKAGE + "." + MANAGER_NAME;
    private static final String ACTION_PREFIX = PACKAGE + "." + MANAGER_NAME + ".";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_FILENAME = APP_PACKAGE + "." + MANAGER_NAME + ".extra.FILENAME";
    private static final String EXTRA_STATUS = APP_PACKAGE + "." + MANAGER_NAME + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = APP_PACKAGE + "." + MANAGER_NAME + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = APP_PACKAGE + "." + MANAGER_NAME + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + "." + MANAGER_NAME + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + "." + MANAGER_NAME + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = APP_PACKAGE + "." + MANAGER_NAME + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + "." + MANAGER_NAME + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + "." + MANAGER_NAME + ".extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX = PACKAGE + "." + MANAGER_NAME + ".broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; a successful load or expand replaces it, and EXPAND and SAVE read it as
     * their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker. The same field holds the loader used for saving too.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Once CANCEL sets this, nothing in this class sets it back, so later LOAD and EXPAND intents
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    private volatile Status status = Status.UNKNOWN;

    public Audioplayer_1586623387_c6a82c4a88_PlaylistManager() {
        super("Audioplayer_1586623387_c6a82c4a88_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the expiry check in loadPlaylist; an intent without this extra
     * would get onHandleIntent's one-day default of 86400000 ms instead.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1586623387_c6a82c4a88_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The current status name goes with every error so receivers can tell NOT_FOUND, STALE,
     * ERROR_SAVING and the rest apart; file name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (null != playlistId)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null if the file is missing, unreadable, expired, cancelled or failed. For a
     * missing, unreadable or expired file the reason is left in status. A max age of 0 or less
     * skips the expiry check.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before load, so the time spent loading does not count toward the
                // playlist's age.
                long time = System.currentTimeMillis();

                // If the loader ends cancelled or failed without throwing, null is returned and
                // status is left as the caller's LOADING.
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    if (maxAgeMillis > 0) { // Check if it hasn't expired
                        long diff = time - loader.lastModified;
                        // A negative diff means the saved timestamp is later than now, for example
                        // after a clock change, and counts as expired too. Example: maxAgeMillis
                        // 60000 with a timestamp 90000 ms old gives diff 90000 > 60000, so STALE.
                        if (diff < 0 || diff > maxAgeMillis) {
                            // Playlist has expired
                            setStatus(Status.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(Status.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent stores it
                    // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(Status.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(Status.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Rejects bad input before any file work, so nothing is written and receivers get
        // ERROR_SAVING with whatever file name was given.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(Status.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(Status.SAVING);

        // Keeping the saver in the loader field lets a CANCEL in onStartCommand mark it cancelled,
        // while onDestroy leaves it running as long as status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader)
            return;

        try {
            loader.save(this, filename);
            setStatus(Status.SAVED);

            // Broadcast to the app that the playlist has been saved
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(Status.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast to the app that the playlist has been saved
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes both copies; commit() is synchronous, so another component calling getStatus sees the
     * new value once this returns.
     */
    private void setStatus(Status s) {
        status = s;
        saveStatus(STATUS_KEY, s);
    }

    private void saveStatus(String key, Status status) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (null == sp)
            return;

        SharedPreferences.Editor editor = sp.edit();
        if (null == editor)
            return;

        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string is only ever written
     * from Status.name(), which keeps valueOf able to parse it.
     */
    static Status getStatus(ContextWrapper context) {
        Status s = Status.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (null != sp && sp.contains(STATUS_KEY)) {
            s = Status.valueOf(sp.getString(STATUS_KEY, Status.UNKNOWN.name()));

        }

        return s;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == Status.EXPANDING;
    }

    /**
     * These read the persisted value, so they answer from the last setStatus call made by any
     * instance, not from a live service object.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        Status s = getStatus(context);
        return s == Status.LOADING || s == Status.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        Status s = getStatus(context);
        return s == Status.SAVING || s == Status.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish so the file write is not cut short; pending or
        // running loads and expansions are cancelled.
        if (status != Status.SAVING) {
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so an empty name still
                // moves through LOADING to ERROR_LOADING.
                setStatus(Status.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (null == filename || "".equals(filename)) {
                    setStatus(Status.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Check if it's expired
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading and wins over the result: if CANCEL
                    // lands just after load returns a playlist, that playlist is dropped and
                    // CANCELLED_LOADING is reported. A cancelled expander left from an earlier
                    // EXPAND also counts here.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(Status.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != p) {
                            if (null != p) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = p;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, p.id);

                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // The status extra explains the miss, for example STALE for an expired
                            // file, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed
                            // without an exception.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(Status.EXPANDING);

                // Expansion needs a playlist already loaded or set; with none, ERROR_EXPANDING is
                // broadcast with neither file name nor playlist id.
                Playlist p = currentPlaylist;

                if (null != p) {
                    String playlistId = p.id;

                    // Each id defaults to 0, which is not a valid resource id, so getStringArray
                    // below throws unless the sender supplies all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name. A missing name passes this test
                    // and then fails in savePlaylist with ERROR_SAVING after a successful expand.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    if (cancelled) {
                        setStatus(Status.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (null != p) {
                        Resources resources = getResources();
                        if (null != resources) {

                            // Assigned to the field before expansion starts so that onStartCommand
                            // and onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);

                            if (null != expander) {

                                String[] trackFileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Playlist-level details are copied from the source playlist,
                                // while the tracks come only from the four resource arrays.
                                expander.description = p.description;
                                expander.image = p.image;
                                expander.creator = p.creator;
                                expander.location = p.location;

                                expanded = expander.expand(trackFileNames,
                                        titles, descriptions, trackTypes).toPlaylist();

                            }
                        }
                    }

                    // A cancel during expansion is reported even if toPlaylist() returned a playlist.
                    // In that case currentPlaylist is left unchanged.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(Status.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expanded) {
                        setStatus(Status.EXPANDED);

                        // Order matters: AudioService is told first, then currentPlaylist is
                        // replaced and PLAYLIST_EXPANDED sent, and only then the optional save
                        // runs, whose SAVED or ERROR_SAVING overwrites EXPANDED in preferences.
                        AudioService.onPlaylistExpanded(expanded);

                        if (null != expanded) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcastManager.sendBroadcast(i);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }

                    } else {
                        setStatus(Status.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }


                } else {
                    setStatus(Status.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and ends in
                // SAVED or ERROR_SAVING, with ERROR_SAVING when no playlist is loaded.
                setStatus(Status.SAVING);
                Playlist p = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(p, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread when the intent arrives,
            // while the worker may still be busy with an earlier intent. stopSelf leads to
            // onDestroy, which repeats the cancel for anything still pending or running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for the worker thread;
        // onHandleIntent does nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
