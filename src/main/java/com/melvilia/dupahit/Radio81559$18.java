/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio81559$18
	implements Runnable
{
	Radio81559$18(Radio81559 radio81559)
	{
		radio = radio81559;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(
				radio, 
				R.string.unable_to_get_track_info, 
				1).show();
	}

	final Radio81559 radio;
}
