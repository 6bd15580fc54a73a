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

/**
 * An {@link IntentService} subclass for loading, expanding or saving playlists in the background.
 * IntentService handles the requests one at a time, in a queue.
 */
public class Radio81556_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD     = "com.melvilia.dupahit.Radio81556.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE     = "com.melvilia.dupahit.Radio81556.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL   = "com.melvilia.dupahit.Radio81556.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND   = "com.melvilia.dupahit.Radio81556.PlaylistManager.action.EXPAND";

    // broadcasts
    public static final String EVENT_ERROR            = "ERROR";
    public static final String EVENT_PLAYLIST_LOADED  = "PLAYLIST_LOADED";
    public static final String EVENT_PLAYLIST_SAVED   = "PLAYLIST_SAVED";
    public static final String EVENT_PLAYLIST_EXPANDED= "PLAYLIST_EXPANDED";
    public static final String EVENT_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";

    // parameters sent to the service for LOAD
    private static final String EXTRA_FILENAME = "com.melvilia.dupahit.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST = "com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID";
    // this one's for passing in a maximum allowable age for the playlist
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.melvilia.dupahit.PlaylistManager.extra.STATUS";

    // parameters sent to the service for EXPAND
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // accessible statically to other classes that are running in the same application
    private static Playlist currentPlaylist = null;
    private static final String PLAYLIST_MANAGER_PREF_NAME = "com.melvilia.dupahit.Radio81556.PlaylistManager";
    private static final String STATUS_TAG = "STATUS";

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    // a flag we raise if a cancel intent is received
    private volatile boolean cancelled;

    // for communication back to the UI
    private LocalBroadcastManager broadcaster;


    /**
     * Construct and returns an intent to load a certain playlist (by filename), checking for
     * how old the cache is but without any expiration.
     * @param context context
     * @param filename filename from which to load the playlist
     * @return designated Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent= new Intent(ACTION_LOAD, null, context,
                Radio81556_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, so a file of any age is read.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L /* no expiraton */);
        return(intent);
    }


    public Radio81556_PlaylistManager() {
        super("Radio81556_PlaylistManager");
    }


    /**
     * Tries to load the playlist at the filename provided. If it finds the playlist, then it
     * reads it into a Playlist object and returns that. Otherwise it returns null.
     *
     * @param filename filename of the playlist
     * @param maxAgeMillisecs maximum allowed age of the playlist file, or 0 for no expiry
     * @return Playlist object or null if playlist cannot be found
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return (playlist);
        }
        try {
            // first open the playlist file
            long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // Either state stops the load with a null playlist. onHandleIntent then tells a cancel
            // apart from an error.
            boolean cancelled = loader.isCancelled();
            boolean loadError = loader.hasFailed();
            if (cancelled || loadError) {
                playlist = null;
            } else {
                // if max age is not zero (no expiry) and the modified date is too old ...
                long ageMillisecs = currentTimeMillis - loader.timestamp;
                // A file modified in the future (negative age) also counts as stale. For example,
                // with maxAge 86400000 (24 h) and age 90000000, the status becomes STALE and null
                // is returned. The caller then broadcasts NOT_LOADED carrying STALE.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // store status, but don't broadcast
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // file loaded, so load items
                    playlist = loader.getPlaylist(this);
                    // FRESH is stored before the tracks are handed on, so readers of the
                    // preference see the load as finished once the Audio Service has the tracks.
                    setStatus(PlaylistStatus.FRESH);
                    // hand the loaded playlist to the Audio Service
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return(playlist);
    }


    /**
     * Returns the current status value that is in SharedPreferences, or UNKNOWN if not found.
     * @param context Context or ContextWrapper
     * @return Playlist Status value
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_TAG)) {
                // The stored string must be a PlaylistStatus constant name, or valueOf throws
                // IllegalArgumentException. Only storeStatus writes this key, using name().
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return(status);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Only loading and expanding are stopped. While status is SAVING the loader holds a save, and
     * it is allowed to finish writing the file.
     */
    @Override
    public void onDestroy() {
        // could be interrupting a SAVE or a LOAD or an EXPAND
        // loading or expanding is stopped here; saving is left to continue
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    /**
     * Handles the LOAD, SAVE and EXPAND intents. The results of these get returned to the UI through
     * local broadcasts.
     * <p>
     * This code is run off the intent queue. It cannot be interrupted by another startService()
     * call to PlaylistManager, but a CANCEL intent (handled in onStartCommand()) or onDestroy()
     * can stop the loader or expander while it is working; this code then catches that and
     * reports a cancelled status.
     * <p>
     * Status flags and Shared Preferences are updated to reflect success or failure of the activity,
     * so that the Activity will know to retry if the service was cancelled, or what the most recent
     * loading status was once it returns to the foreground.
     * @param intent Intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the maximum age defaults to 86400000 ms (24 h).
            // createLoadIntent always passes 0, meaning no expiry.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked before the loader state, so a CANCEL seen at any point reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // it was stopped midstream
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // load must have just failed; tell the Activity about it
                    Intent notLoaded = new Intent();
                    // The current status (STALE, NOT_FOUND or ERROR_LOADING) is sent so the
                    // receiver can tell an expired cache from a missing or broken file.
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoaded);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // SAVE writes whatever currentPlaylist holds. If it is null, the result is
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // All four resource ids must be supplied. A missing extra defaults to 0, for which
                // getStringArray throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filenameToUse = intent.getStringExtra(EXTRA_FILENAME);
                boolean savePlaylist = false;
                // A null filename still reads the save flag. savePlaylist then rejects the null
                // name and reports ERROR_SAVING.
                if (!"".equals(filenameToUse)) {
                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Checks a CANCEL received before expansion started. A cancel during the build is
                // caught by the check after it.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        String longPlaylistName = playlist.id;
                        String longAssetSubdirName = playlist.name;
                        expander = new Playlist.PlaylistBuilder(longPlaylistName, longAssetSubdirName);
                        if (expander != null) {
                            // the expander is filled in field by field; the build() method then
                            // does the actual construction
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.image = playlist.image;
                            expander.source = playlist.source;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // The cancel check comes before the success check, so a build that was cancelled
                // is reported as CANCELLED_EXPANDING even if it returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // let the Audio Service release the _old_ (previous) playlist before the new one is put into play
                    AudioService.onPlaylistExpanded(playlist);
                    // put the new one in play
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (savePlaylist) {
                        // Saving happens after the expanded broadcast, so the UI gets the new
                        // playlist without waiting. The save result arrives as its own SAVED or
                        // ERROR broadcast.
                        savePlaylist(expandedPlaylist, filenameToUse);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }


    /**
     * Handles commands like ACTION_CANCEL that send an intent to service. Note that the intents
     * are handled "off the top" rather than going through onHandleIntent, so that when loop is in
     * the midst of a long job (like loading playlist), then the cancel can be immediate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent runs on the worker thread. The
                // volatile fields let the running job see the flag and the CANCELLED state on its
                // next check.
                cancelled = true;
                // make the loop find it's way out
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Save off the status (enum) value to preferences, so that client code can ask for the
     * status at any time.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // The field feeds the broadcasts of this instance. The preference lets static readers in
        // other components query the status at any time.
        storeStatus(STATUS_TAG, newStatus);

    }


    /**
     * Saves off the playlist to the specified filename. Basically just sets things up and calls through
     * to the {@link Playlist.PlaylistLoader} object that does the actual save, catching and reporting any
     * exceptions.
     * @param playlist entire playlist to save
     * @param filename name of file to stow it in
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // This replaces the loader field, so a later CANCEL or onDestroy targets the save
                // loader. onDestroy leaves it alone while status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        error = true;
                    }
                }
            } else {
                error = true;
            }
        } else {
            error = true;
        }
        // Every failure path ends here, so exactly one ERROR_SAVING broadcast is sent per failed
        // save.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }


    /**
     * Puts a simple entry of key-value type in SharedPreferences. Uses PlaylistStatus value as it
     * needs it.
     * @param key String key to store (or replace)
     * @param value PlaylistStatus value to store
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus call right after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }


    public static String getPrefix() {
        return(PLAYLIST_MANAGER_PREF_NAME + ".");
    }


    // messages this service sends over the local-only broadcast mechanism

    public static final String BROADCAST_ERROR = getPrefix() + "broadcast." + EVENT_ERROR;

    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast." + EVENT_PLAYLIST_LOADED;

    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast." + EVENT_PLAYLIST_SAVED;

    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast." + EVENT_PLAYLIST_EXPANDED;

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast." + EVENT_PLAYLIST_NOT_LOADED;


    /**
     * Broadcasts that an error has happened while loading, expanding or saving the playlist.
     * Sends along the name of the current status value.
     * @param filename can also send back a filename, which seems applicable sometimes
     * @param playlistId id of Playlist -- used in expand
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }


    /**
     * Broadcasts that the playlist has been loaded into main storage, and sends back the filename
     * and the playlist ID.
     * @param playlist actual Playlist object
     * @param filename name of file it was read from
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // static variable
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }


    /**
     * Broadcasts that the playlist has been saved; sends along the relevant filename.
     * @param filename name of file it was saved to
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Broadcasts that the playlist has been expanded; sends along the playlist ID.
     * @param playlist final Playlist object
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // static variable
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }


    /**
     * Makes the currently available playlist accessible to another class running in the same
     * Application (not Context).
     * @return playlist object
     */
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }


    /**
     * Static convenience method to allow caller to immediately find out if the "expand" process
     * is still running.
     * @return true if so; otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return(expanding);
    }


    /**
     * Static convenience method to allow caller to immediately find out if the "load" process
     * is still running.
     * @return true if so; otherwise false
     */
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too, since expansion replaces the playlist.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return(loading);
    }


    /**
     * Static convenience method to allow caller to immediately find out if the "save" process
     * is still running.
     * @return true if so; otherwise false
     */
    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, since an expand may end by saving the result.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }
        return(saving);
    }


    /**
     * Simpler convenience method that allows a caller to manually set the current playlist.
     * @param newCurrent playlist to make current
     */
    static void setCurrentPlaylist(Playlist newCurrent) {
        currentPlaylist = newCurrent;
    }

}
