/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The intent's action picks the branch in
 * onHandleIntent. Each branch records a PlaylistStatus through setStatus, which writes it to a
 * volatile field and to private SharedPreferences, so other components can poll it through the
 * static getStatus helpers. A loaded or expanded playlist is kept in a static field. Expansion
 * starts from that field, so a load or setLoadedPlaylist must come first. Cancel intents are
 * handled in onStartCommand, which flags the current loader and builder for the worker to see.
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

public class Radio81550_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return "com.melvilia.dupahit.Radio81550.PlaylistManager.";
    }
    /**
     * Every action and broadcast name below is built from this prefix, so receivers must filter on
     * the same full strings.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    /**
     * The status is stored as an enum name under PREFS_STATUS in this private preferences file;
     * getStatus parses it back with valueOf.
     */
    private static final String PREFS = "com.melvilia.dupahit.Radio81550.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use a different prefix from actions and broadcasts, without the station segment.
     */
    private static final String EXTRA_PREFIX = "com.melvilia.dupahit.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * An intent without this extra gets a one-day limit in onHandleIntent. A value of 0 or less
     * turns the age test off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes it while main-thread callbacks such as onDestroy
     * read it. The broadcast helpers copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Both hold the job currently in progress, so cancel calls from the main thread can reach it.
     * savePlaylist also replaces loader with a loader wrapping the playlist being written.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only in onStartCommand and not reset anywhere here, so every request this instance
     * handles afterwards sees it as true.
     */
    private volatile boolean cancelRequested;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty. The broadcast helpers and setLoadedPlaylist write it.
     */
    private static Playlist loadedPlaylist;

    public Radio81550_PlaylistManager() {
        super("Radio81550_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                        PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()
                    )
                );
        }

        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Each of these predicates reads preferences afresh, so it reflects the last committed
     * setStatus even from another component.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast helper
     * can rely on it.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Max age 0 makes loadPlaylist skip the staleness test, so a saved playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                    Radio81550_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, loader wraps the playlist being written, so it is left alone. Otherwise a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) cancelExpansion();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before validation so that every later outcome overwrites it.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // defaults to one day
            final long max_age_mills =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null filename is broadcast without a filename extra, because broadcastError adds
            // only non-null values.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, max_age_mills);

            // Cancellation is checked after loadPlaylist returns and overrides whatever status
            // that method set.
            if (cancelRequested ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())
                ) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);
                return;
            }

            // Status stays FRESH from loadPlaylist, and broadcastPlaylistLoaded stores the
            // playlist in loadedPlaylist.
            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);

                return;
            }

            // The not-loaded broadcast carries the current status. It is STALE, NOT_FOUND or
            // ERROR_LOADING, or still LOADING if the loader reported failure without an exception.
            broadcastPlaylistNotLoaded(filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist existingPlaylist = getLoadedPlaylist();

            if (existingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);
                return;
            }

            // The id is captured first, so error broadcasts can name the playlist even when
            // expandPlaylist returns null.
            final String playlistId = existingPlaylist.id;

            // A missing extra gives 0, which is never a valid resource id, so getStringArray in
            // expandPlaylist would throw Resources.NotFoundException.
            final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

            final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test. With the extra set to true, savePlaylist is still
            // called and then reports ERROR_SAVING after the expanded broadcast.
            final boolean saveAfterExpanding =
                !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            final Playlist playlist = expandPlaylist(
                existingPlaylist,
               resIdFiles, resIdTitles, resIdDescriptions, resIdTrackTypes
            );

            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);

                return;
            }

            // When cancelRequested is set, expandPlaylist has already set CANCELLED_EXPANDING and
            // broadcast it, so this returns without a second report.
            if (playlist == null) {
                if (cancelRequested) {
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the playlist as it was before expansion. loadedPlaylist is
            // replaced only inside broadcastPlaylistExpanded on the next line.
            AudioService.onPlaylistExpanded(existingPlaylist);

            broadcastPlaylistExpanded(playlist);

            // The save runs on the same worker thread, so status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever is in the static field. A null there ends in ERROR_SAVING.
            Playlist existingPlaylist = getLoadedPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(existingPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancelling takes
        // effect at once instead of waiting behind the job in progress.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                cancelPlaylistLoading();
                cancelExpansion();
                // stopSelf leads to onDestroy, which cancels again any loader or builder still
                // pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued and later reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the load succeeds and is fresh enough. With max age 86,400,000 and a
     * saved timestamp 90,000,000 ms before the start time, diff is 90,000,000, so status becomes
     * STALE and null is returned. A timestamp in the future gives a negative diff and is also
     * stale.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long max_age_mills) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long timeInMillisecs1 = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load leaves playlist null and does not change the status
                // here.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timeInMillisecs2 = loader.timestamp;

                    long diff = timeInMillisecs1 - timeInMillisecs2;

                    if ((max_age_mills > 0) && (diff < 0 || diff > max_age_mills)) {
                        setStatus(PlaylistStatus.STALE);

                        return playlist;
                    }

                    // AudioService is told only after FRESH is stored, so it runs before
                    // onHandleIntent's cancel check.
                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The wrapping loader replaces the field, and the SAVING status set just before keeps
        // onDestroy from cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) return;

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private Playlist expandPlaylist(
        Playlist playlist, int resIdFiles, int resIdTitles, int resIdDescriptions, int resIdTrackTypes
    ) {
        if (playlist == null) {
            return null;
        }

        // Broadcasts the cancel itself and returns null; the caller then returns without another
        // report.
        if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            playlist = null;
        } else {
            // If resources are unavailable the result is null, and onHandleIntent reports
            // ERROR_EXPANDING.
            Resources res = getResources();
            if (res != null) {
                // The builder starts from the existing id and name, and takes its description,
                // author, creator and image; addTracks then adds the four resource arrays, which
                // hold the whole list, so items already in the playlist are not carried over.
                expander = new Playlist.PlaylistBuilder(
                    playlist.id, playlist.name
                );
                if (expander != null) {
                    final String[] sources = res.getStringArray(resIdFiles);
                    final String[] names = res.getStringArray(resIdTitles);
                    final String[] descriptions = res.getStringArray(resIdDescriptions);
                    final String[] trackTypes = res.getStringArray(resIdTrackTypes);

                    expander.description = playlist.description;

                    expander.author = playlist.author;

                    expander.creator = playlist.creator;

                    expander.image = playlist.image;

                    playlist = expander.addTracks(sources, names, descriptions, trackTypes).build();
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value
     * from any component.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        savePlaylistStatus(PREFS_STATUS, status);
    }

    private void savePlaylistStatus(
            String key,
            PlaylistStatus status
    ) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers set the status before calling.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(
        String filename,
        Playlist playlist
    ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before sending, so a receiver calling getLoadedPlaylist sees it.
        // Unlike the error broadcasts, this one carries no status.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sets the state directly. Unlike the onDestroy path, this applies even while a save holds the
     * loader.
     */
    private void cancelPlaylistLoading() {
        if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    private void cancelExpansion() {
        if (expander != null) {
            expander.cancel();
        }
    }
}
