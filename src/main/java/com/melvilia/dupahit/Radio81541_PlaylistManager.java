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
 * This provides a separate thread to load, expand and save a playlist.
 * 
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistBuilder
 */
public class Radio81541_PlaylistManager extends IntentService
{
  /**
   * Actions are built from this prefix, while extras use EXTRA_PREFIX, which lacks the Radio81541
   * part. Senders and receivers must use these constants rather than literal strings.
   */
  public static final String ACTION_PREFIX = "com.melvilia.dupahit.Radio81541.PlaylistManager.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX
      + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
      + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX
      + "broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX
      + "broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX
      + "broadcast.ERROR";
  // intent extras
  private static final String EXTRA_PREFIX = "com.melvilia.dupahit.PlaylistManager.";
  /**
   *  The extra that can be used with {@link #ACTION_LOAD} to
   *  indicate how old the cached playlist data can be before considering it
   *  "stale"
   */
  public static final String PLAYLIST_MAX_AGE = EXTRA_PREFIX
      + "extra.MAX_AGE_MILLISECS";
  
  /**
   * The extra that can be used with {@link #ACTION_ERROR_BROADCAST} that contains the status of the playlist
   */
  public static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
  public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public static final String PLAYLIST_ID = EXTRA_PREFIX
      + "extra.PLAYLIST_ID";
  public static final String RAW_FILE_RESOURCES = EXTRA_PREFIX
      + "extra.FILES_RES_ID";
  public static final String TITLES_RESOURCES = EXTRA_PREFIX
      + "extra.TITLES_RES_ID";
  public static final String DESCRIPTIONS_RESOURCES = EXTRA_PREFIX
      + "extra.DESCRIPTIONS_RES_ID";
  public static final String TRACK_TYPE_RESOURCES = EXTRA_PREFIX
      + "extra.TRACK_TYPES_RES_ID";
  public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX
      + "extra.SAVE_AFTER_EXPANDING";
  /**
   * The shared preferences file to save status settings
   */
  public static final String SHARED_PREFERENCES_FILE = "com.melvilia.dupahit.Radio81541.PlaylistManager";
  /** shared preference key to the playlist operation status */
  public static final String KEY_STATUS = "STATUS";
  /** the default max age of the playlist data when loading */
  private static final long MAX_EXPANDED_PLAYLIST_AGE_MILLISECS = 24 * 60
      * 60 * 1000; // 24 hours
  /**  the current playlist */
  private static Playlist currentPlaylist;
  
  /** the playlist operation status */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /** the playlist loading and saving routine */
  private volatile Playlist.PlaylistLoader loader;
  
  /** the playlist expanding routine */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set in onCreate. Every result and error is delivered through it only within this app's
   * process.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   *  this is used to optionally cancel a running/pending load/expand operation
   */
  private volatile boolean cancelRequested;

