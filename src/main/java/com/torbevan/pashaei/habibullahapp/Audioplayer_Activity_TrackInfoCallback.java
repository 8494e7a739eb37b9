/*
 * Shows one audio item's track metadata in dialog 2. It removes dialog 3 and cancels the
 * track-info timeout, then copies title and location from the item and artist, album and year from
 * the result. Finally it composes the text, and removes and reshows dialog 2 so the new text
 * replaces any earlier copy.
 */
package com.torbevan.pashaei.habibullahapp;

final class Audioplayer_Activity_TrackInfoCallback
implements TrackInfoCallback
{
    final Audioplayer_Activity owner;
    final AudioItem item;

    Audioplayer_Activity_TrackInfoCallback(Audioplayer_Activity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoTimeout();
        this.owner.infoTitle = this.item.title;
        // A null result leaves artist, album and year empty, as in
        // Audioplayer_Activity_NoTrackInfo.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.location;
        this.owner.composeInfoText();
        this.owner.infoDialogShowing = true;
        this.owner.removeDialog(2);
        this.owner.showDialog(2);
    }
}
