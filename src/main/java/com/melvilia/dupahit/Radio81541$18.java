/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio81541$18 implements Runnable {

    final Radio81541 outer;

    Radio81541$18(Radio81541 R81541) {

        outer = R81541;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
