/*
 * Classifies a playlist entry from the text in its type column. parse turns that text into a
 * constant, and the query methods answer one question each about the kind.
 */
package com.melvilia.dupahit;

/**
 * The kind of one playlist entry, as written in R.array.RadioNNNNN_track_types.
 */
public enum TrackType {
    /** A live stream: played as it comes, never downloaded or cached. */
    LIVE,
    /** A file under assets/<playlist folder>/. */
    ASSET,
    /** A remote file that may be downloaded into the cache. */
    DOWNLOADABLE,
    /** An entry the playlist manager expands on its worker thread. */
    EXPANDABLE;

    /**
     * Case-insensitive. A missing or unknown name gives LIVE, the kind of every station's entries.
     */
    public static TrackType parse(final String name) {
        if (name != null) {
            for (final TrackType type : values()) {
                // The text is trimmed and compared ignoring case, so " asset " and "Asset" both
                // give ASSET.
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        // Null, empty or unmatched text, such as "stream", ends up here.
        return LIVE;
    }

    public boolean isLiveStream() {
        return this == LIVE;
    }

    public boolean isAsset() {
        return this == ASSET;
    }

    public boolean isDownloadable() {
        return this == DOWNLOADABLE;
    }

    public boolean isExpandable() {
        return this == EXPANDABLE;
    }

    /**
     * Every kind but an asset is reached through its URI.
     */
    public boolean isWebLink() {
        return this != ASSET;
    }
}
