/*
 * Each lookup delivers one callback, and implementations such as Radio82035$16 update the screen
 * from it.
 */
package com.melvilia.dupahit;

/**
 * Gets the tags read by AssetInfoTask or StreamInfoTask, on the UI thread. The info is null when
 * the file could not be read.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
