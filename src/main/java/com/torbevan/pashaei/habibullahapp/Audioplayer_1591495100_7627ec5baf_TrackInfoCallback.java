/*
 * Handles the arrival of track info for one item. After dialog 3 is removed and
 * cancelTrackInfoTimeout is called, it fills dialog 2's fields from the item and from trackInfo,
 * composes the text and sets infoLoaded.
 */
package com.torbevan.pashaei.habibullahapp;

final class Audioplayer_1591495100_7627ec5baf_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1591495100_7627ec5baf outer;
    final AudioItem item;

    Audioplayer_1591495100_7627ec5baf_TrackInfoCallback(Audioplayer_1591495100_7627ec5baf outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
        outer.infoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier item do not
        // remain.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.composeInfoText();
        outer.infoLoaded = true;
        // Removing dialog 2 before showing it again makes the activity build a new dialog with the
        // fresh text instead of reusing the old one.
        outer.removeDialog(2);
        outer.showDialog(2);
    }
}
