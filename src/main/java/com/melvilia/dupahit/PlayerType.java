/*
 * Lists the playback modes; STREAM is the only one defined.
 */
package com.melvilia.dupahit;

/**
 * How the station screens play their playlists.
 */
public enum PlayerType {
    STREAM
}
