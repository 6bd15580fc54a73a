/*
 * Track-info callback that dismisses dialog 3, clears the pending task, and fills the radio's
 * track-info fields from the result, or blanks them when it is null. The title and description
 * always come from the item. It then resets the scroll position and shows dialog 2.
 */
package com.melvilia.dupahit;

final class Radio82036$16 implements TrackInfoListener {
	final Radio82036 radio;
	final AudioItem item;
	
	Radio82036$16(Radio82036 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.gettingTrackInfo = null;
		radio.showDialog(2);
	}
}
