/*
 * Passes station info for one item to the outer activity's showTrackInfo, and on error codes -3 or
 * -1 keeps the returned HTML in lastBadHtml.
 */
package com.melvilia.dupahit;

final class Radio81565$15 implements StreamMetadataTask.DownloadListener {
    final Radio81565 outer;
    final AudioItem item;

    Radio81565$15(final Radio81565 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStationInfo(final StationInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String html, final int n) {
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
