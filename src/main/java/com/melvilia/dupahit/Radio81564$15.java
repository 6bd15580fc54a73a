/*
 * A stream metadata listener that sends station info to radio.showTrackInfo for the item, and
 * keeps the error content only for codes -3 and -1.
 */
package com.melvilia.dupahit;

final class Radio81564$15 implements StreamMetadataTask.DownloadListener {
    final Radio81564 radio;
    final AudioItem item;

    Radio81564$15(Radio81564 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStationInfo(StationInfo data) {
        this.radio.showTrackInfo(this.item, data);
    }

    @Override
    public final void onError(String content, int code) {
        if ((code == -3) || (code == -1)) {
            this.radio.lastBadHtml = content;
        }
    }
}
