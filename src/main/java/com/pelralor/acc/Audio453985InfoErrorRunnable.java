/*
 * Reports a failed track-info lookup on the owning Audio453985 screen: run closes dialog 3, then
 * shows a long toast.
 */
package com.pelralor.acc;

import android.widget.Toast;

final class Audio453985InfoErrorRunnable implements Runnable {
    final Audio453985 audio;

    Audio453985InfoErrorRunnable(final Audio453985 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
