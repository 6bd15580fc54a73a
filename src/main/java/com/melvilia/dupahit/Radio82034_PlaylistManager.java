/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A LOAD reads a playlist file and, if it
 * is young enough, makes it the shared static current playlist. An EXPAND rebuilds that current
 * playlist from four string-array resources and can then save it, and a SAVE writes the current
 * playlist to a named file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static query methods can read progress from any context. A CANCEL
 * intent is caught in onStartCommand on the main thread, which flags the running loader or builder
 * and stops the service.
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

public class Radio82034_PlaylistManager
        extends IntentService
{
    /**
     * Set on the main thread by onStartCommand and read by the worker in onHandleIntent, hence
     * volatile. It is never reset, so it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the most recent load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder of the most recent expand, kept for the same cross-thread cancellation.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Static so it outlives each service instance. A successful load or expand sets it, as does
     * setCurrentPlaylist, and EXPAND, SAVE and getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus. sendError and the not-loaded
     * broadcast report its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Set in onCreate, so the send methods work only after the service is created.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio82034_PlaylistManager()
    {
        super("Radio82034_PlaylistManager");
        // Starts at UNKNOWN, and nothing is written to preferences until the first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(
            final Context context,
            final String filename)
    {
        // The intent names this class explicitly, so it reaches this service when passed to
        // startService.
        Intent intent =
                new Intent("com.melvilia.dupahit.Radio82034.PlaylistManager.action.LOAD", null, context, Radio82034_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist. An intent from here therefore
        // accepts a file of any age, instead of the one-day default onHandleIntent uses when the
        // extra is absent.
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file
     * passes the age test, and returns null otherwise. When the loader fails or is cancelled no
     * status is set here, so the caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(
            final String file,
            final long maxAgeInMs)
    {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from the request and
                // not from the end of a slow read.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, file);
                if (! this.playlistFile.isCancelled() &&
                        ! this.playlistFile.hasFailed())
                {
                    // With the one-day default of 86400000 ms, a file stamped one hour earlier
                    // gives ageInMs 3600000 and is accepted. One stamped two days earlier gives
                    // 172800000 and becomes STALE. A stamp later than now gives a negative age,
                    // which is rejected whenever maxAgeInMs is positive.
                    long ageInMs = now - this.playlistFile.timestamp;
                    // a max age of zero or less accepts a playlist of any age
                    if (maxAgeInMs <= 0 ||
                            (ageInMs >= 0 &&
                             ageInMs <= maxAgeInMs))
                    {
                        playlist = this.playlistFile.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        this.setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException fnf)
            {
                // This handler comes before the IOException one because FileNotFoundException
                // extends IOException. In the other order a missing file would be reported as
                // ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioex)
            {
                ioex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus, so it works from any context even when no service
     * instance exists, and returns UNKNOWN if nothing is stored. The stored string must be the
     * name of a PlaylistStatus constant, because valueOf parses it.
     */
    static PlaylistStatus readStatus(
            final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("com.melvilia.dupahit.Radio82034.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
                status =
                        PlaylistStatus.valueOf(
                                sharedPreferences.
                                        getString(
                                                "STATUS",
                                                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The action and broadcast strings all start with this prefix.
     */
    public static String getActionPrefix()
    {
        return "com.melvilia.dupahit.Radio82034.PlaylistManager.";
    }

    /**
     * Installs the playlist that EXPAND and SAVE then work on.
     */
    static void setCurrentPlaylist(
            final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is written through a new loader that wraps it, and PLAYLIST_SAVED is
     * broadcast on success.
     */
    private void savePlaylist(
            final Playlist playlist,
            final String file)
    {
        if (playlist == null ||
            file == null ||
            "".equals(file))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendError(file, null);
        }
        else
        {
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the field rather than a local, so onDestroy sees it; onDestroy leaves it
            // alone while the status is SAVING.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile != null)
            {
                try
                {
                    this.playlistFile.save(this, file);

                    this.setStatus(PlaylistStatus.SAVED);
                    this.sendPlaylistSaved(file);
                }
                catch (IOException ioex)
                {
                    ioex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.sendError(file, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the preference in step, so static readers and sendError agree. Call it
     * before sendError, which reports the current status.
     */
    private void setStatus(
            final PlaylistStatus newStatus)
    {
        this.status = newStatus;
        this.saveStatus("STATUS", newStatus);
    }

    private void sendPlaylistSaved(
            final String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(
            final String key,
            final PlaylistStatus newStatus)
    {
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.melvilia.dupahit.Radio82034.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on and a static reader right after sees it.
                editor.commit();
            }
        }
    }

    /**
     * Both arguments are optional, and a null one is left out of the broadcast. The current status
     * is always included.
     */
    private void sendError(
            final String file,
            final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS", this.status.name());
        if (file != null)
            intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", file);
        if (playlistId != null)
            intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return Radio82034_PlaylistManager.currentPlaylist;
    }

    /**
     * These three helpers read only the persisted status, so they reflect the last recorded step,
     * not whether work is actually running.
     */
    static boolean isExpanding(
            final ContextWrapper context)
    {
        return Radio82034_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(
            final ContextWrapper context)
    {
        PlaylistStatus status = Radio82034_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(
            final ContextWrapper context)
    {
        PlaylistStatus status = Radio82034_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here because the service's context is attached by the time onCreate runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is flagged CANCELLED on destruction. While the status is
        // SAVING the loader is left alone, so a write in progress is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING &&
            this.playlistFile != null &&
            (this.playlistFile.isRunning() ||
             this.playlistFile.isPending()))
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // An unfinished expansion is cancelled the same way.
        if (this.playlistBuilder != null &&
            (this.playlistBuilder.isRunning() ||
             this.playlistBuilder.isPending()))
            this.playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(
            final Intent intent)
    {
        // IntentService can deliver a null intent, which is ignored here.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.melvilia.dupahit.Radio82034.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeInMs =
                        intent.getLongExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty file name fails at once with ERROR_LOADING.
                if (file == null ||
                    "".equals(file))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendError(file, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(file, maxAgeInMs);
                // Checked after loading because a CANCEL can arrive on the main thread while the
                // load runs, and cancellation then wins over any playlist that was read. A
                // cancelled builder left by an earlier expansion in this instance also makes this
                // load report CANCELLED_LOADING.
                if ( this.cancelled ||
                     (this.playlistFile != null &&
                      this.playlistFile.isCancelled()) ||
                     (this.playlistBuilder != null &&
                      this.playlistBuilder.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.sendError(file, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction("com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        Radio82034_PlaylistManager.currentPlaylist = playlist;
                        playlistIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", file);
                        playlistIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(playlistIntent);
                    }
                }
                else
                {
                    // Reached when the file was missing, stale or unreadable, or the loader
                    // failed. The status extra tells receivers which, and LOADING means the loader
                    // failed without an exception.
                    final Intent playlistIntent = new Intent();
                    playlistIntent.setAction("com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS", this.status.name());
                    playlistIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", file);
                    this.broadcastManager.sendBroadcast(playlistIntent);
                }
            }
            else if ("com.melvilia.dupahit.Radio82034.PlaylistManager.action.EXPAND".equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist that a previous load, expand or
                // setCurrentPlaylist left in the static field, and fails at once when there is
                // none.
                final Playlist sourcePlaylist = Radio82034_PlaylistManager.currentPlaylist;
                if (sourcePlaylist == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // Each resource id extra defaults to 0 when absent.
                int resId = 0;
                Resources resources = null;
                int filesResId = intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", resId);
                int titlesResId = intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", resId);
                int descriptionsResId = intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId);
                int trackTypesResId = intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId);
                String filename = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
                // Saving afterwards needs SAVE_AFTER_EXPANDING set to true and a name that is not
                // empty. A null name passes the first test, so with the flag set it reaches
                // savePlaylist, which reports ERROR_SAVING.
                boolean saveWhenComplete = (! "".equals(filename));
                saveWhenComplete = (saveWhenComplete &&
                                    intent.getBooleanExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist playlist = null;
                if (this.cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendError(null, sourcePlaylist.id);
                    return;
                }
                else if ((resources = this.getResources()) != null)
                {
                    // The builder keeps the source's id and name and copies its creator, image,
                    // description and author, so only the track list is new.
                    this.playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                    if (this.playlistBuilder != null)
                    {
                        // The four arrays are read from the ids in the intent and passed to
                        // addTracks in the order files, titles, descriptions, track types.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = this.playlistBuilder;
                        builder.creator = sourcePlaylist.creator;
                        builder.image = sourcePlaylist.image;
                        builder.description = sourcePlaylist.description;
                        builder.author = sourcePlaylist.author;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancel during the build wins even when build returned a playlist.
                if ( (this.playlistBuilder != null &&
                      this.playlistBuilder.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendError(null, playlistId);
                    return;
                }
                if (playlist != null)
                {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the source playlist, and then the expanded one
                    // replaces currentPlaylist before PLAYLIST_EXPANDED is broadcast.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null)
                    {
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction("com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio82034_PlaylistManager.currentPlaylist = playlist;
                        playlistIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(playlistIntent);
                    }
                    // The save runs after the expanded broadcast, so receivers see EXPANDED before
                    // any SAVED or save error.
                    if (saveWhenComplete)
                        this.savePlaylist(playlist, filename);
                }
                else
                {
                    // A null result is reported as ERROR_EXPANDING with the source id, including
                    // the case where getResources returned null.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendError(null, playlistId);
                }
            }
            else if ("com.melvilia.dupahit.Radio82034.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves the static current playlist; with none, savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Radio82034_PlaylistManager.currentPlaylist, intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.melvilia.dupahit.Radio82034.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL acts while the worker is
     * still busy instead of waiting its turn.
     */
    @Override
    public int onStartCommand(
			final Intent intent,
            final int flags,
			final int startId)
    {
		if (intent != null &&
			"com.melvilia.dupahit.Radio82034.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // The flag and the loader's state are set directly, so the worker's checks after
            // loading and building see the cancel.
            this.cancelled = true;
            if (this.playlistFile != null)
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.playlistBuilder != null)
                this.playlistBuilder.cancel();
            // Stopping the service leads to onDestroy, which cancels any loader or builder still
            // running or pending.
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
