package com.melvilia.dupahit;

/**
 * Shows only the item title and description, with artist, album, year and shoutcast left blank.
 */
final class ShowTrackInfoTask implements Runnable {

	final Radio81550 outer;
	
	final AudioItem item;

	ShowTrackInfoTask(final Radio81550 arg, AudioItem item) {
		this.outer = arg;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Remove progress indicator
		this.outer.removeDialog(3);
		// The lookup is over
		this.outer.trackInfoTask = null;
		// Nothing is pending any more
		this.outer.trackInfoItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// Track info dialog
		this.outer.showDialog(2);
	}
}
