/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * saving the current playlist, and expanding the current playlist with tracks taken from
 * string-array resources. Each job records its progress as a PlaylistStatus, both in a field and
 * in shared preferences, so other components can poll it through readStatus and the is... helpers
 * without binding to the service. Results go out as local broadcasts, and the loaded or expanded
 * playlist is published in a static field read by getCurrentPlaylist. Cancel intents are handled
 * in onStartCommand on the main thread, so they reach the volatile loader and builder while a job
 * is still running.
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

public class Radio81561_PlaylistManager extends IntentService {
    protected static final String ACTION_PREFIX = "com.melvilia.dupahit.Radio81561.PlaylistManager.";
    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    protected static final String EXTRA_STATUS = "com.melvilia.dupahit.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_FILENAME = "com.melvilia.dupahit.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_PLAYLIST_ID = "com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFS_FILENAME = "com.melvilia.dupahit.Radio81561.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int. It is used only when a load
     * intent has no max-age extra; createLoadIntent always sets 0, which turns the staleness check
     * off.
     */
    protected static final long DEFAULT_MAX_AGE_MILLISEC = (1000 * 60 * 60 * 24);  // milliseconds in 1 day

    /**
     * Static, so it outlives each service instance that IntentService creates and destroys. The
     * loaded and expanded broadcasts and setCurrentPlaylist set it; save and expand read it as
     * their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * It is only ever set to true, so it affects every later load or expand this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Shared by loading and saving: loadPlaylist and savePlaylist each replace it with a new
     * loader. onDestroy uses the status to tell whether it holds a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio81561_PlaylistManager() {
        super("Radio81561_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio81561_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 fails the maxAgeMilliSec > 0 test in loadPlaylist, so a playlist loaded
        // through this intent is never rejected as stale.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus statusValue = readStatus(contextWrapper);
        return (statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus statusValue = readStatus(contextWrapper);
        return (statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads shared preferences rather than the instance field, so it works from any component and
     * still reports the last stored value after the service has stopped. It returns UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            statusValue = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return statusValue;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs before the intent is queued, so a cancel takes effect at once
            // instead of waiting behind the job currently in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued through super; onHandleIntent ignores it when it comes
        // up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so pollers see the job as active
                // right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                DEFAULT_MAX_AGE_MILLISEC);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
                // Cancellation is checked only after loadPlaylist returns. Any of the three
                // signals turns the result into CANCELLED_LOADING and an error broadcast, even if
                // a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist covers stale, not-found and failed loads; the status that
                // loadPlaylist stored travels in EXTRA_STATUS of the not-loaded broadcast.
                if (playlist == null)
                    broadcastPlaylistNotLoaded(filename);
                else
                    broadcastPlaylistLoaded(filename, playlist);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The playlist to save comes from the static current playlist, not from the
                // intent; savePlaylist reports an error when it is null.
                final Playlist playlist = Radio81561_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist prevPlaylist = Radio81561_PlaylistManager.getCurrentPlaylist();
                if (prevPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String prevPlaylistId = prevPlaylist.id;
                // The four resource ids default to 0 when their extras are missing. The caller
                // must supply real string-array ids, because each one is looked up with
                // getStringArray below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename other than "". A missing filename
                // (null) still passes this test, since "".equals(null) is false, and savePlaylist
                // then reports ERROR_SAVING.
                final boolean saveAfterExpand = (!("".equals(saveFilename))
                                                 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                           false));
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylist.id);
                    return;
                } else if (prevPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the previous playlist's id and name and copies its
                        // description, image, author and source, so only the track list changes.
                        expander = new Playlist.PlaylistBuilder(prevPlaylist.id, prevPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(trackTypesResId);
                            expander.description = prevPlaylist.description;
                            expander.image = prevPlaylist.image;
                            expander.author = prevPlaylist.author;
                            expander.source = prevPlaylist.source;
                            playlist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel that arrives during building takes priority over a non-null result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylist.id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the previous playlist here, before
                    // broadcastPlaylistExpanded replaces the static current playlist with the new
                    // one.
                    AudioService.onPlaylistExpanded(prevPlaylist);
                    if (playlist != null)
                        broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpand)
                        savePlaylist(playlist, saveFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // The id was captured before expanding began, so the error broadcast still
                    // names the playlist being expanded.
                    broadcastError(null, prevPlaylistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing here
            }
        }
    }

    /**
     * Updates the field and the stored preference together; commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        storeStatus(PREF_STATUS, value);
    }

    private void storeStatus(final String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when they are non-null; receivers tell
     * failures apart by the EXTRA_STATUS name.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(final String filename,
                                         final Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist gets the playlist named by EXTRA_PLAYLIST_ID.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, finds no file or is
     * stale, leaving the matching status stored. Only the FRESH path notifies AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try {
            // The current time is taken before loading, so time spent reading the file does not
            // count toward the playlist's age.
            final long currTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long age = currTime - loader.timestamp;
                // Example: with a max age of 86,400,000 and a loader timestamp 90,000,000 ms
                // before currTime, age exceeds the limit and the result is STALE. A timestamp
                // later than currTime gives a negative age, which is treated as stale too.
                if (maxAgeMilliSec > 0 && (age < 0 || age > maxAgeMilliSec)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist or an empty or null filename fails without touching the file. Otherwise the
     * playlist is wrapped in a new loader and written. Either way the outcome ends with exactly
     * one broadcast, saved or error.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean errorSaving = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            errorSaving = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                errorSaving = true;
            }
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone so that a save in progress is not
        // cut short; otherwise a pending or running load, or a running expansion, is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }
}
