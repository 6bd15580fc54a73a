/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step is recorded as a PlaylistStatus in a field and in private SharedPreferences, so other
 * components can follow progress through the static readStatus helpers. A LOAD intent reads the
 * named file through a PlaylistLoader, rejects the file as stale when it is older than the
 * requested maximum age, and publishes the result in the static loadedPlaylist and a local
 * broadcast. An EXPAND intent rebuilds that loaded playlist with tracks taken from four
 * string-array resources and can then save it, while SAVE writes loadedPlaylist to a file. CANCEL
 * is caught in onStartCommand on the calling thread and flags the running loader or builder.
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

public class Radio81564_PlaylistManager extends IntentService {
    /**
     * Current loader, replaced by each load and each save. It is volatile because onStartCommand
     * and onDestroy read it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the latest EXPAND request, kept in a field so a cancel can reach it while it
     * runs.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last status written to preferences, and broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent. Nothing in this class clears it, so later LOAD and EXPAND requests
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance: it holds the playlist from the last
     * successful load or expand, which SAVE, EXPAND and getLoadedPlaylist read.
     */
    private static Playlist loadedPlaylist;

    public Radio81564_PlaylistManager() {
        super("Radio81564_PlaylistManager");
    }

    /**
     * Uses a maximum age of 0, which loadPlaylist treats as no age limit, so a file loaded through
     * this intent is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String playlistFileName)
    {
        Intent intent = new Intent("com.melvilia.dupahit.Radio81564.PlaylistManager.action.LOAD", null, context, Radio81564_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable or stale, or when
     * the loader reports cancellation or failure. If the loader is cancelled or has failed without
     * throwing, the status stays as the caller set it, which is LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader newLoader = loader;
        Playlist playlist = null;
        if (newLoader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // Taken before load runs, so the age is measured from the moment loading began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with the 24-hour default of 86,400,000 ms and a file timestamp 25
                    // hours before now, age is 90,000,000 ms, so the file is STALE and null is
                    // returned. A timestamp later than now gives a negative age and also counts as
                    // stale.
                    long age = now - loader.timestamp;
                    // A non-positive maximum age means the file never gets stale.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before the PLAYLIST_LOADED broadcast,
                    // which onHandleIntent sends only after this method returns.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, so receivers can tell NOT_FOUND apart from
                // ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status last written through putStatus by any instance and returns UNKNOWN when
     * nothing is stored yet. The stored string must name a PlaylistStatus constant, because
     * valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                cw.getSharedPreferences("com.melvilia.dupahit.Radio81564.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains("STATUS"))
            {
                String str = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(str);
            }
        }
        return status;
    }

    /**
     * The preference file name followed by a dot.
     */
    public static String getKeyPrefix()
    {
        return "com.melvilia.dupahit.Radio81564.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that SAVE and EXPAND work on.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. Success sets SAVED and
     * broadcasts PLAYLIST_SAVED with the file name. A null playlist, a null or empty name, or an
     * IOException all end with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Putting the save loader in the shared field makes it visible to onDestroy, which
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                if (false)
                {
                    throw (IOException) null;
                }
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change goes to the field and to preferences, so readStatus in another component
     * sees the same sequence.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so the stored status is in place before
     * the broadcast that follows.
     */
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings =
                getSharedPreferences("com.melvilia.dupahit.Radio81564.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS always carries the current status, so callers set the failure status before calling
     * this. The file name and playlist ID extras are left out when null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
        {
            intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each check rereads preferences, so it reflects the latest putStatus from any instance rather
     * than this object's field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from this service goes through this manager, so it stays inside the app
        // process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops in-flight work when the service is destroyed. A loader is not cancelled while the
     * status is SAVING, so a save in progress is left running.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.melvilia.dupahit.Radio81564.PlaylistManager.action.LOAD".equals(action))
            {
                // Request to load the playlist file.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
                // Falls back to 24 hours when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAgeMillis = intent.getLongExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
                if (fileName != null && !"".equals(fileName))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked only after the load returns, so a cancel that
                    // arrives mid-load yields CANCELLED_LOADING even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Notify observers the playlist is loaded.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers that
                            // call getLoadedPlaylist see it.
                            loadedPlaylist = playlist;
                            bcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", fileName);
                            bcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                    else
                    {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction("com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded, for example STALE or NOT_FOUND
                        // as set by loadPlaylist.
                        bcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS", status.name());
                        bcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
                else
                {
                    // An absent or empty file name fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.melvilia.dupahit.Radio81564.PlaylistManager.action.EXPAND".equals(action))
            {
                // Request to expand the loaded playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null)
                {
                    String plId = playlistToExpand.id;
                    // Absent resource ID extras default to 0, which names no resource, so callers
                    // pass all four array IDs.
                    int filesId = intent.getIntExtra(
                            "com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(
                            "com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra(
                            "com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra(
                            "com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpanding = false;
                    String fileName2 = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
                    if (!"".equals(fileName2))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist playlist = null;
                    // Unlike LOAD, EXPAND checks for cancellation before doing any work.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field before building, so onStartCommand can cancel it
                            // during addTracks and build.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] types = res.getStringArray(typesId);
                                Playlist.PlaylistBuilder builder = expander;
                                // Name, description, image, author and creator come from the old
                                // playlist, and only the tracks come from resources.
                                builder.description = playlistToExpand.description;
                                builder.image = playlistToExpand.image;
                                builder.author = playlistToExpand.author;
                                builder.creator = playlistToExpand.creator;
                                playlist = builder
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // A cancel during the build takes priority over a playlist that was built
                    // anyway.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (playlist != null)
                        {
                            // Notify observers the playlist is expanded.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(
                                    "com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // and before the optional save.
                            loadedPlaylist = playlist;
                            bcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
                            // stored status no longer reads EXPANDED.
                            savePlaylist(playlist, fileName2);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.melvilia.dupahit.Radio81564.PlaylistManager.action.SAVE".equals(action))
            {
                // Request to save the loaded playlist.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds when the request is handled; if it is null,
                // the result is ERROR_SAVING.
                String fileName = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
                savePlaylist(getLoadedPlaylist(), fileName);
            }
            else if ("com.melvilia.dupahit.Radio81564.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // reaches the running request instead of waiting behind it.
            if ("com.melvilia.dupahit.Radio81564.PlaylistManager.action.CANCEL".equals(action))
            {
                // Request a cancel.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any loader or
                // builder that is still running or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
