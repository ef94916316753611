/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.pelralor.acc;

import android.widget.Toast;

final class Audio453991InfoErrorRunnable implements Runnable
{
    final Audio453991 activity;
                Audio453991InfoErrorRunnable(Audio453991 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
