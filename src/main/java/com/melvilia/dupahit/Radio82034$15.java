/*
 * Passes a stream metadata result for one audio item to the activity: station info opens its
 * track-info dialog, and error codes -3 and -1 keep the returned HTML in lastBadHtml, while other
 * codes are ignored.
 */
package com.melvilia.dupahit;

final class Radio82034$15 implements StreamMetadataTask.DownloadListener {

    final Radio82034 activity;

    final AudioItem item;

    Radio82034$15(Radio82034 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onStationInfo(final StationInfo result) {
        activity.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(final String html, final int responseCode) {
        if (responseCode == -3 || responseCode ==  -1) {
            activity.lastBadHtml = html;
        }
    }
}
