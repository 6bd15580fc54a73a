/*
 * Fallback Runnable that closes dialog 3 and opens dialog 2 with only the item's title and
 * description, every other track info field set to "".
 */
package com.melvilia.dupahit;

final class Radio81555$17 implements Runnable {
	private final Radio81555 radio;
	private final AudioItem item;

	Radio81555$17(final Radio81555 radio81555, final AudioItem item) {
		this.radio = radio81555;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.gettingTrackInfoItem = null;
		// Every field is assigned before showDialog(2), so that dialog sees no values left from an
		// earlier item.
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
