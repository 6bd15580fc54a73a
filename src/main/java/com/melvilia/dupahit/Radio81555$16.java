/*
 * Track info callback for one item: it closes dialog 3, fills the radio's trackInfo fields from
 * the result, or with empty strings when the result is null, and then opens dialog 2.
 */
package com.melvilia.dupahit;

final class Radio81555$16 implements TrackInfoListener {
	private final Radio81555 radio;
	private final AudioItem item;

	Radio81555$16(final Radio81555 radio81555, final AudioItem item) {
		this.radio = radio81555;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		// Clearing the task and gettingTrackInfoItem marks the lookup as done.
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear   = trackInfo.year;
		}
		else {
			// The chained assignment sets artist, album and year to the same empty string.
			this.radio.trackInfoArtist = this.radio.trackInfoAlbum = this.radio.trackInfoYear = "";
		}
		// Shoutcast text is always cleared and description always comes from the item, whatever
		// the result.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.gettingTrackInfoItem = null;
		this.radio.showDialog(2);
	}
}
