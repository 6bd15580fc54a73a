/*
 * Passes a metadata download's station info to the owner's track-info display for this item.
 */
package com.melvilia.dupahit;

final class Radio81551$15 implements StreamMetadataTask.DownloadListener {
    final Radio81551 owner;
    final AudioItem item;
    Radio81551$15(Radio81551 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        owner.showTrackInfo(item, stationInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 keep the HTML. Other errors are ignored.
        if (responseCode == -3 ||
            responseCode == -1
        ) {
            owner.lastBadHtml = html;
        }
    }
}
