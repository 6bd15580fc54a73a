package com.melvilia.dupahit;

final class Radio264210$15 implements StreamMetadataTask.DownloadListener {
    final Radio264210 activity;
    final AudioItem item;

    Radio264210$15(Radio264210 r1, AudioItem r2) { this.activity = r1; this.item = r2; }

    @Override
    public final void onStationInfo(StationInfo info) {
        // Passes the activity, the item and the resolved info on to the activity.
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int loadError) {
        // Only load errors -3 and -1 store the returned HTML. Any other code leaves lastBadHtml
        // unchanged.
        if (loadError == -3 || loadError == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
