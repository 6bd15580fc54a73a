/*
 * Fills the radio screen's track info fields from a lookup result for one item and shows dialog 2.
 */
package com.melvilia.dupahit;

final class Radio81559$16 implements TrackInfoListener
{
	Radio81559$16(Radio81559 radio81559, AudioItem audio)
	{
		radio = radio81559;
		item = audio;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is dismissed and infoTask cleared before the details dialog is shown.
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}

	final Radio81559 radio;
	final AudioItem item;
}
