/*
 * Handles a finished track info lookup for one item: it fills the activity's track info fields,
 * then shows dialog 2 in place of dialog 3.
 */
package com.melvilia.dupahit;

final class Radio81560$16 implements TrackInfoListener
{
	final Radio81560 activity;
	final AudioItem item;

	Radio81560$16(Radio81560 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The dialog is removed and the finished lookup's task field is cleared first.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;

		this.activity.trackInfoTitle = this.item.title;
		// With no track info, the artist, album and year are blanked, so values from an earlier
		// item never show. The title and description always come from the item.
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackItem = null;
		this.activity.showDialog(2);
	}
}
