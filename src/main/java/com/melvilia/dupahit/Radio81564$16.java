/*
 * A listener that clears the pending track-info request and dialog 3, fills the radio's track-info
 * fields from the item and the details, and shows dialog 2.
 */
package com.melvilia.dupahit;

final class Radio81564$16 implements TrackInfoListener {
    final Radio81564 radio;
    final AudioItem item;

    Radio81564$16(Radio81564 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo details) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (details != null) {
            this.radio.trackInfoArtist = details.artist;
            this.radio.trackInfoAlbum = details.album;
            this.radio.trackInfoYear = details.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.gettingTrackItem = null;
        this.radio.showDialog(2);
    }
}
