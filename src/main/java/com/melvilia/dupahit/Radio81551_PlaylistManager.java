/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which keeps
 * the status in a volatile field and in SharedPreferences, so the static readStatus helpers can
 * answer from any ContextWrapper even when no service instance exists. The loaded or expanded
 * playlist lives in the static currentPlaylist: LOAD replaces it, EXPAND needs it already set and
 * replaces it with the expanded copy, and SAVE writes whatever it holds. CANCEL is handled in
 * onStartCommand on the main thread, so it can reach a loader or expander that onHandleIntent is
 * still running.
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

public class Radio81551_PlaylistManager extends IntentService {

	/**
	 * Also names the SharedPreferences file that holds the persisted status.
	 */
	public static final String PREFIX = "com.melvilia.dupahit.Radio81551.PlaylistManager.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String FILENAME = "FILENAME";
    private static final String PREFIX2 = "com.melvilia.dupahit.PlaylistManager.extra.";
    
    private static final String EXTRA_FILENAME = PREFIX2 + FILENAME;
    private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX2 + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PREFIX2 + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX2 + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX2 + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX2 + "TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX2 + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = PREFIX2 + "PLAYLIST_ID";

    private static final String EXTRA_STATUS = PREFIX2 + "STATUS";

    private LocalBroadcastManager broadcaster;

    private static final String PREFIX3 = "com.melvilia.dupahit.Radio81551.PlaylistManager.broadcast.";

    /**
     * Key under which putStatus stores the enum name and readStatus reads it back with valueOf.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    
    public static final String
    	PLAYLIST_LOADED_BROADCAST_ACTION = PREFIX3 + "PLAYLIST_LOADED",
    	PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PREFIX3 + "PLAYLIST_NOT_LOADED",
    	PLAYLIST_EXPANDED_BROADCAST_ACTION = PREFIX3 + "PLAYLIST_EXPANDED",
    	PLAYLIST_SAVED_BROADCAST_ACTION = PREFIX3 + "PLAYLIST_SAVED",
    	ERROR_BROADCAST_ACTION = PREFIX3 + "ERROR";

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives a single service instance; an IntentService stops once its
     * queue is empty, so LOAD, EXPAND and SAVE sent in separate starts share it only through this
     * field.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Both are created on the worker thread and cancelled from onStartCommand or onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * Set by ACTION_CANCEL; onHandleIntent checks it after a load finishes and before an expansion
     * starts.
     */
    private volatile boolean cancelled;

    
    public Radio81551_PlaylistManager() {
        super("Radio81551_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist and overrides the
     * 86400000 default that onHandleIntent uses when the extra is missing.
     */
    static Intent createLoadIntent(Context c, String filename) {
    	Intent i = new Intent(ACTION_LOAD, null, c, Radio81551_PlaylistManager.class);
    	
		i.putExtra(EXTRA_FILENAME, filename);
		
		long maxAgeMilliseconds = 0;

		i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);

		return i;
    }

    public static String getPrefix() {
		return PREFIX;
	}
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs =
    			c.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

    	if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
    		String statusName =
        			prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
    		
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	
    	return status;
    }

