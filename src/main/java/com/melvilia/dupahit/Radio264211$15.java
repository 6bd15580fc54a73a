/*
 * Receives metadata-download callbacks for one AudioItem, passing station info to the player for
 * display and keeping the failing HTML for codes -3 and -1.
 */
package com.melvilia.dupahit;

final class Radio264211$15
        implements StreamMetadataTask.DownloadListener {
    final Radio264211 radio;
    final AudioItem item;

    Radio264211$15(Radio264211 player, AudioItem audioItem) {
        radio = player;
        item = audioItem;
    }

    @Override
    public final void onStationInfo(StationInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Errors with other codes are ignored and leave lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
