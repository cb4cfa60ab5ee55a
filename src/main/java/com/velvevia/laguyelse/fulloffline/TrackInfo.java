package com.velvevia.laguyelse.fulloffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's artist, album and year, as its tags give them; a tag the track lacks is null.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the track at source, a file path or an http(s) URL. A track that can't
     * be opened throws a RuntimeException.
     */
    static TrackInfo read(final String source) {
        final MediaMetadataRetriever retriever = open(source);
        try {
            return new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            release(retriever);
        }
    }

    /**
     * A retriever on the track at source: a URL is opened with (empty) request headers, anything
     * else as a file path.
     */
    static MediaMetadataRetriever open(final String source) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
        } catch (RuntimeException e) {
            release(retriever);
            throw e;
        }
        return retriever;
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }
}
