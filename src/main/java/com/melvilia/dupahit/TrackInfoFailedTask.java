/*
 * When run, removes dialog 3 on the given Radio81553 and shows a long toast saying track info
 * could not be obtained.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Radio81553 radio;

	TrackInfoFailedTask(Radio81553 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
