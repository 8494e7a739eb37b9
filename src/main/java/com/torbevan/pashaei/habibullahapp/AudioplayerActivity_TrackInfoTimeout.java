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
        // Dismisses dialog 3. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
