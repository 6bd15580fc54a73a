/*
 * Receives the result of a stream metadata download for one audio item and hands station info to
 * the radio screen.
 */
package com.melvilia.dupahit;

final class Radio81559$15 implements StreamMetadataTask.DownloadListener
{
	Radio81559$15(Radio81559 radio81559, AudioItem audio)
	{
		radio = radio81559;
		item = audio;
	}

	@Override
	public final void onStationInfo(StationInfo stationInfo)
	{
		radio.showTrackInfo(item, stationInfo);
	}

	@Override
	public final void onError(String html, int status)
	{
		// Only statuses -3 and -1 keep the returned HTML; other errors are dropped.
		if (status == -3 || status == -1)
		{
			radio.lastBadHtml = html;
		}
	}

	final Radio81559 radio;
	final AudioItem item;
}
