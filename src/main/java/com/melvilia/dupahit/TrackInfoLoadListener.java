/*
 * Takes a track-info lookup result for an item and fills the radio's fields: artist, album and
 * year come from the result, or are blanked when it is null. It then clears the pending task and
 * item, removes dialog 3 and shows dialog 2.
 */
package com.melvilia.dupahit;

final class TrackInfoLoadListener
	implements TrackInfoListener {

	final Radio82038 radio;	
	final AudioItem item;
	
	TrackInfoLoadListener(Radio82038 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if(info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;

		radio.showDialog(2);
	}
}
