/*
 * Handles the result of a track-info lookup for one AudioItem. It closes dialog 3, clears the
 * pending task, fills the player's trackInfo fields from the item and the result, and opens dialog
 * 2.
 */
package com.melvilia.dupahit;

final class Radio264211$16
        implements TrackInfoListener {
    final Radio264211 radio;
    final AudioItem item;

    Radio264211$16(Radio264211 player, AudioItem audioItem) {
        radio = player;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year, so the user
        // sees the title and description.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
