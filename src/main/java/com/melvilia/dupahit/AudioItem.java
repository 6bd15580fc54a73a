/*
 * Holds one playlist entry's text fields and its TrackType. It is written to a Parcel in a fixed
 * field order, and the private constructor reads that order back. For playback, identity is
 * defined by isSameAs, which ignores description, artist, album and year. The shared EMPTY
 * instance matches nothing but itself. The isAsset, isDownloadable and isWebLink queries forward
 * to the type.
 */
package com.melvilia.dupahit;

import android.os.Parcel;
import android.os.Parcelable;

import android.text.TextUtils;

/**
 * One entry of a playlist. Parcelable, so it can be kept in saved state and sent in intents.
 */
public class AudioItem implements Parcelable {
    /**
     * A LIVE item with no uri, title or description; keeping one shared instance lets isSameAs
     * recognise it by reference.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.LIVE);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel parcel) {
            return new AudioItem(parcel);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    /** File or URL; the cache key. An asset path is relative to the playlist folder. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Must read in exactly the order writeToParcel writes: uri, title, description, artist, album,
     * year, then the type's name.
     */
    private AudioItem(final Parcel parcel) {
        this.uri = parcel.readString();
        this.title = parcel.readString();
        this.description = parcel.readString();
        this.artist = parcel.readString();
        this.album = parcel.readString();
        this.year = parcel.readString();
        // The type travels as its enum name and is turned back by TrackType.parse.
        this.type = TrackType.parse(parcel.readString());
    }

    /**
     * Non-null sentinel that is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(final AudioItem first, final AudioItem second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.isSameAs(second);
    }

    /**
     * Same entry: same uri, title and type. The empty item is the same as no other.
     */
    public boolean isSameAs(final AudioItem other) {
        if (other == this) {
            return true;
        }
        // Without this check, EMPTY would match any item that also has a null uri and title and
        // type LIVE.
        if (other == null || this == EMPTY || other == EMPTY) {
            return false;
        }
        // TextUtils.equals treats two nulls as equal, so two untitled items still match when uri
        // and type do.
        return TextUtils.equals(this.uri, other.uri) && TextUtils.equals(this.title, other.title) && this.type == other.type;
    }

    public boolean isAsset() {
        return this.type.isAsset();
    }

    public boolean isDownloadable() {
        return this.type.isDownloadable();
    }

    public boolean isWebLink() {
        return this.type.isWebLink();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(this.uri);
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.artist);
        parcel.writeString(this.album);
        parcel.writeString(this.year);
        parcel.writeString(this.type.name());
    }
}
