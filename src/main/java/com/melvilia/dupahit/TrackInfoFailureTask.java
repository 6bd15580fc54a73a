/*
 * Runnable that closes dialog 3 on the Radio81550 activity and shows a long toast saying the track
 * information could not be fetched.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {

	final Radio81550 outer;

	TrackInfoFailureTask(final Radio81550 arg) {
		this.outer = arg;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Remove progress indicator
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
