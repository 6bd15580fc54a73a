package com.melvilia.dupahit;

final class Radio81541$16 implements TrackInfoCallback {

    final Radio81541 outer;
    final AudioItem item;

    Radio81541$16(Radio81541 R81541, AudioItem item) {
        outer = R81541;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);
        Radio81541.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so no values carry over from an earlier
        // track.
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

        // All track fields are set before showingTrackInfo and showDialog(2).
        Radio81541.access$5000(outer);

        outer.showingTrackInfo = true;
        Radio81541.access$5400(outer);
        outer.showDialog(2);
    }
}
