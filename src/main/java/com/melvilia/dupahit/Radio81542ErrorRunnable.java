/*
 * Closes the activity's dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio81542ErrorRunnable
  implements Runnable
{

  final Radio81542 activity;

  Radio81542ErrorRunnable(Radio81542 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast
        .makeText(activity, R.string.unable_to_get_track_info, 1)
        .show();
  }
}
