/*
 * A plain holder for four tags, filled once by from(). The fields are package-private and not
 * final, so callers read them directly.
 */
package com.melvilia.dupahit;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file. A tag the file does not have is null.
 */
final class TrackInfo {
	String title;
	String artist;
	String album;
	String year;

	/**
	 * Reads the tags from a retriever whose data source is already set.
	 */
	static TrackInfo from(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
