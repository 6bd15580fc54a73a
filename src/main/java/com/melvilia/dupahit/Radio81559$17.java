package com.melvilia.dupahit;

/**
 * Shows the same dialog as TrackInfoListenerImpl without any lookup. Only title and description
 * come from item.
 */
final class ShowTrackInfoTask
	implements Runnable
{
	ShowTrackInfoTask(Radio81559 radio81559, AudioItem audio)
	{
		radio = radio81559;
		item = audio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio81559.access$5200(radio);
		Radio81559.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio81559.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio81559 radio;
	final AudioItem item;
}