  /**
   * IntentService runs onHandleIntent on one worker thread, one intent at a time, so load, expand
   * and save never overlap within an instance.
   */
  public Radio81541_PlaylistManager()
  {
    super("Radio81541_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Get a reference to a manager for LOCAL broadcast messages
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Creates an <code>Intent</code> that can be used to start this loader service.
   * @param c the Context
   * @param fileName the name of the file that contains the playlist data
   * @return the ready to send <code>Intent</code>
   */
  static Intent createLoadIntent(Context c, String fileName)
  {
    // The explicit component means the intent reaches only this service.
    Intent intent = new Intent(ACTION_LOAD, null, c,
        Radio81541_PlaylistManager.class);
    intent.putExtra(FILENAME, fileName);
    intent.putExtra(PLAYLIST_MAX_AGE, (long) 0); // 0 disables the age check
    return intent;
  }

  /**
   * Loads a playlist from the specified file.
   * @param fileName the file name of the playlist
   * @param playlistMaxAge the max age of the playlist data, 0 or less to accept any age
   * @return the loaded playlist, null otherwise
   */
  private Playlist loadPlaylist(String fileName, long playlistMaxAge)
  {
    // Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the loader reports cancelled or
    // failed, the status stays as the caller left it and null is returned. The loader is kept in a
    // field so onDestroy and onStartCommand can cancel it.
    Playlist ret = null;
    loader = new Playlist.PlaylistLoader();
    if (null == loader)
      return ret;
    try
    {
      // Taken before open, so time spent opening the file is not counted in the age.
      long now = System.currentTimeMillis();
      loader.load(this, fileName);
      if (!loader.isCancelled() && !loader.hasFailed())
      {
        // let's check if the data have to be considered stale, that is too
        // old to be used
        long age = now - loader.timestamp;

        // A negative age, meaning a timestamp ahead of the clock, counts as stale. Example: with a
        // max age of 86,400,000 ms and data written 25 hours ago, the age is 90,000,000, giving
        // STALE and null.
        if ((playlistMaxAge > 0)
            && ((age < 0) || (age > playlistMaxAge)))
        {
          setStatus(PlaylistStatus.STALE);
          return ret;
        }

        // parsing playlist from file
        ret = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is notified here, before onHandleIntent stores the playlist and sends the
        // loaded broadcast.
        AudioService.onPlaylistLoaded(ret);
      }
      return ret;
    }
    catch (FileNotFoundException e)
    {
      // can't find the file
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      // could not load at all
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return ret;
  }

  /** Returns the current playlist operation status reading it from the shared preferences. */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    // Reads the persisted status, so other components can query it without an instance of this
    // service. valueOf throws if the stored text is not a PlaylistStatus name.
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPref = contextWrapper
        .getSharedPreferences(SHARED_PREFERENCES_FILE,
            Context.MODE_PRIVATE);
    if ((sharedPref != null) && sharedPref.contains(KEY_STATUS))
    {
      ret = PlaylistStatus.valueOf(sharedPref.getString(KEY_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return ret;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /** set the current playlist, no UI update takes place **/
  static void setCurrentPlaylist(Playlist newPlaylist)
  {
    currentPlaylist = newPlaylist;
  }

  /**
   * Saves the specified playlist.
   * 
   * @param playlist
   *          the playlist to save
   * @param fileName
   *          the file name where to store the playlist
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    boolean success = true;
    // Null or empty input skips the loader and ends as ERROR_SAVING with an error broadcast.
    if ((playlist == null) || (fileName == null) || "".equals(fileName))
    {
      success = false;
    }
    else
    {
      // SAVING is set before the loader field is replaced, so onDestroy leaves this save running.
      setStatus(PlaylistStatus.SAVING);
      // let's create a playlist loader using the specified playlist as
      // reference
      loader = new Playlist.PlaylistLoader(
          playlist);
      if (null == loader)
      {
        return;
      }
      else
      {
        try
        {
          // let's save the playlist
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
        }
        catch (IOException e)
        {
          success = false;
          e.printStackTrace();
        }
      }
    }
    if (!success)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Keeps the field and the shared preferences in step. broadcastError reads the field, so call
   * this before it.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    storeStatus(KEY_STATUS, newStatus);
  }

  /** Broadcasts the message that the playlist has been saved. */
  private void broadcastPlaylistSaved(String fullName)
  {
    Intent intent = new Intent();
    intent.setAction(Radio81541_PlaylistManager.ACTION_PLAYLIST_SAVED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Radio81541_PlaylistManager.FILENAME, fullName);
    localBroadcastManager.sendBroadcast(intent);

  }

  /** Stores the keyed status into the shared preferences of this application. */
  private void storeStatus(String key, PlaylistStatus value)
  {
    // Obtain the shared Preferences object in private mode
    SharedPreferences sharedPref = getSharedPreferences(
        SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
    if (null != sharedPref)
    {
      // Obtain a SharedPreferences Editor to change a setting value
      SharedPreferences.Editor editor = sharedPref.edit();
      if (null != editor)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so getStatus sees the new value as soon as this returns.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts that an error has occurred.
   * The status variable has to hold the error code corresponding to the operation that has been trying to be executed: loading, saving or expanding 
   * @param inFilename the optional file name involved in the loading or saving operation
   * @param inPlaylistId the optional playlist id involved in the expanding operation
   */
  private void broadcastError(String inFilename, String inPlaylistId)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field, not a parameter, so it must be set before this method is
    // called.
    intent.putExtra(STATUS, status.name());
    if (null != inFilename)
      intent.putExtra(FILENAME, inFilename);
    if (null != inPlaylistId)
      intent.putExtra(PLAYLIST_ID, inPlaylistId);
    localBroadcastManager.sendBroadcast(intent);
  }

  /** Returns the current playlist. */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /** Returns true if the playlist is being expanded, false otherwise. */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the playlist is either being loaded or expanded, false
   * otherwise.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the playlist is either being saved or expanded, false
   * otherwise.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * A running save is never cancelled here. A load or expand that is still running or pending is
   * asked to stop.
   */
  @Override
  public void onDestroy()
  {
    // stop loading the playlist, if it's still loading,
    // unless it's being saved
    if ((status != PlaylistStatus.SAVING) && (loader != null)
        && (loader.isRunning() || loader.isPending()))
    {
      // send a cancel request
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    // stop expanding the playlist, if it's still expanding
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      // send a cancel request
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored before the file name is checked, so even a rejected request passes
        // through it.
        setStatus(PlaylistStatus.LOADING);
        final String fullName = intent
            .getStringExtra(FILENAME);
        // Without the extra, the data may be at most 24 hours old. createLoadIntent passes 0 to
        // accept any age.
        long playlistMaxAge = intent.getLongExtra(PLAYLIST_MAX_AGE,
            MAX_EXPANDED_PLAYLIST_AGE_MILLISECS);

        if ((fullName == null) || "".equals(fullName))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fullName, null);
          return;
        }
        else
        {
          Playlist pl = loadPlaylist(fullName, playlistMaxAge);
          // check if the operation has been cancelled meanwhile, in that
          // case the playlist should not be returned
          if (cancelRequested
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fullName, null);
            return;
          }
          else
          if (pl != null)
          {
            // done loading the playlist
            if (null != pl)
            {
              Intent playlistBroadcastIntent = new Intent();
              playlistBroadcastIntent
                  .setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
              playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist changes only on success, just before the broadcast, so receivers
              // can fetch it with getCurrentPlaylist.
              currentPlaylist = pl;
              playlistBroadcastIntent.putExtra(FILENAME, fullName);
              playlistBroadcastIntent.putExtra(PLAYLIST_ID, pl.id);
              localBroadcastManager.sendBroadcast(playlistBroadcastIntent);
            }
          }
          else
          {
            // Receivers tell the reason apart by the STATUS extra: STALE, NOT_FOUND,
            // ERROR_LOADING, or LOADING when the loader reported failure.
            Intent playlistBroadcastIntent = new Intent();
            playlistBroadcastIntent
                .setAction(ACTION_PLAYLIST_NOT_LOADED);
            playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistBroadcastIntent.putExtra(STATUS, status.name());
            playlistBroadcastIntent.putExtra(FILENAME, fullName);
            localBroadcastManager.sendBroadcast(playlistBroadcastIntent);
          }
        }
      }
      else
      if (ACTION_EXPAND.equals(action))
      {
        // expand the current playlist by adding more items
        setStatus(PlaylistStatus.EXPANDING);

        // Let's check if a playlist is loaded and ready
        // take note of the current playlist
        Playlist prevPlaylist = currentPlaylist;
        if (null == prevPlaylist)
        { // no valid playlist available
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // keep a copy of the playlistid, just in case the currentPlaylist
        // variable gets reset
        String playlistId = prevPlaylist.id;
        boolean saveAfterExpanding = false;
        // All four array ids are required. 0 is never a valid resource id, so getStringArray would
        // throw Resources.NotFoundException.
        int rawFilesResourceId = intent.getIntExtra(RAW_FILE_RESOURCES, 0);
        int titlesResourceId = intent.getIntExtra(TITLES_RESOURCES, 0);
        int descriptionsResourceId = intent.getIntExtra(
            DESCRIPTIONS_RESOURCES, 0);
        int trackTypesResourceId = intent.getIntExtra(
            TRACK_TYPE_RESOURCES, 0);
        String fullName = intent.getStringExtra(FILENAME);
        // Saving needs the flag and a non-empty name. A missing name gets past this check, and
        // savePlaylist then reports ERROR_SAVING.
        if (!"".equals(fullName)
            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false))
        {
          saveAfterExpanding = true;
        }

        Playlist newPlaylist = null;
        if (cancelRequested)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, prevPlaylist.id);
          return;
        }
        else
        { // let's process the specified string arrays in order to add more
          // items to the playlist
          Resources res = getResources();
          if (res != null)
          { // create a playlist builder
            // The builder keeps the previous id and name, so the expanded playlist takes the old
            // one's place under the same id.
            expander = new Playlist.PlaylistBuilder(
                prevPlaylist.id, prevPlaylist.name);
            if (null != expander)
            {
              // we could build the playlist expander
              String[] rawFiles = res.getStringArray(rawFilesResourceId);
              String[] titles = res.getStringArray(titlesResourceId);
              String[] descriptions = res
                  .getStringArray(descriptionsResourceId);
              String[] trackTypes = res.getStringArray(trackTypesResourceId);
              // copying the playlist attributes
              expander.image = prevPlaylist.image;
              expander.author = prevPlaylist.author;
              expander.creator = prevPlaylist.creator;
              expander.description = prevPlaylist.description;
              // add the stream files to the playlist
              newPlaylist = expander.addTracks(rawFiles, titles,
                  descriptions, trackTypes).build();
            }
          }
        }

        // Checked after building, so a cancel during the build discards the result.
        if ((expander != null) && expander.isCancelled())
        { // the expanding operation has been cancelled
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (newPlaylist != null)
        { // playlist expanded successfully
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(prevPlaylist);

          if (null != newPlaylist)
          {
            Intent playlistBroadcastIntent = new Intent();
            playlistBroadcastIntent
                .setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
            playlistBroadcastIntent
                .addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so receivers read the expanded playlist.
            currentPlaylist = newPlaylist;
            playlistBroadcastIntent.putExtra(PLAYLIST_ID,
                newPlaylist.id);
            localBroadcastManager.sendBroadcast(playlistBroadcastIntent);
          }
          if (saveAfterExpanding)
          { // save the expanded playlist with the file name specified as extra
            // The expanded broadcast has already been sent. Status then moves on from EXPANDED to
            // SAVING, and finally to SAVED or ERROR_SAVING.
            savePlaylist(newPlaylist, fullName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // signal problems while expanding the playlist
          broadcastError(null, playlistId);
        }
      }
      else
      if (ACTION_SAVE.equals(action))
      { // the playlist is being saved while in background,
        // a SAVED or ERROR_SAVING message WILL be broadcasted
        setStatus(PlaylistStatus.SAVING);
        // take note of the current playlist
        Playlist prevPlaylist = currentPlaylist;
        // take note of the playlist file
        String fullName = intent.getStringExtra(FILENAME);

        // Saves whatever playlist is current at this moment. If there is none, the result is
        // ERROR_SAVING.
        savePlaylist(prevPlaylist, fullName);
      }
      else
      if (ACTION_CANCEL.equals(action))
      { // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as intents arrive, whereas onHandleIntent waits its
    // turn on the worker thread. Cancelling here therefore reaches an operation already in
    // progress.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {// sending a ACTION_CANCEL intent is optional, the user may just
      // stop/destroy the service. The service destruction takes care of
      // stopping any running/pending load/expand operation
      cancelRequested = true;
      if (loader != null)
      { // send a cancel request to the loader
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null)
      { // send a cancel request to the expander
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

}
