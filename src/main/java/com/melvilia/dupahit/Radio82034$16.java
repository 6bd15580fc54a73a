/*
 * Fills the activity's track-info fields from a lookup result and the item, then shows the dialog.
 */
package com.melvilia.dupahit;

final class Radio82034$16 implements TrackInfoListener {

    final Radio82034 activity;

    final AudioItem item;

    Radio82034$16(Radio82034 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    /**
     * Closes dialog 3 before showing dialog 2. All fields are set before the scroll position is
     * reset and the pending item is cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null; title and
        // description always come from the item, and the shoutcast field is always cleared.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scrolling restarts at the top for each item shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
