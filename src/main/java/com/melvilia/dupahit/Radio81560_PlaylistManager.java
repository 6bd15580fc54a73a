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
 * An {@link IntentService} subclass for handling asynchronous playlist operations such as 
 * loading a playlist from storage, expanding it from resource arrays and saving it.
 *
 */
public class Radio81560_PlaylistManager extends IntentService {

	/** Broadcast this when the playlist has been loaded (fields: FILENAME, PLAYLIST_ID) */
	private final static String ACTION_PLAYLIST_LOADED       = "com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast this when the playlist has NOT been loaded -- e.g., status is STALE or ERROR_LOADING */
	private final static String ACTION_PLAYLIST_NOT_LOADED   = "com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast this when the playlist has been expanded (field: PLAYLIST_ID) */
	private final static String ACTION_PLAYLIST_EXPANDED     = "com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast this when the playlist has been saved (field: FILENAME) */
	private final static String ACTION_PLAYLIST_SAVED        = "com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast this when an operation failed or was cancelled (fields: STATUS, optionally FILENAME and PLAYLIST_ID)*/
	private final static String ACTION_PLAYLIST_ERROR        = "com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.ERROR";

	// The status of the current operation (load, expand or save)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// The playlist currently being loaded from local storage or saved on local storage
	private volatile Playlist.PlaylistLoader playlistStore;
	// The playlist currently being expanded
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// Whether or not a request to cancel the current load/expand operation has been received
	private volatile boolean cancelled;
	// The most recently loaded, expanded, or saved playlist
	private static Playlist currentPlaylist;
	// The broadcast manager used for sending status broadcasts
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Name of the shared preferences holding the persisted status, and the key within them
	private final static String PREFS_NAME = 
		"com.melvilia.dupahit.Radio81560.PlaylistManager";
	private final static String STATUS_PREF_KEY = "STATUS";

	// Keys for fields in intent extras
	private final static String FILENAME = 
		"com.melvilia.dupahit.PlaylistManager.extra.FILENAME";
	private final static String PLAYLIST_ID = 
		"com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID";
	private final static String STATUS = 
		"com.melvilia.dupahit.PlaylistManager.extra.STATUS";
	private final static String MAX_AGE_MILLISECS =  
		"com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Intent actions
	private final static String ACTION_LOAD = 
		Radio81560_PlaylistManager.getActionPrefix() + "action.LOAD";

	private final static String EXPAND   = "EXPAND";
	private final static String ACTION_EXPAND = 
		Radio81560_PlaylistManager.getActionPrefix() + "action." + EXPAND;

	private final static String SAVE     = "SAVE";
	private final static String ACTION_SAVE = 
		Radio81560_PlaylistManager.getActionPrefix() + "action." + SAVE;

	/** the action name for cancelling a load operation. */
	private final static String ACTION_CANCEL = 
		Radio81560_PlaylistManager.getActionPrefix() + "action.CANCEL";

	// Keys for the resource ids and options of an expand request
	private final static String FILES_RES_ID = 
		"com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID";
	private final static String TRACK_TYPES_RES_ID = 
		"com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String TITLES_RES_ID = 
		"com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID";
	private final static String DESCRIPTIONS_RES_ID = 
		"com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String SAVE_AFTER_EXPANDING = 
		"com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static String getActionPrefix() { return "com.melvilia.dupahit.Radio81560.PlaylistManager."; }  

	public Radio81560_PlaylistManager() {
		// The name is given to the IntentService worker thread that runs onHandleIntent.
		super("Radio81560_PlaylistManager");
	}

	/**
	 * Sets the currently-loaded playlist, or the one that was last saved.
	 *  
	 * @param pl The playlist
	 */
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

