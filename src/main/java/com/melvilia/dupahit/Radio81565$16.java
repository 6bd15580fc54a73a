/*
 * Receives track metadata for one item. It closes dialog 3, clears the pending task and item,
 * fills the outer activity's track-info fields and opens dialog 2. A null result leaves artist,
 * album and year as empty strings, and the scroll position goes back to the top each time.
 */
package com.melvilia.dupahit;

final class Radio81565$16 implements TrackInfoListener {
    final Radio81565 outer;
    final AudioItem item;

    Radio81565$16(final Radio81565 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo metaInfo) {
        this.outer.removeDialog(3);
        this.outer.pendingInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        if (metaInfo != null) {
            this.outer.trackInfoArtist = metaInfo.artist;
            this.outer.trackInfoAlbum = metaInfo.album;
            this.outer.trackInfoYear = metaInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
