/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * choosing the work from the intent action, and reports each outcome through local broadcasts. A
 * load reads a named file through a Playlist.PlaylistLoader, checks the file's age, and on success
 * stores the result in the static sharedPlaylist. An expand builds a new playlist from
 * sharedPlaylist plus four string-array resources, replaces sharedPlaylist with it, and can then
 * save it; a save writes sharedPlaylist to a file. Every step records a Status both in the
 * volatile field and in private shared preferences, so other components can query progress through
 * the static status helpers. A cancel intent is handled in onStartCommand, before queuing, by
 * flagging the current loader and expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1586623388_ba194a1734_PlaylistManager extends IntentService {

    /**
     * Each action and broadcast string below begins with this text, and getActionPrefix exposes it
     * so callers can match them by prefix.
     */
    private static final String ACTION_PREFIX = "com.example.laguyelse.fulloffline.Audioplayer_1586623388_ba194a1734.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the last Status; writeStatus and readStatus
     * both open it by this name.
     */
    private static final String STATE_PREFS = "com.example.laguyelse.fulloffline.Audioplayer_1586623388_ba194a1734.PlaylistManager";

    // Actions dispatched to the service
    private static final String ACTION_LOAD = "com.example.laguyelse.fulloffline.Audioplayer_1586623388_ba194a1734.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.laguyelse.fulloffline.Audioplayer_1586623388_ba194a1734.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.laguyelse.fulloffline.Audioplayer_1586623388_ba194a1734.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand so it takes effect while an earlier intent is still running;
     * onHandleIntent does nothing with it.
     */
    private static final String ACTION_CANCEL = "com.example.laguyelse.fulloffline.Audioplayer_1586623388_ba194a1734.PlaylistManager.action.CANCEL";

    // Request status broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.laguyelse.fulloffline.Audioplayer_1586623388_ba194a1734.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finished without cancellation but produced no playlist, for example a stale
     * or missing file, with the status name attached.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.laguyelse.fulloffline.Audioplayer_1586623388_ba194a1734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.laguyelse.fulloffline.Audioplayer_1586623388_ba194a1734.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.laguyelse.fulloffline.Audioplayer_1586623388_ba194a1734.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.laguyelse.fulloffline.Audioplayer_1586623388_ba194a1734.PlaylistManager.broadcast.ERROR";

    // Parameters for ACTION_LOAD
    static final String EXTRA_PARAM_FILENAME = "com.example.laguyelse.fulloffline.PlaylistManager.extra.FILENAME";
    /**
     * Maximum allowed file age for a load; zero or less turns the age check off, and an intent
     * without this extra gets the 24-hour default.
     */
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.example.laguyelse.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final long EXTRA_PARAM_MAX_AGE_DISABLED = 0L;
    /**
     * 1000 × 3600 × 24 = 86,400,000 ms; the first operand is a long, so the product is computed in
     * long arithmetic.
     */
    private static final long EXTRA_PARAM_MAX_AGE_DEFAULT = 1000L * 3600L * 24L; // 24 hours

    /**
     * Static so it outlives any one service instance; loads, expands and setSharedPlaylist write
     * it, expand and save read it, and no lock guards it.
     */
    static private Playlist sharedPlaylist = null;
    // Parameters for ACTION_EXPAND
    static final String EXTRA_PARAM_FILES_RES_ID = "com.example.laguyelse.fulloffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_PARAM_TITLES_RES_ID = "com.example.laguyelse.fulloffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.example.laguyelse.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.example.laguyelse.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honored only when the filename extra is not the empty string; with a null filename it still
     * passes, and savePlaylist then reports ERROR_SAVING.
     */
    static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.example.laguyelse.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Parameters for BROADCAST
    static final String EXTRA_BROADCAST_PARAM_STATUS = "com.example.laguyelse.fulloffline.PlaylistManager.extra.STATUS";
    /**
     * Uses the same key string as EXTRA_PARAM_FILENAME.
     */
    private static final String EXTRA_BROADCAST_PARAM_FILENAME = "com.example.laguyelse.fulloffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_BROADCAST_PARAM_PLAYLIST_ID = "com.example.laguyelse.fulloffline.PlaylistManager.extra.PLAYLIST_ID";

    static final private String STATUS_PREF_KEY = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile Status status = Status.UNKNOWN;
    /**
     * Replaced on every load and save, and read from the main thread so a cancel or destroy can
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by the cancel action and never cleared here, so every later load or expand in this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1586623388_ba194a1734_PlaylistManager() {
        // The name given to super labels the worker thread.
        super("Audioplayer_1586623388_ba194a1734_PlaylistManager");
    }

    /**
     * Builds an explicit load intent; the max age is set to the disabled value 0, so a load
     * started this way accepts the file however old it is.
     */
    static Intent createLoadIntent(final Context ctx, final String playlistFilename) {


        Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1586623388_ba194a1734_PlaylistManager.class);
        i.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
        i.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, EXTRA_PARAM_MAX_AGE_DISABLED);

        return i;
    }

    /**
     * Lets other code seed the playlist that expand and save work on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // During a save the loader field holds the saving loader, so it is left alone; otherwise a
        // running or pending load is cancelled by writing its state directly.
        if ((status != Status.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a cancel reaches the current
        // loader or expander at once instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The intent is still handed to super, and if it reaches onHandleIntent the cancel branch
        // there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so the status helpers report
                // a load even for a request that fails at once.
                setStatus(Status.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, EXTRA_PARAM_MAX_AGE_DEFAULT);
                if ((playlistFilename != null) && !"".equals(playlistFilename)) {

                    // Load playlist. Cancellation handling is delegated down the line.
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);

                    // Dispatch broadcast if necessary
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // A playlist already read is dropped in this case, and the cancellation
                        // goes out through the error broadcast with the filename.
                        setStatus(Status.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // sharedPlaylist is replaced before the broadcast is sent, so
                                // receivers can fetch the new playlist with getSharedPlaylist; the
                                // broadcast carries the filename and the playlist id.
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_BROADCAST_PARAM_FILENAME, playlistFilename);
                                broadcast.putExtra(EXTRA_BROADCAST_PARAM_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The attached status is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING, or still LOADING if the loader failed without
                            // throwing.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_BROADCAST_PARAM_STATUS, status.name());
                            broadcast.putExtra(EXTRA_BROADCAST_PARAM_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(Status.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(Status.EXPANDING);
                // Takes a local copy of the static field so a concurrent setSharedPlaylist cannot
                // change the source partway through.
                final Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The caller must supply all four resource ids; a missing extra reads as 0,
                    // which getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    final boolean saveAfterExpanding = (!"".equals(playlistFilename)) ? intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false) : false;

                    // Expand playlist. Cancellation handling is delegated down the line.
                    Playlist expanded = null;
                    // A cancel that arrived before expansion started is reported without touching
                    // any resources.
                    if (cancelled) {
                        setStatus(Status.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // mid-expansion; the source playlist's metadata is copied onto it, and
                            // the four arrays are passed in the order files, titles, descriptions,
                            // track types.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.creator = playlist.creator;
                                expander.location = playlist.location;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // Dispatch broadcast if necessary
                    if ((expander != null) && expander.isCancelled()) {
                        // Cancellation is checked after expansion, so any partial result is
                        // dropped.
                        setStatus(Status.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            // Order: status EXPANDED, AudioService notified, sharedPlaylist
                            // replaced and broadcast, then the optional save. A failed save
                            // therefore sends its own error broadcast after the expanded broadcast
                            // has already gone out.
                            setStatus(Status.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = expanded;
                                broadcast.putExtra(EXTRA_BROADCAST_PARAM_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, playlistFilename);
                            }
                        } else {
                            // expanded stays null here when getResources returned null.
                            setStatus(Status.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no shared playlist there is nothing to expand, and the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(Status.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds now; savePlaylist reports ERROR_SAVING if it
                // is null or the filename is missing.
                setStatus(Status.SAVING);
                final Playlist p = sharedPlaylist;
                final String playlistFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                savePlaylist(p, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    /**
     * Handle action ACTION_LOAD: load a playlist.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The time is taken before loading, so time spent reading is not counted in the
                // file's age.
                final long now = System.currentTimeMillis();

                loader.load(this, playlistFileName);
                // A cancelled load, or one that failed without throwing, leaves the status
                // unchanged and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.lastModified;
                    // Example: with the 86,400,000 ms default, a file modified 25 hours earlier
                    // has age 90,000,000 and is STALE, so null is returned; a negative age also
                    // counts as stale unless maxAgeMillis is 0 or less.
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(Status.FRESH);
                        // AudioService is told only about fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(Status.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(Status.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(Status.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String playlistFileName) {

        // Stays false on a null playlist, a null or empty name, or an IOException, and any of
        // these leads to ERROR_SAVING and an error broadcast.
        boolean saved = false;

        if (playlist != null) {
            if ((playlistFileName != null) && !"".equals(playlistFileName)) {
                setStatus(Status.SAVING);
                // The loader field now holds a saving loader wrapped around the playlist, which is
                // why onDestroy leaves the loader alone while the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, playlistFileName);
                    setStatus(Status.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(playlistFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(Status.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Keeps the in-memory status and the persisted copy in step; each change writes to preferences
     * on the calling thread.
     */
    private void setStatus(Status newStatus) {
        status = newStatus;
        writeStatus(STATUS_PREF_KEY, newStatus);
    }

    private void writeStatus(String prefKey, Status status) {
        SharedPreferences prefs = getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus called
                // elsewhere in the process sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string must match a Status constant
     * name or valueOf throws IllegalArgumentException.
     */
    static Status readStatus(final ContextWrapper context) {
        Status status = Status.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                status = Status.valueOf(prefs.getString(STATUS_PREF_KEY, Status.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Reads only the persisted status, so any component with a context can call it without binding
     * to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        Status status = readStatus(context);
        return (status == Status.LOADING || status == Status.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        Status status = readStatus(context);
        return (status == Status.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        Status status = readStatus(context);
        return (status == Status.SAVING || status == Status.EXPANDING);
    }

    private void broadcastPlaylistSaved(final String playlistFilename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BROADCAST_PARAM_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The current status name is always included, but the filename and id only when non-null, so
     * receivers must allow for either extra being absent.
     */
    private void broadcastError(final String playlistFilename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BROADCAST_PARAM_STATUS, status.name());
        if (playlistFilename != null) {
            broadcast.putExtra(EXTRA_BROADCAST_PARAM_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_BROADCAST_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the last playlist stored by a load, an expand or setSharedPlaylist, or null if none
     * has been stored.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Callers can use this to match the action and broadcast strings by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
