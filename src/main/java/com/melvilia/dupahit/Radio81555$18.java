/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio81555$18 implements Runnable {
	private final Radio81555 radio;

	Radio81555$18(final Radio81555 radio81555) {
		this.radio = radio81555;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// The Radio81555 instance is the Context that the toast needs.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
