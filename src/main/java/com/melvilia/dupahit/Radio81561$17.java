/*
 * Opens the track-info dialog for an item showing only its title and description, blanking the
 * other fields, the same end state as Radio81561$16 with a null result.
 */
package com.melvilia.dupahit;

final class Radio81561$17 implements Runnable {
	final Radio81561 radio;
	final AudioItem item;
	Radio81561$17(Radio81561 this$, AudioItem audioItem) {
		radio = this$;
		item = audioItem;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum  = "";
		radio.trackInfoYear   = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
