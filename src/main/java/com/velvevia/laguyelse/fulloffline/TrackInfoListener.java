package com.velvevia.laguyelse.fulloffline;

/**
 * Receives, on the main thread, the track info read for one track.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
