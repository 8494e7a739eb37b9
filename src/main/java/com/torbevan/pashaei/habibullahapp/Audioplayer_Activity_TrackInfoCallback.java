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
    public final void onTrackInfo(TrackInfo minfo) {
        // Dialog 3 is removed before dialog 2 is shown. Without track info, artist, album and year
        // are blank.
        this.owner.removeDialog(3);
        Audioplayer_Activity.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;
        if (minfo != null) {
            this.owner.infoArtist = minfo.artist;
            this.owner.infoAlbum = minfo.album;
            this.owner.infoYear = minfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        // The comment is always blank, whatever the track info holds.
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.location;
        Audioplayer_Activity.access$5100(this.owner);
        // Set before showDialog, so the flag is already true while the dialog is being built.
        this.owner.infoDialogShowing = true;
        Audioplayer_Activity.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
