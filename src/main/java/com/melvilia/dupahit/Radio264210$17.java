package com.melvilia.dupahit;

final class Radio264210$17 implements Runnable {
    final Radio264210 activity;
    final AudioItem item;

    Radio264210$17(Radio264210 r1, AudioItem r2) { this.activity = r1; this.item = r2; }

    /**
     * Same display as the info-loaded path, but every track field is blank because no track info
     * is available here.
     */
    @Override
    public final void run() {
        // The fields are cleared before showDialog(2) so the dialog shows no values left over from
        // an earlier station.
        this.activity.removeDialog(3);
        Radio264210.access$5200(this.activity);
        Radio264210.access$5400(this.activity);
        this.activity.stationName = this.item.name;
        this.activity.trackArtist = "";
        this.activity.trackTitle = "";
        this.activity.trackAlbum = "";
        this.activity.trackComment = "";
        this.activity.stationUrl = this.item.url;
        Radio264210.access$5000(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
