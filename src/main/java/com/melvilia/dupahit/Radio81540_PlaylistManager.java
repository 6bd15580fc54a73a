/*
 * An IntentService that loads, expands and saves one playlist shared through a static field. LOAD,
 * EXPAND and SAVE intents are handled one at a time on the worker thread in onHandleIntent. CANCEL
 * is handled on the main thread in onStartCommand, where it sets flags that the worker checks
 * after its blocking steps. Each state change is kept in a field and in SharedPreferences, so the
 * static readers can ask for it without a bound service. Each outcome is sent as a local broadcast
 * that carries the filename and/or playlist id.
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

public class Radio81540_PlaylistManager extends IntentService {
    /**
     * Static, so every instance and the static accessors share it; it is replaced only after a
     * successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy change it from the main thread while the
     * worker may be using it; savePlaylist also reuses this field for the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * The in-memory copy of the status; broadcasts read this field, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by CANCEL and never cleared here, so any later LOAD or EXPAND handled by this same
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Radio81540_PlaylistManager() {
        super("Radio81540_PlaylistManager");
    }

    private static final String PREFIX = "com.melvilia.dupahit.Radio81540.PlaylistManager.";
    /**
     * Actions and broadcasts use PREFIX, while extras use this different prefix; receivers must
     * match each exact string.
     */
    private static final String EXTRA_PREFIX = "com.melvilia.dupahit.PlaylistManager.";
    // preferences name, status key, intent actions, broadcasts and intent extras
    private static final String PREFS_NAME = "com.melvilia.dupahit.Radio81540.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String LOAD = PREFIX + "action.LOAD";
    private static final String CANCEL = PREFIX + "action.CANCEL";
    private static final String SAVE = PREFIX + "action.SAVE";
    private static final String EXPAND = PREFIX + "action.EXPAND";
    private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String STATUS_AFTER_ERROR = EXTRA_PREFIX + "extra.STATUS";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPAND = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns UNKNOWN when there are no preferences or no stored key; a stored name that matches
     * no enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            String stat = null;
            if (sharedPreferences.contains(STATUS))
                stat = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            if (stat!=null)
                status = PlaylistStatus.valueOf(stat);
        }
        return status;
    }

    /**
     * These checks read the stored status, so they report the last state written even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static public String getPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Radio81540_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * broadcastManager must be set here, before onHandleIntent, because every result path
     * broadcasts through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // get our local Intent broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is not cancelled while SAVING, because during a save this field holds the saving
     * loader.
     */
    @Override
    public void onDestroy() {
        // stop the loader
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // stop the expander
        if (expander != null &&
                (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time, in arrival
        // order.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, which is one day when the caller gives no
                // age.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLIS,
                                                86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after the blocking load returns, so a cancel
                    // that arrives mid-load reports CANCELLED_LOADING even if a playlist came
                    // back; the expander may be left over from an earlier EXPAND.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result keeps the status that loadPlaylist set (STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING when the loader failed), and that
                        // status goes out as STATUS_AFTER_ERROR.
                        if (playlist == null) {
                            Intent msg = new Intent();
                            msg.setAction(PLAYLIST_NOT_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra(STATUS_AFTER_ERROR, status.name());
                            msg.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(msg);
                        } else {
                            if (playlist != null) {
                                // The shared playlist is set before broadcasting, so receivers
                                // that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                Intent msg = new Intent();
                                msg.setAction(PLAYLIST_LOADED);
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                msg.putExtra(FILENAME, filename);
                                msg.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(msg);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Missing ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must send all four ids.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename =  intent.getStringExtra(FILENAME);
                    // Only an exact empty string turns saving off; a null filename with the flag
                    // set still calls savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPAND, false);

                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current id and name, so the expanded playlist
                            // has the same id as the one it replaces.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // hand the current playlist's items over to the expander
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                expander.creator = playlist.creator;
                                // builds the expanded playlist from the resource arrays
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // CANCEL can cancel the expander from the main thread while addTracks or build
                    // runs; that counts as CANCELLED_EXPANDING even if a playlist was built.
                    if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the old playlist object, before the shared field
                            // is replaced below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (newPlaylist != null) {
                                Intent msg = new Intent();
                                msg.setAction(PLAYLIST_EXPANDED);
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                msg.putExtra(PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(msg);
                            }
                            // Saving comes after the broadcast, so the status moves from EXPANDED
                            // through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so this error broadcast
                    // carries no PLAYLIST_ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE.equals(action)) {
                // SAVE writes whatever playlist is current at the moment the intent is handled,
                // not when it was sent.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);

            } else if (CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; SAVED is set only after save returns normally.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        saved = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only with status FRESH; every other outcome returns null with status
     * STALE, NOT_FOUND or ERROR_LOADING, or leaves it unchanged when the loader was cancelled or
     * failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadedAge = now - loader.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp 25 hours old, loadedAge is
                    // 90000000, which is over the limit, so the result is STALE; a timestamp in
                    // the future gives a negative age and is also stale.
                    if (maxAgeMillis > 0 && (loadedAge < 0 || loadedAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                   } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the load before the caller sets the shared
                        // playlist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL acts at once instead of
     * waiting behind queued work; super still queues it, and onHandleIntent then does nothing with
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf asks the service to stop, which leads to onDestroy and its own cancel
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The current status name goes in as STATUS_AFTER_ERROR so receivers can tell a cancel from a
     * failure; filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(STATUS_AFTER_ERROR, status.name());
        if (filename != null) msg.putExtra(FILENAME, filename);
        if (playlistId != null) msg.putExtra(PLAYLIST_ID,playlistId);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * commit writes at once and blocks, so a readStatus call made right after setStatus sees the
     * new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor!= null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this service goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }
}
