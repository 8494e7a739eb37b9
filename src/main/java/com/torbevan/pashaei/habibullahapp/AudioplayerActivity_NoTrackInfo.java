package com.torbevan.pashaei.habibullahapp;

final class AudioplayerActivity_NoTrackInfo implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity_NoTrackInfo(AudioplayerActivity this$0, AudioItem val$item)
    {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * This fills the info fields from the item alone. Title and description come from the item,
     * and the other fields are cleared before dialog 2 is shown.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        AudioplayerActivity.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoAlbum = "";
        this$0.infoArtist = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        AudioplayerActivity.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
