/*
 * Declares the listener type through which the cache reports each item's change of state, keyed by
 * URI.
 */
package com.melvilia.dupahit;

/**
 * What a client of the cache holds: AudioCacheService implements it.
 */
public interface CacheBinding {
    /**
     * Told of each change of a cache item, with the item's key (its URI) and its current state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
