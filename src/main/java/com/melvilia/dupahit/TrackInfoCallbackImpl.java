package com.melvilia.dupahit;

/**
 * Fills the track info fields of outer from a TrackInfo, leaving artist, album and year blank when
 * it is null.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {

	final Radio81550 outer;
	
	final AudioItem item;

	TrackInfoCallbackImpl(final Radio81550 arg, AudioItem item) {
		this.outer = arg;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvilia.dupahit.TrackInfoCallback#onTrackInfo(com.melvilia.dupahit.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Remove progress indicator
		this.outer.removeDialog(3);
		// Reset comes first so the assignments below are not cleared.
		Radio81550.resetTrackInfo(this.outer);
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
		// Show parsed track info
		Radio81550.refreshTrackInfo(this.outer);
		// Show track information and request status bar update
		this.outer.showingTrackInfo = true;
		// Saved after showingTrackInfo is set, so the stored state includes it.
		Radio81550.saveTrackInfoState(this.outer);
		// Track info dialog
		this.outer.showDialog(2);
	}
}
