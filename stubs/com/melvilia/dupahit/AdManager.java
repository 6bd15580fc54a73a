// Stand-in for the ad network's banner service, which this build does not have: it shows no ads.
package com.melvilia.dupahit;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager
{
	/**
	 * Hides the ad container, if the layout has one.
	 */
	public static void loadBanner(Activity activity, LinearLayout layout)
	{
		if (layout != null)
		{
			layout.setVisibility(View.GONE);
		}
	}
	
	public static void refresh()
	{
	}
}
