/*
 * Per-item player callback. A loaded media source goes to outer.play with the item captured at
 * construction. An error with code -3 or -1 becomes the activity's lastErrorMessage, which
 * getErrorMessage returns.
 */
package com.torbevan.pashaei.habibullahapp;

final class Audioplayer_1591495100_7627ec5baf_PlayerCallback implements MediaSourceLoader.PlayerCallback {
    final Audioplayer_1591495100_7627ec5baf outer;
    final AudioItem item;

    Audioplayer_1591495100_7627ec5baf_PlayerCallback(Audioplayer_1591495100_7627ec5baf outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMediaSourceLoaded(MediaSource mediaSource) {
        outer.play(item, mediaSource);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 store the message. Any other error is dropped without a
        // record.
        if (errorCode == -3 || errorCode == -1) {
            // A later -3 or -1 error overwrites any earlier message, so only the most recent one
            // is kept.
            outer.lastErrorMessage = errorMessage;
        }
    }
}
