/*
 * Handles the metadata download result for one audio item: station info goes to the activity's
 * track display, and some failures keep the returned HTML.
 */
package com.melvilia.dupahit;

final class Radio81542DownloadListener implements StreamMetadataTask.DownloadListener {

	final Radio81542 activity;

	private final AudioItem item;

	Radio81542DownloadListener(Radio81542 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStationInfo(StationInfo si) {
		activity.showTrackInfo(item, si);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only codes -3 and -1 keep the HTML; other codes leave lastBadHtml as it was.
		if (statusCode == -3 || statusCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
