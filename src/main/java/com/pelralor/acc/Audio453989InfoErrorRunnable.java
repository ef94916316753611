package com.pelralor.acc;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class Audio453989InfoErrorRunnable implements Runnable {
    final Audio453989 owner;

    Audio453989InfoErrorRunnable(final Audio453989 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio453989.DIALOG_PROGRESS);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
