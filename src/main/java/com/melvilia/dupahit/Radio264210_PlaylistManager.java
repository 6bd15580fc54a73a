/*
 * Loads a playlist file, expands the loaded playlist with tracks taken from string-array
 * resources, and saves it, handling one queued intent at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus in memory and in SharedPreferences, so the static
 * getStatus, isLoading, isSaving and isExpanding helpers can read progress from any context. Each
 * outcome is then reported by local broadcast. The last loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE read, so a successful LOAD or a setLoadedPlaylist call must
 * come first. CANCEL is acted on in onStartCommand on the main thread, because the worker may
 * still be busy with an earlier request.
 */
package com.melvilia.dupahit;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264210_PlaylistManager extends IntentService {
    /**
     * Outcome broadcasts, sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.ERROR";
    /**
     * Actions handled by onHandleIntent, except CANCEL, which onStartCommand handles.
     */
    public static final String ACTION_LOAD = "com.melvilia.dupahit.Radio264210.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.melvilia.dupahit.Radio264210.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.melvilia.dupahit.Radio264210.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.melvilia.dupahit.Radio264210.PlaylistManager.action.CANCEL";
    /**
     * EXTRA_STATUS carries a PlaylistStatus name(), so receivers can turn it back with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.melvilia.dupahit.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.melvilia.dupahit.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives this service instance; replaced only by a successful load, a
     * successful expansion or setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * File name and key under which the current status is persisted for the static status queries.
     */
    private static final String PREFS_NAME = "com.melvilia.dupahit.Radio264210.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Mirrors the persisted status; broadcastError reads this copy.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL in onStartCommand and checked by the worker thread between steps.
     */
    private volatile boolean cancelled;
    
    public Radio264210_PlaylistManager() {
        super("Radio264210_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist. Without the
     * extra, a LOAD would use the 24-hour default.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Radio264210_PlaylistManager.ACTION_LOAD, null, context, Radio264210_PlaylistManager.class);
        intent.putExtra(Radio264210_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio264210_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, or the file was
     * stale, missing or unreadable; in each null case except a cancel or a loader failure, the
     * status says why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader loader = this.playlistLoader;
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before loading, so time spent reading the file is not counted
                // toward the playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // a positive maximum age rejects playlists that are older than it
                    final long age = currentTimeMillis - this.playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before
                    // now, the age exceeds the limit and the result is STALE. A timestamp in the
                    // future gives a negative age and is also STALE.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // FRESH is recorded and AudioService is told only after the playlist object
                    // exists.
                    playlist = this.playlistLoader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        return playlist;
    }
    
    /**
     * A stored name that is not a PlaylistStatus constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus;
        if (sharedPreferences == null || !sharedPreferences.contains(STATUS_KEY)) {
            playlistStatus = unknown;
        }
        else {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Strips the trailing 11 characters, the length of "ACTION_LOAD", from ACTION_LOAD. Because
     * the constant ends in "action.LOAD", which is also 11 characters, the result is
     * "com.melvilia.dupahit.Radio264210.PlaylistManager.".
     */
    public static String getActionPrefix() {
        return ACTION_LOAD.substring(0, ACTION_LOAD.length() - "ACTION_LOAD".length());
    }
    
    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Radio264210_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader here means onDestroy inspects the saving loader, which it
            // leaves alone while the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached on invalid input and after an IOException. A successful save returns early.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Keeps the field and the persisted copy in step; every status change in this class goes
     * through here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.persistStatus(STATUS_KEY, status);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void persistStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit() writes synchronously, so a status query made right after setStatus
                // already sees the new value.
                edit.commit();
            }
        }
    }
    
    /**
     * The status name is taken from the field, so setStatus must run before this call, or
     * receivers get the previous status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist() {
        return Radio264210_PlaylistManager.loadedPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expansion may
     * end in a save.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A running or pending load or expansion is marked cancelled when the service is torn down. A
     * load is left alone while SAVING, so an in-progress save can finish.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time, in the order they were
     * started.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so an empty filename moves from LOADING
                // to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // When the extra is absent, the default maximum age is 86400000 ms, which is 24
                // hours.
                final Playlist playlist = this.loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
                // Cancellation is checked before the result, so a playlist that did load is still
                // reported as CANCELLED_LOADING if a CANCEL arrived.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers can read it through getLoadedPlaylist.
                        Radio264210_PlaylistManager.loadedPlaylist = playlist;
                        loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(loadedBroadcast);
                    }
                }
                else {
                    // Covers stale, missing, unreadable or loader-failed files; EXTRA_STATUS tells
                    // receivers which, except when the loader failed without throwing, where it
                    // still says LOADING.
                    final Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                }
            }
            else {
                if (ACTION_EXPAND.equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    // Read once into a local, so a concurrent setLoadedPlaylist cannot swap the
                    // source midway through the expansion.
                    final Playlist loadedPlaylist = Radio264210_PlaylistManager.loadedPlaylist;
                    if (loadedPlaylist != null) {
                        final String playlistId = loadedPlaylist.id;
                        // All four resource ids must name string arrays, because getStringArray
                        // throws Resources.NotFoundException for an id such as the default 0.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename counts as not empty here, so the save is attempted and
                        // savePlaylist then reports ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist expandedPlaylist = null;
                        if (!this.cancelled) {
                            if (loadedPlaylist != null) {
                                final Resources resources = this.getResources();
                                if (resources != null) {
                                    // The new playlist keeps the loaded playlist's id, name,
                                    // source, description, image and author; only the tracks come
                                    // from the resources.
                                    this.playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                                    if (this.playlistExpander != null) {
                                        final String[] files = resources.getStringArray(filesResId);
                                        final String[] titles = resources.getStringArray(titlesResId);
                                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        this.playlistExpander.source = loadedPlaylist.source;
                                        this.playlistExpander.description = loadedPlaylist.description;
                                        this.playlistExpander.image = loadedPlaylist.image;
                                        this.playlistExpander.author = loadedPlaylist.author;
                                        expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, loadedPlaylist.id);
                            return;
                        }
                        // A CANCEL that arrives during build() is caught here, after the builder
                        // has run.
                        if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                        else if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion,
                            // because the static field is replaced only afterwards.
                            AudioService.onPlaylistExpanded(loadedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent expandedBroadcast = new Intent();
                                expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio264210_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(expandedBroadcast);
                            }
                            // Saving follows the EXPANDED broadcast, so receivers see the
                            // expansion before SAVING and SAVED.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                        return;
                    }
                    // Reached when nothing has been loaded yet.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                else {
                    if (ACTION_SAVE.equals(action)) {
                        // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.SAVING);
                        this.savePlaylist(Radio264210_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                        return;
                    }
                    if (ACTION_CANCEL.equals(action)) {
                        // cancellation is handled in onStartCommand
                    }
                }
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stops the service, which also leads to onDestroy's cleanup of any loader or builder
            // still pending or running.
            this.stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; when onHandleIntent reaches it, the
        // intent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
