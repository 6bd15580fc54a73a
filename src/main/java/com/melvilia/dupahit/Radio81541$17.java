/*
 * A Runnable that shows dialog 2 without looked-up details: it closes dialog 3, keeps only the
 * item's title and description, and blanks the other track-info fields.
 */
package com.melvilia.dupahit;

final class Radio81541$17 implements Runnable {

    final Radio81541 outer;
    final AudioItem item;

    Radio81541$17(Radio81541 R81541, AudioItem item) {

        outer = R81541;
        this.item = item;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        outer.trackInfoTask = null;

        outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
