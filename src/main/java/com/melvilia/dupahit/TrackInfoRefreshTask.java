package com.melvilia.dupahit;

/**
 * Shows track info from item alone: title and description are kept, and every other field is
 * blanked.
 */
final class TrackInfoRefreshTask implements Runnable {
	final Radio81553 radio;
	final AudioItem item;

	TrackInfoRefreshTask(Radio81553 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.trackInfoTask = null;

		radio.pendingTrackInfoItem = null;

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
}
