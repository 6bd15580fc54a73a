/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and may reject it as stale; EXPAND rebuilds the current playlist with tracks from
 * four string-array resources and may then save it; SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, so other
 * components can poll it through readStatus and the is* helpers, and each outcome is sent as a
 * LocalBroadcastManager broadcast. The static currentPlaylist is shared with other classes and is
 * replaced when a load or expansion succeeds, while CANCEL is acted on in onStartCommand by
 * flagging the running loader or builder.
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
 * An {@link IntentService} subclass for loading, saving and expanding
 * {@link Playlist}s.
 */
public class Radio264211_PlaylistManager extends IntentService {

  /**
   * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist; EXPAND
   * and SAVE both act on whatever it holds when their intent is handled.
   */
  private static Playlist currentPlaylist;
  /**
   * Last status set by setStatus, kept here so broadcasts can copy it; volatile because onDestroy
   * reads it on the main thread while the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent in onStartCommand on the main thread and checked by the worker between
   * steps.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Most recent loader, used for both loading and saving; onStartCommand and onDestroy reach into
   * it from the main thread to mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader fileHandler;
  /**
   * Builder for the running expansion, kept in a field so a cancel arriving on the main thread can
   * stop it.
   */
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * A constructor is required, and must call the super
   * IntentService(String) constructor with a name for the worker thread.
   */
  public Radio264211_PlaylistManager() {
    super("Radio264211_PlaylistManager");
  }

