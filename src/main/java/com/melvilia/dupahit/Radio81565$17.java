/*
 * Shows the track-info dialog with only the item's title and description. It closes dialog 3,
 * clears the pending task and item, empties the artist, album, year and shoutcast fields, and
 * opens dialog 2 at scroll position 0.
 */
package com.melvilia.dupahit;

final class Radio81565$17 implements Runnable {
    final Radio81565 outer;
    final AudioItem item;

    Radio81565$17(final Radio81565 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingInfoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
