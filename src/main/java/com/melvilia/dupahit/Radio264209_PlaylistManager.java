/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request records its progress as a
 * PlaylistStatus, both in a field and in SharedPreferences, so the static queries can read it from
 * any Context without a running instance. A successful load or expansion replaces the static
 * currentPlaylist, which later expand and save requests work on, so expand and save depend on an
 * earlier load or on setCurrentPlaylist. Cancel requests are handled on the main thread in
 * onStartCommand by flagging the running loader or builder.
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

/**
 * Extending IntentService means onHandleIntent gets queued intents one after another on a single
 * background thread, while onCreate, onStartCommand and onDestroy run on the main thread.
 */
public class Radio264209_PlaylistManager extends IntentService {
    
    /**
     * Action strings are the prefix plus a suffix, e.g.
     * "com.melvilia.dupahit.Radio264209.PlaylistManager.action.LOAD". Senders and
     * receivers must use the exact same string.
     */
    private static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    /**
     * The broadcast actions from here on are sent by this service through LocalBroadcastManager,
     * so they reach only receivers registered in this app's process; the action constants above
     * are the requests it accepts.
     */
    private static final String ACTION_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    private static final String ACTION_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys carry a literal prefix of their own, not getActionPrefix(), so changing that
     * prefix changes the actions but not these keys.
     */
    private static final String EXTRA_STATUS =
        "com.melvilia.dupahit.PlaylistManager.extra.STATUS";
    
    private static final String EXTRA_PLAYLIST_ID =
        "com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILENAME =
        "com.melvilia.dupahit.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID =
        "com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Created in onCreate; every broadcast in this class goes through it, so no broadcast may be
     * sent before onCreate has run.
     */
    private LocalBroadcastManager broadcaster = null;

    /**
     * Volatile because onStartCommand and onDestroy write a cancelled state into it on the main
     * thread while onHandleIntent uses it on the worker thread; each load or save replaces it with
     * a new loader.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name, so the failure status must be set before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance and is shared by every request; it changes only
     * on a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Only onStartCommand writes it, setting it to true on a cancel request; load and expand
     * requests handled afterwards by this instance see it.
     */
    private volatile boolean cancelled = false; 

    
    /**
     * Builds a load request for the given file; a max age of 0 turns off the staleness check in
     * loadPlaylist, so the file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = 
            new Intent(ACTION_LOAD, null, context, Radio264209_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;  
    }

    public Radio264209_PlaylistManager() {
        super("Radio264209_PlaylistManager");
    }

    /**
     * Loads the playlist file, rejects it if it is older than maxAgeMillis, and on success sets
     * FRESH and hands it to AudioService before returning it. It returns null when the loader is
     * cancelled or fails (status left as it was), when the data is stale (STALE), when the file is
     * missing (NOT_FOUND) or on any other IOException (ERROR_LOADING).
     */
    private Playlist loadPlaylist(
        String loadedFrom, long maxAgeMillis) {

        Playlist newPlaylist = null;
        
        // Kept in the field rather than a local so that a cancel request or onDestroy can reach it
        // while load() runs.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                long diffMillis = 0L;
                long startMillis = System.currentTimeMillis();

                loader.load(
                    this, loadedFrom);

                if (loader.isCancelled() || loader.hasFailed()) {
                }
                else {
                    // Age of the stored data, measured from when loading began. Example:
                    // maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before startMillis
                    // give diffMillis 90,000,000, which is over the limit, so the result is STALE.
                    diffMillis = startMillis - loader.timestamp;

                    // A negative age, meaning a timestamp later than the start time, also counts
                    // as stale; a maxAgeMillis of 0 or less skips the check entirely.
                    if (maxAgeMillis > 0 && 
                        (diffMillis < 0 || 
                        diffMillis > maxAgeMillis)) {

                        setStatus(PlaylistStatus.STALE);

                        return(null);
                    }

                    newPlaylist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            }
            catch(FileNotFoundException fnfex) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one for NOT_FOUND to be reported separately.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(newPlaylist);
    }

