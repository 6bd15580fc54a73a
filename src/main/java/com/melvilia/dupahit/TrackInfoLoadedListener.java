/*
 * Copies a track-info result, together with the item's title and description, into Radio81553's
 * track-info fields, then removes dialog 3 and shows dialog 2. A null info blanks artist, album
 * and year; the shoutcast field is blanked in every case, and scrolling resets to the top.
 */
package com.melvilia.dupahit;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Radio81553 radio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Radio81553 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		radio.trackInfoTask = null;

		radio.trackInfoTitle = item.title;
		
		if (info != null) { 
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
		
		radio.pendingTrackInfoItem = null;
		
		radio.showDialog(2);
	}
}
