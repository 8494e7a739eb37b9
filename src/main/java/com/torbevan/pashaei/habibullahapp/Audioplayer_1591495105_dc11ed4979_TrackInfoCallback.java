/*
 * Fills the activity's track fields for one audio item from fetched track info and redisplays the
 * info dialog, after dismissing dialog 3 and cancelling the pending timeout.
 */
package com.torbevan.pashaei.habibullahapp;

final class Audioplayer_1591495105_dc11ed4979_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1591495105_dc11ed4979 activity;
    final AudioItem audioItem;

    Audioplayer_1591495105_dc11ed4979_TrackInfoCallback(Audioplayer_1591495105_dc11ed4979 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoTimeout();
        this.activity.trackTitle = this.audioItem.title;
        // A null result still shows the dialog, with the title and location taken from the audio
        // item and artist, album and genre left blank.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackLocation = this.audioItem.location;
        this.activity.composeInfoText();
        this.activity.showingTrackInfo = true;
        // Removing dialog 2 before showDialog makes the activity create it again, so it shows the
        // newly composed text instead of an earlier copy.
        this.activity.removeDialog(2);
        this.activity.showDialog(2);
    }
}
