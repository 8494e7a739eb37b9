/*
 * Runnable that removes dialog 3 from the given activity and then shows the
 * unable_to_get_track_info string as a long toast. Dialog 2, the info fields and showingTrackInfo
 * are left as they are.
 */
package com.torbevan.pashaei.habibullahapp;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoTimeout implements Runnable {

    final AudioplayerActivity activity;

    AudioplayerActivity_TrackInfoTimeout(AudioplayerActivity activity) {

        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The activity doubles as the toast's Context, so the toast needs a live activity
        // reference.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
