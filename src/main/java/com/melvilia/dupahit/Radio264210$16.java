/*
 * Handles the result of a track-info lookup for one item: it removes dialog 3, fills the
 * activity's track fields from the item and from the info, blank when info is null, resets the
 * scroll position and then shows dialog 2.
 */
package com.melvilia.dupahit;

final class Radio264210$16 implements TrackInfoListener {
    final Radio264210 activity;
    final AudioItem item;

    Radio264210$16(Radio264210 r1, AudioItem r2) { this.activity = r1; this.item = r2; }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackTitle = this.item.title;
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackYear = info.year;
            this.activity.trackAlbum = info.album;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackYear = "";
            this.activity.trackAlbum = "";
        }
        // The Shoutcast text is cleared whether or not info arrived.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoItem = null;
        // The fields are all set first so that dialog 2 is built from the new values.
        this.activity.showDialog(2);
    }
}
