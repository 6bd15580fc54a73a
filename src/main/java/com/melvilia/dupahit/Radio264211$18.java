/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio264211$18
        implements Runnable {
    final Radio264211 radio;

    Radio264211$18(Radio264211 player) {
        radio = player;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
