/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio82036$18 implements Runnable {
	final Radio82036 radio;
	
	Radio82036$18(Radio82036 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