    /**
     * Reads the status that putStatus stored in the same preferences file, so any component with a
     * Context can query it; returns UNKNOWN when nothing has been stored. valueOf throws
     * IllegalArgumentException if the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            contextWrapper.
                getSharedPreferences(
                    "com.melvilia.dupahit.Radio264209.PlaylistManager", 
                    Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status =
                    PlaylistStatus.valueOf(
                        prefs.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
            }
        }

        return (status);
    }

    public static String getActionPrefix() {
        return "com.melvilia.dupahit.Radio264209.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist through a loader built around it, then sets SAVED and broadcasts the
     * filename. A null playlist, a null or empty filename, or an IOException from save ends in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String saveTo) {
        if (playlistToSave != null &&
            saveTo != null && 
            !"".equals(saveTo)) {
                
            // SAVING is set before loader is replaced, which is what tells onDestroy to leave this
            // loader running.
            setStatus(PlaylistStatus.SAVING);

            loader = 
                new Playlist.PlaylistLoader(
                    playlistToSave);

            if (loader != null) {
                try {
                    loader.save(
                        this, saveTo);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(
                        saveTo);
                        
                    return;
                }
                catch(IOException ioex) {
                    ioex.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(
            saveTo, null);
    }

    /**
     * Updates the field and the stored copy together; putStatus uses commit, which writes
     * synchronously, so the stored status is current before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String savedTo) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(
            ACTION_PLAYLIST_SAVED);

        broadcastIntent.addCategory(
            Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(
            EXTRA_FILENAME, 
            savedTo);
            
        broadcaster.sendBroadcast(
            broadcastIntent);    
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
            getSharedPreferences(
                "com.melvilia.dupahit.Radio264209.PlaylistManager", 
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status, which is why callers set the failure status
     * first; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String loadedFrom, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(
            ACTION_ERROR);

        broadcastIntent.addCategory(
            Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(
            EXTRA_STATUS,
            status.name());

        if (loadedFrom != null) {
            broadcastIntent.putExtra(
                EXTRA_FILENAME, 
                loadedFrom);
        }
        
        if (playlistId != null) {
            broadcastIntent.putExtra(
                EXTRA_PLAYLIST_ID, 
                playlistId);
        }

        broadcaster.sendBroadcast(
            broadcastIntent);       
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;

        PlaylistStatus status = getStatus(contextWrapper);

        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return(isExpanding);
    }

    /**
     * Like isExpanding, these read the stored status through getStatus rather than an instance
     * field; EXPANDING matches in both helpers, so an expansion shows as busy to either check.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoading = false;

        PlaylistStatus status = getStatus(contextWrapper);

        if (status == PlaylistStatus.LOADING || 
            status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }

        return(isLoading);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSaving = false;

        PlaylistStatus status = getStatus(contextWrapper);

        if (status == PlaylistStatus.SAVING || 
            status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }

        return(isSaving);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running while the status is SAVING is writing a file and is left alone;
        // otherwise load work is stopped by setting its state to CANCELLED directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Signal the running loader to stop.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status; the expand branch then sees isCancelled
        // and reports CANCELLED_EXPANDING.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the action: LOAD, EXPAND and SAVE are handled here, and any other action,
     * including a CANCEL that was queued, passes through with no effect.
     */
    @Override        
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = 
                intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist newPlaylist = null;

                setStatus(PlaylistStatus.LOADING);

                final String loadFrom = 
                    intent.getStringExtra(EXTRA_FILENAME);

