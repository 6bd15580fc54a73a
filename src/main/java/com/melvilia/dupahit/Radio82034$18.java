/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio82034$18 implements Runnable {

    final Radio82034 activity;

    Radio82034$18(Radio82034 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
