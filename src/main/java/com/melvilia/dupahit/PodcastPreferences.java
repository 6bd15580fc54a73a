/*
 * Reports STREAM as the player type for every context. Radio264211.onStart stores it in
 * streamType.
 */
package com.melvilia.dupahit;

import android.content.Context;

/**
 * How the station screens play: there is one player type, the stream player.
 */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
