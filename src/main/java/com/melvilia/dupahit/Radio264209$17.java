/*
 * Shows the track info dialog for one item when no details were fetched: dialog 3 is removed, then
 * the fields are filled and dialog 2 is opened.
 */
package com.melvilia.dupahit;

final class Radio264209$17 implements Runnable {
	final Radio264209 radio;
	final AudioItem item;
	Radio264209$17(Radio264209 radio264209, AudioItem item) {
		radio = radio264209;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingInfoItem = null;
		// These are the same values Radio264209$16 sets when its TrackInfo is null.
		radio.trackInfoTitle = item.title; 
		// No track info: leave these fields empty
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
