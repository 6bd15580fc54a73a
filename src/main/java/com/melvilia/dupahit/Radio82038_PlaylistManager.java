/*
 * Runs playlist load, expand and save requests as an IntentService, one queued intent at a time on
 * a worker thread, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through readStatus and the static status helpers without a service instance. The
 * process-wide currentPlaylist links the actions: a successful load or expand stores its result
 * there, and a later expand or save works on whatever it holds. Cancel intents are caught in
 * onStartCommand on the main thread and flag the loader and builder that the worker thread is
 * using.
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

public class Radio82038_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process; replaced when a load or expand succeeds and read as
     * the input of EXPAND and SAVE requests. It is not persisted, so it starts as null in a new
     * process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last status set on this instance; broadcastError and the not-loaded broadcast copy its name,
     * so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * once set it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the current load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the current expand, reachable for cancellation in the same way as the loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return "com.melvilia.dupahit.Radio82038.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the field, so any component can call it without
     * binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates both the in-memory value and the stored copy under key STATUS that readStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.melvilia.dupahit.Radio82038.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    public Radio82038_PlaylistManager() {
        super("Radio82038_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds a LOAD request for the given file; the max age of 0 turns off the age check in
     * loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Radio82038_PlaylistManager.class);
        intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    private static String getExtraPrefix() {
        return "com.melvilia.dupahit.PlaylistManager.extra.";
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone so a save in progress is not abandoned when the
        // service is destroyed; a loading one is marked cancelled.
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app process; receivers must register with this same
        // LocalBroadcastManager to get them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, unreadable, failed or
     * cancelled; only the FRESH path yields a playlist and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the computed age does not include how long
                // the load itself took.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // If the loader reports cancelled or failed without throwing, no status is set
                // here and it stays LOADING for onHandleIntent to report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a limit of 86400000 and a file stamped 90000000 ms before now,
                    // age 90000000 exceeds the limit and the result is STALE; a negative age,
                    // meaning a stamp in the future, is also stale.
                    long age = now - loader.timestamp;

                    // A limit of zero or less skips the age check entirely.
                    if ((maxFileAgeMillis > 0) && ((age < 0) || (age > maxFileAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every failure path, whether a null playlist, a null or empty filename or an IOException,
     * falls through to ERROR_SAVING and an error broadcast; only success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && ((filename != null) && !"".equals(filename))) {
            // SAVING is set before the loader field is replaced, so onDestroy sees the status and
            // does not cancel this save.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name with an optional filename and playlist id; either may be null
     * and is then left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a queued
     * SAVE or EXPAND sees whatever currentPlaylist an earlier LOAD left.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Status becomes LOADING before the filename is checked, so pollers see the
                // request as started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                // Defaults to one day
                final long maxFileAgeMillis =
                        intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxFileAgeMillis);
                    // Cancellation wins over any result: the CANCEL flag, a cancelled loader, or a
                    // builder left cancelled by an earlier expand all report CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    }
                    else {
                        // Any other null result arrives here carrying the status loadPlaylist
                        // left, such as STALE, NOT_FOUND or ERROR_LOADING, in the STATUS extra.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
                        broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();
                // Expanding needs a playlist already held in currentPlaylist from a load or an
                // earlier expand.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept apart so the error broadcasts below can name the playlist.
                final String playlistId = playlist.id;
                Playlist expandedPlaylist = null;

                // Each id names a string array resource; the four arrays are read below and handed
                // to addTracks together.
                final int filesResourceId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
                final int titlesResourceId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
                final int descriptionsResourceId =
                        intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResourceId =
                        intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                // Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is not
                // empty; a null filename passes this test and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean needsSaving = (!"".equals(filename) && intent.getBooleanExtra(
                        getExtraPrefix() + "SAVE_AFTER_EXPANDING", false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    String[] fileNames;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    if (resources != null) {
                        // The builder starts from the source playlist's id and name, and the lines
                        // below copy its description, image, author and creator before the tracks
                        // are added.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            fileNames = resources.getStringArray(filesResourceId);
                            titles = resources.getStringArray(titlesResourceId);
                            descriptions = resources.getStringArray(descriptionsResourceId);
                            trackTypes = resources.getStringArray(trackTypesResourceId);
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            expander.author = playlist.author;
                            expander.creator = playlist.creator;
                            expandedPlaylist =
                                    expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A CANCEL that arrived during addTracks or build shows up here as a cancelled
                // builder and takes precedence over any result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        // broadcastExpanded makes the expanded playlist current before the
                        // optional save below runs.
                        broadcastExpanded(expandedPlaylist);
                    }
                    if (needsSaving) {
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an
                        // expand-and-save the final stored status is a save status.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever currentPlaylist holds at this moment; savePlaylist turns a
                // null playlist or empty filename into ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");

                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before sending, so receivers that call getCurrentPlaylist
            // get the newly loaded playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
            broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As in broadcastLoaded, the expanded playlist becomes current before receivers are told.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.melvilia.dupahit.Radio82038.PlaylistManager", Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which applies its own cancellation rules to the
                // loader and builder.
                stopSelf();
            }
        }
        // The intent is still passed on and queued; onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
