/*
 * Runnable that shows the track-info dialog for an item when no track details are available. It
 * removes dialog 3 and the pending timeout, blanks album, artist, year and comment, keeps the
 * item's title and description, and reopens dialog 2.
 */
package com.torbevan.pashaei.habibullahapp;

final class AudioplayerActivity_NoTrackInfo implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity_NoTrackInfo(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();
        activity.removeDialog(2);
        activity.infoTitle = item.title;
        activity.infoAlbum = "";
        activity.infoArtist = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.composeInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
