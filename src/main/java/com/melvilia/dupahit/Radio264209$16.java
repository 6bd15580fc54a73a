package com.melvilia.dupahit;

final class Radio264209$16
implements TrackInfoListener {
	final Radio264209 radio;
	final AudioItem item;
	Radio264209$16(final Radio264209 radio264209, final AudioItem item) {
		radio = radio264209;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo newTrack) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		// A null newTrack is allowed; artist, album and year are then cleared to empty strings.
		if (null != newTrack) {
			radio.trackInfoArtist = newTrack.artist; 
			radio.trackInfoAlbum = newTrack.album; 
			radio.trackInfoYear = newTrack.year;
		}
		else {
			// No track info: leave these fields empty
			radio.trackInfoArtist = ""; 
			radio.trackInfoAlbum = ""; 
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on every path.
		radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = item.description;
		// The scroll offset restarts at 0 and the pending item is cleared before the dialog is shown.
		radio.trackInfoScrollY = 0; 
		radio.showingTrackInfo = true;
		radio.pendingInfoItem = null;
		radio.showDialog(2);
	}
}
