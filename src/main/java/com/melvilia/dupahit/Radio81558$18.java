/*
 * Runnable that drops dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio81558$18
        implements Runnable {

    Radio81558$18(Radio81558 radio81558)
    {
        radio = radio81558;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio81558 radio;
}
