/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio81560$18
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio81560 activity;

    Radio81560$18(Radio81560 activity)
    {
        super();
        this.activity = activity;
    }
}