                // A missing max-age extra defaults to one day: 1000 * 60 * 60 * 24 = 86,400,000
                // ms; createLoadIntent supplies 0 instead.
                final long maxAgeMillis = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        (1000 * 60 * 60 * 24));

                if (loadFrom == null || "".equals(loadFrom)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(
                        loadFrom, null);
                }
                else {
                    newPlaylist =
                        loadPlaylist(
                            loadFrom, maxAgeMillis);

                    // Cancellation wins over the result: even when a playlist came back, a cancel
                    // flag on the service, loader or builder reports CANCELLED_LOADING and leaves
                    // currentPlaylist unchanged.
                    if (cancelled || 
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(
                            loadFrom, null);
                    }
                    else if (newPlaylist == null) {
                        // The not-loaded broadcast carries whatever status loadPlaylist left, such
                        // as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
                        // failed without setting one.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(
                            ACTION_PLAYLIST_NOT_LOADED);

                        broadcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(
                            EXTRA_STATUS,
                            status.name());

                        broadcastIntent.putExtra(
                            EXTRA_FILENAME,
                            loadFrom);

                        broadcaster.sendBroadcast(broadcastIntent);                     
                    }
                    else {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(
                                ACTION_PLAYLIST_LOADED);

                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver handling it gets the new playlist from getCurrentPlaylist.
                            currentPlaylist = 
                                newPlaylist;

                            broadcastIntent.putExtra(
                                EXTRA_FILENAME, 
                                loadFrom);

                            broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, 
                                newPlaylist.id);

                            broadcaster.sendBroadcast(
                                broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist newPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist from the last successful load or expansion; with
                // none it fails at once with ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(
                        null, null);
                }
                else {
                    String playlistId = 
                        playlistToExpand.id;

                    // Each of the four resource ids defaults to 0 when its extra is missing.
                    final int filesResourceId = 
                        intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0);

                    final int titlesResourceId = 
                        intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);

                    final int descriptionsResourceId = 
                        intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);

                    final int trackTypesResourceId = 
                        intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);

                    final String saveTo = 
                        intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false
                            ) && !"".equals(saveTo);
                    
                    // The service flag is checked once before building; a cancel that arrives
                    // during building is caught below through the builder's own isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(
                            null, playlistToExpand.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder keeps the source playlist's id and name and copies its
                            // description, image, author and creator, then builds the new playlist
                            // from the four resource arrays.
                            expander = 
                                new Playlist.PlaylistBuilder(
                                    playlistToExpand.id, 
                                    playlistToExpand.name);

                            if (expander != null) {
                                String[] files = 
                                    resources.getStringArray(
                                        filesResourceId);
                                
                                String[] titles =
                                    resources.getStringArray(
                                        titlesResourceId);

                                String[] descriptions =
                                    resources.getStringArray(
                                        descriptionsResourceId);

                                String[] trackTypes =
                                    resources.getStringArray(
                                        trackTypesResourceId);

                                expander.description = 
                                    playlistToExpand.description;

                                expander.image = 
                                    playlistToExpand.image;

                                expander.author = 
                                    playlistToExpand.author;
                                    
                                expander.creator = 
                                    playlistToExpand.creator;

                                newPlaylist = 
                                    expander.
                                        addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(
                            null, playlistId);
                    }
                    else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(
                            null, playlistId);                      
                    }
                    else {
                        // On success AudioService is told of the expansion, the expanded playlist
                        // becomes current and ACTION_PLAYLIST_EXPANDED carries its id; the
                        // optional save runs last, on the new playlist.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(
                            playlistToExpand);
                            
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(
                                ACTION_PLAYLIST_EXPANDED);

                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);

                            currentPlaylist = 
                                newPlaylist;

                            broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, 
                                newPlaylist.id);

                            broadcaster.sendBroadcast(
                                broadcastIntent);
                        }
                        
                        if (saveAfterExpanding) {
                            savePlaylist(
                                newPlaylist, saveTo);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this request is handled; savePlaylist
                // reports ERROR_SAVING if there is none.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist, 
                    intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running in onHandleIntent. It sets the flag, marks the loader CANCELLED, cancels the builder
     * and asks the service to stop; the cancel intent is still passed to super and queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
