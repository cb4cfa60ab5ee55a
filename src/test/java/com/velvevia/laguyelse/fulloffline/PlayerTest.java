package com.velvevia.laguyelse.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final String PREFIX = Audioplayer_1586623388_ba194a1734_PlaylistManager.getActionPrefix() + "broadcast.";

    private final Host host = new Host(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_SAVED");

    /**
     * Starts the player as Android does, with its services run by the host, and returns the
     * titles that its grid shows once it shows any.
     */
    private List<String> start() {
        host.service(AudioCacheService.class);
        final Audioplayer_1586623388_ba194a1734 player =
                Robolectric.buildActivity(Audioplayer_1586623388_ba194a1734.class).setup().get();
        final RecyclerView grid = player.findViewById(R.id.track_grid);
        final List<String> titles = new ArrayList<>();
        host.until(() -> {
            titles.clear();
            for (int i = 0; i < grid.getChildCount(); i++) {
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
        assertEquals(List.of("Morning", "River", "Night"), first);
        host.await("PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath(Audioplayer_1586623388_ba194a1734.PLAYLIST_FILE).exists());

        Audioplayer_1586623388_ba194a1734_PlaylistManager.setSharedPlaylist(null);
        assertEquals(first, start());
        assertEquals(Audioplayer_1586623388_ba194a1734.PLAYLIST_FILE,
                host.await("PLAYLIST_LOADED").getStringExtra("com.example.laguyelse.fulloffline.PlaylistManager.extra.FILENAME"));
    }
}
