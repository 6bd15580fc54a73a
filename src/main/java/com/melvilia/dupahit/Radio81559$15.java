package com.melvilia.dupahit;

/**
 * Sends station info for item to radio. The HTML is kept only for statuses -3 and -1, and other
 * statuses are ignored.
 */
final class StreamInfoLoadListener implements LiveInfoTask.AudioLoadListener
{
	StreamInfoLoadListener(Radio81559 radio81559, AudioItem audio)
	{
		radio = radio81559;
		item = audio;
	}

	@Override
	public final void onStationInfo(StationInfo stationInfo)
	{
		Radio81559.access$3100(radio, item, stationInfo);
	}

	@Override
	public final void onStatus(String html, int status)
	{
		if (status == -3 || status == -1)
		{
			radio.lastBadHtml = html;
		}
	}

	final Radio81559 radio;
	final AudioItem item;
}
