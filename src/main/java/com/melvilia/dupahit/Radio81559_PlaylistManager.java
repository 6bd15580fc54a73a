/*
 * Runs playlist load, expand, save and cancel requests, one intent at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Progress is kept in a status
 * field that is also committed to shared preferences, so the static query helpers can read it
 * without a service instance. One static playlist links the steps: a load stores it, an expand
 * reads it and replaces it with a version built from resource string arrays, and a save writes it
 * out, so a load has to come first. A cancel intent acts in onStartCommand on the main thread,
 * marking the loader and builder the worker is using.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlist files asynchronously.
 */

public class Radio81559_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors. It holds the last playlist that was
     * loaded or expanded, and both expand and save read it. It stays null until a load succeeds or
     * setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read on the main
     * thread in onStartCommand and onDestroy, or the other way round.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last, for a load or for a save. onDestroy tells the two apart by
     * the status.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    /**
     * Set only by a CANCEL intent in onStartCommand. It is checked after a load finishes and
     * before an expand begins.
     */
    private volatile boolean cancelled = false;

    public Radio81559_PlaylistManager() {
        super("Radio81559_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.melvilia.dupahit.Radio81559.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        Radio81559_PlaylistManager.currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return Radio81559_PlaylistManager.currentPlaylist;
    }

    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist, so a file that
     * is found is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent("com.melvilia.dupahit.Radio81559.PlaylistManager.action.LOAD", null, context, Radio81559_PlaylistManager.class);
        loadIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Reads the value last committed by setStatus and returns UNKNOWN when nothing has been
     * stored. The preferences name and key must match the ones saveStatus uses.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.melvilia.dupahit.Radio81559.PlaylistManager", 0);
        if (sharedPref != null) {

            if (sharedPref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here so that every broadcast helper can use it, because onHandleIntent only
        // runs after onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader made for a save is left alone while the status is SAVING, so a write in
        // progress is not marked cancelled. Only a pending or running load is marked.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService delivers intents one by one on its worker thread, so LOAD, EXPAND and SAVE
        // never overlap inside this service.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melvilia.dupahit.Radio81559.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
                // With no extra, the limit is 86,400,000 ms, which is one day. createLoadIntent
                // passes 0 instead, which disables the check.
                final long maxAge = intent.getLongExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                final Playlist playlist;
                // A null or empty filename gives ERROR_LOADING right away. The error broadcast
                // then has no FILENAME extra when the name is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation overrides the result: even a playlist that loaded is dropped and
                // reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedBroadcastIntent = new Intent();
                        loadedBroadcastIntent.setAction("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so a
                        // receiver that calls getCurrentPlaylist gets the new one.
                        setCurrentPlaylist(playlist);
                        loadedBroadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);
                        loadedBroadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(loadedBroadcastIntent);
                    }
                } else {
                    // Here there is no playlist and no cancellation. The STATUS extra carries the
                    // reason loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedBroadcastIntent = new Intent();
                    notLoadedBroadcastIntent.setAction("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS", status.name());
                    notLoadedBroadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
                }

            } else if ("com.melvilia.dupahit.Radio81559.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expand left in currentPlaylist. If
                // that is null, the final else reports ERROR_EXPANDING with neither a filename nor
                // an id.
                final Playlist unexpanded = currentPlaylist;
                final String id;
                final Playlist playlist;

                if (unexpanded != null) {
                    id = unexpanded.id;

                    // These four resource ids name string arrays, which are handed to addTracks in
                    // this order. Each id defaults to 0 when its extra is missing.
                    final int filesResourceId = intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResourceId = intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
                    // A save after expanding needs the SAVE_AFTER_EXPANDING flag, which defaults
                    // to false, and a filename that is not empty.
                    final boolean saveAfterExpanding = (!"".equals(saveFilename)
                            && intent.getBooleanExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); // false: don't save after expanding by default

                    // A cancel that arrived before expansion starts ends the request here, before
                    // any builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {

                        final Resources res = getResources();
                        // The builder is stored in the expander field before any tracks are added,
                        // so a CANCEL that arrives during the build can reach it through
                        // onStartCommand.
                        if (res != null) {
                            // This is where the actual track info expansion is done!!!
                            expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.name);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResourceId);
                                final String[] titles = res.getStringArray(titlesResourceId);
                                final String[] descriptions = res.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = res.getStringArray(trackTypeResourceId);
                                // The id and name went to the builder's constructor. Description,
                                // image, author and creator are copied from the unexpanded
                                // playlist, so only the tracks change.
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.description = unexpanded.description;
                                builder.image = unexpanded.image;
                                builder.author = unexpanded.author;
                                builder.creator = unexpanded.creator;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // This is checked after build(), so a cancelled builder gives
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        // The order is: status EXPANDED, AudioService told with the unexpanded
                        // playlist, static playlist swapped and broadcast sent, then the optional
                        // save. The save moves the status on to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(unexpanded);

                        if (playlist != null) {
                            Intent expandedBroadcastIntent = new Intent();
                            expandedBroadcastIntent.setAction("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expandedBroadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(expandedBroadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.melvilia.dupahit.Radio81559.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at this moment. If it is null, the result
                // is ERROR_SAVING.
                final Playlist current = currentPlaylist;
                final String filename = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");

                savePlaylist(current, filename);

            } else if ("com.melvilia.dupahit.Radio81559.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelled by onStartCommand
            }
        }
    }

    /**
     * Used both by SAVE and by expand with save. It wraps the playlist in a new loader and stores
     * that loader in the loader field, which is why onDestroy checks for SAVING. On success the
     * status becomes SAVED before PLAYLIST_SAVED is sent. An IOException is printed and reported
     * as ERROR_SAVING with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // A null playlist, or a null or empty filename, is reported here. When the filename is
            // null, the broadcast carries no FILENAME extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the loader finished and the file is young enough. Otherwise
     * it returns null, and the status usually names the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent loading does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed loader returns null without changing the status.
                // onHandleIntent then checks the cancellation flags.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                long loadedPlaylistAge = now - loader.timestamp;

                // Example: now is 10,000 and the timestamp is 4,000, so the age is 6,000. With a
                // max age of 5,000 the file is STALE and null is returned. A negative age, from a
                // timestamp later than now, also counts as stale, and a max age of 0 skips the
                // test.
                if (maxAge > 0 && (loadedPlaylistAge < 0 || loadedPlaylistAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The STATUS extra reads the status field, so every caller sets the status before calling
     * this. Filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedBroadcastIntent = new Intent();
        savedBroadcastIntent.setAction("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(savedBroadcastIntent);
    }

    /**
     * Updates both the field and the preferences. commit() writes synchronously, so getStatus
     * called elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus statusValue) {
        this.status = statusValue;
        saveStatus("STATUS", this.status);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. The name and key have to stay in step with getStatus.
     */
    private void saveStatus(String statusKey, PlaylistStatus statusValue) {
        SharedPreferences sharedPref = getSharedPreferences("com.melvilia.dupahit.Radio81559.PlaylistManager", 0);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(statusKey, statusValue.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, before it waits in the worker
        // queue, so a CANCEL can reach a load or expand that is already running.
        if (intent != null && "com.melvilia.dupahit.Radio81559.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf asks the service to stop, and onDestroy repeats the cancellation. The
            // CANCEL intent is still passed to super, and onHandleIntent ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
