package com.melvilia.dupahit;

/**
 * Forwards downloader callbacks for one item to the Radio81550 instance it was created with.
 */
final class TrackLoadListener implements TrackInfoDownloader.DownloadListener {

	final Radio81550 outer;
	
	final AudioItem item;

	TrackLoadListener(Radio81550 arg, AudioItem item) {
		this.outer = arg;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvilia.dupahit.TrackInfoDownloader.DownloadListener#onDescription(com.melvilia.dupahit.TrackDescription)
	 */
	@Override
	public final void onDescription(TrackDescription desc) {
		// Display parsed track info
		Radio81550.showTrackInfo(this.outer, this.item, desc);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvilia.dupahit.TrackInfoDownloader.DownloadListener#onStatus(java.lang.String, int)
	 */
	@Override
	public final void onStatus(final String filename, final int status) {
		// Remember the file for these two statuses
		if (status == -3
				|| status == -1) {
			// Only statuses -3 and -1 record the filename in lastBadHtml; every other status is
			// ignored.
			this.outer.lastBadHtml = filename;
		}
	}
}
