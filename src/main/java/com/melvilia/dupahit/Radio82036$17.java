/*
 * Shows track-info dialog 2 with no looked-up data: it dismisses dialog 3, clears the pending
 * task, takes the title and description from the item, and blanks artist, album, year and
 * shoutcast.
 */
package com.melvilia.dupahit;

final class Radio82036$17 implements Runnable {
	final Radio82036 radio;
	final AudioItem item;
	
	Radio82036$17(Radio82036 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.gettingTrackInfo = null;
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
