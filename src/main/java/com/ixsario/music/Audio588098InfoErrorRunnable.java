/*
 * Posted to report a failed track-info lookup: it closes dialog 3 and shows a long toast, using
 * the owner as the toast's Context.
 */
package com.ixsario.music;

import android.widget.Toast;

final class Audio588098InfoErrorRunnable implements Runnable {
    final Audio588098 owner;

    Audio588098InfoErrorRunnable(Audio588098 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
