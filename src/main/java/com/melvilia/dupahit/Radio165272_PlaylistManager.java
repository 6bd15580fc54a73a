package com.melvilia.dupahit;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.melvilia.dupahit.Playlist.PlaylistBuilder;
import com.melvilia.dupahit.Playlist.PlaylistLoader;
import com.melvilia.dupahit.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread: loading, expanding and saving Playlists.
 */
public class Radio165272_PlaylistManager extends IntentService {

    /**
     * Shared-preferences file name for the persisted status; getPrefix appends a dot to it.
     */
    private static final String MY_PACKAGE = "com.melvilia.dupahit.Radio165272.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.melvilia.dupahit.Radio165272.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.melvilia.dupahit.Radio165272.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.melvilia.dupahit.Radio165272.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.melvilia.dupahit.Radio165272.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.melvilia.dupahit.Radio165272.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melvilia.dupahit.Radio165272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.melvilia.dupahit.Radio165272.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.melvilia.dupahit.Radio165272.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.melvilia.dupahit.Radio165272.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.melvilia.dupahit.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.melvilia.dupahit.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Used to broadcast Intents to this app's other Activites or Services. */
    private LocalBroadcastManager broadcastManager;

    /**
     * The Playlist most recently loaded, expanded or set by the enclosing package.
     */
    private static Playlist currentPlaylist;

    /** Load and save playlists in the background. */
    private volatile PlaylistLoader loader;
    /** Expand playlists in the background. */
    private volatile PlaylistBuilder expander;
    /**
     * The current status of this or the last run of this Service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Set when a cancel request has been received. */
    private volatile boolean cancelled;

