/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the action suffix .LOAD, .EXPAND, .SAVE or .CANCEL appended to getAction().
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * the static readStatus and is... helpers can report progress to other components without holding
 * the service. Results go out as local broadcasts whose extras are keyed with getExtraPrefix().
 * The static lastPlaylist links the steps: LOAD stores a playlist, EXPAND reads it and replaces it
 * with the expanded one, and SAVE writes whatever it holds, so EXPAND and SAVE depend on an
 * earlier LOAD or setLastPlaylist. CANCEL is acted on in onStartCommand on the main thread, so it
 * can flag a loader or builder while the worker is still busy.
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
 */
public class Radio81548_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; it is the only channel by which a loaded
     * playlist reaches a later EXPAND or SAVE request.
     */
    private static Playlist lastPlaylist;
    // Loader and builder of the operation in progress
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it from the main thread while
     * onHandleIntent creates it on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Mirrors the value last persisted by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so set it before sending them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and checked between steps in onHandleIntent; nothing shown
     * clears it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Local broadcast manager
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The worker thread is named after the simple class name.
     */
    public Radio81548_PlaylistManager() {
        super(Radio81548_PlaylistManager.class.getSimpleName());
    }

    public static String getPrefix() {
        // Ends with a period, so getAction() and the broadcast names built from it read as prefix
        // plus suffix.
        return 'c'+"om"+'.'+'r'+"adiomanelen"+'o'+"201"+'6'+"hit."+'d'+"upah"+'i'+"t.R"+'a'+"dio815"+'4'+"8.Pl"+'a'+"ylistM"+'a'+"nager"+'.';
    }

    private static String getAction() {
        return getPrefix()+"action";
    }

    /**
     * Extra keys use this fixed namespace, which differs from the action prefix; senders and
     * receivers must build keys the same way.
     */
    private static String getExtraPrefix() {
        return "com.melvilia.dupahit.PlaylistManager.extra";
    }

    /**
     * Passing a max age of 0 turns off the staleness check in loadPlaylist, so this intent always
     * accepts the stored playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;

        intent = new Intent(getAction()+".LOAD",null,context,Radio81548_PlaylistManager.class);
        intent.putExtra(getExtraPrefix()+".FILENAME",filename);
        intent.putExtra(getExtraPrefix()+".MAX_AGE_MILLISECS",0l);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading is cancelled, fails, hits a missing file,
     * throws IOException or finds the data stale; each of the last four sets a matching status
     * first.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        long age, now;

        // Stored in the field before loading starts, so a CANCEL arriving during load() can mark
        // this loader as cancelled.
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // Sampled before load(), so the age is measured from when the request began.
                now = System.currentTimeMillis();
                playlistIo.load(this,filename);
                if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
                    // Cancelled or aborted
                    result = null;
                } else {
                    // Example: with the default 86,400,000 ms (one day) and a timestamp 90,000,000
                    // ms before now, age exceeds maxAge and the playlist is reported STALE; a
                    // timestamp in the future gives a negative age and is also stale.
                    age = now-playlistIo.timestamp;
                    if (maxAge > 0l && (age < 0l || age > maxAge)) {
                        // Stale playlist
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the new playlist before the caller
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; the
                // order lets a missing file get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so it works from any context even when the service is not
     * running; a stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        prefs = context.getSharedPreferences("com.melvilia.dupahit.Radio81548.PlaylistManager",MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Saves through a new loader wrapping the source; a null source or an empty or null filename
     * skips the write and is reported as ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist source, String filename) {
        boolean error;

        error = true;
        if (source != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistIo lets onDestroy see the save in progress; onDestroy leaves it
            // running while status is SAVING.
            playlistIo = new Playlist.PlaylistLoader(source);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this,filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Every status change is written with commit(), which is synchronous, so a later readStatus
     * call sees it straight away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Sent only through the local broadcast manager, so receivers must be registered with it in
     * the same process.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + ".FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = getSharedPreferences("com.melvilia.dupahit.Radio81548.PlaylistManager",MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key,status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so setStatus must run first to report the
     * right error; filename and id are added only when not null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent;

        intent = new Intent();
        intent.setAction(getPrefix()+"broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix()+".STATUS",status.name());
        if (filename != null) {
            intent.putExtra(getExtraPrefix()+".FILENAME",filename);
        }
        if (id != null) {
            intent.putExtra(getExtraPrefix()+".PLAYLIST_ID",id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * The three is... helpers rely only on the persisted status, which stays at its last value if
     * the process dies mid-step.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /******************
     *                *
     * Android method *
     *                *
     ******************/

    @Override
    public void onCreate() {
        // The broadcast manager is obtained here, before any intent is handled, because every
        // broadcast method uses it.
        super.onCreate();

        // Get an instance of the local broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    /**
     * Runs on the main thread when the queue is empty or after stopSelf; the loader is cancelled
     * only when not saving, so a save in progress can finish, while an expand is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Cancel loading in progress
            if (playlistIo != null && (playlistIo.isRunning() || playlistIo.isPending())) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Cancel expanding in progress
            expander.cancel();
        }
        super.onDestroy();

    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String playlistId;
        String filename;
        long maxAge;
        Playlist playlist, source;
        int filesId, titlesId, descriptionsId, typesId;
        String[] files, titles, descriptions, types;
        Playlist.PlaylistBuilder playlistBuilder;
        Resources resources;
        Intent broadcast;
        boolean saveAfterExpanding;
        String action;

        if (intent != null) {
            action = intent.getAction();
            if ((getAction()+".LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(getExtraPrefix() + ".FILENAME");
                // Defaults to one day (1000*60*60*24 = 86,400,000 ms) when the intent carries no
                // max age; createLoadIntent always sets 0.
                maxAge = intent.getLongExtra(getExtraPrefix() + ".MAX_AGE_MILLISECS",1000*60*60*24l);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename,maxAge);
                    // A cancel is detected three ways: the service flag, the loader state set by
                    // onStartCommand or onDestroy, or a cancelled builder.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else {
                        if (playlist != null) {
                            // Remember last loaded playlist
                            if (playlist != null) {
                                broadcast = new Intent();
                                if (broadcast != null) {
                                    broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Stored before broadcasting, so receivers of PLAYLIST_LOADED
                                    // can fetch it with getLastPlaylist().
                                    lastPlaylist = playlist;
                                    broadcast.putExtra(getExtraPrefix() + ".FILENAME",filename);
                                    broadcast.putExtra(getExtraPrefix() + ".PLAYLIST_ID",playlist.id);
                                    broadcastManager.sendBroadcast(broadcast);
                                }
                            }
                        } else {
                            // Covers stale, missing and unreadable files; receivers tell them
                            // apart by the STATUS extra.
                            broadcast = new Intent();
                            if (broadcast != null) {
                                broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra(getExtraPrefix() + ".STATUS",status.name());
                                broadcast.putExtra(getExtraPrefix() + ".FILENAME", filename);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getAction()+".EXPAND").equals(action)) {
                // Expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                // The source is captured once, so a concurrent setLastPlaylist cannot change it
                // midway through this expansion.
                source = lastPlaylist;
                if (source != null) {
                    playlist = null;
                    playlistId = source.id;
                    // Each resource ID defaults to 0 when missing; the four arrays are handed
                    // together to addTracks.
                    filesId = intent.getIntExtra(getExtraPrefix()+".FILES_RES_ID", 0);
                    titlesId = intent.getIntExtra(getExtraPrefix()+".TITLES_RES_ID", 0);
                    descriptionsId = intent.getIntExtra(getExtraPrefix()+".DESCRIPTIONS_RES_ID", 0);
                    typesId = intent.getIntExtra(getExtraPrefix()+".TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(getExtraPrefix() + ".FILENAME");
                    // A null filename passes this test, so the save still runs and savePlaylist
                    // reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(getExtraPrefix()+".SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,source.id);
                        return;
                    } else {
                        if (source != null) {
                            resources = getResources();
                            if (resources != null) {
                                // The builder keeps the source's id and name and copies
                                // description, creator, author and image before tracks are added.
                                expander = new Playlist.PlaylistBuilder(source.id, source.name);
                                if (expander != null) {
                                    files = resources.getStringArray(filesId);
                                    titles = resources.getStringArray(titlesId);
                                    descriptions = resources.getStringArray(descriptionsId);
                                    types = resources.getStringArray(typesId);
                                    expander.description = source.description;
                                    expander.creator = source.creator;
                                    expander.author = source.author;
                                    expander.image = source.image;
                                    playlistBuilder = expander.addTracks(files, titles, descriptions, types);
                                    playlist = playlistBuilder.build();
                                }
                            }
                        }
                    }
                    // Checked after build(), because a CANCEL can reach the builder while tracks
                    // are being added.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(source);
                            if (playlist != null) {
                                broadcast = new Intent();
                                if (broadcast != null) {
                                    broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The expanded playlist replaces the source, so a following
                                    // SAVE writes the expanded version.
                                    lastPlaylist = playlist;
                                    broadcast.putExtra(getExtraPrefix() + ".PLAYLIST_ID", playlist.id);
                                    broadcastManager.sendBroadcast(broadcast);
                                }
                            }
                            // Runs after the EXPANDED broadcast, so receivers learn of the
                            // expansion before the SAVING status appears.
                            if (saveAfterExpanding) {
                                // Save playlist
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,playlistId);
                        }
                    }
                } else {
                    // No playlist was loaded or set, so there is nothing to expand and the error
                    // carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getAction()+".SAVE").equals(action)) {
                // Save playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; SAVING is set again inside savePlaylist.
                savePlaylist(lastPlaylist,intent.getStringExtra(getExtraPrefix() + ".FILENAME"));
            } else if ((getAction()+".CANCEL").equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Runs on the main thread, before the intent reaches the worker queue, so a cancel takes
     * effect while an earlier request is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if ((getAction()+".CANCEL").equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() lets onDestroy run once the queue is empty, so the cancelled loader
                // and builder are stopped even if a later intent was queued.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
