/*
 * Launches the player activity that the manifest names, with Host running AudioCacheService and
 * the services the activity starts. start returns the track titles that the grid shows. The tests
 * cover a first start that builds the list from resource arrays and saves it, then a second start
 * that reads the file. They also cover tapping a track, which downloads it and shows its picture
 * or an error, and long-pressing it, which shows track info or a toast. Media reading is scripted
 * through ShadowMediaMetadataRetriever, keyed by URL or by cached path. Only tests that serve
 * tracks create an AudioServer.
 */
package com.velvevia.laguyelse.fulloffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The player's playlist broadcasts are the action prefix followed by "broadcast." and a name.
     */
    private static final String PREFIX = Audioplayer_1586623388_ba194a1734_PlaylistManager.getActionPrefix() + "broadcast.";

    /**
     * Hears only the playlist loaded and saved broadcasts.
     */
    private final Host host = new Host(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_SAVED");
    private AudioServer server;
    private Audioplayer_1586623388_ba194a1734 player;
    private RecyclerView grid;

    @After
    public void stopServer() {
        // Null in tests that never served tracks.
        if (server != null) {
            server.close();
        }
    }

    /**
     * Starts the launcher activity that the manifest names, as Android does, with its services run by the host, and returns the
     * titles that its grid shows once it shows any.
     */
    private List<String> start() {
        // Creating the cache service first registers its binder, so the activity's bindService
        // connects during setup.
        host.service(AudioCacheService.class);
        final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The cast requires the launcher activity to be this player class.
        player = (Audioplayer_1586623388_ba194a1734) Robolectric.buildActivity(
                host.classOf(launch).asSubclass(Activity.class), launch).setup().get();
        grid = player.findViewById(R.id.track_grid);
        final List<String> titles = new ArrayList<>();
        // The titles are rebuilt on every pass, so the list returned is the grid as it stood when
        // it first had children.
        host.until(() -> {
            titles.clear();
            for (int i = 0; i < grid.getChildCount(); i++) {
                // Each grid child is expected to be a TextView holding the title.
                titles.add(((TextView) grid.getChildAt(i)).getText().toString());
            }
            return !titles.isEmpty();
        });
        return titles;
    }

    /**
     * The README's start command: prints what the first start shows.
     */
    @Test
    public void firstStartShowsTheArraysAndSavesThemSecondStartLoadsTheFile() {
        final List<String> first = start();
        System.out.println("Player shows: " + first);
        // These three titles come from the resource arrays on a start with no saved file.
        assertEquals(List.of("Morning", "River", "Night"), first);
        host.await("PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath(Audioplayer_1586623388_ba194a1734.PLAYLIST_FILE).exists());

        // Clearing the static playlist makes the second start read PLAYLIST_FILE instead of
        // reusing the one in memory.
        Audioplayer_1586623388_ba194a1734_PlaylistManager.setSharedPlaylist(null);
        assertEquals(first, start());
        // The loaded broadcast names the file that was read.
        assertEquals(Audioplayer_1586623388_ba194a1734.PLAYLIST_FILE,
                host.await("PLAYLIST_LOADED").getStringExtra("com.example.laguyelse.fulloffline.PlaylistManager.extra.FILENAME"));
    }

    /**
     * Starts the player on a playlist file of two tracks on the local server.
     */
    private void startOnServedTracks() throws Exception {
        server = new AudioServer();
        // Writes a two-track playlist pointing at the local server into PLAYLIST_FILE before
        // launch. Descriptions and types are empty arrays.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("served", "Served")
                .expand(new String[] {server.url + "a.mp3", server.url + "b.mp3"}, new String[] {"A", "B"},
                        new String[0], new String[0]).toPlaylist())
                .save(host.app, Audioplayer_1586623388_ba194a1734.PLAYLIST_FILE);
        // Titles A and B confirm that the player started from this file rather than from the
        // arrays.
        assertEquals(List.of("A", "B"), start());
    }

    @Test
    public void tappingATrackDownloadsItAndShowsItsPictureOrWhyNot() throws Exception {
        startOnServedTracks();
        final Bitmap frame = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // A 3 by 2 frame registered for a.mp3's URL; its width of 3 identifies it on screen.
        ShadowMediaMetadataRetriever.addFrame(server.url + "a.mp3", 1, frame);
        final ImageView picture = player.findViewById(R.id.track_picture);
        final AudioCacheService cache = host.cacheService();

        // Tapping the first track must both cache the file and show a picture.
        grid.getChildAt(0).performClick();
        host.until(() -> cache.isDownloaded(server.url + "a.mp3") && picture.getDrawable() != null);
        assertEquals(3, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertArrayEquals(AudioServer.AUDIO, Files.readAllBytes(new File(cache.getPath(server.url + "a.mp3")).toPath()));
        assertNull(player.imageErrorMessage);

        // b.mp3 has no registered frame, which gives the no-picture message.
        grid.getChildAt(1).performClick();
        host.until(() -> player.imageErrorMessage != null);
        assertEquals("This track has no picture", player.imageErrorMessage);

        // Makes reading the cached file of a.mp3 throw, so the next tap on it must report that the
        // picture could not be read.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(cache.getPath(server.url + "a.mp3")), new IllegalArgumentException());
        grid.getChildAt(0).performClick();
        host.until(() -> "Unable to read this track's picture".equals(player.imageErrorMessage));
    }

    /**
     * Long-presses the first track and returns the text of the track info dialog once it shows.
     */
    private String trackInfo() {
        grid.getChildAt(0).performLongClick();
        // ProgressDialog extends AlertDialog, so it is excluded to skip a loading dialog;
        // isShowing skips a dismissed earlier one.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void longPressShowsTheTrackInfoOrSaysItCannot() throws Exception {
        startOnServedTracks();
        final AudioCacheService cache = host.cacheService();
        cache.download(server.url + "a.mp3");
        host.until(() -> cache.isDownloaded(server.url + "a.mp3"));
        // With no metadata registered, artist, album, year and comment are empty and the title
        // comes from the playlist.
        assertEquals("Title: A\nArtist: \nAlbum: \nYear: \nComment: \nURL: " + server.url + "a.mp3", trackInfo());
        // Dismissing makes the next wait require a newly shown dialog, not this one.
        ShadowDialog.getLatestDialog().dismiss();

        final String path = cache.getPath(server.url + "a.mp3");
        // Metadata is keyed by the cached file's path, so it applies to reads of the downloaded
        // copy.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Road");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        assertEquals("Title: A\nArtist: Ann\nAlbum: Road\nYear: 2020\nComment: \nURL: " + server.url + "a.mp3", trackInfo());
        assertTrue(player.showingTrackInfo);

        // b.mp3 was never downloaded; an exception registered for its URL makes its long-press
        // fail, which must end in a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url + "b.mp3"), new IllegalArgumentException());
        grid.getChildAt(1).performLongClick();
        host.until(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }
}
