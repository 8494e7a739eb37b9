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
        Audioplayer_1591495100_7627ec5baf
                .access$5300(outer);
        Audioplayer_1591495100_7627ec5baf
                .access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1591495100_7627ec5baf.access$5100(outer);
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
