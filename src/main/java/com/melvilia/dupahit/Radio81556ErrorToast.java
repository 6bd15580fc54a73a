/*
 * A Runnable that removes the owner's dialog 3 and shows a toast with the unable_to_get_track_info
 * message.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio81556ErrorToast implements Runnable {
	final Radio81556 owner;

	Radio81556ErrorToast(Radio81556 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
