/*
 * Passes the result of loading one item's media source back to the activity. A loaded source
 * starts playback of that item through activity.play, while an error can at most set the
 * activity's status message.
 */
package com.torbevan.pashaei.habibullahapp;

final class AudioplayerActivity_PlayerCallback implements MediaSourceLoader.PlayerCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity_PlayerCallback(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMediaSourceLoaded(MediaSource mediasource)
    {
        activity.play(item, mediasource);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only the messages for codes -3 and -1 are kept
        if (code == -3 || code == -1)
            activity.statusMessage = message;
    }
}
