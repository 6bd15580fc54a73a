/*
 * A download callback tied to one Radio81541 and AudioItem: on success it shows that item's track
 * info dialog, and on error it keeps the returned HTML.
 */
package com.melvilia.dupahit;

final class Radio81541$15 implements StreamMetadataTask.DownloadListener {

    final Radio81541 outer;
    final AudioItem item;

    Radio81541$15(Radio81541 R81541, AudioItem item) {
        outer = R81541;
        this.item = item;
    }

    @Override
    public final void onStationInfo(StationInfo audioTrackInfo) {
        outer.showTrackInfoDialog(item, audioTrackInfo);
    }

    @Override
    public final void onError(String html, int blocked) {
        // Only codes -3 and -1 keep the HTML; any other code drops it.
        if (blocked==-3 || blocked==-1) {
            outer.lastBadHtml = html;
        }
    }
}
