/*
 * Passes media source results for one audio item to the activity: a loaded source starts playback
 * of that item, and an error stores its message only for codes -3 and -1.
 */
package com.torbevan.pashaei.habibullahapp;

final class Audioplayer_1591495105_dc11ed4979_PlayerCallback implements MediaSourceLoader.PlayerCallback {
    final Audioplayer_1591495105_dc11ed4979 activity;
    final AudioItem audioItem;

    Audioplayer_1591495105_dc11ed4979_PlayerCallback(Audioplayer_1591495105_dc11ed4979 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMediaSourceLoaded(final MediaSource mediaSource) {
        this.activity.play(this.audioItem, mediaSource);
    }

    @Override
    public final void onError(final String message, final int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.errorMessage = message;
                return;
            // Any other error code is ignored and leaves errorMessage unchanged.
            default:
        }
    }
}
