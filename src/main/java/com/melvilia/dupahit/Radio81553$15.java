/*
 * Relays one StreamMetadataTask lookup for an item back to its Radio81553. A success shows the
 * station info for that item, and two of the failure codes keep the address the task reports.
 */
package com.melvilia.dupahit;

/**
 * Keeps the failing response on radio for two error codes and passes loaded info to
 * radio.showTrackInfo.
 */
final class Radio81553$15 implements StreamMetadataTask.DownloadListener {
	final Radio81553 radio;
	final AudioItem item;
	
	Radio81553$15(Radio81553 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int status) {
		// Keep the response text for these error statuses
		if (status == -3 || status == -1) {
			// The codes -3 and -1 are ERROR_BAD_HTML and ERROR_UNKNOWN_URL, so ERROR_IO (-2) keeps
			// nothing. StreamMetadataTask passes its stream address here, not page text.
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStationInfo(StationInfo info) {
		radio.showTrackInfo(item, info);
	}
}
