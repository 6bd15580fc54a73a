package com.melvilia.dupahit;

/**
 * Keeps the failing response on radio for two error codes and passes loaded info to
 * radio.showTrackInfo.
 */
final class TrackLoadListener implements StationInfoDownloader.DownloadListener {
	final Radio81553 radio;
	final AudioItem item;
	
	TrackLoadListener(Radio81553 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatus(String html, int status) {
		// Keep the response text for these error statuses
		if (status == -3 || status == -1) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStationInfoLoaded(StationInfo info) {
		radio.showTrackInfo(item, info);
	}
}
