package com.melvilia.dupahit;

final class Radio81541$15 implements LiveInfoTask.AudioLoadListener {

    final Radio81541 outer;
    final AudioItem item;

    Radio81541$15(Radio81541 R81541, AudioItem item) {
        outer = R81541;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(AudioTrackInfo audioTrackInfo) {
        Radio81541.access$3100(outer, item, audioTrackInfo);
    }

    @Override
    public final void onLoadResult(String html, int blocked) {
        // Only result codes -3 and -1 keep the html. Every other code leaves lastBadHtml as it
        // was.
        if (blocked==-3 || blocked==-1) {
            outer.lastBadHtml = html;
        }
    }
}
