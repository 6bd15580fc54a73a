/*
 * A Runnable that fills the owner's track-info fields from the item alone, leaving artist, album,
 * year and shoutcast blank. It clears the pending task and item, resets the scroll position, and
 * swaps dialog 3 for dialog 2.
 */
package com.melvilia.dupahit;

final class Radio81556TrackInfoFallback implements Runnable {
	final Radio81556 owner;
	final AudioItem item;

	Radio81556TrackInfoFallback(Radio81556 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
