/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Each action records progress as a PlaylistStatus, both in a volatile field and
 * in a private SharedPreferences file, so other components can poll it through readStatus and the
 * is… helpers. Results go out as local broadcasts whose action strings all share the
 * getActionPrefix() prefix. The loaded or expanded playlist is kept in a static field that the
 * expand and save actions read and that lives beyond one service instance. Cancel intents are
 * caught in onStartCommand on the main thread, not queued, so they can reach a load or expansion
 * already in progress.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio81553_PlaylistManager extends IntentService {
    /**
     * Action/Intent string for loading a Playlist
     */
    public static final String ACTION_LOAD = Radio81553_PlaylistManager.getActionPrefix()+"action.LOAD";
    /**
     * Action/Intent string for expanding a Playlist
     */
    public static final String ACTION_EXPAND = Radio81553_PlaylistManager.getActionPrefix() + "action.EXPAND";
    /**
     * Action/Intent string for saving a Playlist
     */
    public static final String ACTION_SAVE = Radio81553_PlaylistManager.getActionPrefix() + "action.SAVE";
    /**
     * Action/Intent string for cancelling loading or expanding a Playlist
     */
    public static final String ACTION_CANCEL = Radio81553_PlaylistManager.getActionPrefix() + "action.CANCEL";
    /**
     * Name of the preferences file used for storing the status
     */
    public static final String SHARED_PREFS_SP = "com.melvilia.dupahit.Radio81553.PlaylistManager";

    /**
     * Used to store the status
     */
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Intent argument keys for creating a load intent.
     *
     */
    private static final String EXTRA_FILENAME = "com.melvilia.dupahit.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age of a playlist file before it is treated as stale
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent keys used for extras of received and broadcast intents
     */
    public static final String EXTRA_PLAYLIST_ID = "com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can tell which
     * failure happened.
     */
    public static final String EXTRA_STATUS = "com.melvilia.dupahit.PlaylistManager.extra.STATUS";
    /**
     * The four resource IDs name string arrays for ACTION_EXPAND and are read with a default of 0
     * when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string, so an expansion with "" as filename is
     * never saved.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING ="com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Each broadcast action is the prefix plus a suffix, for example
     * "com.melvilia.dupahit.Radio81553.PlaylistManager.broadcast.ERROR", and is sent only through
     * the local broadcaster.
     */
    public static final String BROADCAST_ERROR = Radio81553_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = Radio81553_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action to indicate that an existing playlist was not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio81553_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = Radio81553_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = Radio81553_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Assigned in onCreate, before any intent is handled, and used for every result broadcast, so
     * receivers must register with LocalBroadcastManager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so it is shared by all service instances and by the static getter and setter, and it
     * keeps its value after the service is destroyed while the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and checked by the worker after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Assigned by the worker and cancelled from onStartCommand or onDestroy on the main thread, so
     * both fields are volatile.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile Playlist.PlaylistLoader loader = null;

    public Radio81553_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Radio81553_PlaylistManager");
    }

    /**
     * Static helper method to create an Intent to start this service to load
     * a playlist from the filename provided, without a maximum age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent aimed at this class, with ACTION_LOAD as its action so onHandleIntent
        // takes the load branch.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio81553_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check, because loadPlaylist tests age only when it is
        // above 0; leaving the extra out would instead give the 86400000 ms (24 hour) default in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Load an existing playlist if present, called from onHandleIntent(). */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so a slow load does not count against the
                // playlist's age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    // Age is now minus the stored timestamp; with a limit of 86400000 and a
                    // timestamp 90000000 ms in the past, age 90000000 exceeds the limit and the
                    // result is STALE.
                    final long loadedAtMillisecs = now - this.loader.timestamp;
                    // A negative age means the timestamp is later than now, and it is treated as
                    // stale like an old file; no age check runs when the limit is 0 or below.
                    if (maxAgeMillisecs > 0 && (loadedAtMillisecs < 0 || loadedAtMillisecs > maxAgeMillisecs)) {
                        //playlist is too old
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh, uncancelled, successful load gives a non-null result; the
                        // STALE path returns null although the file was read.
                        result = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist or broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (final FileNotFoundException fnfe) {
                // Must come before the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be caught as a general loading error.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Static helper method to read the playlist manager's status and return it
     * to caller. Should be called by Activities and Service's that want to know the
     * current status. Requires reading the Preferences, so don't call it excessively.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the status key has never been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_SP,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
                final String status = prefs.getString(SHARED_PREFS_KEY_STATUS,
                                                                      PlaylistStatus.UNKNOWN.name());
                // The stored string is written only by storeStatus as an enum name(), so valueOf
                // turns it back into the same constant.
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    /**
     * A static method, so the static final action and broadcast strings can be built from it while
     * the class initializes.
     */
    public static String getActionPrefix() {
        return "com.melvilia.dupahit.Radio81553.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Save the current playlist represented by data, called from onHandleIntent() */
    private void savePlaylist(final Playlist data, final String filename) {
        // A missing playlist or a null or empty filename fails right away with ERROR_SAVING and an
        // error broadcast that carries no playlist ID.
        if (data == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the data to save, which is why onDestroy
            // leaves the loader alone while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(data);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    // SAVED is set and broadcast only when save returns without an IOException.
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                }
                catch (final IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus data) {
        this.status = data;
        // Every status change is persisted at once, so readStatus in another component sees the
        // worker's current step.
        this.storeStatus(SHARED_PREFS_KEY_STATUS, data);
    }

    private void broadcastSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        // All broadcasts add CATEGORY_DEFAULT, so intent filters must accept that category to
        // match.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(i);
    }

    private void storeStatus(final String key, final PlaylistStatus data) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_SP, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, data.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status current at the time of sending tells receivers the kind of error, for example
        // ERROR_SAVING or CANCELLED_LOADING.
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // Each helper reads the stored preference, not the instance field, so it works with no
        // service instance at hand.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent reaches onHandleIntent, which IntentService calls only after
        // onCreate.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //cancel any running loader or expander
        if (this.status != PlaylistStatus.SAVING) {
            // Skipped while status is SAVING, because the loader is then the one writing the file
            // and marking it cancelled could stop the save.
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (this.expander != null) {
            if(this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can pass a null intent, which is ignored here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see loading even
                // when the request fails at once.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing age extra gives 86400000 ms (24 hours); createLoadIntent sends 0,
                // which disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    final Playlist playlistData = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if data came back; the expander check can also match
                    // an expansion cancelled earlier.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlistData == null) {
                        //loading failed, broadcast that nothing was loaded
                        final Intent i = new Intent();
                        // Not-loaded covers every non-cancelled null result, and EXTRA_STATUS
                        // carries the reason left by loadPlaylist, such as STALE or NOT_FOUND.
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, this.status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(i);
                    }
                    else {
                        if (playlistData != null) {
                            //send broadcast to notify complete
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the input for later expand and save
                            // actions.
                            currentPlaylist = playlistData;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlistData.id);
                            this.broadcaster.sendBroadcast(i);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion always starts from the playlist left in currentPlaylist by a load, a
                // previous expansion or setCurrentPlaylist.
                this.setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local, so the whole expansion uses one playlist even if the static
                // field changes.
                final Playlist playlistData = currentPlaylist;
                if (playlistData == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistData.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING for it.
                final boolean saveAfter = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedData = null;
                // Once any cancel has arrived, the flag stays set for the life of this instance,
                // so later expansions fail here too.
                if (this.cancelled) {
                    //playlist expansion was cancelled
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistData.id);
                    return;
                }
                else if (playlistData != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // A new builder is kept in the field so onStartCommand and onDestroy can
                        // cancel it while addTracks or build runs.
                        this.expander = new Playlist.PlaylistBuilder(playlistData.id, playlistData.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder copies description, author, image and creator from the
                            // source; the four arrays are passed to addTracks together.
                            final Playlist.PlaylistBuilder builder = this.expander;
                            builder.description = playlistData.description;
                            builder.author = playlistData.author;
                            builder.image = playlistData.image;
                            builder.creator = playlistData.creator;
                            expandedData = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled builder takes priority over any data it returned.
                if (this.expander != null) {
                    if (this.expander.isCancelled()) {
                        //playlist expansion was cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;     //do nothing else
                    }
                }
                if (expandedData != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives playlistData, the source playlist, and is called
                    // before currentPlaylist is replaced with the expanded one.
                    AudioService.onPlaylistExpanded(playlistData);

                    if (expandedData != null) {
                        //send broadcast to notify complete
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedData;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedData.id);
                        this.broadcaster.sendBroadcast(i);
                    }
                    // Saving uses the expanded playlist, so its success or failure is broadcast as
                    // a separate saved or error event after the expanded broadcast.
                    if (saveAfter) {
                        this.savePlaylist(expandedData, filename);
                    }
                }
                else {
                    //expanding failed, broadcast an error
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Both a null expandedData and a missing Resources object end here, with the
                    // source playlist's ID in the broadcast.
                    this.broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or ERROR_SAVING at once, depending on its input.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds, which may be null when nothing was
                // loaded, leading to ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // works through the queue one at a time.
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is acted on here because a queued cancel would run only after the current
            // load or expansion has finished.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;      //never gets set back to false
                if (this.loader != null) {
                    // The loader is marked cancelled by writing its state directly, which
                    // loadPlaylist and onHandleIntent later see via isCancelled.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service also calls onDestroy, which runs the same cancellation on
                // the loader and expander.
                this.stopSelf();
            }
        }
        // Cancel intents are still passed to the superclass, so they are queued and reach the
        // empty ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
