/*
 * Loads, expands and saves the shared current Playlist on the IntentService worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * reads a file through Playlist.PlaylistLoader, EXPAND rebuilds the current playlist with tracks
 * from four string-array resources through Playlist.PlaylistBuilder, and SAVE writes the current
 * playlist out. setStatus records progress both in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * CANCEL is acted on in onStartCommand, which runs on the main thread before the intent is queued,
 * so it can flag the loader or builder the worker is using. The current playlist sits in a static
 * field that is also reachable through setCurrentPlaylist and getCurrentPlaylist.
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
 * This is a small utility class that allows you to load, save and expand
 * {@link Playlist}s.
 * <p>
 * @see IntentService
 */
public class Radio82036_PlaylistManager extends IntentService {

	public final static String ACTION_LOAD
		= "com.melvilia.dupahit.Radio82036.PlaylistManager.action.LOAD";
	
	/**
	 * Playlist file name, used by LOAD and SAVE, by EXPAND only when saving afterwards, and echoed
	 * back in broadcasts.
	 */
	public final static String EXTRA_FILENAME
		= "com.melvilia.dupahit.PlaylistManager.extra.FILENAME";
	
	/**
	 * Zero or a negative value turns off the age check in loadPlaylist.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS
		= "com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public final static String ACTION_SAVE
		= "com.melvilia.dupahit.Radio82036.PlaylistManager.action.SAVE";

	public final static String ACTION_CANCEL
		= "com.melvilia.dupahit.Radio82036.PlaylistManager.action.CANCEL";
	
	public final static String ACTION_EXPAND
		= "com.melvilia.dupahit.Radio82036.PlaylistManager.action.EXPAND";
	
	public final static String EXTRA_PLAYLIST_ID
		= "com.melvilia.dupahit.PlaylistManager.extra.PLAYLIST_ID";
	
	public final static String EXTRA_FILES_RES_ID
		= "com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID";
	
	public final static String EXTRA_TITLES_RES_ID
		= "com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID";
	
	public final static String EXTRA_DESCRIPTIONS_RES_ID
		= "com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public final static String EXTRA_TRACK_TYPES_RES_ID
		= "com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public final static String EXTRA_SAVE_AFTER_EXPANDING
		= "com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process get them; each
	 * one carries CATEGORY_DEFAULT.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED
		= "com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public final static String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public final static String BROADCAST_PLAYLIST_EXPANDED
		= "com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public final static String BROADCAST_PLAYLIST_SAVED
		= "com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public final static String BROADCAST_ERROR
		= "com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Carries the PlaylistStatus name on ERROR and NOT_LOADED broadcasts, which is how receivers
	 * tell the failure kinds apart.
	 */
	public final static String EXTRA_STATUS
		= "com.melvilia.dupahit.PlaylistManager.extra.STATUS";
	
	/**
	 * Private preferences file that holds the status, so the status outlives this service and
	 * readStatus can read it from any context.
	 */
	private final static String PREFS_NAME
		= "com.melvilia.dupahit.Radio82036.PlaylistManager";
	
