/*
 * Removes the radio's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable {

	final Radio82038 radio;	
	
	TrackInfoErrorRunnable(Radio82038 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
