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
		// Reset comes first so the fields set below are kept.
		Radio81550.resetTrackInfo(this.outer);
		// Show track information and request status bar update
		Radio81550.saveTrackInfoState(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio81550.refreshTrackInfo(this.outer);
		this.outer.showingTrackInfo = true;
		// Track info dialog
		this.outer.showDialog(2);
	}
}
