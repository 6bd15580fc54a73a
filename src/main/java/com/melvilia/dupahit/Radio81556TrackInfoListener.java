/*
 * Handles a TrackInfo result for one AudioItem by removing the owner's dialog 3 and showing dialog
 * 2. Before that it clears the task reference and takes the title and description from the item.
 * Artist, album and year come from the result, shoutcast is blanked, the scroll resets to the top
 * and the owner is marked as showing track info.
 */
package com.melvilia.dupahit;

final class Radio81556TrackInfoListener implements TrackInfoListener {
	final Radio81556 owner;
	final AudioItem item;

	Radio81556TrackInfoListener(Radio81556 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// pendingItem is cleared only after every field is set and just before the dialog is
		// shown.
		this.owner.pendingItem = null;
		this.owner.showDialog(2);
	}
}
