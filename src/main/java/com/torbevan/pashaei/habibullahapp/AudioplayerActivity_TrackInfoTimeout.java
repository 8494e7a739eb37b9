package com.torbevan.pashaei.habibullahapp;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoTimeout implements Runnable {

    final AudioplayerActivity this$0;

    AudioplayerActivity_TrackInfoTimeout(AudioplayerActivity this$0) {

        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dismisses dialog 3. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
