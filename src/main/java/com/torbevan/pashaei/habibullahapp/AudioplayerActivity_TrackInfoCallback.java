package com.torbevan.pashaei.habibullahapp;

final class AudioplayerActivity_TrackInfoCallback implements TrackInfoCallback {

    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity_TrackInfoCallback(AudioplayerActivity this$0, AudioItem val$item)
    {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // Without track info, artist, album and year are cleared so that values from an earlier
        // item are not shown. All info fields are set before dialog 2 is shown.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        AudioplayerActivity.access$5100(this$0);
        this$0.showingTrackInfo = true;
        AudioplayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }
}
