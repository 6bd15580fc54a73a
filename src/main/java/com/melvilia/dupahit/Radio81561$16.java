/*
 * On receiving track info for an item, closes dialog 3, clears the pending task, fills
 * Radio81561's track-info fields and opens dialog 2.
 */
package com.melvilia.dupahit;

final class Radio81561$16 implements TrackInfoListener {
	final Radio81561 radio;
	final AudioItem item;
	Radio81561$16(Radio81561 this$, AudioItem audioItem) {
		radio = this$;
		item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum  = trackInfo.album;
			radio.trackInfoYear   = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum  = "";
			radio.trackInfoYear   = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
