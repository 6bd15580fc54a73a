/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio264209$18 implements Runnable {
	final Radio264209 radio;
	Radio264209$18(Radio264209 radio264209) {
		radio = radio264209;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
