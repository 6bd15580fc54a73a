/*
 * Forwards stream metadata results to the activity. Station info goes to showTrackInfo with the
 * stored item, and an error with code -3 or -1 stores its message in lastBadHtml.
 */
package com.melvilia.dupahit;

final class Radio81560$15 implements StreamMetadataTask.DownloadListener
{
	final Radio81560 activity;
	final AudioItem item;

	Radio81560$15(Radio81560 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStationInfo(StationInfo stationInfo)
	{
		this.activity.showTrackInfo(this.item, stationInfo);
	}

	@Override
	public final void onError(String message, int code)
	{
		if (code == -3 || code == -1)
		{
			this.activity.lastBadHtml = message;
		}
	}
}
