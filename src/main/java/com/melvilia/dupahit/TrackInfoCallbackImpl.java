package com.melvilia.dupahit;

/**
 * Fills the track info fields of outer from a TrackInfo, leaving artist, album and year blank when
 * it is null.
 */
final class TrackInfoCallbackImpl implements TrackInfoListener {

	final Radio81550 outer;
	
	final AudioItem item;

	TrackInfoCallbackImpl(final Radio81550 arg, AudioItem item) {
		this.outer = arg;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvilia.dupahit.TrackInfoListener#onTrackInfo(com.melvilia.dupahit.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Remove progress indicator
		this.outer.removeDialog(3);
		// The lookup is over
		this.outer.trackInfoTask = null;
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			// Set current track to parsed title
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// New content starts at the top
		this.outer.trackInfoScrollY = 0;
		// Show track information and request status bar update
		this.outer.showingTrackInfo = true;
		// Nothing is pending any more
		this.outer.trackInfoItem = null;
		// Track info dialog
		this.outer.showDialog(2);
	}
}
