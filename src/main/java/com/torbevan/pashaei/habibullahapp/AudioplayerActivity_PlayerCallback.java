package com.torbevan.pashaei.habibullahapp;

/**
 * Passes a loaded media source for the captured item to the activity. Status codes other than -3
 * and -1 leave statusMessage unchanged.
 */
final class AudioplayerActivity_PlayerCallback implements MediaSourceLoader.PlayerCallback {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity_PlayerCallback(AudioplayerActivity this$0, AudioItem val$item)
    {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMediaSourceLoaded(MediaSource mediasource)
    {
        AudioplayerActivity.access$3300(this$0, val$item, mediasource);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only the messages for codes -3 and -1 are kept
        if (i == -3 || i == -1)
            this$0.statusMessage = s;
    }
}
