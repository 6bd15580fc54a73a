/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader
 * and keeps the result in the static currentPlaylist. An expand builds a new playlist from that
 * one plus four string-array resources and can save it afterwards. A save writes currentPlaylist
 * through a loader. Every status change goes through setStatus, which updates the volatile field
 * and commits the name to a private SharedPreferences file, so the static getStatus helpers can
 * read it from other components; cancel requests are caught in onStartCommand on the main thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. This class also
 * {@link #getStatus(ContextWrapper) tracks song playlists status} in a shared preferences file
 */
public class Radio82032_PlaylistManager extends IntentService {

	/** The playlist last loaded or expanded, used by later expand and save requests */
	private static Playlist currentPlaylist;

	/**
	 * Loader for the current load or save request; volatile because onStartCommand and onDestroy
	 * read it on the main thread while onHandleIntent replaces it on the worker thread. It stays
	 * set after the request finishes.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Builder for the most recent expand request, shared across threads like loader; if it was
	 * cancelled, a later load in the same instance also reports CANCELLED_LOADING.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Request actions handled by onHandleIntent; cancel is also intercepted in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.melvilia.dupahit.Radio82032.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.melvilia.dupahit.Radio82032.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.melvilia.dupahit.Radio82032.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.melvilia.dupahit.Radio82032.PlaylistManager.action.CANCEL";

	/**
	 * Result actions, sent through LocalBroadcastManager so only receivers in this process get
	 * them; each is sent with CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = "com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED = "com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR = "com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.ERROR";

	/**
	 * The status extra carries a PlaylistStatus name; the four resource-id extras name string
	 * arrays read during expand.
	 */
	private static final String EXTRA_FILENAME = "com.melvilia.dupahit.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_STATUS = "com.melvilia.dupahit.PlaylistManager.extra.STATUS";

	private static final String EXTRA_MAX_AGE = "com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = "com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preferences file holding the last status under the key STATUS.
	 */
	private static final String PREFERENCES_NAME = "com.melvilia.dupahit.Radio82032.PlaylistManager";

	/**
	 * Creates an intent that asks this service to load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
				new Intent(ACTION_LOAD, null, context, Radio82032_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/** Set when a cancel request arrives */
	private volatile boolean cancelled;

	/**
	 * Every broadcast reads this field, so each setStatus must come before the broadcast that
	 * reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * This will block the current thread while the playlist is loading.
	 * @return null if the playlist is missing, too old, cancelled or could not
	 * be read, the loaded playlist otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader == null) return result;
		// Age runs from now back to the loader's timestamp. Example: with maxAge 86,400,000 (24
		// hours) and a timestamp 90,000,000 ms ago, age exceeds maxAge and the status becomes
		// STALE; a timestamp in the future gives a negative age, also STALE.
		long localFileModifiedAt = System.currentTimeMillis();
		try {
			loader.load(this, filename);
			// A failed or cancelled load returns null without setting a status, so it stays at
			// LOADING when called from onHandleIntent.
			if (loader.isCancelled() || loader.hasFailed()) {
				return result;
			}
			long age = localFileModifiedAt - loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			// FRESH is committed before AudioService is told, so a status query from that callback
			// already sees it.
			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * @return the latest stored status of the playlist manager, or UNKNOWN if
	 * none has been stored yet
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the preferences, not the service field, so no running instance is needed; a status
		// left by a finished or destroyed service is still returned.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPreferencesName() {
		return PREFERENCES_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers see only the stored status, so a service destroyed mid-request leaves LOADING,
	 * EXPANDING or SAVING stored and they keep returning true until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	public Radio82032_PlaylistManager() {
		super(Radio82032_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every broadcast helper uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone because savePlaylist keeps its loader in this same field;
		// only a load's loader is marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isRunning() ||
						loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() ||
						expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// createLoadIntent always sets 0, so its requests skip the age check; the default
				// applies only when the extra is absent.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 hours max age by default
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				// A null or empty filename fails at once with ERROR_LOADING and no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled ||
							(loader != null &&
							loader.isCancelled()) ||
							(expander != null &&
							expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result == null) {
						// Carries the reason loadPlaylist left in status, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					} else {
						if (result != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// remembered for later expand and save requests
							currentPlaylist = result;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the stored playlist, so a load or expand must have
				// succeeded in this process first; otherwise ERROR_EXPANDING is broadcast with no
				// filename or id.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist result = null;
				final String playlistId = sourcePlaylist.id;
				int filesResArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the save flag set savePlaylist gets
				// null and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources playlistRes = getResources();
					if (playlistRes != null) {
						expander = new Playlist.PlaylistBuilder(
								sourcePlaylist.id,
								sourcePlaylist.name);
						if (expander != null) {
							String[] files =
									playlistRes.getStringArray(filesResArrayId);
							String[] titles =
									playlistRes.getStringArray(titlesResArrayId);
							String[] descriptions =
									playlistRes.getStringArray(descriptionsResArrayId);
							String[] trackTypes =
									playlistRes.getStringArray(trackTypesResArrayId);
							// Id, name, author, creator, description and image are copied from the
							// source playlist into the builder.
							expander.author = sourcePlaylist.author;
							expander.creator = sourcePlaylist.creator;
							expander.description = sourcePlaylist.description;
							expander.image = sourcePlaylist.image;
							result = expander.
									addTracks(files,
											titles,
											descriptions,
											trackTypes).
									build();
						}
					}
				}
				// A cancelled builder beats a built result; a null result, including when
				// getResources returns null, becomes ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (result != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the stored one, so a later save writes
						// the expanded version.
						currentPlaylist = result;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					// Saving runs after the expanded broadcast in the same worker call and sets
					// its own SAVING, SAVED or ERROR_SAVING status.
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the playlist stored by the latest successful load or expand handled before
				// this request.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING; the return after success skips that path.
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a cancel arriving on the main thread can reach it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the request arrives, while onHandleIntent works
		// through intents one at a time; catching cancel here lets it reach the loader and builder
		// of a request already running.
		if (intent != null && ACTION_CANCEL.equals(
				intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancel intent still goes to super and is queued; onHandleIntent does nothing
			// with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so getStatus in any component sees the new value once this
		// returns.
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	private void putStatus(final String key,
			final PlaylistStatus status) {
		SharedPreferences prefs =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor =
					prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when non-null, so receivers must handle either
		// being absent.
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

}
