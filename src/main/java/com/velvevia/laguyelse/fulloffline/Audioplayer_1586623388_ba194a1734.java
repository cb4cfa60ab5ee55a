/*
 * Starts and binds AudioCacheService, then asks the playlist manager to load the saved playlist.
 * The answer comes back as a local broadcast to PlaylistReceiver, which either fills the grid or,
 * on a first start, has the manager build and save the playlist from the resource arrays. Taps and
 * long presses on grid cells reach onTrackTapped and showTrackInfo. Track info is read on a pool
 * thread and handed back to the UI thread, where one of the nested listeners fills the track
 * fields, rebuilds trackInfoText and shows dialog 2.
 */
package com.velvevia.laguyelse.fulloffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * The player: a picture of the current track above a grid of the playlist's tracks. It loads its
 * playlist through Audioplayer_1586623388_ba194a1734_PlaylistManager (built from the track arrays
 * on the first start), and caches tracks through AudioCacheService. A tap downloads a track and
 * shows its picture; a long press shows its track info.
 */
public class Audioplayer_1586623388_ba194a1734 extends Activity implements ServiceConnection {

    /**
     * The player's playlist file and audio cache file, in the app's private files.
     */
    static final String PLAYLIST_FILE = "player_playlist.json";
    static final String CACHE_FILE = "player_cache.json";
    /**
     * The id given to the PlaylistExpander that builds the playlist on a first start.
     */
    private static final String PLAYLIST_ID = "player";

    /**
     * Set by CompositeImageListener for codes -3 and -1, and cleared on each tap so that a message
     * from an earlier track does not carry over.
     */
    String imageErrorMessage;
    /**
     * These six fields are filled by the track info listeners and turned into trackInfoText by
     * updateTrackInfo.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    /**
     * True once a track info dialog has been prepared; resetTrackInfo clears it.
     */
    boolean showingTrackInfo;
    /**
     * Dialog 2's text, made by updateTrackInfo from the track fields.
     */
    private String trackInfoText = "";

    private ImageView picture;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use checks it
     * first.
     */
    private AudioCacheController cache;
    /**
     * Empty until a playlist broadcast arrives, so the grid starts with no cells.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        picture = findViewById(R.id.track_picture);
        final RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        // All three playlist broadcasts share the manager's action prefix.
        final String prefix = Audioplayer_1586623388_ba194a1734_PlaylistManager.getActionPrefix();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // The filter has CATEGORY_DEFAULT, so it matches broadcasts that carry that category as
        // well as those that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the load's answer cannot be missed; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started as well as bound, so the cache outlives this screen.
        startService(new Intent("com.example.laguyelse.fulloffline.AudioCache.action.START", null, this, AudioCacheService.class));
        // Binding supplies the AudioCacheController used for downloads and lookups, and it arrives
        // in onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
        // The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and playlistReceiver handles it.
        startService(Audioplayer_1586623388_ba194a1734_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // The receiver and binding set up in onCreate are released here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        // The service's binder is a ServiceBinder. The cache file is chosen at once, before any
        // tap can download into it.
        cache = ((ServiceBinder<AudioCacheController>) binder).getService();
        cache.selectCache(CACHE_FILE);
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        cache = null;
    }

    /**
     * The track's cached copy when it is downloaded, else its URL.
     */
    private String trackSource(final AudioItem item) {
        // A downloaded track is read from its file in the Music folder; any other track is read
        // from its URL.
        return cache != null && cache.isDownloaded(item.url) ? cache.getPath(item.url) : item.url;
    }

    void onTrackTapped(final AudioItem item) {
        if (cache != null) {
            // The download result is not used; the picture loads from the URL until a copy exists.
            cache.download(item.url);
        }
        imageErrorMessage = null;
        // The source is chosen after download() is called, so a track downloaded earlier loads
        // from its file.
        new CompositeImageLoader(this, new CompositeImageListener(this, item)).execute(trackSource(item));
    }

    void onCompositeImageLoaded(final AudioItem item, final CompositeImage image) {
        // Only the bitmap is used; the item is not.
        picture.setImageBitmap(image.bitmap);
    }

