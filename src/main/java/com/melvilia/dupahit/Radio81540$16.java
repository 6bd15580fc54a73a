/*
 * Fills the track-info fields of Radio81540 from one AudioItem and its fetched TrackInfo, then
 * swaps dialog 3 for dialog 2. Title and description come from the item; artist, album and year
 * fall back to empty strings when info is null, and the Shoutcast text and scroll position are
 * reset.
 */
package com.melvilia.dupahit;

final class Radio81540$16 implements TrackInfoListener {
    final Radio81540 radio;
    final AudioItem item;

    Radio81540$16(Radio81540 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.metadataTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (info == null) {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        } else {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
