/*
 * Holds the seven values parsed from one status line. All fields are final, so a single instance
 * can be shared between callers.
 */
package com.melvilia.dupahit;

/**
 * A station's Shoutcast status, the fields of its /7.html line. empty() is the one instance that
 * stands for "no status"; callers compare with it by identity.
 */
final class StationInfo {
	/**
	 * Built once, with zero counts and an empty title. empty() returning this same object is what
	 * makes the identity comparison work.
	 */
	private static final StationInfo EMPTY = new StationInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** STREAMSTATUS: 1 while the source is up, 0 otherwise. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	StationInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static StationInfo empty() {
		return EMPTY;
	}

	/**
	 * Never null; empty when the server gives no title.
	 */
	String getSongTitle() {
		return songTitle;
	}
}
