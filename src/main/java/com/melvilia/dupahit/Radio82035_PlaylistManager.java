/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports progress
 * both as a status stored in private shared preferences and as local broadcasts. onHandleIntent
 * handles LOAD, EXPAND and SAVE actions: LOAD reads a file through loadPlaylist, EXPAND builds a
 * new playlist from four string-array resources on top of the static currentPlaylist, and SAVE
 * writes currentPlaylist to a file. EXPAND and SAVE need currentPlaylist to be set first, by an
 * earlier LOAD or by setCurrentPlaylist; otherwise they end in an error status. CANCEL intents are
 * caught in onStartCommand on the main thread, so they can flag the loader and expander while the
 * worker is still busy. Other components read progress through readStatus and the is* helpers,
 * which read the stored status rather than the instance field.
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

public class Radio82035_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never cleared, so once it is set, every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * report its name.
	 */
	private volatile PlaylistStatus status;
	
	public Radio82035_PlaylistManager() {
		super("Radio82035_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
	 * extra, onHandleIntent would fall back to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio82035_PlaylistManager.class);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader is neither cancelled nor failed and the file is
	 * young enough; otherwise it returns null and the status is STALE, NOT_FOUND or ERROR_LOADING,
	 * or stays LOADING if the loader was cancelled or failed without throwing. Example: with a max
	 * age of 86,400,000 ms and a timestamp 90,000,000 ms before now, age exceeds the limit and the
	 * status becomes STALE. A timestamp later than now gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Reads the stored value so that callers outside the running service see the latest status; a
	 * missing key gives UNKNOWN, and a stored name that is not a constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusPrefString = "STATUS";
		SharedPreferences settings = context.getSharedPreferences("com.melvilia.dupahit.Radio82035.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null && settings.contains(statusPrefString)) {
			status = PlaylistStatus.valueOf(settings.getString(statusPrefString, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.melvilia.dupahit.Radio82035.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * On success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING plus an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					success = true;
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the preference in step; commit writes synchronously, so readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus("STATUS", s);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String statusPrefString, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.melvilia.dupahit.Radio82035.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(statusPrefString, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name tells receivers which step failed; the filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so it must be set here before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is doing a save is left to finish; one that is pending or running any
		// other work is marked cancelled. The expander is cancelled whenever it is pending or
		// running.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours when the extra is absent; createLoadIntent always passes 0.
				long maxAge = intent.getLongExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Checked after loading so that a CANCEL that arrived during the load wins, even
				// if a playlist was read.
				if(cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status in this broadcast tells why loading failed, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				if(loadedPlaylist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				if(loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending so that receivers calling getCurrentPlaylist get the new
					// playlist.
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// A missing extra leaves an id at 0, which names no resource, so getStringArray
				// below would throw for it.
				int filesResId = intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
				// Saving requires the flag and a non-empty filename; a null filename passes this
				// test, but savePlaylist then rejects it with ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					Resources resources = getResources();
					if(resources != null) {
						// The builder takes the id and name, then copies the other metadata from
						// the current playlist; the tracks come only from the four resource
						// arrays.
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if(playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.creator = playlist.creator;
							playlistExpander.image = playlist.image;
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after building, so a CANCEL that arrived mid-build discards the result.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if(expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so that receivers read the expanded
						// playlist; the optional save runs only after this broadcast.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if(save) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if((getActionPrefix() + "action.SAVE").equals(action)) {
				// Set here as well because savePlaylist sets SAVING only when its arguments are
				// valid.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent runs on the worker, so CANCEL takes
		// effect at once instead of waiting in the queue. The intent is still passed to super, but
		// onHandleIntent ignores its action.
		if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
