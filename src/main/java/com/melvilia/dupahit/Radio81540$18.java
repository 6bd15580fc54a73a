/*
 * Closes dialog 3 and shows a long toast (duration 1, Toast.LENGTH_LONG) saying track info could
 * not be obtained.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio81540$18 implements Runnable {
    final Radio81540 radio;

    Radio81540$18(Radio81540 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
