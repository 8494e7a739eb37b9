/*
 * Runnable that removes dialog 3 from the owner activity and shows the unable_to_get_track_info
 * string as a long toast. The info fields, infoDialogShowing and dialog 2 are left unchanged.
 */
package com.torbevan.pashaei.habibullahapp;

import android.widget.Toast;

final class Audioplayer_Activity_TrackInfoTimeout
implements Runnable
{
    final Audioplayer_Activity owner;

    Audioplayer_Activity_TrackInfoTimeout(Audioplayer_Activity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
