/*
 * Forwards a stream metadata download's results to the given Radio81561: station info is shown
 * with the stored station item, and some error codes record the failing URL.
 */
package com.melvilia.dupahit;

final class Radio81561$15 implements StreamMetadataTask.DownloadListener {
	final Radio81561 radio;
	final AudioItem item;
	Radio81561$15(Radio81561 this$, AudioItem stationItem) {
		radio = this$;
		item = stationItem;
	}
	@Override
	public final void onStationInfo(StationInfo station) {
		radio.showTrackInfo(item, station);
	}
	@Override
	public final void onError(String url, int errorCode) {
		// Remember the URL only for error codes -3 and -1
		if (errorCode == -3 || errorCode == -1)
			radio.lastBadHtml = url;
	}
}
