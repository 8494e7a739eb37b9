/*
 * Receives the result of a track-info lookup for one item and fills the activity's info fields
 * before reopening dialog 2. Dialog 3 and the timeout are cleared first. A null result gives an
 * empty artist, album and year, while the title and description always come from the item and the
 * comment is always empty.
 */
package com.torbevan.pashaei.habibullahapp;

final class AudioplayerActivity_TrackInfoCallback implements TrackInfoCallback {

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity_TrackInfoCallback(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();
        activity.infoTitle = item.title;
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.composeInfoText();
        activity.showingTrackInfo = true;
        activity.removeDialog(2);
        activity.showDialog(2);
    }
}
