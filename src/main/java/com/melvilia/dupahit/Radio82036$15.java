/*
 * Receives the result of a stream metadata download for one item: station info is shown as that
 * item's track info, and on completion codes -3 or -1 the returned HTML is kept in lastBadHtml;
 * other error codes are ignored.
 */
package com.melvilia.dupahit;

final class Radio82036$15 implements StreamMetadataTask.DownloadListener {
	final Radio82036 radio;
	final AudioItem item;
	
	Radio82036$15(Radio82036 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStationInfo(StationInfo station) {
		radio.showTrackInfo(item, station);
	}
	
	@Override
	public final void onError(String html, int completionCode) {
		if(completionCode == -3 || completionCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
