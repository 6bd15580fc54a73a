/*
 * Holds the changeable record of one cached audio entry: its state, whether its file is complete,
 * its file name and its progress.
 */
package com.melvilia.dupahit;

/**
 * One entry of the audio cache, kept by AudioCacheMap under its URI.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    // The file is fully cached
    public boolean downloaded;
    // Name of the cached file inside the cache directory; empty until a download is queued
    public String fileName = "";
    // Set through AudioCacheService.setItemProgress
    public int progress;

    /**
     * A new item with no state, for callers that find no entry.
     */
    public static CacheItem empty() {
        // Each call makes a new object, so a caller may change the result without affecting any
        // other entry.
        return new CacheItem();
    }
}
