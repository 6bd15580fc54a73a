/*
 * Every index maps to the same name, the application's label from the package manager, and the
 * default index is always 0.
 */
package com.melvilia.dupahit;

import android.content.Context;

/**
 * The station label used in the share text when a track gives none.
 */
public class StationNames
{
	public static int getDefaultIndex(Context context)
	{
		return 0;
	}
	
	/**
	 * The app's label; there is one label for every index.
	 */
	public static String getName(Context context, int index)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
