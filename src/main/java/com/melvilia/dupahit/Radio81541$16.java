/*
 * A track info callback: it closes dialog 3, clears the pending task, fills the outer track-info
 * fields from the item and the result, resets the scroll and shows dialog 2.
 */
package com.melvilia.dupahit;

final class Radio81541$16 implements TrackInfoListener {

    final Radio81541 outer;
    final AudioItem item;

    Radio81541$16(Radio81541 R81541, AudioItem item) {
        outer = R81541;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, so the
        // dialog never shows null values.
        if (trackInfo!=null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.pendingTrack = null;
        outer.showDialog(2);
    }
}
