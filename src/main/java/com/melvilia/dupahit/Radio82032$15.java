/*
 * Passes the results of a stream metadata download to the Radio82032 instance for one audio item:
 * station info is shown for that item, and some errors keep their HTML on the outer object.
 */
package com.melvilia.dupahit;

final class Radio82032$15 implements StreamMetadataTask.DownloadListener {
    final Radio82032 outer;
    final AudioItem item;

    Radio82032$15(Radio82032 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    final public void onStationInfo(StationInfo stationInfo) {
        outer.showTrackInfo(item, stationInfo);
    }

    @Override
    final public void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