    /**
     * These checks read SharedPreferences rather than the field, so they work from callers outside
     * the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper c) {
    	return readStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	@Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	/**
	 * While SAVING, playlistLoader is the instance writing the file, so it is left running; in
	 * every other state a pending or running loader is marked cancelled, and the expander is
	 * cancelled whatever the state.
	 */
	@Override
	public void onDestroy() {
		if (!status.equals(PlaylistStatus.SAVING)) {
			if (playlistLoader != null && (playlistLoader.isPending()
					|| playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isPending()
				|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier intent; the CANCEL intent is still passed to
	 * super, and onHandleIntent then does nothing with it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
	        }
		}

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // A null or empty filename ends with ERROR_LOADING and an error broadcast before any
            // loader is created.
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

            	Playlist p = null;

                if (filename != null && !"".equals(filename)) {
                	p = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }

                // Checked after loading returns, so even a playlist that loaded is discarded, and
                // CANCELLED_LOADING replaces the FRESH or STALE status that loadPlaylist set.
                if (cancelled
                		|| (playlistLoader != null && playlistLoader.isCancelled())
                		|| (playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }

                if (p != null) {
                	if (p != null) {
        				Intent i = new Intent();
		                i.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
		                i.addCategory(Intent.CATEGORY_DEFAULT);
		                
		                // Replaced before sending, so a receiver calling getCurrentPlaylist sees
		                // the new playlist; the status stays as loadPlaylist left it.
		                currentPlaylist = p;
		                
		        		i.putExtra(EXTRA_FILENAME, filename);
		                
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);

						broadcaster.sendBroadcast(i);
                	}
                } else {
                	// p is null for STALE, NOT_FOUND and ERROR_LOADING, or with status still
                	// LOADING when the loader failed; the status name lets receivers tell these
                	// apart.
                	Intent i = new Intent();
	                i.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
	                i.addCategory(Intent.CATEGORY_DEFAULT);
	                i.putExtra(EXTRA_STATUS, status.name());
	                i.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist loadedPlaylist = currentPlaylist;

            	// Expansion builds on the playlist from an earlier load or setCurrentPlaylist;
            	// without one it ends with ERROR_EXPANDING.
            	if (loadedPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}

            	String loadedPlaylistId = loadedPlaylist.id;

            	Playlist p = null;

        		// Missing extras default to 0, and Resources.getStringArray throws
        		// NotFoundException for an id that does not exist, so callers must supply all four
        		// ids.
        		int filesResId =
                		intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titlesResId =
                		intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int descriptionsResId =
                		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesResId =
                		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		
        		final String filename =
                		intent.getStringExtra(EXTRA_FILENAME);
        		
        		// A null filename passes this test (equals on null is false), so saving is
        		// attempted and savePlaylist then reports ERROR_SAVING.
        		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
             		broadcastError(null, loadedPlaylist.id);
             		return;
            	} else if (loadedPlaylist != null) {
            		Resources r = getResources();
            		
            		if (r != null) {
            			// The builder carries over id, name, description, author, creator and
            			// image, then adds tracks from the four resource arrays.
            			playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
            			
            			if (playlistExpander != null) {
            				String[] files = r.getStringArray(filesResId);
            				String[] titles = r.getStringArray(titlesResId);
            				String[] descriptions = r.getStringArray(descriptionsResId);
            				String[] trackTypes = r.getStringArray(trackTypesResId);

            				playlistExpander.description = loadedPlaylist.description;
            				playlistExpander.author = loadedPlaylist.author;
            				playlistExpander.creator = loadedPlaylist.creator;
            				playlistExpander.image = loadedPlaylist.image;
            				
    						p = playlistExpander.addTracks(files, titles,
                            		descriptions, trackTypes).build();
            			}
            		}
            	}

            	// A cancel that reached the expander during build is reported with the id captured
            	// before expansion.
            	if (playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
             		broadcastError(null, loadedPlaylistId);
            		return;
            	}
		        
            	if (p != null) {
            		setStatus(PlaylistStatus.EXPANDED);

    				// AudioService receives the playlist as it was before expansion;
    				// currentPlaylist switches to p only below.
    				AudioService.onPlaylistExpanded(loadedPlaylist);
            		
            		if (p != null) {
        				Intent i = new Intent();
		                i.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
		                i.addCategory(Intent.CATEGORY_DEFAULT);
		                
		                currentPlaylist = p;
		                
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);

						broadcaster.sendBroadcast(i);
            		}
	            	
	            	// Runs after the EXPANDED broadcast, so receivers get EXPANDED first and then
	            	// SAVED or an error, with status moving from EXPANDED through SAVING.
	            	if (saveAfterExpanding) {
	            		savePlaylist(p, filename);
	            	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

                // Whatever currentPlaylist holds now is saved; a null playlist or filename gives
                // ERROR_SAVING.
                final Playlist p = currentPlaylist;

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);

        		savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	//Done in onStartCommand
            }
        }
    }

    /**
     * Returns null without a status change when the loader reports cancelled or failed. Age
     * example: maxAge 1000, now 5000, timestamp 3500 gives age 1500, which is over 1000, so STALE
     * and null; a timestamp later than now (negative age) is also stale, and a maxAge of 0 or less
     * skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	Playlist p = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return p;
		}

		try {
			// Taken before load, so the time spent loading does not count toward the age.
			final long now = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);

	    	if (!playlistLoader.isCancelled()
	    			&& !playlistLoader.hasFailed()) {
				long ageMilliseconds =
						now - playlistLoader.timestamp;
				
				if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0
						|| ageMilliseconds > maxAgeMilliseconds)) {
		        	setStatus(PlaylistStatus.STALE);
					return p;
				}

				p = playlistLoader.getPlaylist(this);

	        	setStatus(PlaylistStatus.FRESH);

	        	AudioService.onPlaylistLoaded(p);
	    	}

		} catch (FileNotFoundException fnfe) {
        	setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return p;
    }

    private void savePlaylist(Playlist p,
    		String filename) {
		if (p == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        	return;
		}

		setStatus(PlaylistStatus.SAVING);
		
    	// Replaces the loader used for loading, which is why onDestroy leaves playlistLoader alone
    	// while the status is SAVING.
    	playlistLoader = new Playlist.PlaylistLoader(p);
		if (playlistLoader == null) {
			return;
		}

		try {
    		playlistLoader.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
    }

    /**
     * Updates the field used by broadcasts and onDestroy, then persists it for the static readers;
     * commit writes synchronously before returning.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	putStatus(STATUS_PREF_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
    			getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
        	
        	if (editor != null) {
        		editor.putString(key, status.name());
        		editor.commit();
        	}
    	}
    }

    /**
     * The current status name is always included; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename,
    		String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

	    if (filename != null) {
	    	i.putExtra(EXTRA_FILENAME, filename);
	    }

	    if (playlistId != null) {
	    	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
		
		broadcaster.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
    }

}
