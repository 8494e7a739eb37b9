/*
 * Fallback that fills dialog 2 from the item alone. Title and description come from the item, and
 * artist, album, year and comment are blanked before dialog 2 is shown.
 */
package com.torbevan.pashaei.habibullahapp;

final class Audioplayer_1591495100_7627ec5baf_NoTrackInfo implements Runnable {
    final Audioplayer_1591495100_7627ec5baf outer;
    final AudioItem item;

    Audioplayer_1591495100_7627ec5baf_NoTrackInfo(Audioplayer_1591495100_7627ec5baf outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
        outer.removeDialog(2);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        // composeInfoText must follow the field writes, since it reads all six fields to build the
        // text.
        outer.composeInfoText();
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
