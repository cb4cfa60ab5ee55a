/*
 * Runs the same checks against both playlist manager services through JUnit parameters. Each row
 * gives the service class, its literal action prefix and extra prefix, and accessors for its
 * static playlist and its status. Tests build explicit intents from those strings, run them
 * through Host and await the broadcast of a given name. The tests cover LOAD, EXPAND, SAVE, the
 * status queries and CANCEL, and they compare playlists field by field through describe. Loads
 * that must stay blocked read from a named pipe made with mkfifo, so those tests need a system
 * with that command.
 */
package com.velvevia.laguyelse.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Both playlist managers, run as Android runs them, through the same literal action and extra
 * names that their constants hold.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The run name is the action prefix, which tells the two managers apart in reports.
     */
    @Parameters(name = "{1}")
    public static List<Object[]> managers() {
        // Each row has six values in constructor order; the casts make the method references fit
        // Object slots.
        return Arrays.asList(
                new Object[] {Audioplayer_1586623388_ba194a1734_PlaylistManager.class,
                        "com.example.laguyelse.fulloffline.Audioplayer_1586623388_ba194a1734.PlaylistManager.",
                        "com.example.laguyelse.fulloffline.PlaylistManager.extra.",
                        (Supplier<Playlist>) Audioplayer_1586623388_ba194a1734_PlaylistManager::getSharedPlaylist,
                        (Consumer<Playlist>) Audioplayer_1586623388_ba194a1734_PlaylistManager::setSharedPlaylist,
                        (Function<ContextWrapper, Status>) Audioplayer_1586623388_ba194a1734_PlaylistManager::readStatus},
                new Object[] {Audioplayer_1586623387_c6a82c4a88_PlaylistManager.class,
                        "com.example.songs.fulloffline.Audioplayer_1586623387_c6a82c4a88.PlaylistManager.",
                        "com.example.songs.fulloffline.PlaylistManager.extra.",
                        (Supplier<Playlist>) Audioplayer_1586623387_c6a82c4a88_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1586623387_c6a82c4a88_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, Status>) Audioplayer_1586623387_c6a82c4a88_PlaylistManager::getStatus});
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final String extra;
    /**
     * Reads the manager's static playlist, which actions such as LOAD and EXPAND replace.
     */
    private final Supplier<Playlist> playlist;
    /**
     * Sets the static playlist directly, to give SAVE and EXPAND input or to clear it.
     */
    private final Consumer<Playlist> setPlaylist;
    private final Function<ContextWrapper, Status> status;
    private final Host host;

    public PlaylistManagerTest(final Class<? extends Service> manager, final String prefix, final String extra,
                               final Supplier<Playlist> playlist, final Consumer<Playlist> setPlaylist,
                               final Function<ContextWrapper, Status> status) {
        this.manager = manager;
        this.prefix = prefix;
        this.extra = extra;
        this.playlist = playlist;
        this.setPlaylist = setPlaylist;
        this.status = status;
        // Hears the five result broadcasts, all under prefix plus "broadcast.".
        host = new Host(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private Intent intent(final String action, final String fileName) {
        // The FILENAME extra may be null, as CANCEL passes.
        return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(extra + "FILENAME", fileName);
    }

    /**
     * Sends the intent to the manager and waits for the broadcast of that name.
     */
    private Intent send(final Intent intent, final String broadcast) {
        // Clearing first means await can only return a broadcast caused by this intent.
        host.heard.clear();
        host.start(intent);
        return host.await(broadcast);
    }

    private Status status() {
        return status.apply(host.app);
    }

    private static Playlist sample() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Songs");
        expander.description = "For the road";
        expander.image = "cover.png";
        expander.creator = "Ann";
        expander.location = "Here";
        return expander.expand(new String[] {"http://h/a.mp3", "http://h/b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"audio/mpeg", "audio/ogg"}).toPlaylist();
    }

    /**
     * Every field and every track of the playlist, for comparing two.
     */
    static String describe(final Playlist p) {
        // String.join writes "null" for null fields, so missing values still compare.
        final StringBuilder text = new StringBuilder(String.join("|", p.id, p.title, p.description, p.image, p.creator, p.location));
        for (final AudioItem track : p.tracks) {
            text.append(String.join(",", "\n", track.url, track.title, track.description, track.type));
        }
        return text.toString();
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        new Playlist.PlaylistLoader(sample()).save(host.app, "list.json");
        final Intent loaded = send(intent("LOAD", "list.json"), "PLAYLIST_LOADED");
        assertEquals("list.json", loaded.getStringExtra(extra + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(extra + "PLAYLIST_ID"));
        // A successful load leaves the status FRESH.
        assertEquals(Status.FRESH, status());
        assertEquals(describe(sample()), describe(playlist.get()));
    }

    @Test
    public void loadFailsOnMissingEmptyStaleOrForeignFiles() throws Exception {
        // A file that does not exist gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
        assertEquals("NOT_FOUND", send(intent("LOAD", "none.json"), "PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));
        assertEquals(Status.NOT_FOUND, status());

        // An empty file name is reported as an error, not as a playlist that was not loaded.
        assertEquals("ERROR_LOADING", send(intent("LOAD", ""), "ERROR").getStringExtra(extra + "STATUS"));

        new Playlist.PlaylistLoader(sample()).save(host.app, "old.json");
        // Backdates the file by 60 s so the 30 s maximum age below marks it STALE.
        assertTrue(host.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 60000));
        send(intent("LOAD", "old.json").putExtra(extra + "MAX_AGE_MILLISECS", 30000L), "PLAYLIST_NOT_LOADED");
        assertEquals(Status.STALE, status());

        // Mode 0 is MODE_PRIVATE. A JSON array is valid JSON but not a playlist object.
        try (OutputStream out = host.app.openFileOutput("foreign.json", 0)) {
            out.write("[\"not a playlist\"]".getBytes("UTF-8"));
        }
        send(intent("LOAD", "foreign.json"), "PLAYLIST_NOT_LOADED");
        // A rejected file leaves no playlist in place.
        assertNull(playlist.get());
    }

    private Intent expand(final String fileName) {
        // Points EXPAND at the track resource arrays that the player also uses.
        return intent("EXPAND", fileName)
                .putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    @Test
    public void expandsFromTheArraysAndSavesWhenAsked() throws Exception {
        // Expansion starts from this playlist. Its id, title, description, image, creator and
        // location survive, and its tracks are replaced by the three from the arrays.
        setPlaylist.accept(sample());
        send(expand("expanded.json").putExtra(extra + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED");
        // EXPANDED comes before SAVED, so it is still in heard when SAVED is awaited.
        assertEquals("p1", host.last("PLAYLIST_EXPANDED").getStringExtra(extra + "PLAYLIST_ID"));
        final String expanded = describe(playlist.get());
        assertEquals("p1|Songs|For the road|cover.png|Ann|Here"
                + "\n,https://example.com/audio/morning.mp3,Morning,A quiet start,audio/mpeg"
                + "\n,https://example.com/audio/river.mp3,River,Water and stones,audio/mpeg"
                + "\n,https://example.com/audio/night.mp3,Night,The last track,audio/mpeg", expanded);
        // The expanded playlist is also what AudioService.playlist holds.
        assertEquals(expanded, describe(AudioService.playlist));

        setPlaylist.accept(null);
        // Loading the saved file back gives the same playlist, proving SAVE_AFTER_EXPANDING wrote
        // it.
        send(intent("LOAD", "expanded.json"), "PLAYLIST_LOADED");
        assertEquals(expanded, describe(playlist.get()));

        setPlaylist.accept(null);
        // With no playlist to expand, EXPAND ends in ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", send(expand("x.json"), "ERROR").getStringExtra(extra + "STATUS"));
    }

    @Test
    public void savesTheSharedPlaylistOrReportsWhyNot() throws Exception {
        setPlaylist.accept(sample());
        assertEquals("saved.json", send(intent("SAVE", "saved.json"), "PLAYLIST_SAVED").getStringExtra(extra + "FILENAME"));
        // Reads the file back through the loader, independently of the manager.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "saved.json");
        assertEquals(describe(sample()), describe(loader.createPlaylist(host.app)));

        // An empty file name and a missing playlist both end in ERROR_SAVING.
        assertEquals("ERROR_SAVING", send(intent("SAVE", ""), "ERROR").getStringExtra(extra + "STATUS"));
        setPlaylist.accept(null);
        assertEquals("ERROR_SAVING", send(intent("SAVE", "saved.json"), "ERROR").getStringExtra(extra + "STATUS"));
    }

    private boolean query(final String name) throws Exception {
        // Calls the static query of that name on whichever manager class this run uses; the null
        // target works because the method is static.
        return (Boolean) manager.getDeclaredMethod(name, ContextWrapper.class).invoke(null, host.app);
    }

    /**
     * Starts a LOAD of a named pipe, which holds the manager's worker in the load until the test
     * writes the playlist into the pipe.
     */
    private File blockedLoad() throws Exception {
        final File pipe = host.app.getFileStreamPath("pipe.json");
        // mkfifo must exit with 0. Opening a FIFO for reading blocks until a writer opens it,
        // which holds the load.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.start(intent("LOAD", "pipe.json").putExtra(extra + "MAX_AGE_MILLISECS", 0L));
        // Returns only once the worker has marked the load as LOADING.
        host.until(() -> status() == Status.LOADING);
        return pipe;
    }

    private static void release(final File pipe) throws Exception {
        // Opening the pipe for writing unblocks the reader, and closing it gives end of file, so
        // the load finishes with a playlist of id p and no tracks.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write("{\"id\": \"p\", \"tracks\": []}".getBytes("UTF-8"));
        }
    }

    @Test
    public void statusQueriesAnswerFromWhatTheServiceWrote() throws Exception {
        final File pipe = blockedLoad();
        // While a load is blocked, only the loading-or-expanding query is true.
        assertTrue(query("isLoadingOrExpanding"));
        assertFalse(query("isExpanding"));
        assertFalse(query("isSavingOrExpanding"));
        release(pipe);
        host.await("PLAYLIST_LOADED");
        // Once loaded, the status no longer reports loading.
        assertFalse(query("isLoadingOrExpanding"));

        setPlaylist.accept(sample());
        send(intent("SAVE", "saved.json"), "PLAYLIST_SAVED");
        // A finished save leaves the saving query false.
        assertFalse(query("isSavingOrExpanding"));
    }

    @Test
    public void cancelStopsTheServiceAndEndsTheLoadAndExpansionUnderWay() throws Exception {
        final File pipe = blockedLoad();
        // Gives the expansion below a playlist to work on while the load stays blocked.
        setPlaylist.accept(sample());
        host.start(expand(""));
        // CANCEL carries no file name.
        host.start(intent("CANCEL", null));
        // The cancel must call stopSelf on the service instance.
        assertTrue(shadowOf(host.service(manager)).isStoppedBySelf());
        // The blocked load can only notice the cancel once its read returns.
        release(pipe);
        // Two broadcasts are expected: the cancelled load first, then the cancelled expansion.
        host.until(() -> host.heard.size() >= 2);
        assertEquals("CANCELLED_LOADING", host.heard.get(0).getStringExtra(extra + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", host.heard.get(1).getStringExtra(extra + "STATUS"));
        // The title is still the sample's, so the piped playlist from the cancelled load was not
        // put in place.
        assertEquals("Songs", playlist.get().title);
    }
}
