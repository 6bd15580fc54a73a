/*
 * Reads values from a context's theme. A caller can wrap a context in a theme with
 * getThemedContext and then read that theme's primary or secondary text colour, with a fallback
 * when the theme sets none.
 */
package com.melvilia.dupahit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar theme, for the player controls.
 */
public class ThemeUtils
{
	/**
	 * The style resource an attribute of the context's theme points at, or 0 when it is not set.
	 */
	public static int resolveThemeAttr(Context context, int attr)
	{
		final TypedValue value = new TypedValue();
		// The final true follows references, so an attribute that points at another attribute
		// resolves to the resource at the end of the chain.
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}
	
	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}
	
	public static int getTextColor(Context context)
	{
		return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}
	
	/**
	 * The theme's secondary text colour, or baseColor when the theme has none.
	 */
	public static int getAccentColor(Context context, int baseColor)
	{
		return getColor(context, android.R.attr.textColorSecondary, baseColor);
	}
	
	private static int getColor(Context context, int attr, int defaultColor)
	{
		// The array is recycled in finally because TypedArrays are pooled and have to be handed
		// back after use, even when reading fails.
		final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			// For a colour state list, such as most text colours, getColor returns its default
			// colour.
			return a.getColor(0, defaultColor);
		}
		finally
		{
			a.recycle();
		}
	}
}
