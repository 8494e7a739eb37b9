/*
 * Shows dialog 2 for an item without track metadata. It removes dialog 3, cancels the track-info
 * timeout and removes dialog 2. It then fills the owner's info fields from the item's title and
 * location, leaves the others empty, and composes and shows the dialog.
 */
package com.torbevan.pashaei.habibullahapp;

final class Audioplayer_Activity_NoTrackInfo
implements Runnable
{
    final Audioplayer_Activity owner;
    final AudioItem item;

    Audioplayer_Activity_NoTrackInfo(Audioplayer_Activity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoTimeout();
        this.owner.removeDialog(2);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.location;
        this.owner.composeInfoText();
        this.owner.infoDialogShowing = true;
        this.owner.showDialog(2);
    }
}
