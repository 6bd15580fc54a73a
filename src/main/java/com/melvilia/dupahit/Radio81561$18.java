/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio81561$18 implements Runnable {
	final Radio81561 radio;
	Radio81561$18(Radio81561 this$) {
		radio = this$;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
