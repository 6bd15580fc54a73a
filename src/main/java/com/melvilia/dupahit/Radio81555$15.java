/*
 * Metadata listener bound to one Radio81555 and one AudioItem: station info is passed on to
 * showTrackInfo for that item, and some errors save the message in lastBadHtml.
 */
package com.melvilia.dupahit;

final class Radio81555$15 implements StreamMetadataTask.DownloadListener {
	private final Radio81555 radio;
	private final AudioItem item;

	Radio81555$15(final Radio81555 radio81555, final AudioItem item) {
		this.radio = radio81555;
		this.item = item;
	}

	@Override
	public final void onStationInfo(final StationInfo stationInfo) {
		this.radio.showTrackInfo(this.item, stationInfo);
	}

	@Override
	public final void onError(final String errorMsg, final int errorType) {
		switch (errorType) {
		// Only types -3 and -1 record the message; every other error type is ignored.
		case -3:
		case -1:
			this.radio.lastBadHtml = errorMsg;
		}
	}
}
