package com.torbevan.pashaei.habibullahapp;

/**
 * What AudioService plays: the path or URL to play from, for the track at location.
 */
public class MediaSource {
    public final String location;
    public final String path;

    public MediaSource(String location, String path) {
        this.location = location;
        this.path = path;
    }
}
