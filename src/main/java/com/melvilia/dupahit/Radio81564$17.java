/*
 * Shows dialog 2 for the item with only its title and description, clearing every other track-info
 * field and resetting scroll to the top.
 */
package com.melvilia.dupahit;

final class Radio81564$17 implements Runnable {
    final Radio81564 radio;
    final AudioItem item;

    Radio81564$17(Radio81564 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.gettingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
