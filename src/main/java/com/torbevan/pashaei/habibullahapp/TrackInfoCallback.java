package com.torbevan.pashaei.habibullahapp;

/**
 * Handed the tags of a track's file, or null when it has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
