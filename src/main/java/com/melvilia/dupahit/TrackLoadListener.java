package com.melvilia.dupahit;

/**
 * Forwards downloader callbacks for one item to the Radio81550 instance it was created with.
 */
final class TrackLoadListener implements StreamMetadataTask.DownloadListener {

	final Radio81550 outer;
	
	final AudioItem item;

	TrackLoadListener(Radio81550 arg, AudioItem item) {
		this.outer = arg;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvilia.dupahit.StreamMetadataTask.DownloadListener#onStationInfo(com.melvilia.dupahit.StationInfo)
	 */
	@Override
	public final void onStationInfo(StationInfo desc) {
		// Display parsed track info
		this.outer.showTrackInfo(this.item, desc);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvilia.dupahit.StreamMetadataTask.DownloadListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String filename, final int status) {
		// Remember the file for these two statuses
		if (status == -3
				|| status == -1) {
			// Only statuses -3 and -1 record the filename in lastBadHtml; every other status is
			// ignored.
			this.outer.lastBadHtml = filename;
		}
	}
}
