package com.melvilia.dupahit;

final class Radio264210$16 implements TrackInfoCallback {
    final Radio264210 activity;
    final AudioItem item;

    Radio264210$16(Radio264210 r1, AudioItem r2) { this.activity = r1; this.item = r2; }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // The track fields are all set before showDialog(2) because the dialog reads them.
        this.activity.removeDialog(3);
        Radio264210.access$5200(this.activity);
        this.activity.stationName = this.item.name;
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackTitle = info.title;
            this.activity.trackAlbum = info.album;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackTitle = "";
            this.activity.trackAlbum = "";
        }
        // The comment is cleared whether or not info arrived.
        this.activity.trackComment = "";
        this.activity.stationUrl = this.item.url;
        Radio264210.access$5000(this.activity);
        this.activity.showingTrackInfo = true;
        Radio264210.access$5400(this.activity);
        this.activity.showDialog(2);
    }
}
