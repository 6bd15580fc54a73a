package com.melvilia.dupahit;

/**
 * Shows the same dialog as Radio81559$16 without any lookup. Only title and description
 * come from item.
 */
final class Radio81559$17
	implements Runnable
{
	Radio81559$17(Radio81559 radio81559, AudioItem audio)
	{
		radio = radio81559;
		item = audio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio81559 radio;
	final AudioItem item;
}
