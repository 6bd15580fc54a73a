/*
 * Runs playlist work one queued request at a time on the IntentService worker thread: it loads a
 * saved playlist file with an age check, expands the current playlist with tracks from resource
 * string arrays, and saves a playlist to a file. Each step records a PlaylistStatus in the status
 * field and in private shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read it through any ContextWrapper. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. Expand and save read the playlist held in a static field,
 * so a load or expand must have stored one first. Cancel requests are caught in onStartCommand on
 * the main thread, while a request may be running.
 */
package com.melvilia.dupahit;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class Radio81558_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.melvilia.dupahit.Radio81558.PlaylistManager.";
	public static final String
		ACTION_BASE = PREFIX + "action.";
	    public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	    public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	    public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	    public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
		public static final String
	    BROADCAST_BASE = PREFIX + "broadcast.";
		public static final String
			BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
		public static final String   
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	    public static final String   
	    	BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
		public static final String   
	    	BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
		public static final String   
			BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	    
	// extras use a base without the "Radio81558" part
	private static final String
	    EXTRA_BASE = "com.melvilia.dupahit.PlaylistManager.extra.";
	public static final String
		EXTRA_FILENAME = EXTRA_BASE + "FILENAME",
		EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID",
		EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String
		EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	private static final String
    	PREFS_NAME = "com.melvilia.dupahit.Radio81558.PlaylistManager",
    	PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread; loader is replaced by each load and each
	 * save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last value written to shared preferences by setStatus; broadcasts read it to
	 * report why a request ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance and is shared with other components through
     * getCurrentPlaylist and setCurrentPlaylist; expand and save both start from it.
     */
    private static Playlist currentPlaylist;
    
    
	// a max age of 0 disables the staleness check
	static Intent createLoadIntent(final Context context, final String filename)
    {
		// The explicit component makes the intent start this service, and onHandleIntent
		// dispatches on the action string.
		Intent i = new Intent(ACTION_LOAD, null, context, Radio81558_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return i;
    }

    public Radio81558_PlaylistManager() 
    {
        super("Radio81558_PlaylistManager");
    }

    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// While a save runs, the loader field holds the saving loader, so it is left alone here
    	// and the write is not cut short; an expander is still cancelled.
    	if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
    }
   
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
    	// a load or expand that is still running on the worker thread.
    	if(intent != null) 
    	{
    		String action = intent.getAction();
    		if(ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    			if(loader != null)
    			{
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if(expander != null)
    			{
    				expander.cancel();
    			}
    			stopSelf();
    		} 
    	}
    	// Cancel intents are still passed on and queued; onHandleIntent treats them as a no-op.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
        	
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// defaults to one day
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if(filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
        	 	Playlist p = loadPlaylist(filename, maxAge);
            	// A cancel can arrive during loadPlaylist, so this is checked after it returns and
            	// wins over any result it produced.
            	if(cancelled || (loader != null && loader.isCancelled()) || 
            			(expander != null && expander.isCancelled()))
            	{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	if(p != null)
            	{
            		if(p != null)
                	{
                		Intent i = new Intent();
                    	i.setAction(BROADCAST_PLAYLIST_LOADED);
                    	i.addCategory(Intent.CATEGORY_DEFAULT);
                    	
                    	// The playlist is stored before the broadcast goes out, so receivers can
                    	// read it through getCurrentPlaylist.
                    	setCurrentPlaylist(p); 
                    	i.putExtra(EXTRA_FILENAME, filename);
                    	i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    	broadcastManager.sendBroadcast(i);
                	}
            	}
            	else
            	{
            		Intent i = new Intent();
                	i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	i.addCategory(Intent.CATEGORY_DEFAULT);
                	// p is null for a stale file, a missing file, an I/O error or a failed load;
                	// the status name lets receivers tell these apart. A failed load that throws
                	// nothing leaves the status at LOADING.
                	i.putExtra(EXTRA_STATUS, status.name());
                	i.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(i);
            	}
            	
            	
            } 
            else if(ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The seed is read once, so a later setCurrentPlaylist call from another thread
            	// does not change which playlist is expanded.
            	Playlist seedPlaylist = currentPlaylist;
            	
            	String seedId = null;
            	Playlist p = null;
            	if(seedPlaylist != null)
            	{
            		seedId = seedPlaylist.id;
        			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			
        			String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// Saving needs the flag and a filename that is not empty. A null filename
        			// passes this test, and savePlaylist then reports ERROR_SAVING.
        			boolean save = (!"".equals(filename));
        			save = save && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			if(cancelled)
        			{
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, seedPlaylist.id);
        				return;
        			}
            		else if(seedPlaylist != null)
            		{
            			Resources r = getResources();
            			if(r != null)
            			{
            				// The new playlist keeps the seed's id and name and copies its
            				// description, image, author and creator. Only the tracks come from
            				// the four parallel resource arrays.
            				expander = new Playlist.PlaylistBuilder(seedPlaylist.id, seedPlaylist.name);
            				
            				if(expander != null)
            				{
            					String files[] = r.getStringArray(filesResId);
            					String titles[] = r.getStringArray(titlesResId);
            					String descriptions[] = r.getStringArray(descriptionsResId);
            					String trackTypes[] = r.getStringArray(trackTypesResId);
            					
            					expander.description = seedPlaylist.description;
            					expander.image = seedPlaylist.image;
            					expander.author = seedPlaylist.author;
            					expander.creator = seedPlaylist.creator;
            					p = expander.addTracks(files, titles, descriptions, trackTypes).build();
            				}
            				
            			}
            		}
            		
            		// A cancel during addTracks or build is reported as CANCELLED_EXPANDING even
            		// if build returned a playlist.
            		if(expander != null && expander.isCancelled())
            		{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, seedId);
            		}
            		else if(p != null)
            		{
            			setStatus(PlaylistStatus.EXPANDED);
            			// AudioService is given the seed playlist, before currentPlaylist is
            			// replaced by the expanded one.
            			AudioService.onPlaylistExpanded(seedPlaylist);
            			if(p != null)
                		{
                			Intent i = new Intent();
                			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			i.addCategory(Intent.CATEGORY_DEFAULT);
                			
                			setCurrentPlaylist(p);            
                			i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                			broadcastManager.sendBroadcast(i);
                		}
            			
            			// The save happens after the EXPANDED broadcast, so receivers get that
            			// first, then SAVED or ERROR.
            			if(save)
            			{
            				savePlaylist(p, filename);
            			}
            			
            		}
        			else
        			{
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, seedId);
        			}
            	}
            	else
            	{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, seedId);
            	}
            } 
            else if(ACTION_SAVE.equals(action))
            {
            	// Setting SAVING at once keeps onDestroy from cancelling the loader that
            	// savePlaylist installs.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist p = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(p, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
    			
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAge)
    {
		Playlist p = null;
    	// UNKNOWN marks that no exception occurred, so only the catch blocks can override the
    	// status set in the try block.
    	PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
    	loader = new Playlist.PlaylistLoader();
    	if(loader == null) return p;
        try 
        {
			long currentTime = System.currentTimeMillis();
	    	loader.load(this, filename);
	    	// A cancelled or failed load without an exception returns null and leaves the status
	    	// unchanged.
	    	if (!(loader.isCancelled() || loader.hasFailed())) {
	            long playlistAge = currentTime - loader.timestamp;
	            // Example with maxAge 86,400,000: a file stamped 90,000,000 ms before now is
	            // stale, and a timestamp after the current time gives a negative age, which is
	            // also stale. maxAge 0 or below accepts any age.
	            if(maxAge <= 0 || playlistAge <= maxAge && playlistAge >= 0)
	            {
	            	p = loader.getPlaylist(this);
	            	setStatus(PlaylistStatus.FRESH);
	            	AudioService.onPlaylistLoaded(p);
	            	
	            }
	            else
	            {
	            	setStatus(PlaylistStatus.STALE);
	            }
	    	}
        }
        catch (java.io.FileNotFoundException fnfe) 
        {
        	errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (java.io.IOException e) 
        {
        	errorStatus = PlaylistStatus.ERROR_LOADING;
        	e.printStackTrace();
        }
        if(!(errorStatus == PlaylistStatus.UNKNOWN))
        {
        	setStatus(errorStatus);
        }
        return p;
    }
    
    
    private void savePlaylist(Playlist p, String filename)
    {
    	if(p == null || filename == null || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// The loader is replaced by one wrapping p, so a cancel arriving now targets the save.
    	loader = new Playlist.PlaylistLoader(p);
    	if(loader == null) return;
    	try 
        {
	    	loader.save(this, filename);
	    	setStatus(PlaylistStatus.SAVED);
	    	broadcastPlaylistSaved(filename);
        }
        catch (IOException e) 
        {
        	e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }
    
    private void putStatus(String key, PlaylistStatus status)
    {
    	SharedPreferences sharedPreferences = 
    			getSharedPreferences(PREFS_NAME, 0);
        if(sharedPreferences != null)
        {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	if(editor != null)
        	{
        		editor.putString(key, status.name());
        		// commit writes synchronously, so a getStatus call that follows immediately sees
        		// the new value.
        		editor.commit();
        	}
        }
    }
    
    /**
     * Every status change goes through here, so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	putStatus(PREF_STATUS, status);
    }
    
    private void broadcastError(String filename, String seedId)
    {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_ERROR);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null)
    	{
    		i.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(seedId != null)
    	{
    		i.putExtra(EXTRA_PLAYLIST_ID, seedId);
    	}
    	broadcastManager.sendBroadcast(i);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_PLAYLIST_SAVED);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(i);
    }
	
	/**
	 * Reads the persisted value rather than an instance field, so it works without a running
	 * service; it returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
    			PREFS_NAME, 0);
    	if(sharedPreferences != null)
    	{
	    	if(sharedPreferences.contains(PREF_STATUS))
	    	{
	    		String sstatus = sharedPreferences.getString(PREF_STATUS, 
	    				PlaylistStatus.UNKNOWN.name());
	    		status = PlaylistStatus.valueOf(sstatus);
	    	}
    	}
    	return status;
    }
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving, because an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
}