	/**
	 * Reads the status of the current operation (load or expand) from persistent storage.  
	 * This supports Activity restarts, which otherwise would create a new PlaylistManager 
	 * instance.  Most methods of this class should be called only through an IntentService.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE. The service and the activity read the same file through
		// PREFS_NAME.
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(STATUS_PREF_KEY)) {
			// The stored string must still match a PlaylistStatus constant, because valueOf throws
			// IllegalArgumentException for any other name.
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()) );
		}
		return status;
	}

	/**
	 * Returns a playlist load-request intent.
	 * 
	 * @return an Intent object containing parameters for loading the given playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio81560_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept a stored playlist of any age, so the
		// one-day default in onHandleIntent never applies to these intents.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns true if currently expanding a playlist, false otherwise.
	 * For use when a process is being killed or an Activity is being re-created. 
	 */
	static boolean isExpanding(ContextWrapper activity) {
		// This reads the persisted status, which outlives the process. A process killed
		// mid-operation leaves the last value that was written.
		return (readStatus(activity) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if currently loading or expanding a playlist, false otherwise.
	 * For use when a process is being killed or an Activity is being re-created. 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if currently saving or expanding a playlist, false otherwise.
	 * For use when a process is being killed or an Activity is being re-created. 
	 */
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the currently loaded or expanded playlist.
	 * 
	 * @return the most recent playlist that was loaded or expanded
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels current operation if there is one.
	 */
	@Override
	public void onDestroy() {
		// A store in the middle of saving is not marked cancelled, so only a running load is cut
		// short here.
		if (status != PlaylistStatus.SAVING && playlistStore != null 
				&& (playlistStore.isPending() || playlistStore.isRunning())
				) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && 
				(playlistExpander.isPending() || playlistExpander.isRunning())
				) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles load, expand, save and cancel requests.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set and persisted before any work starts, so an activity recreated
				// meanwhile sees LOADING.
				setStatus(status.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// one day unless the intent says otherwise
				long maxAge = 86400000L;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. An extra of zero or less turns the
				// age check off.
				maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, maxAge);
				playlist = null;
				// A null or empty name fails without touching storage, and a null name is left out
				// of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(status.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// loadPlaylist may already have set FRESH and notified AudioService. A cancel
					// still overrides the status and suppresses the LOADED broadcast.
					if (cancelled 
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())
							) {
						setStatus(status.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The STATUS extra carries whatever loadPlaylist left, for example STALE
						// or NOT_FOUND.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(status.EXPANDING);
				// Expansion starts from the static current playlist. With none set,
				// ERROR_EXPANDING is broadcast with neither a filename nor an id.
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(status.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// Missing resource extras default to 0, and getStringArray throws
				// Resources.NotFoundException for id 0, so all four ids must be supplied.
				int filesResId   = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId  = intent.getIntExtra(TITLES_RES_ID, 0);
				int descRescId   = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				// Saving needs the flag to be set. A missing filename still passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = 
					!"".equals(filename) &&
					intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				// Only a cancel received before expansion starts is seen here. One arriving during
				// addTracks reaches the builder through onStartCommand.
				if (cancelled) {
					setStatus(status.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder is kept in the field so onStartCommand and onDestroy can
						// cancel it from another thread.
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descRescId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							playlistExpander.creator = playlist.creator;
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.image = playlist.image;
							expandedPlaylist = 
								playlistExpander.addTracks(
										filenames, titles, descriptions, trackTypes
										).build();
						}
					}
				} 
				// Cancellation is checked before the result, so a cancelled build reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(status.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// The status becomes EXPANDED before the broadcast. The broadcast also makes
					// the expanded playlist current, so a later ACTION_SAVE stores it.
					setStatus(status.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						broadcastPlaylistExpanded(expandedPlaylist);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(status.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(status.SAVING);
				// This saves the static current playlist; the intent carries only the target
				// filename.
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// don't need to do anything here -- onStartCommand already set cancelled to true.
				return;
			}
		}
		return;
	}

	/**
	 * Attempts to read the playlist from storage.
	 * 
	 * @param maxAgeMS the number of milliseconds this playlist could be "stale"
	 * @return the playlist that was loaded from storage, or null if it wasn't found.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		// The loader is kept in the field so a cancel from onStartCommand or onDestroy can mark it
		// while the load runs.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: with maxAgeMS 86400000 and a timestamp 90000000 ms before now, the
					// result is STALE. A timestamp after now gives a negative age, which is also
					// STALE.
					long timeSinceStored = now - playlistStore.timestamp;
					// A non-positive maximum age accepts a stored playlist of any age.
					if (maxAgeMS <= 0L || (timeSinceStored >= 0L && timeSinceStored <= maxAgeMS)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}

	/**
	 * Attempts to store the playlist locally.
	 * 
	 * @param playlist the playlist to be stored
	 * @param filename name under which to store it
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Every failure path (null playlist, null or empty name, IOException) falls through to
		// ERROR_SAVING; only success returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the status both in memory and in persistent storage (for retrieval after
	 * the user navigates away and comes back, or the app gets killed, while the
	 * current operation is in progress). 
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS_PREF_KEY, status);
	}

	/**
	 * Persists the status string in a shared preference, for retrieval after the user
	 * navigates away and comes back, or the app gets killed, while the current operation
	 * is in progress).
	 */
	private void persistStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) { 
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit() writes synchronously, so the value is stored before setStatus returns
				// and readStatus in a recreated activity sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Tell any receivers that the playlist has been loaded.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced here, before the broadcast is sent, so receivers
			// calling getCurrentPlaylist see the loaded one. A null playlist changes nothing.
			currentPlaylist = playlist;
			intent.putExtra(FILENAME, filename);
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Tell any receivers that the playlist has not been loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, and this extra reports it by name.
		intent.putExtra(STATUS, status.name());
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tell any receivers that the playlist has been expanded.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Tell any receivers that the playlist has been saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tell any receivers that an error occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is the status set just before the call, so callers must call setStatus first.
		intent.putExtra(STATUS, status.name());
		if (filename != null) intent.putExtra(FILENAME, filename);
		if (playlistId != null) intent.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/** 
	 * Here is where a request to cancel a load operation will be received.
	 * @param intent -- the intent that was received.
	 * @return the result of the superclass; if the intent is to cancel, cancelled is set
	 *         to true, the current operations are cancelled and the service is stopped first.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may be busy on the worker thread.
			// The cancel therefore takes effect at once instead of waiting in the queue, which is
			// why the shared fields are volatile.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				// stopSelf() ends the service, and onDestroy then cancels anything still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
