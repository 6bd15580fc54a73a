/*
 * Handles stream metadata results for one AudioItem: station info is passed to the radio's track
 * display, and failures are recorded for later inspection.
 */
package com.melvilia.dupahit;

final class Radio264209$15
implements StreamMetadataTask.DownloadListener {
	final Radio264209 radio;
	final AudioItem item;
	Radio264209$15(final Radio264209 radio264209, final AudioItem item) {
		radio = radio264209;
		this.item = item;
	}

	@Override
	public final void onStationInfo(final StationInfo trk) {
		radio.showTrackInfo(item, trk);
	}

	@Override
	public final void onError(final String htmlString, final int downloadResult) {
		// Only results -3 and -1 keep the returned HTML in lastBadHtml; any other code leaves it
		// unchanged.
		if (-3 == downloadResult
				|| -1 == downloadResult) {
			radio.lastBadHtml = htmlString;
		}
	}
}
