/*
 * Stream metadata callback for one item: station info is passed to radio.showTrackInfo, and on
 * error codes -3 or -1 the returned HTML is kept in lastBadHtml.
 */
package com.melvilia.dupahit;

final class Radio81540$15 implements StreamMetadataTask.DownloadListener {
    final Radio81540 radio;
    final AudioItem item;

    Radio81540$15(Radio81540 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStationInfo(StationInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = html;
        }

    }
}
