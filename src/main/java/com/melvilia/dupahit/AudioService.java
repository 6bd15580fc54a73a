package com.melvilia.dupahit;

/**
 * Placeholder until the real AudioService lands: only what Playlist and the playlist managers need.
 */
public class AudioService extends android.app.Service { public enum PlaybackState { Preparing, Playing, Paused, Stopped } public static void onPlaylistLoaded(Playlist p) {} public static void onPlaylistExpanded(Playlist p) {} public android.os.IBinder onBind(android.content.Intent i) { return null; } }
