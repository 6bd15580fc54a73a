/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio81551$18 implements Runnable {
    final Radio81551 owner;
    Radio81551$18(Radio81551 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
