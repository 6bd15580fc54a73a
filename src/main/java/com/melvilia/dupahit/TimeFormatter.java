/*
 * Formats playback times given in milliseconds for display.
 */
package com.melvilia.dupahit;

import java.util.Locale;

/**
 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values show as "0:00".
 */
public class TimeFormatter
{
	public static String format(int ms)
	{
		// The value is truncated, so 59999 ms gives "0:59". For 3725000 ms, totalSeconds is 3725,
		// which gives 1 hour, 2 minutes and 5 seconds, shown as "1:02:05".
		final int totalSeconds = Math.max(ms, 0) / 1000;
		final int hours = totalSeconds / 3600;
		final int minutes = (totalSeconds / 60) % 60;
		final int seconds = totalSeconds % 60;
		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