  /**
   * Builds a LOAD intent whose maximum age is 0, which makes loadPlaylist skip the staleness
   * check; an intent lacking that extra gets the 86400000 ms (24 hour) default in onHandleIntent
   * instead.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent =
      new Intent("com.melvilia.dupahit.Radio264211.PlaylistManager.action.LOAD",
          null, context, Radio264211_PlaylistManager.class);
    intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist, or null when loading was cancelled or failed, the file is missing
   * or unreadable, or the file is stale. A file is stale when its timestamp is in the future or
   * more than maxAge ms old; with maxAge 86400000 and a file saved 90000000 ms earlier, age
   * exceeds maxAge, status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String fileName, 
      long maxAge) {
    Playlist result = null;
    fileHandler = new Playlist.PlaylistLoader();
    if (fileHandler != null) {
      try {
        // The time is taken before the file is read, so time spent reading does not count towards
        // the file's age.
        long now = System.currentTimeMillis();
        fileHandler.load(this, fileName);
        // A cancelled or failed loader returns null without changing the status; onHandleIntent
        // then chooses between a cancel error and a not-loaded broadcast.
        if (fileHandler.isCancelled() || fileHandler.hasFailed())
          return result;
        long age = now - fileHandler.timestamp;
        if (maxAge > 0 && (age < 0 || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
          return result;
        }
        result = fileHandler.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(result);
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Reads the status last committed by setStatus, so any component with a Context can check it
   * even when no service instance exists; UNKNOWN is returned when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(android.content.ContextWrapper ctxWrap) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
      ctxWrap.getSharedPreferences("com.melvilia.dupahit.Radio264211.PlaylistManager",
          Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      result = PlaylistStatus.valueOf(prefs.getString(
            "STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  public static String getPrefsName() {
    return "com.melvilia.dupahit.Radio264211.PlaylistManager.";
  }

  /**
   * Lets other classes supply the playlist that later EXPAND and SAVE intents act on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread, where IntentService hands over intents one at a time in arrival
    // order.
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.melvilia.dupahit.Radio264211.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName =
          intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
        final long maxAge =
          intent.getLongExtra(
              "com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS",
              86400000L);
        // A null or empty file name skips loading altogether and is reported as ERROR_LOADING.
        if (fileName != null && !"".equals(fileName)) {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Cancellation is checked first because a cancelled load also yields a null playlist;
          // testing both the flag and the worker objects catches a cancel that arrived before or
          // during the load.
          if (cancelled || fileHandler != null && fileHandler.isCancelled()
              || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist != null) {
            broadcastPlaylistLoaded(fileName, playlist);
          } else {
            // Reached for a stale, missing, unreadable or failed file; the broadcast carries
            // whatever status loadPlaylist left behind.
            broadcastPlaylistNotLoaded(fileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if ("com.melvilia.dupahit.Radio264211.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Take stock of current playlist
        Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist != null) {
          String id = oldPlaylist.id;
          Playlist newPlaylist = null;
          // All four array resource IDs are expected in the intent; any that are absent default to
          // 0.
          int filesResId =
            intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId =
            intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId =
            intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId =
            intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName =
            intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
          // Saving needs the SAVE_AFTER_EXPANDING flag and a file name other than empty; a null
          // name still passes this test and is then turned away by savePlaylist with ERROR_SAVING.
          boolean save =
            (!"".equals(fileName))
            && intent.getBooleanExtra(
                "com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          } else {
            if (oldPlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                // The builder starts from the old playlist's id and name and copies its author,
                // description, creator and image, so the result differs only in its tracks.
                expander =
                  new Playlist.PlaylistBuilder(oldPlaylist.id, 
                      oldPlaylist.name);
                if (expander != null) {
                  String[] payloadArray =
                    res.getStringArray(filesResId);
                  String[] titlesArray =
                    res.getStringArray(titlesResId);
                  String[] descriptionsArray =
                    res.getStringArray(descriptionsResId);
                  String[] typesArray =
                    res.getStringArray(typesResId);
                  expander.author = oldPlaylist.author;
                  expander.description = oldPlaylist.description;
                  expander.creator = oldPlaylist.creator;
                  expander.image = oldPlaylist.image;
                  newPlaylist =
                    expander.addTracks(
                        payloadArray,
                        titlesArray,
                        descriptionsArray,
                        typesArray).build();
                }
              }
            }
          }
          // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even if a
          // playlist was returned.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the old playlist before the broadcast replaces currentPlaylist
            // with the new one, and saving starts only after listeners have been told.
            AudioService.onPlaylistExpanded(oldPlaylist);
            broadcastPlaylistExpanded(newPlaylist);
            if (save)
              savePlaylist(newPlaylist, fileName);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.melvilia.dupahit.Radio264211.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the playlist that is current when this intent is handled, not the one current when
        // it was sent.
        savePlaylist(currentPlaylist,
            intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME"));
      } else if ("com.melvilia.dupahit.Radio264211.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Writes a playlist through a new loader and reports SAVED or ERROR_SAVING; a null playlist or a
   * null or empty file name fails at once without touching storage.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist == null || fileName == null
        || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      fileHandler = new Playlist.PlaylistLoader(playlist);
      if (fileHandler != null) {
        try {
          fileHandler.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }

  /**
   * Every status change goes through here so the field and the stored preference stay equal;
   * callers set the status before broadcasting because the error and not-loaded broadcasts copy
   * this field.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistLoaded(String fileName,
      Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction("com.melvilia.dupahit.Radio264211.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist sees
      // the new playlist.
      currentPlaylist = playlist;
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.melvilia.dupahit.Radio264211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS", status.name());
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction("com.melvilia.dupahit.Radio264211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.melvilia.dupahit.Radio264211.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The STATUS extra tells receivers which operation failed or was cancelled; the file name and
   * playlist id are added only when they are known.
   */
  private void broadcastError(String fileName, 
      String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.melvilia.dupahit.Radio264211.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs =
      getSharedPreferences("com.melvilia.dupahit.Radio264211.PlaylistManager",
          Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit stores the value before returning, so a later readStatus in this process sees it.
        editor.commit();
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
   * work already running on the worker thread; the CANCEL intent is still passed to super and
   * queued, and onHandleIntent then ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags,
      int startId) {
    if (intent != null && "com.melvilia.dupahit.Radio264211.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (fileHandler != null)
        fileHandler.state =
          Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager =
      LocalBroadcastManager.getInstance(this);
  }

  /**
   * A pending or running loader is marked cancelled unless the status is SAVING, which leaves a
   * save in progress to finish; an active builder is cancelled whatever the status.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING && fileHandler != null
      && (fileHandler.isPending() || fileHandler.isRunning())) {
      fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null
        && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(android.content.ContextWrapper ctxWrap) {
    return Radio264211_PlaylistManager.readStatus(ctxWrap)
      == PlaylistStatus.EXPANDING;
  }

  /**
   * Also true during EXPANDING, so callers treat an expansion as busy loading.
   */
  static boolean isLoading(android.content.ContextWrapper ctxWrap) {
    PlaylistStatus status =
      Radio264211_PlaylistManager.readStatus(ctxWrap);
    return status == PlaylistStatus.LOADING
      || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Also true during EXPANDING, since an expansion may end in a save.
   */
  static boolean isSaving(android.content.ContextWrapper ctxWrap) {
    PlaylistStatus status =
      Radio264211_PlaylistManager.readStatus(ctxWrap);
    return status == PlaylistStatus.SAVING
      || status == PlaylistStatus.EXPANDING;
  }

}
