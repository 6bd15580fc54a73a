/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio82032$18 implements Runnable {
    final Radio82032 outer;

    Radio82032$18(Radio82032 radio) {
        outer = radio;
    }

    @Override
    final public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
