/*
 * An IntentService that handles LOAD, EXPAND and SAVE actions one at a time on its worker thread
 * and reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * also writes the status name to shared preferences, so the static readStatus and is... helpers
 * can check progress from any ContextWrapper without a service instance. The playlist produced by
 * LOAD or EXPAND is kept in a static field that EXPAND and SAVE then read, so those two actions
 * depend on a successful earlier LOAD or a setCurrentPlaylist call. CANCEL is acted on in
 * onStartCommand on the main thread, so it can flag and stop a LOAD or EXPAND that is already
 * running.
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

public class Radio81555_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives the service instance, which is destroyed once its queue is empty, and
	 * stays readable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Both are replaced on the worker thread and cancelled from the main thread by onStartCommand
	 * or onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	public Radio81555_PlaylistManager() {
		super("Radio81555_PlaylistManager");
	}
	

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, which needs a positive
	 * limit. An intent that lacks the extra falls back to 86400000 ms (24 h) in onHandleIntent.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.melvilia.dupahit.Radio81555.PlaylistManager.action.LOAD", null,
				context, Radio81555_PlaylistManager.class);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only on the fresh path, which also notifies AudioService. It returns null
	 * when the file is stale, missing, unreadable, or when the loader was cancelled or failed; in
	 * that last case the status is left at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// The clock is read before load, so the age counts from the start of the call.
					// Example: with a limit of 86400000 and a timestamp 90000000 ms earlier, the
					// file is STALE. A negative age, from a timestamp in the future, is STALE as
					// well.
					final long ageMillisecs = (currentTimeMillis - this.loader.timestamp);
					// if we got too old a file, we won't load it
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// notify AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		String statusName = PlaylistStatus.UNKNOWN.name();
		final SharedPreferences preferences = context.getSharedPreferences(
				"com.melvilia.dupahit.Radio81555.PlaylistManager", 0);
		if (preferences != null && preferences.contains("STATUS")) {
			statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		}
		return PlaylistStatus.valueOf(statusName);
	}

	public static String getActionPrefix() {
		return "com.melvilia.dupahit.Radio81555.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename is rejected as ERROR_SAVING before any loader is
	 * made. Otherwise a new loader that wraps the playlist replaces this.loader; onDestroy skips
	 * cancelling the loader while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				} catch (final IOException e1) {
					e1.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		this.persistStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = this.getSharedPreferences(
				"com.melvilia.dupahit.Radio81555.PlaylistManager", 0);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status, so callers must call setStatus first, as every
	 * caller here does.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcast.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last status written even after
	 * the service has been destroyed.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Both broadcast helpers and onHandleIntent use broadcastManager, so it must be set here
		// before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone during SAVING so that a save in progress is not marked cancelled.
		// A pending or running expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melvilia.dupahit.Radio81555.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

					// make sure we need to care if either the loader or the
					// expander were cancelled
					final boolean finishedMeaningfullyLoading = (!this.cancelled
							&& (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander
							.isCancelled()));
					// A cancellation is reported through the ERROR broadcast with
					// CANCELLED_LOADING as its status, not through PLAYLIST_NOT_LOADED.
					if (!finishedMeaningfullyLoading) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						// The STATUS extra tells receivers why nothing was loaded: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed without
						// throwing.
						if (playlist == null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS", this.status.name());
							broadcast.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);
							this.broadcastManager.sendBroadcast(broadcast);
						} else if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is updated before the broadcast goes out, so
							// receivers that call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if ("com.melvilia.dupahit.Radio81555.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist srcPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (srcPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					// Taken before the expansion so that the error broadcasts further down can
					// name the source playlist.
					final String playlistId = srcPlaylist.id;
					// obtain ints to the resources to be used in the expansion
					// process
					final int filenamesResId = intent
							.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResId = intent.getIntExtra(
							"com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent
							.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// short circuit if the user had decided to cancel before
					// the expansion started
					// (we don't want the currentPlaylist to become partially
					// expanded and cancelled)
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist == null) {
						// how could this happen? anyway, short circuit if so,
						// silly!
					} else {
						final Resources resources = this.getResources();
						if (resources == null) {
							// but how could *this* happen? short circuit if so,
							// such bad luck...
						} else {
							this.expander = new Playlist.PlaylistBuilder(srcPlaylist.id,
									srcPlaylist.name);
							if (this.expander != null) {
								// get the actual arrays
								final String[] filenames = resources.getStringArray(filenamesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] desrcs = resources.getStringArray(descrResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.creator = srcPlaylist.creator;
								this.expander.description = srcPlaylist.description;
								this.expander.author = srcPlaylist.author;
								this.expander.image = srcPlaylist.image;

								expandedPlaylist = this.expander.addTracks(filenames, titles,
										desrcs, trackTypes).build();
							}
						}
					}

					// make sure we need to care if the expander was cancelled
					final boolean finishedMeaningfullyExpanding = (this.expander == null || !this.expander
							.isCancelled());
					if (!finishedMeaningfullyExpanding) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// notify AudioService
							AudioService.onPlaylistExpanded(srcPlaylist);
							if (expandedPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers and a later SAVE see
								// the expanded playlist.
								currentPlaylist = expandedPlaylist;
								broadcast
										.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
							// Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
							// first and then SAVING, then SAVED or ERROR_SAVING.
							if (save) {
								this.savePlaylist(expandedPlaylist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				}
			} else if ("com.melvilia.dupahit.Radio81555.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist reads the static playlist, so a SAVE with nothing loaded ends in
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist,
						intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME"));
			} else if ("com.melvilia.dupahit.Radio81555.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches a LOAD or EXPAND
		// that is already running on the worker thread. The super call still queues CANCEL, and
		// onHandleIntent does nothing with it. stopSelf leads to onDestroy, which also cancels any
		// pending or running work.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melvilia.dupahit.Radio81555.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
