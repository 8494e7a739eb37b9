/*
 * Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info string
 * as a long toast. It changes neither dialog 2 nor infoLoaded.
 */
package com.torbevan.pashaei.habibullahapp;

import android.widget.Toast;

final class Audioplayer_1591495100_7627ec5baf_TrackInfoTimeout implements Runnable {
    final Audioplayer_1591495100_7627ec5baf outer;

    Audioplayer_1591495100_7627ec5baf_TrackInfoTimeout(Audioplayer_1591495100_7627ec5baf outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
