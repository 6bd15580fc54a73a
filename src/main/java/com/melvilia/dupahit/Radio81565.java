package com.melvilia.dupahit;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 The Radio Station user interface activity
 */
public class Radio81565 extends AndromoActivity 
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Constants
	
	/** An arbitrary ID used with requestPermissions to set the app's alarm sound */
	private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;

	/** An arbitrary ID used with requestPermissions to set the app's notification sound */
	private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;

	/** An arbitrary ID used with requestPermissions to set the app's ringtone */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;

	/** An arbitrary request code used when starting sub-activities */
	private static final int START_OTHER_ACTIVITY_REQUEST = 50;

	
    // Dialog identifiers

	/** The "getting metadata" progress dialog identifier */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/** The track info dialog identifier */
	private static final int DIALOG_TRACK_INFO = 2;


	// Data members

	/** Auto play flag shared by all instances */
	private static boolean autoPlayEnabled = true;

    /** The activity's broadcast manager instance, used to send and receive broadcasts within the app */
    private LocalBroadcastManager localBroadcastManager;

    /** The receiver used for broadcasts from {@link AudioService}. */
	private AudioServiceReceiver audioReceiver;

    /** The receiver used for broadcasts from the {@link Radio81565_PlaylistManager}. */
	private PlaylistManagerReceiver playlistReceiver;

    /** The receiver used for broadcasts from the {@link SetRingtoneService}. */
	private SetRingtoneReceiver ringtoneReceiver;

    /** The audio service interface instance */
    private AudioService audioService;

    /** The audio playlist */
    private Playlist playlist;
    
    /** The audio cache instance */
    private AudioCacheService audioCacheService;

    /** The audio cache service info bound to this activity. */
    private CacheBinding cacheServiceInfo;

    /** The playback position seek bar. */
    private SeekBar seekBar;

    /** The current time field */
    private TextView currentTimeView;

    /** The playlist RecyclerView */
    protected RecyclerView recyclerView;

    /** The Linear Layout Manager */
    protected LinearLayoutManager layoutManager;

    /** The status text shown in the track title field */
    private String statusText;
    
    /** The text field showing the current track */
    private TextView trackTitleView;

    /** The play button */
    private ImageButton playButton;

    /** The pause button */
    private ImageButton pauseButton;

    /** The stop button */
    private ImageButton stopButton;

    /** The toast used to show temporary messages */
    private Toast toast = null;

    /** The activity's accent color obtained form the toolbar color */
    private int accentColor = -536870913;

    /** The accent color when used on a colored toolbar */
    private int toolbarAccentColor = -536870913;
    
    /** True if the binding to the service is requested */
	private boolean bindRequested = false;

	/** True if the audio service is bound to this activity */
	private boolean serviceBound = false;

	/** True if the audio cache service is bound to this activity */
	private boolean cacheBound;

	/** Flag that is set if the activity should start playback on start */
	private boolean autoPlayOnStart;
	
	/** The trackIndex of the track to start playback on activity start, or -1 if none specified */
	private int autoPlayTrackIndex = -1;

	/** The refresh menu item */
	private MenuItem refreshMenuItem;
	
	/** True if the progress icon should show an animated progress indicator */
	private boolean refreshAnimating;

    /** True if the needs the action bar refresh item. */
	private boolean needRefreshAction;
    
    /** The cache sync task that we need to cancel in {@link #onStop} */
	private CacheSyncTask pendingTask;

	/** True if currently showing TrackInfo. */
	boolean showingTrackInfo;

	/** The track info dialog view */
	private View trackInfoView;

	/** The Y scroll position of the track info view to retain on configuration change. */
	int trackInfoScrollY;

	/** The shoutcast station name title retrieved from the stream's metadata. */
	String trackInfoTitle;

	/** The track info album string. */
	String trackInfoAlbum;

	/** The track info artist string. */
	String trackInfoArtist;

	/** The track info year string. */
	String trackInfoYear;

	/** The shoutcast station info, current listener count, etc. */
	String trackInfoShoutcast;

	/** The track info description string. */
	String trackInfoDescription;

	/** The audio item for which we're retrieving metadata, or null if not currently doing that. */
	AudioItem pendingItem;

	/** The track info task. */
	TrackInfoTask pendingInfoTask;

	/** The HTML source that was last requested and returned bad data */
	volatile String lastBadHtml;

	/** True if the playlist can be expanded, false if not. */
	private boolean playlistExpandable;

	/** True while the instance is retained for a configuration change. */
	private boolean retainingInstance;
	
	/** This handler posts methods to be run on the main UI thread */
	private final Handler mainHandler = new Handler();
	    
	/** True if the current time field is visible */
	private boolean timeVisible = false;
	
	/** The playlist index of the item for the pending permission request, or -1 for none */
	private int pendingRequestValue = -1;
	
	/** A code meant to be unique that indicates which permission request we're fulfilling */
	private int pendingRequestCode = -1;

	/** True if sharing the audio is allowed by the user */
	private boolean shareAllowed = true;

	/** The ringtone context menu item should only be visible if this is true */
	private boolean ringtoneAllowed = false;

	/** The notification sound context menu item should only be visible if this is true */
	private boolean notificationAllowed = false;

	/** The alarm sound context menu item should only be visible if this is true */
	private boolean alarmAllowed = false;

	/** True if the share action button should be visible, false if not */
	private boolean showShareAction = true;
	
	/** The toolbar/app bar color */
	private int toolbarColor;

	/** The current rotation of the display used to detect a rotation and account for it */
	private int displayRotation = -1;

	/** The player type read from the podcast preferences */
	private PlayerType playerType = PlayerType.STREAM;
		
	/** The theme ID used to apply theme-based customizations to this activity */
	int themeResId = -1;

    /** The timer to keep the current time field blinking */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		// Each tick flips the visibility of the time field, so it blinks while the timer runs.
		// Nothing happens until showCurrentTime has looked the view up.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 Builds the "listening to" share text for the given item.
	 @param item The audio item
	 @return The share text
	 */
	private String formatTrackTitle(final AudioItem item) {
		// Builds "title (artist, album, year)", leaving out empty parts, and for streams appends
		// the URL. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
		// 1999)". With no title, the URL alone is used; with neither, the text stays empty.
		String title = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				// Append artist/album info if available
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistAvailable = (artist != null && artist.length() > 0);
				boolean albumAvailable = (album != null && album.length() > 0);
				boolean yearAvailable = (year != null && year.length() > 0);
				if (artistAvailable || albumAvailable || yearAvailable) {
					trackTitle = trackTitle + " (";
					if (artistAvailable) {
						trackTitle = trackTitle + artist;
						if (albumAvailable) {
							trackTitle = trackTitle + ", " + album;
						}
						if (yearAvailable) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (albumAvailable) {
						trackTitle = trackTitle + album;
						if (yearAvailable) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (yearAvailable) {
						trackTitle = trackTitle + year;
					}
					trackTitle = trackTitle + ")";
				} 
				// Append the URL if the item is a stream
				if (item.isWebLink()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + item.uri;
				}
				title = trackTitle;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				}
			}
		}
		// The result always goes through the listening_to format, even when the title text is
		// still empty.
		title = getString(R.string.listening_to, title);
    	return title;
    }

    /**
	 Called only if the write settings permission has been granted. Continues the set ringtone actions that were not
	 performed before the permission dialog popped up.
	 */
	private void requestPermissionAndSet(int pendingRequestCode, int pendingRequestValue) {
		// The request is stored first, because the rationale dialog, onRequestPermissionsResult
		// and onActivityResult all read it back from these fields.
		this.pendingRequestCode = pendingRequestCode;
		this.pendingRequestValue = pendingRequestValue;
		int ringtoneType;
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted. Check if it's okay to ask for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any answer other than the positive button drops the pending request, so
						// a later permission result can't act on a stale item.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// This just requests the permission and lets Android pop up the permission request alert
								ActivityCompat.requestPermissions(Radio81565.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										Radio81565.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Forget it
								Radio81565.this.pendingRequestCode = -1;
								Radio81565.this.pendingRequestValue = -1;
								break;
							default:
								Radio81565.this.pendingRequestCode = -1;
								Radio81565.this.pendingRequestValue = -1;
								break;
						}
					}
				};
				// Dismissing the dialog with back drops the pending request, the same as a
				// negative answer.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio81565.this.pendingRequestCode = -1;
						Radio81565.this.pendingRequestValue = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// Do request the permission. The system will decide (based on the target SDK version and whether or not
				// the user has checked the "Never ask again" checkbox) if the permission popup will be shown.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingRequestCode);
			}
		} else {
			// Only reached when storage permission is already held. An unknown code does nothing,
			// but the pending state is still cleared below.
			switch (pendingRequestCode) {
				case SET_RINGTONE_PERMISSION_REQUEST:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtoneFromItem(pendingRequestValue, ringtoneType);
					break;
				case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtoneFromItem(pendingRequestValue, ringtoneType);
					break;
				case SET_ALARM_SOUND_PERMISSION_REQUEST:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtoneFromItem(pendingRequestValue, ringtoneType);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingRequestValue = -1;
		}
	}

	/**
	 Asks the playlist manager to load the playlist from its file if it is older than the given age.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		// The manager gets the file name and the maximum age. onCreate passes 0 while track info
		// is showing or pending, and one day otherwise.
		Intent loadIntent = new Intent("com.melvilia.dupahit.Radio81565.PlaylistManager.action.LOAD", null,
				this, Radio81565_PlaylistManager.class);
		loadIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81565_playlist.json");
		loadIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/** The audio service connection to bind to. */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	// audioService can still be null after this cast, so every use below checks it.
	    	// serviceBound is set regardless.
	    	audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
	    	serviceBound = true;
	    	updatePlaybackUi();
	    	// A player that is already paused on our playlist gets the blinking time display back
	    	// at once.
	    	if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
	    	}

			// If the player is playing a different playlist than ours set it to ours.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// If the service has no playlist, or an empty one, it adopts ours. If it holds the
				// same playlist, we take the service's instance so the list shows its current
				// index and state. A different non-empty playlist is left playing.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.matches(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter itemAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (itemAdapter != null) {
						itemAdapter.setPlaylist(currentPlaylist);
					}
				}

				// Play autoPlayTrackIndex if that is enabled
				boolean startPlayback = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrackIndex >= 0) {
					if (startPlayback) playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (startPlayback) playTrack(0);
					autoPlayOnStart = false; 
				}
			}
	    }

		@Override
	    public void onServiceDisconnected(ComponentName className) {
	    	serviceBound = false;
	    }
	};

	/** The audio cache service connection to bind to. */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			
			// Switch to the shared cache file
			audioCacheService.switchToFile("audio_cache.dat");

			// Merge the activity's old cache into the shared cache
			audioCacheService.mergeAndDeleteCache("Radio81565_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheServiceInfo = null;
		}
	};

	/**
	 Sets the play and pause buttons appropriately.
	 @param playing True if the service is playing the playlist, false if not
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Playback of another activity's playlist counts as not playing here, so the play button
		// shows. Exactly one of play and pause is visible at a time.
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Checks the given HTML source against the one that last returned bad data. */
	private boolean isNewHtml(String html) {
		// A null source never counts as new. Only an exact match with lastBadHtml counts as old.
		boolean isNewHtml = html != null && !html.equals(lastBadHtml);
		return isNewHtml;
	}

	/**
	 Shows a confirmation dialog with OK/Cancel buttons.
	 * @param message The message to show.
	 * @param listener The listener that handles the user's confirmation.
	 * @param cancelListener The listener that handles the "Cancel" action.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
												 DialogInterface.OnCancelListener cancelListener) {
		// Build the dialog using the builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The same listener handles both buttons and tells them apart by the "which" argument.
		AlertDialog alertDialog = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alertDialog.show();
	}

	/**
	 Called only if the write settings permission has been denied. Offers to send the user to the permission settings
	 page for this app.
	 */
	private void requestWriteSettingsPermission(int pendingRequestCode, int pendingRequestValue) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingRequestValue = pendingRequestValue;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Show the settings activity so the user can grant the permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.melvilia.dupahit");
						intent.setData(uri);
						Radio81565.this.startActivityForResult(intent, START_OTHER_ACTIVITY_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						Radio81565.this.pendingRequestCode = -1;
						Radio81565.this.pendingRequestValue = -1;
						break;
					default:
						Radio81565.this.pendingRequestCode = -1;
						Radio81565.this.pendingRequestValue = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio81565.this.pendingRequestCode = -1;
				Radio81565.this.pendingRequestValue = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

    /**
     Shows a temporary message, to alert mode and seek information.
     @param msg The message to show
     */
    private void showToast(String msg) {
       	// Null or empty messages are ignored.
       	if (msg != null && msg.length() > 0) {

    		// If a new message comes in, change the old message in place so the user
    		// doesn't have to wait until the old toast expires.
    		if (toast == null) {
   				// One toast is created and then reused, so a new message replaces the text of the
   				// one showing instead of queueing behind it.
   				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}

   			// On some devices this can return null
    		if (toast != null) {
       			toast.setText(msg);
       			toast.show();
    		}
       	}
    }

    /**
     Sets the accent color of the activity using the given color.
	 @param color The color to use, or -1 to get the color from the theme
	 */
    private void applyThemeColor(int color) {
		// -1 means "take the accent from the toolbar theme". Without a toolbar theme, accentColor
		// keeps its previous value.
		if (color == -1) {
    		// Get the color from the toolbar theme
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		toolbarAccentColor = accentColor;
		// toolbarAccentColor is the accent adjusted for contrast against the toolbar theme. The
		// controls below are tinted with accentColor itself.
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		view = (ImageView)findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
    }

    /**
     Starts the service that sets the given playlist item as ringtone, notification sound or alarm sound.
     @param itemIndex The index of the item to set as ringtone
     @param ringtoneType One of {@link RingtoneManager#TYPE_ALARM RingtoneManager#TYPE_ALARM},
     {@link RingtoneManager#TYPE_NOTIFICATION RingtoneManager#TYPE_NOTIFICATION}, or
     {@link RingtoneManager#TYPE_RINGTONE RingtoneManager#TYPE_RINGTONE}.
    */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
    	// Get the item and set it as the ringtone
    	if (isExternalStorageMounted()) {
    		if (playlist != null) {
    			AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
		    	    // Live streams can't be set as any sound type. A ringtone is also refused on a
		    	    // device without telephony, but notification and alarm sounds are still
		    	    // allowed there.
		    	    if (item.type.isLiveStream()) {
    		    	   	int resId = R.string.unable_to_set_live_stream;
    		    	   	String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
    		    	   	Toast.makeText(this, getString(resId, ringtoneTypeName), Toast.LENGTH_LONG).show();
    		       	} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    		    		int resId = R.string.unable_to_set_ringtone_on_wifi;
    		    		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    		    	} else {
    	   		   		Intent intent = new Intent(this, SetRingtoneService.class);
    	   		   		// The service gets the item, the playlist folder and the sound type. The
    	   		   		// item index is not passed on.
    	   		   		intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", item);
    	   		   		String audioFolder = playlist.folder;
    	   		   		intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", audioFolder);
    	   		   		intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    	   		   		startService(intent);
    		    	}
    			} else {
    				int resId = R.string.error_could_not_get_selected_item;
    				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			int resId = R.string.error_no_playlist;
    			Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    		}
    	} else {
    		int resId = R.string.unable_to_set_no_external_storage;
    		String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
    		Toast.makeText(this, getString(resId, ringtoneTypeName), Toast.LENGTH_LONG).show();
    	}
    }

    /**
     Displays the current time as a string.
     @param timeString The current time formatted as a string
     */
    private void showCurrentTime(String timeString) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(timeString);
    	}
    }

    /**
     Starts playing {@link #playlist} at the given track index.
     @param trackIndex The track to play
     */
    private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The current index is set before the playlist is handed to the service, so the
			// service and the list agree on the track.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem currentItem = null;
		if (audioAdapter != null) {
			// Without an adapter, or with no item at that index, nothing is started.
			currentItem = (AudioItem)audioAdapter.getItem(trackIndex);
		}

		if (currentItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Since the track may not have changed the text and buttons may need a manual update
			trackTitleView = null;
			// When not bound, the same intent is used to bind. onServiceConnected then updates the
			// UI instead.
			if (!serviceBound ) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
    }

    /**
     Displays the given track title as a string.
     @param trackTitle The current track title formatted as a string
     */
    private void showTrackTitle(String trackTitle) {
    	statusText = trackTitle;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(trackTitle);
    	}    	
    }
    
    /**
     Returns a localized string representing the given ringtoneType.
     @param ringtoneType One of {@link RingtoneManager#TYPE_ALARM RingtoneManager#TYPE_ALARM},
     {@link RingtoneManager#TYPE_NOTIFICATION RingtoneManager#TYPE_NOTIFICATION}, or
     {@link RingtoneManager#TYPE_RINGTONE RingtoneManager#TYPE_RINGTONE}.
     @return A string representing the given ringtone type
    */
    private String getRingtoneTypeName(int ringtoneType) {
    	int resId = -1;
    	switch (ringtoneType) {
    	case RingtoneManager.TYPE_RINGTONE:
    		resId = R.string.ringtone;
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		resId = R.string.notification_sound;
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		resId = R.string.alarm_sound;
    		break;
    	default:
    		// Only the three RingtoneManager types are accepted; any other value throws.
    		throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    	}
    	return getString(resId);
    }

    /**
     Builds tracker event name for analytics purposes.
     @return The event name to tie to the event.
     */
	private static String buildEventName() {
		String s = "Radio";
		s = s.toLowerCase() + "_event";
		return s;
	}

	/**
	 The audio player notifies the activity of changes via this broadcast receiver class.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		
    		// Broadcasts are ignored while the service plays a different playlist, so another
    		// activity's playback doesn't change this screen.
    		if (!isPlayingCurrentPlaylist()) {
            	return;
            }

			if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {

				// The broadcast is for the service playback state
				String stateName = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
				intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a missing or unknown state name, so the service must
				// send one of the PlaybackState names.
				AudioService.PlaybackState state = Enum.valueOf(AudioService.PlaybackState.class, stateName);
				switch (state) {
				// Preparing shows the new title, shows the pause button, stops the blinking and
				// resets position and time to zero.
				case Preparing:
					if (audioService != null) {
						showTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
    				if (timeBlinker != null && currentTimeView != null) {
    		    		timeBlinker.stop();
    		    		currentTimeView.setVisibility(View.VISIBLE);
    				}
    				if (seekBar != null) {
    					seekBar.setProgress(0);
    				}
    				showCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
    				showCurrentTime("0:00");
    				updatePlayPauseButtons(false);
    				if (timeBlinker != null && currentTimeView != null) {
    		    		timeBlinker.stop();
    		    		currentTimeView.setVisibility(View.VISIBLE);
    				}
    				// On stop the title is cleared, unless it already shows the no_track text.
    				if (statusText != null) {
    					if (!statusText.equals(getString(R.string.no_track))) {
    						showTrackTitle("");
    					}
    				}
					break;
				case Playing:
					updatePlaybackUi();
    				updatePlayPauseButtons(true);
    				if (timeBlinker != null && currentTimeView != null) {
    		    		timeBlinker.stop();
    		    		currentTimeView.setVisibility(View.VISIBLE);
    				}
					break;
				// Paused keeps the last time on screen and starts blinking it.
				case Paused:
    				updatePlayPauseButtons(false);
    				if (timeBlinker != null) {
    		    		timeBlinker.start();
    				}
					break;
				default:
					break;
				}
				
				// Update the playlist display to show the updated track info
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
			} else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
				
				// The broadcast is for the playback time position
				
				if (seekBar != null) {
					// The seek bar is updated only once it has been looked up; the time text is
					// updated either way.
					int pos = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					showCurrentTime(TimeFormatter.format(pos));
				} else {
    				int pos = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
    				showCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Update the now-playing text to indicate the playback state
				String nowPlayingText = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
    			// Empty text shows no_track. While stopped, any other text is blanked unless the
    			// title already reads no_track, which matches the Stopped handling above.
    			if (nowPlayingText == null || nowPlayingText.length() == 0) {
    				nowPlayingText = getString(R.string.no_track);
    			} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
    			}
   				showTrackTitle(nowPlayingText);
			} else if ("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action)) {

				// Nothing to update when the track changes

			} else if ("com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");

				// The error message instead of the track title
				if (errorMessage != null) {
				   	showTrackTitle(errorMessage);
				}
			}
    	}
	}

	/**
	 The {@link SetRingtoneService} sends broadcasts using this receiver class.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
            if (!"com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	"com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action);
    		}
        }
	}

    /**
     Expands the playlist, usually with more information about the tracks.
     */
    private void expandPlaylist() {

    	// Set up to send the playlist and other resource IDs from the resources to the playlist manager
    	Intent expandIntent = new Intent("com.melvilia.dupahit.Radio81565.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio81565_PlaylistManager.class);
		// The playlist shell is handed to the manager through its static setter before the service
		// starts, and the resource IDs travel as extras.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio81565/radio_playlist_38";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
    	builder.shuffleMode = shuffleMode;
    	builder.repeatMode = Playlist.RepeatMode.OFF;
    	builder.ownerClassName = getClass().getName();
		Radio81565_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio81565_track_files);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio81565_track_titles);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio81565_track_descriptions);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio81565_track_types);

        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME",
				"Radio81565_playlist.json");
        // The manager is asked to save the playlist to the same file once it is expanded.
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start up the service to load it and get it expanded
		startService(expandIntent);
		// The animation starts now, or is deferred until the refresh menu item exists.
		startRefreshAnimation();
    }

    /**
     Updates the playlist view.
     */
    private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once. Later calls only hand it the current playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter itemAdapter =
					new PlaylistAdapter(this,
							this, this, playlist,
							R.layout.audio_list_row_radio81565);
			recyclerView.setAdapter(itemAdapter);
		} else {
			PlaylistAdapter itemAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (itemAdapter != null) {
				itemAdapter.setPlaylist(playlist);
			}
		}

		// Restore track position list scrolling
		restoreScrollPosition();

		if (playlist != null && audioService != null) {

			// If a track was requested for auto play then play that item
			if (autoPlayTrackIndex >= 0) {
				// A requested track plays only if the player is stopped, or paused on another
				// playlist, so current playback is not interrupted. The request is dropped either
				// way.
				boolean requestedContextIsService = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !requestedContextIsService) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// With nothing requested and no autoplay flag there is nothing more to do.
				if (!autoPlayOnStart) {
					return;
				}

				boolean requestedContextIsService = playlist.matches(audioService.getPlaylist());

				// Start playing the first track if the player is stopped, or paused on a different playlist
				if (audioService.isStopped() ||
						audioService.isPaused() && !requestedContextIsService) {
					playTrack(0);
				}
			}
			// The autoplay flag is cleared only once both a playlist and the service exist. Until
			// then later calls can still act on it.
			autoPlayOnStart = false;
		}
    }

    /**
	 Returns the playlist mode that is currently in use.
	 @return The current shuffle mode
	 */
	private Playlist.ShuffleMode resolvePlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
    
    /**
     Restores the scroll position.
     */
	private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
			// With no saved index the list starts at the top.
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
        }
	}

    /**
     Saves the list position, player state and current track in the activity preferences.
     */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstExposedChild = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, position 0 is stored.
			if (firstExposedChild == RecyclerView.NO_POSITION) {
				firstExposedChild = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstExposedChild);
					if (playlist != null) {
						// Besides the list position, the playlist's state and current track are
						// saved in the activity-private preferences. commit() writes
						// synchronously.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 Returns true if the audio service is playing this activity's playlist, false if not.
	 @return True/false
	 */
	private boolean isPlayingCurrentPlaylist() {
		// True only when both exist and the service holds a playlist that matches ours.
		return (audioService != null) && (playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 Returns true if user has allowed writing system settings, false if not. Before Android 6 it just returns true.
	 @return True if the user has granted the write settings permission to this app, false if not.
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23, so earlier versions count as allowed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/** True if the device has telephony capability. */
	private boolean hasTelephony() {
		// A device without a TelephonyManager is treated as having telephony.
		boolean phoneEnabled = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			phoneEnabled = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return phoneEnabled;
	}

	/**
	 Returns true if external storage is available to write to, false if not.
	 @return True/false
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 Starts the refresh progress animation, or remembers to start it once the menu item exists.
	 */
	private void startRefreshAnimation() {
		// Without the menu item the flag is set, and onCreateOptionsMenu calls this again once the
		// item exists. The flag is also saved as StartProgressWhenActionReady.
		if (refreshMenuItem != null){
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 Stops the refresh progress animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 Updates the activity UI to reflect the playback state. This method potentially restarts the current-time progress
	 updater.
	 */
	private void updatePlaybackUi() {

		if (audioService != null && isPlayingCurrentPlaylist()) {

			// Update the current track title and time info according to the playback state
			if (audioService.hasTrack()) {
				// The title is only written when the view isn't cached yet. playTrack and onStop
				// null the field to force a rewrite.
				if (trackTitleView == null) {
					showTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				// A position of -1 means the service has none; zero time is shown instead.
				if (pos != -1) {
					showCurrentTime(TimeFormatter.format(pos));
				} else {
					showCurrentTime("0:00");
				}
				boolean playing = audioService.isPlaying();
				if (playing) {
					// Starts the progressUpdater loop, which keeps rescheduling itself every
					// second while playing.
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				showCurrentTime("0:00");
			}

			// Set up the operation buttons appropriately for the player status
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 Asks the playlist manager to save the playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.melvilia.dupahit.Radio81565.PlaylistManager.action.SAVE", null,
				this, Radio81565_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81565_playlist.json");
		// The manager reads the playlist from its static field, so it must be set before the
		// service starts.
		Radio81565_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 Plays the item at the given position.

	 @param position The playlist position to play
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, used for no selection, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 Shows the context menu when the user long-clicks an item.
	 @param menu The context menu
	 @param position The playlist position of the item
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item ID of each entry is the playlist position. Group IDs 1 ringtone, 2
        // notification, 3 alarm, 4 share and 6 track info must match onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				String titleString = audioItem.title;
				menu.setHeaderTitle(titleString);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/** Runs the playback UI updater. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Refreshes the seek bar and time from the service position. -1 shows zero
					// time.
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						showCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						showCurrentTime("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing) {
						// Reschedules itself every 1000 ms only while playing, so pausing or
						// stopping ends the loop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						showCurrentTime(TimeFormatter.format(pos));
					} else {
						showCurrentTime("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 Returns the activity title for analytics reporting.
	 @return The activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio81565_activity_title);
	}

	/**
	 Returns the type of the activity for analytics reporting.
	 @return The type for the activity
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 Continues the process of changing the phone's ringtone, notification sound, or alarm sound after the write
	 settings screen returns.
	 @param requestCode The request code
	 @param resultCode The result code
     @param data The intent with further information
     */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case START_OTHER_ACTIVITY_REQUEST:
			if (canWriteSettings()) {
				// Resumes only when a request is still pending. The storage permission step
				// follows in requestPermissionAndSet.
				if (pendingRequestCode != -1 && pendingRequestValue != -1) {
					requestPermissionAndSet(pendingRequestCode, pendingRequestValue);
				}
			} else {
				// Still no write-settings access, so the pending request is dropped.
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/** Responds to clicks on the playback controls. */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Play resumes at the playlist's current index, or 0 without a playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
					startService(intent);
    				buildEventName();
    				getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays our playlist, skipping goes through the service.
				// Otherwise only the local index moves and the list is redrawn, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
    			} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
    				int resId = R.string.error_no_playlist;
    				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    			}
		    } else if (id == R.id.next) {
    			if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
    			} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
    				int resId = R.string.error_no_playlist;
    				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    			}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    			switch (repeatMode) {
    	    	case OFF:
    	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
    	    				getString(R.string.repeating_current_song));
    	    		break;
    	    	case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
    	    		break;
    	    	case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
    	    	default:
    	    		break;
    			}
	    	}
		}
	}

	/** Handles context menu item selections. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID carries the playlist position set in onCreateItemContextMenu.
		int playlistTrackIndex = item.getItemId();
		if (playlistTrackIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					// Setting a sound takes two steps: the system write-settings access first,
					// then the storage runtime permission.
					if (canWriteSettings()) {
						requestPermissionAndSet(SET_RINGTONE_PERMISSION_REQUEST, playlistTrackIndex);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, playlistTrackIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestPermissionAndSet(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, playlistTrackIndex);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, playlistTrackIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestPermissionAndSet(SET_ALARM_SOUND_PERMISSION_REQUEST, playlistTrackIndex);
					} else {
						requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, playlistTrackIndex);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent share = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistTrackIndex);
						if (audioItem != null) {
							String message = formatTrackTitle(audioItem);
							// Empty share text falls back to the station name.
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										StationNames.getName(this, themeResId));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							int resId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
					} else {
						int resId = R.string.error_no_playlist;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;
			case 6:
				if (playlist != null) {

					// Save the item we want to see the metadata for.
					AudioItem audioItem = playlist.getItem(playlistTrackIndex);
					if (audioItem != null) {
						pendingItem = audioItem;
						// Showing the progress dialog runs onPrepareDialog, which starts the
						// metadata fetch for pendingItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
                break;
			default:
			{
				// Cache and playback operations on the item; only some of them are reported to analytics
				boolean trackEvent = false;
				switch (groupId) {
				case 11:
					// Download the item and play it when done
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistTrackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// A fresh request code keeps each PendingIntent distinct. With flag 0
							// a matching existing PendingIntent would be reused with its old
							// extras.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", playlistTrackIndex);
							playIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX",
									Radio81565_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.melvilia.dupahit.extra.TITLE", title);
							}
							// The play intent also carries a pending load of the playlist file,
							// besides the playlist ID and the manager prefix.
							Intent loadIntent = Radio81565_PlaylistManager.createLoadIntent(this,
									"Radio81565_playlist.json");
							playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service queues the download directly. Otherwise
								// the service is started with a DOWNLOAD intent carrying the same
								// autoplay intent.
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent(
											"com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(downloadIntent);
								}
								trackEvent = true;
							} else {
								int resId = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download the item
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistTrackIndex);
						// Only cacheable, non-live items are downloaded.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent(
										"com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.startDownload(audioItem.uri);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(playlistTrackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(playlistTrackIndex);
					trackEvent = true;
					break;
				case 16:
					// Pause the item
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(playlistTrackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					// Stop the item
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(playlistTrackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					// Clear the item
					if (audioService != null && playlist != null) {
						boolean updated = false;
						// Clearing the playing item releases the player before its cache entry is
						// removed. Any other item only loses its cache entry, which needs a bound
						// cache service.
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(playlistTrackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(playlistTrackIndex), 0);
							}
							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(playlistTrackIndex), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete the cached file of the item
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistTrackIndex);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent(
										"com.melvilia.dupahit.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI",
										audioItem.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;
				default:
					// Unknown groups go to the superclass and skip the analytics calls.
					return super.onContextItemSelected(item);
				}
				if (trackEvent) {
					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			}
			// Known groups count as handled even when their checks did nothing.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/** Activity life-cycle: Loads the playlist and restores the saved state. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title string resource for the base class to use
		setToolbarTitle(R.string.Radio81565_activity_title);

        // Enable playback controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);
     		// NO_ID keeps the ID declared in radio_controls on the inflated root.
     		stub.setInflatedId(View.NO_ID);
        	View inflated = stub.inflate();
        	if (inflated == null) {

        		// Hide the playback UI
        		stub.setVisibility(View.GONE);
        	}
        }

        // Set up the click listeners for the buttons
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Set up the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The audio_main layout must contain R.id.recycler; everything below uses it without a
		// check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeResId == -1) {
			themeResId = StationNames.getDefaultIndex(this);
		}

		// Restore the saved state
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				// A saved pendingItem means a metadata fetch was running, so the fetch is treated
				// as pending.
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Auto play will start on a fresh start that didn't come from the notification, or if a specific track
		// index is specified.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay only on a fresh creation that didn't come from the notification. A recreation
		// after rotation doesn't restart playback.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the playlist manager isn't already loading the playlist then either load the expandable playlist or
		// build the playlist from the resources.
		boolean isLoading = Radio81565_PlaylistManager.isLoading(this);
		// While the manager is already loading, no second load starts; the PLAYLIST_LOADED
		// broadcast delivers the result.
		if (!isLoading) {

			// Check the resources for the playlist-expandable flag
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio81565_track_types, R.array.Radio81565_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. With track info showing or pending
				// the value 0 is passed instead.
				long playlistMaxAge = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || trackInfoPending) {
					playlistMaxAge = 0;
				}
				loadPlaylistIfStale(playlistMaxAge);
			} else {
				// The playlist is not expandable. Build it from the resources.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Radio81565/radio_playlist_38";
				playlistBuilder = playlistBuilder
						.fromResources(this,
								R.array.Radio81565_track_files,
								R.array.Radio81565_track_titles,
								R.array.Radio81565_track_descriptions,
								R.array.Radio81565_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				playlistBuilder.shuffleMode = shuffleMode;
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.ownerClassName = getClass().getName();
				// The non-expandable playlist is built synchronously, so the list can be filled
				// right away.
				playlist = playlistBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// After recreation these flags already came from the saved state; only a fresh start
			// reads them from the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio81565_track_types,
						R.array.Radio81565_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Make sure the right action button shows the progress bar
			if (Radio81565_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Handle external volume control keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Set the initial rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Create the default message accent color
		applyThemeColor(-1);
    }

    /**
     Called by the system to create the activity's managed dialogs.
    */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case DIALOG_TRACK_INFO:

			// Build the track information dialog
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The button and back both clear the flag, so a recreated activity doesn't
					// show the dialog again.
					showingTrackInfo = false;
				}
			})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				/** The onCancel method handles the user's hitting the back button. */
				@Override
				public void onCancel(DialogInterface di) {
					showingTrackInfo = false;
				}
			})
					.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:

			// Build a progress dialog to show the user we're loading the track info
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				/** The onCancel method cancels the running task. */
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling stops the running fetch and removes the dialog, so the next
					// showDialog builds it anew. Without a running task, cancelling clears
					// nothing.
					if (pendingInfoTask != null) {
						pendingInfoTask.cancel(true);
						pendingInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 Creates the options menu.
	 @param menu The menu
     @return The menu creation state
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (showShareAction) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
				// Show this action as a button
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
	        }
		} else {
        	menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			// The item is kept for start and stop of the refresh animation, and a deferred
			// animation starts here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
	        refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/** Loads the content ad once the delayed ad load is triggered. */
	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 The activity life-cycle method where we kill the track info task running in the background.
	 */
	@Override
	public void onDestroy() {
		// Cancels the metadata fetch so it doesn't report back to a destroyed activity.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/** Handles menu commands. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				// The shuffle items are marked unhandled, so the superclass also sees them after
				// the mode is set.
				handled = false;
				setPlaylistMode(shuffleMode, null);
			}
			break;
		case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				setPlaylistMode(shuffleMode, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
            if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
            if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			{
				String sendText = "";
				if (audioService != null && audioService.hasTrack()) {

					// Get the now-playing text
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							sendText = getString(R.string.listening_to, title);
						}
					}

					// Get the media URL
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isWebLink()) {
							if (sendText.length() > 0) {
								sendText += " ";
							}
							sendText += audioItem.uri;
						}
					}
				} else {
					// Without a current item in the service, the share text comes from the
					// playlist's current track, and from the station name if that is empty.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						sendText = formatTrackTitle(audioItem);
					}
				}
				if (sendText.length() == 0) {
					sendText = getString(R.string.listening_to,
							StationNames.getName(this, themeResId));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, sendText);
				startActivity(share);
			}
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so refreshPlaylistView can scroll back
			// to it when the new playlist arrives.
			saveListPosition();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 Activity life-cycle: Saves the list position when the user leaves the activity.
	*/
	@Override
	public void onPause()
	{
		super.onPause();

		// Saved on every pause. The retained flag is cleared here and set again in
		// onRetainCustomNonConfigurationInstance.
		saveListPosition();
		retainingInstance = false;
	}

	/**
     Updates the managed dialogs before they are shown.
     @param id The dialog identifier
     @param dialog The dialog to update
     */
	@Override
    protected void onPrepareDialog (int id, Dialog dialog) {

    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    	// Every field with no data is hidden together with its heading and divider line.
    	case DIALOG_TRACK_INFO:
        	
        	// Update the track information dialog on the current item
        	if (showingTrackInfo && trackInfoView != null) {
        	
        		// Update the song title
        		TextView songTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (songTitleText != null) {
            		String songTitleString = trackInfoTitle;
        			if (songTitleString == null || songTitleString.length() == 0) {
        				songTitleString = getString(R.string.track_has_no_title);
        			}
        			songTitleText.setText(songTitleString);
        		}
        	
	    	   	// Update the artist
	        	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	        	View artistLine = trackInfoView.findViewById(R.id.artist_line);
	        	TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.VISIBLE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.VISIBLE);
        			}
        			if (artistText != null) {
        				artistText.setText(trackInfoArtist);
        				artistText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.GONE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.GONE);
        			}
        			if (artistText != null) {
        				artistText.setVisibility(View.GONE);
        			}
        		}

	    	   	// Update the album
	        	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	        	View albumLine = trackInfoView.findViewById(R.id.album_line);
	        	TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        			if (albumHeading != null) {
        				albumHeading.setVisibility(View.VISIBLE);
        			}
        			if (albumLine != null) {
        				albumLine.setVisibility(View.VISIBLE);
        			}
        			if (albumText != null) {
        				albumText.setText(trackInfoAlbum);
        				albumText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (albumHeading != null) {
        				albumHeading.setVisibility(View.GONE);
        			}
        			if (albumLine != null) {
        				albumLine.setVisibility(View.GONE);
        			}
        			if (albumText != null) {
        				albumText.setVisibility(View.GONE);
        			}
        		}
        	
	    	   	// Update the year
	        	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	        	View yearLine = trackInfoView.findViewById(R.id.year_line);
	        	TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
        			if (yearHeading != null) {
        				yearHeading.setVisibility(View.VISIBLE);
        			}
        			if (yearLine != null) {
        				yearLine.setVisibility(View.VISIBLE);
        			}
        			if (yearText != null) {
        				yearText.setText(trackInfoYear);
        				yearText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (yearHeading != null) {
        				yearHeading.setVisibility(View.GONE);
        			}
        			if (yearLine != null) {
        				yearLine.setVisibility(View.GONE);
        			}
        			if (yearText != null) {
        				yearText.setVisibility(View.GONE);
        			}
        		}
        	
	    	   	// Update the shoutcast info (streams only)
	        	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	        	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        	TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        		if (shoutcastHeading != null) {
	        			shoutcastHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (shoutcastLine != null) {
	        			shoutcastLine.setVisibility(View.VISIBLE);
	        		}
	        		if (shoutcastText != null) {
	        			shoutcastText.setText(trackInfoShoutcast);
	        			shoutcastText.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (shoutcastHeading != null) {
	        			shoutcastHeading.setVisibility(View.GONE);
	        		}
	        		if (shoutcastLine != null) {
	        			shoutcastLine.setVisibility(View.GONE);
	        		}
	        		if (shoutcastText != null) {
	        			shoutcastText.setVisibility(View.GONE);
	        		}
	        	}
        	
	    	   	// Update the description
	        	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	        	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	        	TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        			if (descriptionHeading != null) {
        				descriptionHeading.setVisibility(View.VISIBLE);
        			}
        			if (descriptionLine != null) {
        				descriptionLine.setVisibility(View.VISIBLE);
        			}
        			if (descriptionText != null) {
        				descriptionText.setText(trackInfoDescription);
        				descriptionText.setVisibility(View.VISIBLE);
        				final ScrollView descriptionScroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        				if (descriptionScroll != null) {
        			        // Posted so the scroll happens after layout. It restores the saved
        			        // scroll Y, which is 0 for newly fetched info.
        			        descriptionScroll.post(new Runnable() {    
        			        	@Override
        			            public void run() {    
        			            	descriptionScroll.scrollTo(0, trackInfoScrollY);
        			            }
        			        });
                        }
        			}
        		} else {
        			if (descriptionHeading != null) {
        				descriptionHeading.setVisibility(View.GONE);
        			}
        			if (descriptionLine != null) {
        				descriptionLine.setVisibility(View.GONE);
        			}
        			if (descriptionText != null) {
        				descriptionText.setVisibility(View.GONE); 
        			}
        		}
        	}
    		break;

        // Runs every time the progress dialog is shown, including after recreation, since
        // pendingItem is restored from the saved state.
        case DIALOG_GETTING_TRACK_INFO:

    		// Start retrieving the track info every time the progress dialog is shown, also after the activity
        	// was recreated, until the task delivers a result or the user cancels the dialog.
		    if (pendingItem != null) {
			    final AudioItem audioItem = pendingItem;
			    if (audioItem.type.isLiveStream()) {

			    	// Read the station info of the stream unless that source last returned bad data
				    if (isNewHtml(audioItem.uri)) {
					    pendingItem = audioItem;
					    StreamMetadataTask task = new StreamMetadataTask(new Radio81565$15(this, audioItem));
					    pendingInfoTask = task;
					    task.execute(new String[] { audioItem.uri });
				    } else {
					    showTrackInfo(audioItem, StationInfo.empty());
				    }
			    } else {
				    pendingItem = audioItem;
				    TrackInfoListener trackInfoListener = new Radio81565$16(this, audioItem);

				    // Local assets are read from the APK, everything else by its URL
				    if (audioItem.isAsset()) {
					    AssetInfoTask task = new AssetInfoTask(trackInfoListener);
    					pendingInfoTask = task;
    					try {
                            String filename = audioItem.uri;
                            // Assets inside a folder need the folder prefix: folder "audio" and
                            // URL "a.mp3" open "audio/a.mp3".
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                            	filename = folderName + "/" + filename;
                            }
	    					// openFd throws IOException when the asset can't be opened as a file
	    					// descriptor. The info is then shown without metadata, posted to run
	    					// after onPrepareDialog returns.
	    					AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							pendingInfoTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Radio81565$17(this, audioItem));
							}
						}
	    			} else {
					    StreamInfoTask task = new StreamInfoTask(trackInfoListener);
    					pendingInfoTask = task;
    					task.execute(new String[] { audioItem.uri });
				    }
			    }
		    } else {

				// Nothing to retrieve; close the progress dialog and say so
				if (mainHandler != null) {
					// With nothing pending, the dialog is removed from a posted runnable, after
					// onPrepareDialog returns.
					mainHandler.post(new Radio81565$18(this));
				}
		    }
		    break;
    	}
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean beenPrepared = super.onPrepareOptionsMenu(menu);
		return beenPrepared;
	}

    /**
     Continues setting the ringtone, notification sound or alarm sound after the storage permission request.
    @param requestCode The request code
    @param permissions The requested permissions
     @param grantResults The permission grant results
    */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
		case SET_RINGTONE_PERMISSION_REQUEST:
    		// Only the first result is checked, since each request asks for one permission.
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
    		}
			break;
    	case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
    		}
			break;
    	case SET_ALARM_SOUND_PERMISSION_REQUEST:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_ALARM);
    		}
			break;
    	default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		break;
    	}
		// The pending request is cleared whatever the outcome, including a denial or an unknown
		// code.
		pendingRequestCode = -1;
		pendingRequestValue = -1;
    }

	/** Activity life-cycle: Reloads or expands the expandable playlist according to its saved status. */
	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable playlist is expanded again if it was left expanded, or reloaded from its
		// file if it is older than a day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio81565_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000; // one day
				loadPlaylistIfStale(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/** Marks the instance as retained for a configuration change. */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here and cleared in onPause, so it stays true through the stop and destroy of a
		// configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** The activity life-cycle event where we save the activity state. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			// The item is saved only while a metadata fetch is pending. onCreate then treats the
			// fetch as pending.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		
		// Save the track info if it's showing
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is saved only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/** The activity life-cycle start handler. */
	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Check flag to see if it's already bound. If not bound then bind it now.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.melvilia.dupahit.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start. onStop unregisters it and nulls the field,
		// so the next start registers it again.
		if (audioReceiver == null) {
			IntentFilter stateChangeFilter = new IntentFilter(
					"com.melvilia.dupahit.broadcast.STATE_CHANGED");
			stateChangeFilter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateChangeFilter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
			stateChangeFilter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
			stateChangeFilter.addAction("com.melvilia.dupahit.broadcast.ERROR");
			stateChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, stateChangeFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter stateChangeFilter = new IntentFilter(
					"com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
			stateChangeFilter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
			stateChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, stateChangeFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter stateChangeFilter = new IntentFilter(
					"com.melvilia.dupahit.Radio81565.PlaylistManager.broadcast.PLAYLIST_LOADED");
			stateChangeFilter.addAction(
					"com.melvilia.dupahit.Radio81565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			stateChangeFilter.addAction(
					"com.melvilia.dupahit.Radio81565.PlaylistManager.broadcast.PLAYLIST_SAVED");
			stateChangeFilter.addAction(
					"com.melvilia.dupahit.Radio81565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			stateChangeFilter.addAction("com.melvilia.dupahit.Radio81565.PlaylistManager.broadcast.ERROR");
			stateChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, stateChangeFilter);
			}
		}

		// Set up initial state
		updatePlaybackUi();
	}

	/** The activity life-cycle stop handler. */
	@Override
	public void onStop() {

		super.onStop();

		// An expandable playlist is saved on stop unless a save is already running.
		if (playlistExpandable && !Radio81565_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// If the cache task is running, cancel it.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		// Both flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached views makes the next update look them up again and rewrite the
		// title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 Applies the toolbar swatch colors to the playback controls.
	 @param color The toolbar color, or -1 if none
     @param swatchAccentColor The accent color to use
     */
	@Override
	protected void onToolbarSwatchReady(int color, int swatchAccentColor) {
		// -1 means no toolbar color; the control background is left as it is.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(swatchAccentColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
     Sets the content view layout before the onCreate.
    */
	@Override
    protected void setContentView() {
   		setContentView(R.layout.audio_main);
    }

	/**
	 Sets the playlist mode to use and notifies the user of the change.
	 @param shuffleMode The current playback mode
	 @param msg The message string to show the user when the mode is set
     */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			// Both our playlist and the service's current one get the mode, even when the service
			// plays a different playlist.
			playlist.shuffleMode = shuffleMode;
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The mode is persisted under PLAYLIST_MODE. A null or empty message shows no
				// toast.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 Sets the repeat mode to use and notifies the user of the change.
	 @param repeatMode The current playback mode
	 @param msg The message string to show the user when the mode is set
     */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Persisted under REPEAT_MODE in the same shared audio preferences.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 Returns the shared audio preferences.
	 @return The preferences
     */
	private SharedPreferences getAudioPreferences() {
		// Mode 0 is MODE_PRIVATE. The file name is fixed, so any code using it reads and writes
		// the same values.
		return getSharedPreferences("com.melvilia.dupahit.AudioActivity", 0);
	}

	/**
	 Fills the track info fields from the given item and station info and shows the track info dialog.
	 @param item The audio item
	 @param info The station info, or null if not available
	 */
	void showTrackInfo(final AudioItem item, final StationInfo info) {

		// The pending state is cleared at once; the UI work is posted to the main handler.
		pendingInfoTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String infoText = "";
					if (info != null && info != StationInfo.empty()) {

						// Put out the station name after the track title if available
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						// The station name goes two line breaks below the title: "Song" and
						// station "X" give "Song", an empty line, then "X".
						if ( info.getSongTitle().length() > 0) {
							trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
						}

						// Put out the current listener statistics
						infoText = getString(info.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineSeparator +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {

						// No station info available. Use the title of the audio item.
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = infoText;
					// Artist, album and year are not shown for station info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 The AudioCacheService service sends broadcasts. This receiver is how the activity responds to them. There isn't
	 currently any code here.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 The playlist manager service sends broadcasts. This receiver is how the activity responds to them.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melvilia.dupahit.Radio81565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Hand the new playlist to the player unless it is playing a different playlist
				boolean replacePlayer = true;
				// Decided before the playlist is replaced, because the check compares the
				// service's playlist with the old one. No service, or a service on a different
				// playlist, means the player keeps its playlist.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					replacePlayer = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				Playlist updatedPlaylist = Radio81565_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The player's current track and state are carried over before the list is
					// redrawn and autoplay is checked.
					replacePlaylistState(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (replacePlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// If the player is paused then restart the current time display blinker
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							AudioService.PlaybackState playbackState = audioService.getState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (timeBlinker != null) {
									timeBlinker.start();
								}
							}
						}
					}
				}
				
			} else if ("com.melvilia.dupahit.Radio81565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				
				// Expand the playlist to get its contents.
				expandPlaylist();

			} else if ("com.melvilia.dupahit.Radio81565.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean replacePlayer = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					replacePlayer = false;
				}

				// Reset the playlist and view
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				Playlist updatedPlaylist = Radio81565_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					replacePlaylistState(playlist);
					refreshPlaylistView();
					if (replacePlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh animation stops even when the manager had no playlist to hand over.
				stopRefreshAnimation();

			} else if ("com.melvilia.dupahit.Radio81565.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

				// Nothing to do when the playlist has been saved

			} else if ("com.melvilia.dupahit.Radio81565.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.melvilia.dupahit.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum.valueOf throws for a status name that isn't a PlaylistStatus.
					PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 Runs through the playlist and brings the cache state of each item in line with the files on disk and the
	 playback state of the audio player.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		/** The playlist activity */
		Radio81565 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			// Does nothing unless both the playlist and the cache service are available.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean caching = NetworkUtils.isCacheAvailable();
				boolean autoCachingAllowed = NetworkUtils.isDownloadAllowed();
				
				// If the audio player is running then also sync the state of its current item
				if (activity.audioService != null) {
					boolean requestedContextIsService = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentlyPlayingItem;
					if (requestedContextIsService) {
						currentlyPlayingItem = activity.audioService.getCurrentItem();
					} else {
						// Not on our playlist, so the empty item stands in and no row matches it
						// as the current one.
						currentlyPlayingItem = AudioItem.empty();
					}
					int size = activity.playlist.size();
					// isCancelled is checked before each item, so a cancel from onStop ends the
					// loop early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentlyPlayingItem);
							if (activity.audioCacheService.hasCacheEntry(fromUri)) {

								// The URI is in the cache. Make sure the file still exists.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// An item marked downloaded whose file is gone, or while caching
								// is unavailable, loses its downloaded flag.
								if (cacheItem.downloaded) {
									if (!(caching && isCachedOnDisk(activity, cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(fromUri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (caching && isCachedOnDisk(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto caching is allowed, if
								// cacheable and not live.
								if (autoCachingAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!requestedContextIsService || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current item takes the player's state: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped player leaves the
							// entry unchanged.
							if (requestedContextIsService && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(fromUri, newState);
								updated = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService.hasCacheEntry(fromUri)) {

								// Check the cache to see if the item's file still exists
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// Without a player, only the downloaded flag and the DOWNLOADED
								// state are matched against the files on disk.
								if (cacheItem.downloaded) {
									if (caching && isCachedOnDisk(activity, cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (caching && isCachedOnDisk(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// The list is redrawn only when something changed and the task wasn't cancelled.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 Returns true if the cached file exists in local storage.
	 @param activity The activity holding the cache service
	 @param fileName The cache file name
	 @return True/false
	 */
	private static boolean isCachedOnDisk(Radio81565 activity,
			String fileName) {
		if (activity.audioCacheService != null) {
			// A null or empty file name, or no cache service, counts as not cached.
			if (fileName != null && fileName.length() > 0) {
				String path = activity.audioCacheService.getCachedFilePath(fileName);
				File file = new File(path);
				return file.exists();
			}
		}
		return false;
	}

	/**
	 Replaces the audio service's current playlist with the new one keeping the current track and playback state.

	 @param newPlaylist The new playlist
	 */
	private void replacePlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.isEqualTo(playlist)) {

					// Leave the player alone if it is playing a different playlist
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}

					// Find the item the player is playing in the new playlist
					int trackIndex = currentPlaylist.getCurrentIndex();
					// If the player's index is -1 or no longer points at its current item, the
					// item is looked up in the new playlist, first as an item and then by URL.
					if (trackIndex == -1 ||
					   !AudioItem.areSame(newPlaylist.getItem(trackIndex),
					   audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					
				   	// An index that isn't valid, such as -1, leaves the new playlist's current
				   	// index as it is.
				   	if (newPlaylist.isValidIndex(trackIndex)) {
				   		newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Keep the playback state of the player's playlist
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist; the new one is handed over then too.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
}
