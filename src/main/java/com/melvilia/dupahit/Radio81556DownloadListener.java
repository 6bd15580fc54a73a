/*
 * Passes station metadata for one AudioItem on to its Radio81556 owner for display. On error codes
 * -3 or -1 it keeps the response body in the owner's lastBadHtml, and it ignores other errors.
 */
package com.melvilia.dupahit;

final class Radio81556DownloadListener implements StreamMetadataTask.DownloadListener {
	final Radio81556 owner;
	final AudioItem item;

	Radio81556DownloadListener(Radio81556 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStationInfo(StationInfo stationInfo) {
		this.owner.showTrackInfo(this.item, stationInfo);
	}

	@Override
	public final void onError(String response, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = response;
		}

	}
}
