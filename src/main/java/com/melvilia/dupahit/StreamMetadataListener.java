/*
 * Passes station info from a StreamMetadataTask download to the radio's track-info display for its
 * item; on an error, result codes other than -1 and -3 leave lastBadHtml unchanged.
 */
package com.melvilia.dupahit;

final class StreamMetadataListener
	implements StreamMetadataTask.DownloadListener {

	final Radio82038 radio;	
	final AudioItem item;
	
	StreamMetadataListener(Radio82038 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStationInfo(StationInfo stationInfo) {
		radio
			.showTrackInfo(item,
				stationInfo);
	}

	@Override
	public final void onError(String html, int result) {
		// Keep the HTML of the failed results
		if(result == -3
				|| result == -1) {
			radio.lastBadHtml = html;
		}
	}
}
