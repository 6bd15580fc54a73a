/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio264210$18 implements Runnable {
    final Radio264210 activity;

    Radio264210$18(Radio264210 r1) { this.activity = r1; }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