    /**
     * IntentService names its worker thread after this class.
     */
    public Radio165272_PlaylistManager() {
        super(Radio165272_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns the age check off, so this file loads however old it is. An Intent
     * without this extra gets one day instead.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Radio165272_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFilename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * The Playlist stored in the file <em>playlistFilename</em> will be loaded from internal storage.
     * This runs on this Service's worker thread.
     * @param playlistFilename Unique name of the Playlist's file
     * @param maxAgeMilliseconds if positive and the Playlist was saved more than this many
     * milliseconds ago, it does not get loaded.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMilliseconds) {
        // Kept in the volatile field so that onStartCommand and onDestroy on the main thread can
        // cancel it while this worker thread reads.
        PlaylistLoader playlistLoader = new PlaylistLoader();
        loader = playlistLoader;
        Playlist result = null;
        if (loader != null) try {
            // The time is taken before the header is read, so the read's own duration is not
            // counted in the age.
            final long now = System.currentTimeMillis();
            loader.load(this, playlistFilename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long ageMilliseconds = now - loader.timestamp;
                // The age is checked only when maxAgeMilliseconds is positive. A negative age
                // (saved after "now") then also counts as stale. Example: max 86400000, saved
                // 90000000 ms ago, gives STALE.
                if (0 < maxAgeMilliseconds && (0 > ageMilliseconds || ageMilliseconds > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    result = loader.getPlaylist(this);
                    // The status becomes FRESH only after load returns without an exception.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
            // A cancelled or failed header read returns null without changing the status;
            // onHandleIntent then decides what to report.
            return result;
        }
        catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException se) {
            se.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers with no Service
     * instance can query it. The result is UNKNOWN if nothing was ever saved. The stored name must
     * match a PlaylistStatus constant, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(MY_PACKAGE,
                Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(
                    KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public static String getPrefix() {
    	return MY_PACKAGE + '.';
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the <em>playlist</em> in a file in internal storage.
     * This runs on this Service's worker thread.
     * @param playlist is the current Playlist which may be saved to internal storage
     * @param filename is the name of the file, that the <em>playlist</em> will be
     * saved to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING plus an error
        // broadcast; nothing is written.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (null == loader)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is persisted before the broadcast, so a receiver that calls getStatus sees
                // it.
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes to both the volatile field and shared preferences. The field feeds
     * the broadcasts; the preferences feed the static is* queries.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    /**
     * Store a status in this Service's shared preferences
     * @param key to retrieve this <em>value</em>
     * @param value the status to store
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(MY_PACKAGE, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                // commit writes synchronously on this worker thread, so the value is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a message that a {@link Playlist} has been saved to <em>filename</em>.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Broadcast a message that LOADING/SAVING/EXPANDING failed or was cancelled,
     * together with the current status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failure from cancellation by this status name.
        msg.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            msg.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks reflect the last persisted status. If the process died mid-task, the status
     * stays LOADING, SAVING or EXPANDING until the next run sets another.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == getStatus(context));
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.LOADING == status
             || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.SAVING == status
             || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any load, save or expand task that is still running
     */
    @Override
    public void onDestroy() {
        // While a save is in progress, the loader's state is not set to CANCELLED.
        if (PlaylistStatus.SAVING != status) {
            if (null != loader && (loader.isRunning() || loader.isPending()))
                loader.state = LoaderState.CANCELLED;
        }
        // The expander is cancelled only if it is still running or pending.
        if (null != expander && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * @param workIntent indicates what work is to be done:
     * {@link #ACTION_LOAD}
     * {@link #ACTION_EXPAND}
     * {@link #ACTION_SAVE}, or
     * {@link #ACTION_CANCEL}. The Intent's extras identify which Playlist to load to, expand from,
     * or save from.
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent workIntent) {
        if (null != workIntent) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an empty filename passes
                // through LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = workIntent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (null != filename && !"".equals(filename)) {
                    // Cancellation is checked after loading returns. A cancel takes priority over
                    // a result, so the Playlist is dropped and CANCELLED_LOADING is reported.
                    final Playlist result = loadPlaylist(filename, maxAgeMilliseconds);
                    // If loading was cancelled, broadcast the cancellation instead of a result,
                    // so the status no longer stays LOADING.
                    if (cancelled
                            || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (null != result) {
                        if (null != result) {
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load, before the
                            // broadcast goes out.
                            currentPlaylist = result;
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                    }
                    else {
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or is left as
                        // LOADING when the header read itself reported cancellation or an error.
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msg);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // The expansion starts from the Playlist last loaded or set; with none, it ends in
                // ERROR_EXPANDING.
                final Playlist srcList = currentPlaylist;
                String playlistId = null;
                String filename = null;
                boolean alsoSave = false;
                if (srcList != null) {
                    playlistId = srcList.id;
                    // All four resource ids must be given. getStringArray with id 0 throws
                    // Resources.NotFoundException.
                    final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = workIntent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = workIntent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still makes alsoSave true if the flag is set; savePlaylist
                    // then reports ERROR_SAVING.
                    alsoSave = (!"".equals(filename) &&
                            workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcList.id);
                        return;
                    }
                    else if (srcList != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistBuilder(srcList.id, srcList.name);
                            if (null != expander) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The builder starts from the source Playlist's fields. The
                                // resource arrays are then passed separately through addTracks.
                                expander.description = srcList.description;
                                expander.image = srcList.image;
                                expander.author = srcList.author;
                                expander.creator = srcList.creator;
                                final PlaylistBuilder source = expander;
                                result = source.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancelled expander wins over any built result.
                if (null != srcList && null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (null != result) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(srcList);
                    if (null != result) {
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist switches to the expanded list before a requested save,
                        // so a later ACTION_SAVE stores the expanded version.
                        currentPlaylist = result;
                        msg.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                    if (alsoSave)
                        savePlaylist(result, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist srcList = currentPlaylist;
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(srcList, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the Intent is queued. A cancel
                // therefore reaches a task already running instead of waiting behind it. The flag
                // is never cleared in this class, so later Intents handled by this instance also
                // see it.
                cancelled = true;
                // Here we directly invoke the cancel method on the
                // worker tasks.
                if (null != loader)
                    loader.state = LoaderState.CANCELLED;
                if (null != expander)
                    expander.cancel();
                // Here we stop this service for good if halting a load/expand task.
                this.stopSelf();
            }
        }
        // Now return the normal return value for this method.
        return super.onStartCommand(intent, flags, startId);
    }
}
