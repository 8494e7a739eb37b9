/*
 * Runnable that shows the track info dialog with only the audio item's title and location, and
 * with artist, album, genre and comment blanked.
 */
package com.torbevan.pashaei.habibullahapp;

final class Audioplayer_1591495105_dc11ed4979_NoTrackInfo implements Runnable {
    final Audioplayer_1591495105_dc11ed4979 activity;
    final AudioItem audioItem;

    Audioplayer_1591495105_dc11ed4979_NoTrackInfo(Audioplayer_1591495105_dc11ed4979 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoTimeout();
        // Dialog 2 is removed before the fields change and shown again after composeInfoText, so
        // it is recreated from the new text.
        this.activity.removeDialog(2);
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackLocation = this.audioItem.location;
        this.activity.composeInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
