package com.torbevan.pashaei.habibullahapp;

/**
 * One track of a playlist: location is the track's URL, type its track type.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String location;
    public final String type;

    public AudioItem(String title, String description, String location, String type) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.type = type;
    }
}
