package com.melvilia.dupahit;

final class Radio264210$17 implements Runnable {
    final Radio264210 activity;
    final AudioItem item;

    Radio264210$17(Radio264210 r1, AudioItem r2) { this.activity = r1; this.item = r2; }

    /**
     * Same display as the info-loaded path, but artist, album and year are blank because no track
     * info is available here.
     */
    @Override
    public final void run() {
        // The fields are cleared before showDialog(2) so the dialog shows no values left over from
        // an earlier station.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackYear = "";
        this.activity.trackAlbum = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
