/*
 * Fills the track-info fields of the Radio82032 instance from a TrackInfo result for one audio
 * item, then shows dialog 2 after removing dialog 3 and clearing the pending task and item.
 */
package com.melvilia.dupahit;

final class Radio82032$16 implements TrackInfoListener {
    final Radio82032 outer;
    final AudioItem item;

    Radio82032$16(Radio82032 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
