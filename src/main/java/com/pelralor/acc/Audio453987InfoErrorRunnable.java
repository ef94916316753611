/*
 * On a track-info failure, closes dialog 3 on the owning Audio453987 screen and shows a long
 * toast.
 */
package com.pelralor.acc;

import android.widget.Toast;

final class Audio453987InfoErrorRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio453987InfoErrorRunnable(Audio453987 owner)
    {
        this.owner = owner;
    }

    final Audio453987 owner;
}
