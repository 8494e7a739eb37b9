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
        Audioplayer_1591495100_7627ec5baf
                .access$5300(outer);
        outer.infoTitle = item.title;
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
        Audioplayer_1591495100_7627ec5baf.access$5100(outer);
        outer.infoLoaded = true;
        Audioplayer_1591495100_7627ec5baf
                .access$5500(outer);
        outer.showDialog(2);
    }
}
