/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. LOAD, EXPAND and SAVE
 * intents are handled one at a time on the worker thread by onHandleIntent. CANCEL is caught
 * earlier, in onStartCommand on the main thread, and stops the running work through volatile
 * fields. Every status change goes through setStatus, which keeps the value in memory and also
 * commits it to a shared-preferences file, so the static isLoading, isExpanding and isSaving
 * checks can read it from any context. Results go out as local broadcasts, and the latest loaded
 * or expanded playlist is kept in a static field shared with other callers.
 */
package com.melvilia.dupahit;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio81565_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service. A successful load or expand sets it, EXPAND uses it
     * as its base and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status. broadcastError and the NOT_LOADED broadcast send its
     * name, while other components read the persisted copy through loadStatus.
     */
    private volatile PlaylistStatus status =PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the running job are volatile so that onStartCommand and
     * onDestroy, on the main thread, can cancel work the worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and checked by the worker. Nothing in this class sets it back to
     * false, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    private final static String ACTION_PREFIX =
            "com.melvilia.dupahit.Radio81565.PlaylistManager.";

    final static String BROADCAST_PREFIX =ACTION_PREFIX +"broadcast.";

    final static String ACTION_LOAD =ACTION_PREFIX +"action.LOAD";
    final static String ACTION_EXPAND =ACTION_PREFIX +"action.EXPAND";
    final static String ACTION_SAVE =ACTION_PREFIX +"action.SAVE";
    final static String ACTION_CANCEL =ACTION_PREFIX +"action.CANCEL";

    /**
     * Extras use their own prefix, which is not built from ACTION_PREFIX.
     */
    static final String EXTRA_PREFIX =
            "com.melvilia.dupahit.PlaylistManager.extra.";

    final static String EXTRA_STATUS =
            EXTRA_PREFIX +"STATUS";
    final static String EXTRA_FILENAME =
            EXTRA_PREFIX +"FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX +"MAX_AGE_MILLISECS";
    final static String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX +"PLAYLIST_ID";
    final static String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX +"FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX +"TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX +"DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX +"TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX +"SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX +"PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX +"PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX +"PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX +"PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR =
            BROADCAST_PREFIX +"ERROR";

    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int before widening to long.
     * It applies when a LOAD intent has no max-age extra.
     */
    static private final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;

    public Radio81565_PlaylistManager() {
        super("Radio81565_PlaylistManager");
    }
    /**
     * Builds a LOAD intent with a max age of 0. That turns off the staleness check in
     * loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistManagerIntent = new Intent(
                Radio81565_PlaylistManager.ACTION_LOAD, null, context,
                Radio81565_PlaylistManager.class);
        playlistManagerIntent.putExtra(
                Radio81565_PlaylistManager.EXTRA_FILENAME, filename);
        playlistManagerIntent.putExtra(
                Radio81565_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                (long) 0);
        return playlistManagerIntent;
    }



    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, stale, missing or
     * unreadable; the status set here tells which. The clock is read before loading, so time spent
     * loading does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the result is STALE. A timestamp later than now gives a negative age,
                    // which is also STALE. With maxAgeMillis 0 or less, neither test runs.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other IO errors, so receivers
                // of the NOT_LOADED broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, from any context, and returns UNKNOWN when
     * none has been stored. PlaylistStatus.valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.melvilia.dupahit.Radio81565.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that EXPAND works from and SAVE writes out.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio81565_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty path, fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a loader stored in the loader field, where
     * onDestroy leaves it running while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader =new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(path);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(path, null);
                }
            }

        }
        return;
    }

    /**
     * Each status change is kept in memory and also committed to shared preferences, so the static
     * query methods see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.melvilia.dupahit.Radio81565.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is on disk before the caller
                // goes on to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * True only while the last stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean loading = false;
        if (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }
    /**
     * Counts EXPANDING as loading, as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean loading = false;
        PlaylistStatus status =loadStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }
    /**
     * Counts EXPANDING as saving, as well as SAVING; an EXPAND request ends with a save when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean saving = false;
        PlaylistStatus status = loadStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here, so every broadcast sent from the worker thread goes through the same
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress can finish.
        // A pending or running load is stopped by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning () || loader.isPending ()) {
                loader.state =Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning () || expander.isPending ()) {
                expander.cancel ();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction ();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, while createLoadIntent passes 0 to accept
                // any age.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: a playlist that did load is dropped if a
                    // CANCEL arrived meanwhile.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reports failure without
                        // throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The base is read once into a local, so a later setCurrentPlaylist cannot change
                // it partway through the expand.
                final Playlist basePlaylist = currentPlaylist;
                final String basePlaylistId;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                    // All four resource ids are expected, since the default 0 is not a valid
                    // resource id.
                    final int filesId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePath = intent.getStringExtra(EXTRA_FILENAME);
                    // Null and empty paths differ here. An empty path turns saving off, but a null
                    // path with the flag set still calls savePlaylist, which then ends in
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(savePath) == false &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before expansion stops it here, before anything is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in expander before the work starts, so
                            // onStartCommand or onDestroy can cancel it while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                final Playlist.PlaylistBuilder builder = expander;
                                // The expanded playlist keeps the base playlist's id, name,
                                // source, description, image and author; only the tracks come from
                                // the resource arrays.
                                builder.source = basePlaylist.source;
                                builder.description = basePlaylist.description;
                                builder.image = basePlaylist.image;
                                builder.author = basePlaylist.author;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during building is checked before the result is used, so a
                    // cancelled build is reported even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist, and this happens before
                        // currentPlaylist is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers may get EXPANDED
                        // followed by SAVED or by an error for the same request.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, savePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set here and again inside savePlaylist. A null currentPlaylist or
                // path ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued, so it reaches a job
                // already running on the worker. stopSelf then ends the service, and onDestroy
                // repeats the cancellation.
                cancelled = true;
                if (loader != null) {
                    loader.state =Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to IntentService, which queues it, and onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