    /**
     * Reads the track's tags off the main thread while dialog 3 shows. Without a cached copy and
     * without a network, dialog 2 shows what the playlist knows instead.
     */
    void showTrackInfo(final AudioItem item) {
        final boolean cached = cache != null && cache.isDownloaded(item.url);
        // When a cached copy exists, the tags are read from the file even without a network.
        if (!cached && !NetworkUtils.isAvailable()) {
            new TrackInfoWithoutTags(this, item).run();
            return;
        }
        // This is the progress dialog, and whichever listener runs next removes it.
        showDialog(3);
        // Worked out on the UI thread, where cache is used, before the work is handed to the pool.
        final String source = trackSource(item);
        final TrackInfoListener listener = new TrackInfoFoundListener(this, item);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                final TrackInfo info = TrackInfo.read(source);
                // Passed back to the UI thread because the listeners change dialogs and fields.
                runOnUiThread(() -> listener.onTrackInfo(info));
            } catch (RuntimeException e) {
                // A runtime failure while reading only removes the progress dialog and shows a
                // toast.
                runOnUiThread(new TrackInfoFailed(this));
            }
        });
    }

    void resetTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = "";
        trackUrl = "";
        // The text is emptied too, so a dialog built before updateTrackInfo runs shows nothing
        // from an earlier track.
        trackInfoText = "";
        showingTrackInfo = false;
    }

    void updateTrackInfo() {
        // text turns nulls into "", because formatting a null argument would print "null"; a track
        // with no artist tag shows an empty value instead.
        trackInfoText = getString(R.string.track_info_text, text(trackTitle), text(trackArtist), text(trackAlbum),
                text(trackYear), text(trackComment), text(trackUrl));
    }

    private static String text(final String value) {
        return value != null ? value : "";
    }

    /**
     * Drops the last dialog 2, so that the next showDialog(2) makes it from trackInfoText.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // The message is fixed when the dialog is built, which is why prepareTrackInfoDialog drops
        // the old one before each showing.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            // No amount of progress is known while the tags are read.
            progress.setIndeterminate(true);
            return progress;
        }
        // Any other id falls through to Activity's own handling.
        return super.onCreateDialog(id);
    }

    /**
     * A loaded or expanded playlist fills the grid. When there is none to load, the playlist is
     * built from the track arrays and saved, so later starts load it.
     */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String prefix = Audioplayer_1586623388_ba194a1734_PlaylistManager.getActionPrefix();
            // This is the first start: there is no saved playlist, so one is built from the four
            // track arrays.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // A playlist built from PLAYLIST_ID and the app name becomes the shared one before
                // EXPAND runs.
                Audioplayer_1586623388_ba194a1734_PlaylistManager.setSharedPlaylist(
                        new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).toPlaylist());
                final Intent expand = new Intent(prefix + "action.EXPAND", null, context,
                        Audioplayer_1586623388_ba194a1734_PlaylistManager.class);
                // These are the resource ids of the four arrays the tracks are built from.
                expand.putExtra(Audioplayer_1586623388_ba194a1734_PlaylistManager.EXTRA_PARAM_FILES_RES_ID, R.array.track_files);
                expand.putExtra(Audioplayer_1586623388_ba194a1734_PlaylistManager.EXTRA_PARAM_TITLES_RES_ID, R.array.track_titles);
                expand.putExtra(Audioplayer_1586623388_ba194a1734_PlaylistManager.EXTRA_PARAM_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
                expand.putExtra(Audioplayer_1586623388_ba194a1734_PlaylistManager.EXTRA_PARAM_TRACK_TYPES_RES_ID, R.array.track_types);
                // The playlist is saved to PLAYLIST_FILE after expanding, so the next start's load
                // finds it and skips this branch.
                expand.putExtra(Audioplayer_1586623388_ba194a1734_PlaylistManager.EXTRA_PARAM_SAVE_AFTER_EXPANDING, true);
                expand.putExtra(Audioplayer_1586623388_ba194a1734_PlaylistManager.EXTRA_PARAM_FILENAME, PLAYLIST_FILE);
                startService(expand);
                // The grid is not updated yet; it fills when PLAYLIST_EXPANDED arrives.
                return;
            }
            // LOADED and EXPANDED both just read the manager's shared playlist; a null playlist
            // leaves the grid as it is.
            final Playlist playlist = Audioplayer_1586623388_ba194a1734_PlaylistManager.getSharedPlaylist();
            if (playlist != null) {
                // The grid uses the playlist's own list of tracks.
                tracks = playlist.tracks;
                adapter.notifyDataSetChanged();
            }
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Each cell is a bare TextView that holds the title.
            return new TrackHolder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, final int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // The listeners are set on every bind and capture this position's item, so a recycled
            // cell acts on the track it now shows.
            holder.title.setOnClickListener(view -> onTrackTapped(item));
            holder.title.setOnLongClickListener(view -> {
                showTrackInfo(item);
                // Returning true consumes the long press, so the tap handler does not also run.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(final TextView title) {
            super(title);
            this.title = title;
        }
    }

    /**
     * Sends composite image results for one audio item back to the player.
     */
    static final class CompositeImageListener implements CompositeImageLoader.Listener {

        /**
         * Holds the activity so that results can be passed to it.
         */
        final Audioplayer_1586623388_ba194a1734 outer;

        final AudioItem audioItem;

        CompositeImageListener(
                Audioplayer_1586623388_ba194a1734 audioplayer,
                AudioItem audioItem)
        {
            this.outer = audioplayer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onImageLoaded(CompositeImage compositeImage)
        {
            outer.onCompositeImageLoaded(audioItem, compositeImage);
        }

        @Override
        public final void onMessage(String message, int code)
        {
            // Only the messages for codes -3 and -1 are kept
            if(code == -3 || code == -1)
            {
                // Other codes are ignored. A later -3 or -1 message overwrites an earlier one.
                outer.imageErrorMessage = message;
                return;
            }
        }
    }

    /**
     * When the track info lookup for one item finishes, fills the player's track fields and shows
     * dialog 2.
     */
    static final class TrackInfoFoundListener implements
            TrackInfoListener {

        final Audioplayer_1586623388_ba194a1734 outer;

        final AudioItem audioItem;

        TrackInfoFoundListener(
                Audioplayer_1586623388_ba194a1734 audioplayer,
                AudioItem audioItem)
        {
            this.outer = audioplayer;
            this.audioItem = audioItem;
        }
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Removes the progress dialog from showTrackInfo before dialog 2 shows.
            outer.removeDialog(3);
            // Starts from empty fields so nothing from the last track remains; the title then
            // comes from the item, not from the tags.
            outer.resetTrackInfo();
            outer.trackTitle = audioItem.title;

            // A null result still shows the dialog, with empty artist, album and year and the title
            // and URL taken from the item.
            if(trackInfo != null)
            {
                outer.trackArtist = trackInfo.artist;
                outer.trackAlbum = trackInfo.album;
                outer.trackYear = trackInfo.year;
            } else
            {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackYear = "";
            }
            // The comment is always left empty, whatever the tags hold.
            outer.trackComment = "";
            outer.trackUrl = audioItem.url;

            // This must run before showDialog(2), which builds the dialog from trackInfoText.
            outer.updateTrackInfo();

            // All fields are set before prepareTrackInfoDialog and showDialog run, so the dialog sees
            // them.
            outer.showingTrackInfo = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);

        }

    }

    /**
     * Shows the track info dialog using only the item's title and URL, with artist, album, year and
     * comment left empty.
     */
    static final class TrackInfoWithoutTags implements Runnable {

        final Audioplayer_1586623388_ba194a1734 outer;

        final AudioItem audioItem;

        TrackInfoWithoutTags (
                Audioplayer_1586623388_ba194a1734 audioplayer,
                AudioItem audioItem) {

            this.outer = audioplayer;
            this.audioItem = audioItem;
        }
        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.resetTrackInfo();
            // Dropping dialog 2 can come before the fields are set, because the dialog is built
            // only at showDialog(2) below, after updateTrackInfo.
            outer.prepareTrackInfoDialog();
            outer.trackTitle = audioItem.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
            outer.trackComment = "";
            outer.trackUrl = audioItem.url;

            outer.updateTrackInfo();

            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

    }

    /**
     * Runs when track info cannot be obtained. It removes dialog 3 and shows a long toast.
     */
    static final class TrackInfoFailed implements Runnable
    {

        final Audioplayer_1586623388_ba194a1734 outer;

        TrackInfoFailed(
                Audioplayer_1586623388_ba194a1734 audioplayer)
        {
            this.outer = audioplayer;
        }

        @Override
        public final void run()
        {
            // The track fields and showingTrackInfo are left untouched on failure.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
