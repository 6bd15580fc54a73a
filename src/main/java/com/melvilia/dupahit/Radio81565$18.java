/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio81565$18 implements Runnable {
    final Radio81565 outer;

    Radio81565$18(final Radio81565 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
