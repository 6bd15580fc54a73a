/*
 * Runs the read on the AsyncTask background thread and hands the TrackInfo, or null, to the
 * listener on the UI thread.
 */
package com.melvilia.dupahit;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) file at the given address. The listener gets null when
 * the file can't be read.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	StreamInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only params[0] is read. This overload is the one for network addresses, and the
			// empty map means no extra request headers are sent.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// The retriever is released on every path, even after a failure. The catch is
				// there only because release() can declare IOException.
				retriever.release();
			} catch (IOException e) {
				// Nothing left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
