/*
 * Per-item player callback for Audioplayer_Activity. A loaded source is handed to owner.play with
 * the item captured at construction. For results -3 and -1, the string argument is stored as
 * errorPath and reported through getErrorMessage.
 */
package com.torbevan.pashaei.habibullahapp;

final class Audioplayer_Activity_PlayerCallback
implements MediaSourceLoader.PlayerCallback
{
    final Audioplayer_Activity owner;
    final AudioItem item;

    Audioplayer_Activity_PlayerCallback(Audioplayer_Activity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMediaSourceLoaded(MediaSource source) {
        this.owner.play(this.item, source);
    }

    @Override
    public final void onError(String path, int result) {
        // Only results -3 and -1 record the failing path; all other codes are ignored.
        if (result == -3 || result == -1) {
            // Each such error overwrites the previous value, so only the latest one is kept.
            this.owner.errorPath = path;
        }
    }
}
