package com.torbevan.pashaei.habibullahapp;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1591495105_dc11ed4979_TrackInfoTimeout implements Runnable {
    final Audioplayer_1591495105_dc11ed4979 activity;

    Audioplayer_1591495105_dc11ed4979_TrackInfoTimeout(Audioplayer_1591495105_dc11ed4979 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