	private final static String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance; only a successful load or expand replaces it,
	 * and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it lasts for this service instance.
	 */
	private volatile boolean cancelled = false;
	
    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel whichever one the worker is
     * using; loader is replaced by every load and every save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Mirror of the stored status; the error broadcasts send its name, and onDestroy checks it so
     * that a running save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio82036_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio82036_PlaylistManager");
    }
    
	/**
	 * A max age of 0 turns off the staleness check, so a load started this way accepts a saved
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context ctx, String itemsFile) {
		Intent loadIntent
			= new Intent(ACTION_LOAD,
					null, 
					ctx,
					Radio82036_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, itemsFile);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
	
	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and
	 * the data is within the age limit; otherwise it returns null. Example: with maxAgeMillis
	 * 86400000 and a loader timestamp 90000000 ms before the call, ageMillis is 90000000, which is
	 * over the limit, so the status becomes STALE; a loader timestamp later than the call gives a
	 * negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String playlistFileName,
			long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(null != loader) {
        	try {
				// The clock is read before load runs, so the time the load takes does not count
				// toward the age.
				long timestamp = System.currentTimeMillis();
				loader.load(this,
						playlistFileName);
				// A cancelled or failed load leaves the status unchanged here, and
				// onHandleIntent's cancel check or its NOT_LOADED branch decides what is reported.
				if(!loader.isCancelled()
						&& !loader.hasFailed()) {
					long ageMillis = timestamp - loader.timestamp;
					if(maxAgeMillis > 0 &&
							(ageMillis < 0
									|| ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears about the playlist before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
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
	 * The field is written first and then persisted, so checks inside this service and readStatus
	 * from other components agree once commit returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		storeStatus(STATUS_KEY, status);
	}
	
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings
			= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if(null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a receiver that calls readStatus after the
				// following broadcast sees this value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored at least once; after that it returns the enum
	 * named by the stored string.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings
			= ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null != settings
				&& settings.contains(STATUS_KEY)) {
			status
				= PlaylistStatus
					.valueOf(settings
							.getString(STATUS_KEY,
									PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so callers of either helper see an expansion as
	 * busy.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return the name of this manager's preferences
	 * followed by a dot.
	 */
	public static String getPrefsPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * Part of a simplistic mechanism for
	 * allowing other components to get hold of the current
	 * loaded {@link Playlist}.
	 * <p>
	 * @param playlist	the current loaded
	 * {@link Playlist}. 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Part of a simplistic mechanism for
	 * allowing other components to get hold of the current
	 * loaded {@link Playlist}.
	 * <p>
	 * @return the current loaded
	 * {@link Playlist}. 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/*
		 * Stop any loading or expanding still in progress,
		 * unless a save is running.
		 */
		if(status != PlaylistStatus.SAVING
				&& null != loader
				&& (loader.isRunning()
				|| loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(null != builder) {
			if(builder.isRunning()
					|| builder.isPending()) {
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so LOAD, EXPAND and SAVE never
        // overlap; CANCEL also arrives here but has already been acted on.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String playlistFileName
            		= intent.getStringExtra(EXTRA_FILENAME);
            	// When the extra is missing the limit defaults to one day, 86400000 ms.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			86400000L);
            	if(null == playlistFileName
            			|| "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(playlistFileName,
            				null);
            		return;
            	}
            	Playlist playlist = loadPlaylist(playlistFileName,
            			maxAgeMillis);
            	// Cancellation takes precedence over the result: a playlist returned by
            	// loadPlaylist is then neither stored as current nor broadcast as loaded.
            	if(cancelled
            			|| (loader != null
            				&& loader.isCancelled())
            			|| (builder != null
            				&& builder.isCancelled())) {
					/*
					 * Cancelled by the user
					 */
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName,
							null);
					return;
            	}
            	if(null == playlist) {
            		/*
            		 * Unable to load the playlist.
            		 */
            		broadcastPlaylistNotLoaded(playlistFileName);
            	} else {
            		if(null != playlist) {
                		// A failed load keeps the previous shared playlist.
                		currentPlaylist = playlist;
                		broadcastPlaylistLoaded(playlistFileName,
                				playlist.id);
            		}
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	String playlistFilename = null;
            	Playlist playlist = null;
            	Playlist grownPlaylist = null;
            	// EXPAND needs a playlist already held in the static field, which a LOAD in this
            	// service instance or an earlier one may have set.
            	playlist = currentPlaylist;
            	if(null == playlist) {
            		/*
            		 * Nothing has been loaded, so there is nothing to expand.
            		 */
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null,
            				null);
            		return;
            	}
        		// Kept in a local variable so that the later error broadcasts still name the
        		// source playlist.
        		String playlistId = playlist.id;
            	
            	int filesResourceId
            		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResourceId
            		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResourceId
            		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResourceId
            		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	playlistFilename
            		= intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename turns saving off; a null filename still reaches savePlaylist,
            	// which ends in ERROR_SAVING.
            	boolean saveAfterExpanding
            		= (!"".equals(playlistFilename)
            				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
            						false));
            	// Only the flag is checked before building; a cancel that comes during the build
            	// is detected afterwards through builder.isCancelled.
            	if(cancelled) {
					/*
					 * Cancelled by the user
					 */
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,
							playlist.id);
					return;
            	} else {
                	Resources res = getResources();
                	if(null != res) {
                        // The new builder takes the current playlist's id and name and copies its
                        // description, image, author and creator, then adds the tracks from the
                        // four resource arrays.
                        builder
                        	= new Playlist.PlaylistBuilder(playlist
                        			.id, playlist.name);
                        if(null != builder) {
                        	String[] files
                        		= res.getStringArray(filesResourceId);
                        	String[] titles
                        		= res.getStringArray(titlesResourceId);
                        	String[] descriptions
                        		= res.getStringArray(descriptionsResourceId);
                        	String[] trackTypes
                        		= res.getStringArray(trackTypesResourceId);
                            builder.description = playlist.description;
                            builder.image = playlist.image;
                            builder.author = playlist.author;
                            builder.creator = playlist.creator;
                        	grownPlaylist
                        		= builder.addTracks(files,
                        			titles,
                        			descriptions,
                        			trackTypes)
                        		.build();
                        }
                	}
            	}
            	// Checked after build returns, so a cancel that came during the build throws away
            	// any result that was produced.
            	if(null != builder
            			&& builder.isCancelled()) {
					/*
					 * Cancelled by the user
					 */
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,
							playlistId);
					return;
            	}
            	if(null == grownPlaylist) {
            		/*
            		 * Unable to expand playlist.
            		 */
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null,
            				playlistId);
            	} else {
            		setStatus(PlaylistStatus.EXPANDED);
            		
            		AudioService.onPlaylistExpanded(playlist);
            		
            		if(null != grownPlaylist) {
                		// The expanded playlist is stored as current before the broadcast, so
                		// receivers that call getCurrentPlaylist get it.
                		currentPlaylist = grownPlaylist;
                		broadcastPlaylistExpanded(grownPlaylist
                				.id);
            		}
            		
            		if(saveAfterExpanding) {
            			/*
            			 * Re-use the code path that already exists
            			 * for saving a playlist.
            			 */
            			savePlaylist(grownPlaylist,
            					playlistFilename);
            		}
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVE always writes the shared current playlist; when none is loaded,
            	// savePlaylist reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	String playlistFileName
            		= intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist,
            			playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
	}

	/**
	 * Runs on the main thread as each intent arrives, ahead of the worker's queue, so a CANCEL can
	 * reach a LOAD or EXPAND that is already running. stopSelf then ends the service, and
	 * onDestroy repeats the cancellation for any loader or builder still running or pending.
	 */
	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if(null != loader) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
	        	if(null != builder) {
		        	builder.cancel();
            	}
        		stopSelf();
            }
        }
		// The CANCEL intent is still passed to the queue, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent,
				flags,
				startId);
	}

	/**
	 * Saves through a new PlaylistLoader that wraps the playlist; this also replaces the loader
	 * field, so a later cancel or onDestroy acts on the saver. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist,
			String playlistFilename) {
		boolean saved = false;
    	if(null != playlist
    			&& null != playlistFilename
    			&& !"".equals(playlistFilename)) {
        	// SAVING is set again because the expand path calls this method directly, and
        	// onDestroy skips cancelling the loader while the status is SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	if(null == loader) {
        		return;
        	}
			try {
				loader.save(this,
						playlistFilename);
				// The status is stored before the broadcast so receivers that call readStatus see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				broadcastPlaylistSaved(playlistFilename);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFilename,
    				null);
    	}
	}

	/**
	 * Receivers get both the file the playlist came from and the id of the loaded playlist.
	 */
	private void broadcastPlaylistLoaded(String playlistFilename,
			String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME,
				playlistFilename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME,
				playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Used for every kind of failure, and every caller sets the status first, because EXTRA_STATUS
	 * is what tells the failures apart; the filename and id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String playlistFilename,
			String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,
				status.name());
		if(null != playlistFilename) {
			broadcastIntent.putExtra(EXTRA_FILENAME,
					playlistFilename);
		}
		if(null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, so
	 * receivers can tell an outdated file from a missing one.
	 */
	private void broadcastPlaylistNotLoaded(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,
				status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME,
				playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
