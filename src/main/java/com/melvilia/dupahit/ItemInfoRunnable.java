/*
 * Fills the radio's track-info fields from the item's own title and description only, blanks
 * artist, album, year and shoutcast, clears the pending lookup, then removes dialog 3 and shows
 * dialog 2.
 */
package com.melvilia.dupahit;

final class ItemInfoRunnable
	implements Runnable {

	final Radio82038 radio;	
	final AudioItem item;
	
	ItemInfoRunnable(Radio82038 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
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
