/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a playlist
 * from a file, expanding the current playlist with tracks taken from string-array resources, and
 * saving it to a file. Each step sets a PlaylistStatus that is kept in a field and also committed
 * to shared preferences, so the static status helpers can read it from any context. Results go out
 * as local broadcasts named with the action prefix. The last loaded or expanded playlist is held
 * in a static field that EXPAND and SAVE read, so a LOAD or setLoadedPlaylist must come first. A
 * CANCEL intent is acted on in onStartCommand on the main thread, which flags the worker job
 * through volatile fields.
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

public class Radio81542_PlaylistManager extends IntentService
{

	/**
	 * Volatile, like the next three fields, because onStartCommand and onDestroy use them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so it also affects every later LOAD
	 * or EXPAND handled by the same instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; LOAD, EXPAND and setLoadedPlaylist write it,
	 * and EXPAND, SAVE and getLoadedPlaylist read it.
	 */
	private static Playlist loadedPlaylist;


	public Radio81542_PlaylistManager()
	{
		super("Radio81542_PlaylistManager");
	}


	/**
	 * The max-age extra is set to 0, which turns off the age check in loadPlaylist, so the 24-hour
	 * default in onHandleIntent applies only to LOAD intents that lack this extra.
	 */
	static Intent buildLoadIntent(Context context, String fileName)
	{
		final Intent intent = new Intent(Radio81542_PlaylistManager.getActionPrefix() + "action.LOAD",
				null,
				context,
				Radio81542_PlaylistManager.class
				);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	/**
	 * The new loader is stored in the field so that a cancel can reach it. A playlist is returned
	 * only when loading ended without cancellation or failure and, for a positive maxAge, was not
	 * stale. Exceptions set NOT_FOUND or ERROR_LOADING. A cancelled or failed loader gives null
	 * and leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus failureStatus;
			try
			{
				// Taken before load starts, so the age is measured from the start of this call.
				final long timestamp = System.currentTimeMillis();
				loader.load(this, fileName);
				if (! (loader.isCancelled() || loader.hasFailed() ) )
				{
					// With maxAge 86,400,000 and a loader timestamp 90,000,000 ms before the start
					// time, age is 90,000,000, which exceeds maxAge, so the status becomes STALE
					// and null is returned.
					long age = timestamp - loader.timestamp;
					// a positive maxAge rejects playlists that are older than it (or dated in the future)
					if ( (maxAge > 0L) && ( (age < 0L) || (age > maxAge) ) )
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;

					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch (final FileNotFoundException e)
			{
				failureStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failureStatus);
		}
		return playlist;
	}


	/**
	 * Reads the status last committed by setStatus, so it works without a service instance;
	 * returns UNKNOWN when nothing is stored. Enum.valueOf needs the stored text to match a
	 * constant name exactly.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.melvilia.dupahit.Radio81542.PlaylistManager", 0);
		if ( (prefs != null) && prefs.contains("STATUS") )
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name() ) );
		return status;
	}


	public static String getActionPrefix()
	{
		return "com.melvilia.dupahit.Radio81542.PlaylistManager.";
	}


	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}


	/**
	 * Writes the playlist through a loader that wraps it. A null playlist, a null or empty name,
	 * or an IOException each end in ERROR_SAVING with an error broadcast; success sets SAVED and
	 * then broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ( (playlist == null) || (fileName == null) || "".equals(fileName) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
				return;
			}
			broadcastPlaylistSaved(fileName);
		}
	}


	private void broadcastPlaylistSaved(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Receivers learn the cause from the STATUS extra, which is the current status field, so
	 * callers set the error status first; the file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playListName)
	{
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS", status.name() );
		if (fileName != null)
			intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", fileName);
		if (playListName != null)
			intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playListName);
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	/**
	 * These checks read the persisted status, so they reflect the last step committed by any
	 * instance, not whether a job is running right now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast helpers depend on this, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while the status is SAVING, so a save under way is left to
		// finish; a loader or expander is cancelled only if it is running or pending.
		if ( (status != PlaylistStatus.SAVING) && (loader != null) && ( (loader.isRunning() ) || (loader.isPending() ) ) )
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ( (expander != null) && ( (expander.isRunning() ) || (expander.isPending() ) ) )
			expander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ( (getActionPrefix() + "action.LOAD").equals(action) )
			{
				// LOADING is committed before the file name is checked; an absent or empty name
				// gives ERROR_LOADING and an error broadcast, and no loader is created.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				if ( (fileName == null) || "".equals(fileName) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation wins over a result: a CANCEL handled on the main thread during
					// loadPlaylist sets the flag and the loader state, and any loaded playlist is
					// dropped.
					if ( cancelled || ( (loader != null) && loader.isCancelled() ) || ( (expander != null) && expander.isCancelled() ) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sendBroadcast, which delivers later on the main
							// thread, so receivers that call getLoadedPlaylist see this playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Reached when loadPlaylist returned null without cancellation; STATUS
						// then holds STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
						// loader reported failure without throwing.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ( (Radio81542_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the static playlist from an earlier LOAD or setLoadedPlaylist;
				// if there is none, it ends at ERROR_EXPANDING.
				final Playlist playlistToExpand = loadedPlaylist;
				String playlistId = null;
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					playlistId = playlistToExpand.id;
					// The four array resource ids supply the files, titles, descriptions and track
					// types passed to addTracks; each defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(
							"com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID",
							0
							);
					final int titlesResId = intent.getIntExtra(
							"com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID",
							0
							);
					final int descriptionsResId = intent.getIntExtra(
							"com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
							);
					final int trackTypesResId = intent.getIntExtra(
							"com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
							);
					final String fileName = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, so with SAVE_AFTER_EXPANDING true and no
					// FILENAME extra, savePlaylist runs and ends in ERROR_SAVING; only an empty
					// name skips the save.
					final boolean doSave = (! "".equals(fileName) ) && intent.getBooleanExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// The builder keeps the old id and name and copies description,
								// image, author and creator; the tracks come only from the
								// resource arrays.
								expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlistToExpand.description;
									expander.image = playlistToExpand.image;
									expander.author = playlistToExpand.author;
									expander.creator = playlistToExpand.creator;
									playlist = expander.
									addTracks(files, titles, descriptions, trackTypes).
									build();
								}
							}
						}
					}
					// Checked after build, because a CANCEL from onStartCommand can arrive while
					// tracks are being added.
					if ( (expander != null) && (expander.isCancelled() ) )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the static playlist before broadcasting, as LOAD does, so
							// receivers and later SAVE intents see the expanded playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (doSave)
							savePlaylist(playlist, fileName);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ( (getActionPrefix() + "action.SAVE").equals(action) )
			{
				// SAVE writes whatever playlist is static at that moment; savePlaylist sets SAVING
				// again, or ERROR_SAVING when the playlist or name is missing.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, fileName);
			}
			else if ( (getActionPrefix() + "action.CANCEL").equals(action) )
			{
				// cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, so CANCEL acts at once on the job under way
		// instead of waiting its turn behind it in onHandleIntent.
		if ( (intent != null) && ( (getActionPrefix() + "action.CANCEL").equals(intent.getAction() ) ) )
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Every status change is mirrored to shared preferences so that the static readStatus helpers
	 * see it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus("STATUS", status);
	}


	private void storeStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences("com.melvilia.dupahit.Radio81542.PlaylistManager", 0);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name() );
				// commit writes synchronously on this thread before returning.
				editor.commit();
			}
		}
	}
}
