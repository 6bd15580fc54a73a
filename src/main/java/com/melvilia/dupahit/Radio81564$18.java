/*
 * Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG, saying track info is
 * unavailable.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio81564$18 implements Runnable {
    final Radio81564 radio;

    Radio81564$18(Radio81564 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
