/*
 * Shows a playlist of radio tracks in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService. The playlist is built from resource arrays, or,
 * when it is expandable, loaded or expanded by the Radio81553_PlaylistManager service, which
 * answers through local broadcasts that replace the playlist and hand it to the audio service. The
 * fields playlist and audioService, together with autoPlayTrackIndex and initialAutoPlay, are
 * shared by the service-connection callback and refreshPlaylistView; whichever of the two runs
 * once both the playlist and the service exist starts auto-play, and then clears the flags.
 * onStart binds the service and registers the receivers, and onStop unbinds and unregisters them,
 * so broadcasts update this screen only between those calls. The list context menu leads to sound
 * setting through a chain of permission requests, to sharing, to track-info dialogs and to cache
 * actions.
 */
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
import android.graphics.Color;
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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the control buttons, and also the adapter's
 * item-click and context-menu listener, because refreshPlaylistView passes this for all three
 * PlaylistAdapter roles.
 */
public class Radio81553 extends AndromoActivity implements 
			View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means no station index has been chosen yet. onCreate then takes
	 * StationNames.getDefaultIndex, and the share handlers use that index to name the station when
	 * there is no track text.
	 */
	int appThemeResource = -1;
	/**
	 * Copy of the last text given to setTrackTitle. It is saved in instance state and compared
	 * with the no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	
	/**
	 * The control views are looked up lazily and may stay null when the layout lacks them, so
	 * every use checks for null first.
	 */
	private ImageButton playButton; 
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * trackTitleView and seekBar are reset to null in onStop, and trackTitleView also in
	 * playTrackAt, so the next lookup binds to the current views.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioService audioService;
	/**
	 * audioServiceBound is set by the connection callback. bindingRequested stops onStart from
	 * binding a second time while a bind is still pending. onStop clears both.
	 */
	private boolean audioServiceBound = false;
	private boolean bindingRequested = false;

	/**
	 * Records that the refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays the request once the item has been created.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu. It is set to true only for expandable
	 * playlists, and the value is carried across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private static boolean firstRunPending = true;

	/**
	 * True when the track resources describe a playlist that the manager must load or expand
	 * instead of building it directly; onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;

	/**
	 * initialAutoPlay asks for track 0 to play once on a fresh launch, and autoPlayTrackIndex, set
	 * from the intent, asks for a given track; -1 means none. Both are consumed once.
	 */
	private boolean initialAutoPlay;
	private int autoPlayTrackIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Visibility for the next blink tick; the blink runnable flips it each time it runs.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so any runnable posted through it from a
	 * task callback runs where views may be touched.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * One Toast is reused so a new message replaces the text on screen instead of queuing another
	 * toast.
	 */
	private Toast toast = null;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfiguration;

	// request codes for checking permissions
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * The request codes 1 to 3 also serve as the soundType values in setAudioWithPermission, so
	 * onRequestPermissionsResult can tell from the code alone which sound to set.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Used with startActivityForResult for the system write-settings screen, and kept apart from
	 * the permission codes 1 to 3 so onActivityResult can recognise it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// dialog ids
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_LOAD_DIALOG = 3;

	// player type passed to the audio service
	private static final int PLAYER_TYPE_AUDIO = 3;

	// enable/disable list context menu options
	private boolean ringtoneEnabled = false;
	/**
	 * Together with ringtoneEnabled just above, these flags gate both the context-menu entries and
	 * their handlers in onContextItemSelected; with the values set here, only the track-info and
	 * share entries are added.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Both start with the same value; applyToolbarColors replaces textColor from the tint or the
	 * theme, and derives highlightColor from the theme's accent.
	 */
	private int textColor = 0xDFFFFFFF;
	private int highlightColor = 0xDFFFFFFF;
	/**
	 * Kept only when onToolbarSwatchReady receives a colour other than white.
	 */
	private int swatchColor;
	private int displayRotation = -1;

	/**
	 * A pending sound request survives permission dialogs and the trip to the settings screen
	 * through these two fields; -1 in either field means nothing is pending, and every path that
	 * ends the request resets both.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	@Override
	public final void onItemClick(int position) {
		// Negative positions are dropped before playTrackAt sets the index and asks the adapter
		// for the item.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Menu entries use the action as the group id and the track position as the item id;
		// onContextItemSelected decodes both, so the two methods must agree on the numbers.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				// Group 6 opens the track-info dialog, and is offered only when the position
				// resolves to an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a telephony-capable device, the same test setAudioAs
			// uses before it sets a ringtone.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles the manager's answers to the load, expand and save requests and to errors, replacing
	 * the activity's playlist when a new one is published.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	    	if ("com.melvilia.dupahit.Radio81553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, because the later matches test would
				// compare the service against the new object. A service with no playlist counts as
				// playing this one, so it adopts the loaded list.
				boolean isPlayingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// A loaded playlist always starts with repeat off, while shuffle keeps the current
				// mode from getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager publishes its result through a static getter rather than through the
				// intent; a null result leaves the current playlist and view untouched.
				Playlist newPlaylist = Radio81553_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced first so that any auto-play started from
					// refreshPlaylistView uses the new list; savePlaylist then hands the same
					// object back to the manager to be stored.
					syncServicePlaylist(playlist);
	    			refreshPlaylistView();
	    			savePlaylist();
					if (isPlayingThisPlaylist) {
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = PLAYER_TYPE_AUDIO;
	    			}
					// After the swap, a service that is paused on this playlist gets its time text
					// frozen by stopping the blink timer.
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
			    			if (blinkTimer != null) {
			    				blinkTimer.stop();
			    			}
			    		}
			    	}
				}
			} else if ("com.melvilia.dupahit.Radio81553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so the list is rebuilt from the resource
				// arrays through the manager.
				expandPlaylist();
			} else if ("com.melvilia.dupahit.Radio81553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED except that nothing is saved here, because
				// expandPlaylist asks the manager to save after expanding; the refresh animation
				// ends either way.
				boolean isPlayingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio81553_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
	    			refreshPlaylistView();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_AUDIO;
					}
				}
				stopRefreshAnimation();
			} else if ("com.melvilia.dupahit.Radio81553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.melvilia.dupahit.Radio81553.PlaylistManager.broadcast.ERROR".equals(action)) {
		    	// The status arrives as an enum constant name, and valueOf requires it to name a
		    	// PlaylistStatus constant. Only ERROR_EXPANDING needs action here, which is to end
		    	// the refresh animation.
		    	String statusName = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
	    		if (statusName != null) {
	    			PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Registered in onStart so the ringtone service's result broadcasts are received; both results
	 * currently lead to no UI change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Reflects the audio service's broadcasts in the controls, list and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts from a service playing some other playlist are ignored, so this screen
			// never shows another list's state.
			if (!isPlayingThisPlaylist()) {
				return;
			}
	    	if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {

	    		String stateName = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
	    		intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
	    		
	    		// Each STATE_CHANGED broadcast must carry a STATE extra naming a PlaybackState
	    		// constant, because valueOf accepts nothing else.
	    		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
	    		switch (state) {
	    			// Preparing resets the seek bar and time to zero, shows the pause button, and
	    			// restarts the blink so the time shows activity before playback begins.
	    			case Preparing: {
	    				if (audioService != null) {
		    				setTrackTitle(audioService.getNowPlayingText());
	    				}			        	
	    		    	updatePlayPauseButtons(true);

	    		    	if (blinkTimer != null && timeCurrentView != null) {
	    		        	blinkTimer.start();
	    		        	timeCurrentView.setVisibility(View.VISIBLE);
	    		    	}
	
	    				if (seekBar != null) {
	    					seekBar.setProgress(0);
	    				}
		    			setTimeText("0:00");
	    				break;
	    			}
	    			case Stopped: {
	    				// Looked up again because onStop drops the seekBar reference.
	    				if (seekBar == null) {
	    					seekBar = (SeekBar)findViewById(R.id.seekbar);
	    				}
	    				if (seekBar != null) {
	    					seekBar.setProgress(0);
	    				}
	    				setTimeText("0:00");
						updatePlayPauseButtons(false);
	    				
	    		    	if (blinkTimer != null && timeCurrentView != null) {
	    		        	blinkTimer.start();
	    		        	timeCurrentView.setVisibility(View.VISIBLE);
	    		    	}
	    		    	
	    				// The title is blanked on stop unless it already shows the no_track text,
	    				// so that placeholder is kept.
	    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	    					setTrackTitle("");
	    				}
	    				break;
	    			}
	    			case Playing: {
	    				// Playing reuses syncPlaybackUi for time text and progress polling, then
	    				// shows the pause button.
	    				syncPlaybackUi();
	    				updatePlayPauseButtons(true);
	
	    		    	if (blinkTimer != null && timeCurrentView != null) {
	    		        	blinkTimer.start();
	    		        	timeCurrentView.setVisibility(View.VISIBLE);
	    		    	}
	    				break;
					}
		    		case Paused: {
		    			// Paused shows the play button and stops the blink, leaving the time view
		    			// at whatever visibility the last tick gave it.
		    			updatePlayPauseButtons(false);
		    			
		    			if (blinkTimer != null) {
		    				blinkTimer.stop();
		    			}
		    			break;
		    		}
		    		default:
	    				break;
	    		}

	    		// Rows are redrawn after every state change so per-track play indicators match the
	    		// service; recyclerView is assumed set, which onCreate does.
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
	    	} else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
	    		if (seekBar != null) {
		    		// The position is shown both on the seek bar and as formatted time; without a
		    		// seek bar only the text is updated.
		    		int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(position);
		    		setTimeText(TimeFormatter.format(position));
	    		} else {
		    		int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
		    		setTimeText(TimeFormatter.format(position));
	    		}
	    	} else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    		
	    		String nowPlayingText = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
	    		// Empty text becomes the no_track string. Text arriving while the service is
	    		// stopped is blanked unless the title is already the placeholder, the same rule as
	    		// the Stopped branch.
	    		if (nowPlayingText == null || nowPlayingText.length() == 0) {
	    			nowPlayingText = getString(R.string.no_track);
	    		} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
	    			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	    				nowPlayingText = "";
	    			}
	    		}
    			setTrackTitle(nowPlayingText);
	    	} else {
	    		if ("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action)) {
	    			// nothing to do
	    		} else if ("com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
	    			// A service error message replaces the title; an ERROR broadcast without a
	    			// message changes nothing.
	    			String errorMessage = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
	    			if (errorMessage != null) {
	    				setTrackTitle(errorMessage);
	    			}
	    		}
	    	}
    	}
	}
	
	/**
	 * True only when a service is bound, this activity has a playlist, and that playlist matches
	 * the service's. Most UI updates are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	// toggles the visibility of the current time text
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility. blinkVisible starts false, so the first tick hides the
			// time and the next one shows it.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// updates the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs on the UI thread through postDelayed and reposts itself every 1000 ms only
			// while the service reports playing, so polling ends by itself once playback stops or
			// pauses.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						// -1 means the service has no position. It is passed on as it stands,
						// which the progress bar clamps to its minimum, and the text shows 0:00.
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar only the time text is updated, and the time view carries the
				// repost.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Finds the time view on first use and silently does nothing when the layout has none.
	 */
	private void setTimeText(String formattedTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(formattedTime);
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when the caller says playing and the service is on this playlist;
		// otherwise play shows. Exactly one of the two buttons is visible whenever both exist.
		boolean playing = isPlaying && isPlayingThisPlaylist();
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

	/**
	 * Binding callbacks that attach the activity's playlist to the service and start any pending
	 * auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds a reference to the service, and get() may yield null, which is why
			// later steps test audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			audioServiceBound = true;

			syncPlaybackUi();
			
			if (audioService != null && isPlayingThisPlaylist()) {
				
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
	    			if (blinkTimer != null) {
	    				blinkTimer.stop();
	    			}
	    		}
			}
			
			// Three cases: a service with no tracks gets this playlist; a service on a matching
			// playlist keeps its own instance, which the activity and adapter adopt so current
			// index and state agree; a service on another playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_AUDIO;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE_AUDIO;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play never interrupts a playing service, and never resumes over a pause on
				// this same playlist. For example, a service paused on another playlist gives
				// true, while one paused on this playlist gives false.
				boolean startPlayback = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit track from the intent takes precedence over starting at track 0.
				// Both requests are cleared here whether or not playback started, so auto-play is
				// tried once.
				if (autoPlayTrackIndex >= 0) {
					if (startPlayback) playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					initialAutoPlay = false;
				} else if (initialAutoPlay) {
					if (startPlayback) playTrackAt(0);
					initialAutoPlay = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioServiceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * On connection the cache service is pointed at the shared cache file, and this screen's own
	 * cache file is merged into it and deleted.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			
			audioCacheService.switchToFile("audio_cache.dat");

			// merge the old cache file into the current one
			audioCacheService.mergeAndDeleteCache("Radio81553_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropped together with the binding, since a pending load task belongs to the cache
			// service connection.
			pendingLoadTask = null;
		}	
	};

	private CacheBinding pendingLoadTask;

	/**
	 * When the refresh item does not exist yet, only progressPending is set, and
	 * onCreateOptionsMenu starts the animation once the menu is built.
	 */
	private void startRefreshAnimation() {
		boolean needRefreshAnimation = true;
		
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needRefreshAnimation = false;
		} 
		
		progressPending = needRefreshAnimation;
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/*
	 * Checks the current audio service and updates the UI according to what's happening.
	 */
	private void syncPlaybackUi() {
		// Does nothing unless the service is bound and on this playlist, so a different playlist's
		// track is never shown here.
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}
		
		if (audioService.hasTrack()) {
			// The title is rewritten only when the view reference is null; playTrackAt nulls that
			// reference on purpose so the next sync picks up the new track's text.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
			// Progress polling starts only while playing; progressUpdater then reposts itself each
			// second.
			if (audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	
	}
	
	private void setTrackTitle(String nowPlayingText) {
		// statusText is updated even when the layout has no title view, so saved instance state
		// still keeps the text.
		statusText = nowPlayingText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(nowPlayingText);
		}
	}
		
	/**
	 * Builds the share text for an item. For example, title "Song", artist "A" and year "1999"
	 * give "Song (A, 1999)"; album "B" alone gives "Song (B)"; a web link adds a space and the
	 * URI. With no title, the URI is used. The result is always wrapped in the listening_to
	 * string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				nowPlayingText = item.title;
				
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean showingArtist = (artist != null && artist.length() > 0);
				boolean showingAlbum = album != null && album.length() > 0;
				boolean showingYear = year != null && year.length() > 0;	
	
				if (showingArtist || showingAlbum || showingYear) {
					nowPlayingText += " (";
	
					if (showingArtist) {
						nowPlayingText += artist;
						
						if (showingAlbum) {
							nowPlayingText += ", ";
							nowPlayingText += album;
						}
						if (showingYear) {
							nowPlayingText += ", ";
							nowPlayingText += year;
						}
					} else {
						if (showingAlbum) {
							nowPlayingText += album;
							
							if (showingYear) {
								nowPlayingText += ", ";
								nowPlayingText += year;
							}
						} else if (showingYear) {
							nowPlayingText += year;
						}
					}
					nowPlayingText += ")";
				}
				if (item.isWebLink()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	private boolean hasNewHtml(String sourceHtml) {
		// True for a non-null URI that differs from lastBadHtml, which is restored from saved
		// state; onPrepareDialog uses it to choose between fetching stream metadata and showing
		// the item's own details.
		boolean hasNewHtml = sourceHtml != null && !sourceHtml.equals(lastBadHtml);
		return hasNewHtml;
	}

	private boolean isCachedFileOnDisk(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise it
		// checks the file system at the path the cache service reports.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	// hands the new playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a new playlist to the service while keeping its current track. If the service
		// playlist equals the activity's, only the player state is copied. If it matches neither,
		// the service keeps its own list and this returns early. Otherwise the current item is
		// looked up again in the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept when the same item is still there; otherwise the
					// item is searched for by identity, then by URI. For example, an item inserted
					// before track 3 moves the current track to index 4, and the search finds it
					// there.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not found stays -1 and fails isValidIndex, so the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_AUDIO;
		}
	}

	private void playTrackAt(int trackIndex) {
		// The current index is set before anything else, so the adapter and the play intent agree
		// on the selected track.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? ((AudioItem)adapter.getItem(trackIndex)) : null;
		// Nothing is sent to the service when the adapter yields no item for the index.
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_AUDIO;
			audioService.setAutoStart(false);
			
			// The play request goes through startService with the track index, so the service
			// keeps running on its own and does not depend only on the binding.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			
			playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			
			// Forces syncPlaybackUi to refetch the title view and write the new track's text.
			trackTitleView = null;
			
			// Binding with the play intent covers a click made before onStart's bind has
			// connected; the connection callback then syncs the UI.
			if (!audioServiceBound) {
				bindingRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	private void savePlaylist() {
		// Only the file name travels in the intent; the playlist itself is published through the
		// manager's static setter before the service starts.
		Intent intent = new Intent("com.melvilia.dupahit.Radio81553.PlaylistManager.action.SAVE", null, this, Radio81553_PlaylistManager.class);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81553_playlist.json");
		Radio81553_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// The manager decides whether the stored file is fresh enough for the given maximum age,
		// and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.melvilia.dupahit.Radio81553.PlaylistManager.action.LOAD", null, this, Radio81553_PlaylistManager.class);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81553_playlist.json");
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Vertical scroll of the track-info description; saved with instance state and applied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	private void expandPlaylist() {
		// Uses the application context so the request is not tied to this activity instance.
		Intent intent = new Intent("com.melvilia.dupahit.Radio81553.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio81553_PlaylistManager.class);

		// A template playlist with name, modes and owner is published first; the manager fills it
		// from the resource arrays named in the extras, saves it because of SAVE_AFTER_EXPANDING,
		// and broadcasts PLAYLIST_EXPANDED.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio81553/radio_playlist_8";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio81553_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81553_track_files);
    	intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81553_track_titles);
    	intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81553_track_descriptions);
    	intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81553_track_types);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81553_playlist.json");
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		

		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		
		// Without a RecyclerView there is nothing to refresh, and the auto-play checks below are
		// skipped as well.
		if (recyclerView == null) {
			return;
		}
		
		// Set the adapter to the playlist. 
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,											
					R.layout.audio_list_row_radio81553
				)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scroll position comes from preferences written by saveListPosition, so a refresh returns
		// to where the user was.
		restoreListPosition();
		
		if (playlist == null || audioService == null) {
			return; // early out
		}

		// Same auto-play rule as the connection callback, for the case where the playlist arrives
		// after the service is bound; only one of the two paths finds both present and runs it.
		if (autoPlayTrackIndex >= 0) {
			boolean isPlayingPlaylistInService = playlist.matches(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylistInService)) {
				playTrackAt(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
		} else if (initialAutoPlay) {
			boolean isPlayingPlaylistInService = playlist.matches(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylistInService)) {
				playTrackAt(0);
			}
		} else {
			return;
		}
		
		// Reached only through one of the auto-play branches, so initialAutoPlay stays set while
		// the service or playlist is still missing.
		initialAutoPlay = false;
	}

	private void restoreListPosition() {
		// Per-activity preferences; with no saved "listIndex" the list scrolls to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int scroll_position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scroll_position);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example when one row is taller than the
			// screen, so 0 is stored instead.
			int scroll_position = layoutManager.findFirstCompletelyVisibleItemPosition();
			scroll_position = scroll_position != -1 ? scroll_position : 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scroll_position);
					if (playlist != null) {
						// The player state and current track are stored alongside the scroll
						// position; commit writes synchronously, before onPause returns.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Background pass that checks cache entries against the files on disk and the service's
	 * playback state, returning whether rows need redrawing. The activity field must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio81553 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsUIUpdate = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// The permission checks are read once per run, so every item in the loop is judged
				// against the same answers.
				boolean audioCacheAllowed = NetworkUtils.isCacheAvailable();
				boolean audioDownloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean matchesCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist()); 
					// When the service plays another playlist, AudioItem.empty() is used, so no
					// item here counts as the current one.
					AudioItem currentAudioItem = matchesCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						
						// Checked on each item, so cancel(true) from onStop ends the pass early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
							if (activity.audioCacheService.hasCacheEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// An entry marked downloaded loses that flag when caching is not
								// allowed or its file is gone from disk.
								if (cacheItem.downloaded) {
									if (!(audioCacheAllowed && activity.isCachedFileOnDisk(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										needsUIUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An unmarked DOWNLOADED entry keeps that state only while
									// caching is allowed and the file exists; otherwise it falls
									// back to NONE.
									if (audioCacheAllowed && activity.isCachedFileOnDisk(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needsUIUpdate = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued entry starts downloading only when downloads are
								// allowed and the item is a downloadable non-live item.
								if (audioDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Playing or streaming marks left on entries that are no
									// longer the service's current track are reset to STOPPED.
									if (!matchesCurrentPlaylist || !isCurrentAudioItem) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										needsUIUpdate = true;
									}
								}
							} 
							// The current track's entry is set from the service last, overriding
							// any change made above during this same pass.
							if (matchesCurrentPlaylist && isCurrentAudioItem) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setItemStatus(uri, state);
									needsUIUpdate = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									needsUIUpdate = true;
								}
							}
						}
					} // for
				} else {
					// just check items for state. 
					int itemCount = activity.playlist.size();
					// With no service bound, only the downloaded flags are checked against the
					// disk; play states are left as they are.
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasCacheEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(audioCacheAllowed && activity.isCachedFileOnDisk(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										needsUIUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (audioCacheAllowed && activity.isCachedFileOnDisk(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needsUIUpdate = true;
								}
							}
						}
					} // for
				}
			}
			return needsUIUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			// Runs on the UI thread; a cancelled run or one with no changes leaves the list alone.
			boolean needsUIUpdate = (Boolean)o;
			if (isCancelled() || !needsUIUpdate) {
				return;
			}
			
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private CacheSyncTask cacheTask;
	private View trackInfoView;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because task callbacks may read it off the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is open; saved so the dialog's contents can be restored
	 * after recreation.
	 */
	boolean showingTrackInfo;
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private void applyToolbarColors(int tintColor) {
		// White marks "no tint chosen yet". The text colour then comes from the toolbar theme, and
		// if the theme attribute is missing, textColor keeps its current value.
		if (tintColor == Color.WHITE) { // no tint color yet
			int themeAttribute = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeAttribute != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttribute));
				textColor = tintColor;
			}
		} else { // using tint color
			textColor = tintColor;
		}
		
		highlightColor = textColor;
		// The highlight falls back to the text colour unless the toolbar theme supplies an accent.
		int themeAttribute = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeAttribute != 0) {
			highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttribute), textColor);
		}

		// The same colour is applied to the play, pause and stop icons and to both text views,
		// each skipped when absent from the layout.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(textColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(textColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
		// A white swatch is ignored, keeping the controls' existing background.
		if (swatchColor != Color.WHITE) {
			this.swatchColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColors(tintColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// helper method to check if the phone is available
	private boolean isPhoneAvailable() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// With no TelephonyManager the device is treated as a phone; otherwise any phone type
		// other than NONE counts.
		return (manager != null) ? (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;
	}

	// helper method to check if the WRITE_SETTINGS system permission 
	// is available
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 (M); on earlier versions write access is
		// assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	// helper method for displaying an alert dialog
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener okClickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; the cancel
		// listener covers dismissal without a button.
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okClickListener)
			.setNegativeButton(android.R.string.cancel, okClickListener)
			.setOnCancelListener(cancelListener);
		alert.create().show();
	}
	
	// Sets the track as the requested sound once the storage permission
	// is granted, otherwise asks for it.
	private void setAudioWithPermission(int soundType, int trackIndex) {
		// The request is stored before any dialog, so the permission callbacks can recover the
		// track index later.
		pendingPermissionCode = soundType;
		pendingTrackIndex = trackIndex;
		// Without storage permission the sound type itself is the request code;
		// onRequestPermissionsResult maps it back to a ringtone, notification or alarm.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: { 
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio81553.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
								break;
							}
							default: {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// just request the permission
				ActivityCompat.requestPermissions(this, 
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		} else {
			// With the permission held, the request codes 1 to 3 map to the RingtoneManager types,
			// and the pending values are cleared afterwards.
			switch (soundType) {
				case REQUEST_RINGTONE:
					setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			//clear values
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Shuffle is set on both the activity's and the service's playlist so they agree, and is
		// persisted under PLAYLIST_MODE for later launches.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist service_playlist = audioService != null ? audioService.getPlaylist() : null;
		if (service_playlist != null) {
			service_playlist.shuffleMode = shuffleMode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored; otherwise the shared toast's text is replaced and
		// shown again.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service receives the mode through its setter while the local playlist field is set
		// directly; the mode is persisted under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The settings screen's result code is not used; write access is checked again instead. If
		// access was granted, the stored request goes on to the storage-permission step.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					setAudioWithPermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				// The user did not give us permission to use WRITE_SETTINGS, so nothing 
				// to do except reset our values. 
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// handle button clicks
        if (v == null) {
        	return;
        }
		switch (v.getId()) {
			case R.id.play: {
				// Play resumes the playlist's current index, or track 0 without a playlist, and
				// gives the service this playlist first.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_AUDIO;
	            	Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            	i.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	            	i.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
	            	startService(i);
	            	
	        		getEventPrefix();
	        		getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
	    			Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	        		startService(i);
	    		}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
	    			Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        		startService(i);
	    		}
				break;
			}
			case R.id.prev: {
				// When the service is on this playlist it moves tracks; otherwise only the local
				// selection moves and the rows are redrawn, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {

						playlist.previous();
						
				   		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
			        		adapter.notifyDataSetChanged();
			        	}

			    	} else {
			        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.next: {
				// Same split as prev: the service advances when it owns this playlist, and the
				// local selection advances otherwise.
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, Radio81553.this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {

						playlist.next(Playlist.AdvanceReason.MANUAL);
						
				   		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
			        		adapter.notifyDataSetChanged();
			        	}

			    	} else {
			        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle: {
				// getPlaylistMode reads the activity's playlist first, so the toggle flips the
				// mode the list is showing.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				// shuffle has only two states
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {		
					// turn on shuffle
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {		
					// turn off shuffle
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing playlist
				// or mode counts as OFF, so the first press gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				switch (repeatMode) {
					// repeat states: OFF -> ONE -> ALL_TRACKS -> OFF -> ONE -> ALL_TRACKS... 
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); 
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio81553_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getEventPrefix() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
 
	// helper method to check whether external storage is mounted
	private static boolean isExternalStorageMounted() {
		// True only when the external storage state is MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * This method handles the creation of
	 * ringtones, notification and alarm sounds
	 * 
	 * @param trackIndex 
	 * @param sound_type possible values are defined value RingtoneManager
	 * 
	 * @see RingtoneManager#TYPE_RINGTONE
	 * @see RingtoneManager#TYPE_NOTIFICATION
	 * @see RingtoneManager#TYPE_ALARM
	 * 
	 */
	private void setAudioAs(int trackIndex, int sound_type) {
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and a phone for ringtones. Only then is the item, the playlist folder and the
		// type handed to SetRingtoneService.
		if (!isExternalStorageMounted()) {
			String message = getSoundTypeLabel(sound_type);
			message = getString(R.string.unable_to_set_no_external_storage, message);
	        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	        return;
		}
		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null) {
				// live stream audio sources cannot be set as ringtone,
				// notification or alarm sound
				if (audioItem.type.isLiveStream()) {
					String sound_type_name = getSoundTypeLabel(sound_type);
					Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, sound_type_name), 
							Toast.LENGTH_LONG).show();
				} else {
					if (!isPhoneAvailable() && sound_type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtone = new Intent(this, SetRingtoneService.class);
		            	setRingtone.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", audioItem);
		            	setRingtone.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		            	setRingtone.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", sound_type);
		            	startService(setRingtone);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();
		}
	}
	
	private String getSoundTypeLabel(int sound_type) {
		// returns the display name of the requested sound type
		String sound_type_name;
		// Only the three RingtoneManager types have labels; any other value throws
		// IllegalArgumentException, and every caller here passes one of the three.
		switch (sound_type) {
			case RingtoneManager.TYPE_RINGTONE: {
				sound_type_name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				sound_type_name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				sound_type_name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				String error_msg = "Invalid type: " + String.valueOf(sound_type);
				throw new IllegalArgumentException(error_msg);
			}
		}
		return sound_type_name;
	}

	private void requestWriteSettingsPermission(int soundType, final int trackIndex) {
		// The request is stored first. The positive button opens the system write-settings screen
		// for this package, and the result comes back to onActivityResult with
		// REQUEST_WRITE_SETTINGS.
		pendingPermissionCode = soundType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: { 
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.melvilia.dupahit"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					default: {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, 
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// handle selection of menu items in the list context menu
		int trackIndex = item.getItemId();
		// The menu item id carries the track index, as set in onCreateItemContextMenu.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item); 
		}
		// Group ids 1–4 and 6 match those added in onCreateItemContextMenu.
		switch (item.getGroupId()) {
			case 1: { // ringtone
				// Each sound option first makes sure settings can be written, then goes on to the
				// storage permission through setAudioWithPermission.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(REQUEST_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
					}
				}
				break;
			}
			case 2: { // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(REQUEST_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
					}
				}
				break;
			}
			case 3: { // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(REQUEST_ALARM, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
					}
				}
				break;
			} 
			case 4: { // share
				// Shares the item's now-playing text as plain text; a missing playlist or item
				// shows a toast and sends nothing.
				if (shareEnabled) {				
					String textToShare = "";   
				    Intent share = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
					        textToShare = getNowPlayingText(item2);
					        if (textToShare.length() == 0) {
					        	textToShare = getString(R.string.listening_to, 
					        			StationNames.getName(this, appThemeResource));
					        }
					        share = new Intent(Intent.ACTION_SEND);
					        share.setType("text/plain");
					        share.putExtra(Intent.EXTRA_TEXT, textToShare);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;
			}
			case 6: { // track info
				// Only the item is stored here; onPrepareDialog for the loading dialog starts the
				// lookup.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(TRACK_INFO_LOAD_DIALOG);
					}
				}
				break;
			}
			case 11: { // queue download and play when done
				// Builds a PendingIntent that tells the audio service to play this track once the
				// download finishes, carrying the playlist id, the manager prefix, the title and a
				// second PendingIntent that reloads the playlist file.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						Intent doneIntent;
						String uri = audioItem.uri;
						// Each PendingIntent gets its own request code from RequestCodes, so one
						// queued download does not replace another's completion intent.
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						doneIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this, AudioService.class);
						doneIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", trackIndex);
						doneIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
						if (playlist != null) {
							doneIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", playlist.id);
						}
						String prefix = Radio81553_PlaylistManager.getActionPrefix();
						doneIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", prefix);
						if (title != null && !title.isEmpty()) {
							doneIntent.putExtra("com.melvilia.dupahit.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Radio81553_PlaylistManager.createLoadIntent(this, "Radio81553_playlist.json");
						PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
						doneIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
						PendingIntent completionIntent = PendingIntent.getService(this, requestCode, doneIntent, 0);
						if (completionIntent != null) {
							// With the cache service bound the download is queued directly;
							// otherwise a DOWNLOAD intent starts the service with the completion
							// intent as its autoplay action.
							if (audioCacheService != null) {
								audioCacheService.queueDownload(uri, false, true, completionIntent);
							} else {
								Intent cacheIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, 
										this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", uri);
								cacheIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", completionIntent);
								startService(cacheIntent);
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: { // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// When the cache service is unbound, a DOWNLOAD intent with autoplay off
						// starts it; when bound, the download starts directly.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, 
									this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.startDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13: { // cancel download
				// Cancelling is possible only through a bound cache service; otherwise nothing
				// happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: { // play
				playTrackAt(trackIndex);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}    

			case 16: { // pause
				// Pause and stop act only when the service is on this playlist and the chosen row
				// is its current track; other rows are left alone.
				if (audioService != null && playlist != null) {
					boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = playlist.isCurrentIndex(trackIndex);
					if (isPlayingThisPlaylist && isCurrentTrack) {
						audioService.playerType = PLAYER_TYPE_AUDIO;
						audioService.setAutoStart(false);
		        		Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					} 
				}
				break;
			}
			case 17: { // stop
				if (audioService != null && playlist != null) {
					boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = playlist.isCurrentIndex(trackIndex);
					if (isPlayingThisPlaylist && isCurrentTrack) {
						audioService.playerType = PLAYER_TYPE_AUDIO;
						audioService.setAutoStart(false);
		        		Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					} 
				}
				break;
			}
			case 18: { // reset progress
				if (audioService != null && playlist != null) {
					boolean isStateChanged = false;
					boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = playlist.isCurrentIndex(trackIndex);
					// For the current track, playback stops and its saved progress goes back to 0.
					// For any other track, only the progress is reset, and only with the cache
					// bound. Rows are redrawn after a change.
					if (isPlayingThisPlaylist && isCurrentTrack) {
						audioService.playerType = PLAYER_TYPE_AUDIO;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						isStateChanged = true;
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
							isStateChanged = true;
						}
					}
					if (isStateChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
				    		adapter.notifyDataSetChanged();
				    	}
					}
				}
				break;
			}
			case 19: { // delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// As with download, an unbound cache service is reached through a DELETE
						// intent that starts it.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null, 
									this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						} else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}
			default: { // handle menu item selection
				return super.onContextItemSelected(item);
			}
		}
		// Every handled group returns true, including sound entries whose enabling flag is off.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the controls stub is inflated before the buttons are looked up, the
		// list is set up before any playlist can reach refreshPlaylistView, and saved state is
		// restored before deciding how to get the playlist.
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Radio81553_activity_title);

        // The stub is replaced by the radio controls layout, and hidden if inflation yields no
        // view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
        	stub.setInflatedId(View.NO_ID);
        	View musicControls = stub.inflate();
        	if (musicControls == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
  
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
    	
		// The layout must contain the RecyclerView, because many methods use it without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
        
	      // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (appThemeResource == -1) {
	    	appThemeResource = StationNames.getDefaultIndex(this);
        }
        
        // True when a track-info dialog was open or loading at save time; it forces the playlist
        // load below to use a maximum age of 0.
        boolean isConfirmDialogVisible = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			isConfirmDialogVisible = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				isConfirmDialogVisible = true;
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
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady"); 
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent fromIntent = getIntent();
		boolean startingFromNotification = false;
		if (fromIntent != null) {
			// An explicit track from the launching intent, defaulting to -1, meaning none.
			autoPlayTrackIndex = fromIntent.getIntExtra("AutoPlayTrack", -1);
			startingFromNotification = fromIntent.getBooleanExtra("fromNotification", false);
		}
		
		// Auto-play from track 0 only on a fresh launch that did not come from a notification, so
		// recreation or returning through a notification never restarts playback.
		initialAutoPlay =  savedInstanceState == null && !startingFromNotification;
		
		// When the manager is idle, an expandable playlist is loaded with a maximum age of
		// 86,400,000 ms, which is 24 hours, and any other playlist is built from the resource
		// arrays. When it is busy, its pending broadcast will deliver the playlist instead.
		if (!Radio81553_PlaylistManager.isLoadingOrExpanding(this)) {
			// Are we supposed to download the playlist? 
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio81553_track_types, 
					R.array.Radio81553_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMilliseconds  = isConfirmDialogVisible ? 0L : 86400000L;
            	loadPlaylist(maxAgeMilliseconds);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio81553/radio_playlist_8";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio81553_track_files,
						R.array.Radio81553_track_titles, R.array.Radio81553_track_descriptions,
						R.array.Radio81553_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation playlistExpandable and needRefreshAction come from saved state;
			// they are worked out again only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio81553_track_types, 
						R.array.Radio81553_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio81553_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
    	LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdManager.loadBanner(this, adView);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The current display rotation is recorded in displayRotation.
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// White is passed as "no tint yet", so the initial colours come from the toolbar theme.
		applyToolbarColors(Color.WHITE);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {

		// handle dialog creation
    	Dialog dialog;
    	
    	// The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog to
    	// fill in. Both its OK button and cancelling clear showingTrackInfo.
    	switch(id) {
    		case TRACK_INFO_DIALOG: {
    			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    			
    			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
    			
    			break;
    		}
    		case TRACK_INFO_LOAD_DIALOG: {
				// Indeterminate because the lookup tasks report no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
    			dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
		 		progressDialog.setIndeterminate(true);
    			
    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				
    				@Override
    				public void onCancel(DialogInterface dialog) {
    					// Cancelling stops the task, forgets the item, and removes the dialog so
    					// the next request creates a fresh one.
    					if (trackInfoTask != null) {
    						trackInfoTask.cancel(true);
    						trackInfoTask = null;
    						pendingTrackInfoItem = null;
    						removeDialog(TRACK_INFO_LOAD_DIALOG);
    					}
    				}
    			});
    			
				break;
    		}
    		default: {
    			dialog = super.onCreateDialog(id);
    		}
    	}
    	return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// add list options menu to appbar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is always shown as an action when enabled, and removed otherwise.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; any animation requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adView);
	}
	
	@Override
	public void onDestroy() {
		// Any running track-info task is cancelled so it cannot post to a destroyed activity; the
		// binding itself was already released in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle selection of menu items in the app bar
		boolean needsSuper = false;
		
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved before expanding so that refreshPlaylistView can
				// restore it when the new list arrives.
				saveListPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}
			
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				needsSuper = false;
				break;
			}
			case R.id.share: {
				String textToShare = "";
				// Prefers the service's now-playing text, skipping the no_track placeholder and
				// adding the URI for web links; then the local current item; and finally the
				// station name.
				if (audioService != null && audioService.hasTrack()) {
					String audioTitle = audioService.getNowPlayingText();
					if (audioTitle != null) {
						if (audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
				        	textToShare = getString(R.string.listening_to, audioTitle);
						}
					}
			        
			        AudioItem currentAudioItem = audioService.getCurrentItem();
			        
			        if (currentAudioItem != null && currentAudioItem.isWebLink()) {
			        	if (textToShare.length() > 0) {
			        		textToShare += " ";
			        	}
			        	textToShare += currentAudioItem.uri;
			        }
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					textToShare = getNowPlayingText(playlist.getCurrentItem());
				} 
				if (textToShare.length() == 0) {
		        	textToShare = getString(R.string.listening_to, StationNames.getName(this, appThemeResource));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
		        share.setType("text/plain");
		        share.putExtra(Intent.EXTRA_TEXT, textToShare);
	
		        startActivity(share);
				needsSuper = false;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
		    	} else {
		    		needsSuper = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					needsSuper = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    	} else {
		    		needsSuper = true;
				}
				break;
			} 

			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				needsSuper = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				needsSuper = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
	    			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}	        	
				break;
			}
			
			default: {
				needsSuper = true;
			}
		}
		
		return !needsSuper || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Saving here means restoreListPosition finds the position even when the activity is later
		// destroyed.
		saveListPosition(); // we want to be back at this position when re-opening
		
		retainingConfiguration = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Runs on every showDialog. Each track-info section hides its heading, divider and text
		// when its value is empty, and shows them otherwise.
		switch (id) {
			case TRACK_INFO_DIALOG: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title = "";
						// A missing title is shown as the track_has_no_title string instead of an
						// empty line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						titleView.setText(title);
					}
					
					View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistTitleView != null) {
							artistTitleView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistTitleView != null) {
							artistTitleView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					
					View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumTitleView != null) {
							albumTitleView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumTitleView != null) {
							albumTitleView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearTitleView != null) {
							yearTitleView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearTitleView != null) {
							yearTitleView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastTitleView != null) {
							shoutcastTitleView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastTitleView != null) {
							shoutcastTitleView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					
					View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionTitleView != null) {
							descriptionTitleView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
		    				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		    				if (scrollView != null) {
								// Posted so the scroll happens after layout, when the
								// description's height is known; otherwise the saved offset would
								// be clamped.
								scrollView.post(new Runnable() {
									
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
		    				}
						}
					} else {
						if (descriptionTitleView != null) {
							descriptionTitleView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
					
				}
				break;
			}
			case TRACK_INFO_LOAD_DIALOG: {
				// Live streams with a URI other than lastBadHtml fetch stream metadata, while one
				// equal to it shows the item's own details at once. Assets are read from the app's
				// assets, and other items use a stream info task; each task is stored in
				// trackInfoTask so cancelling can reach it.
				final AudioItem trackInfoItem = pendingTrackInfoItem;
				if (trackInfoItem != null) {
					if (trackInfoItem.type.isLiveStream()) {
						if (hasNewHtml(trackInfoItem.uri)) {
							pendingTrackInfoItem = trackInfoItem;
							StreamMetadataTask liveInfoTask = new StreamMetadataTask(new Radio81553$15(this, trackInfoItem));
							trackInfoTask = liveInfoTask;
							liveInfoTask.execute(new String[] { trackInfoItem.uri });
							break;
						}
						// StationInfo.empty() is compared by identity in showTrackInfo, so this
						// path shows only the item's own title and description.
						showTrackInfo(trackInfoItem, StationInfo.empty());
						break;
					}
					pendingTrackInfoItem = trackInfoItem;

					TrackInfoListener loadCallback = new TrackInfoLoadedListener(this, trackInfoItem);

					if (trackInfoItem.isAsset()) {
						AssetInfoTask task;
						trackInfoTask = task = new AssetInfoTask(loadCallback);
						try {
							String fileName = trackInfoItem.uri;
							String folderName = playlist != null ? playlist.folder : null;
							// For example, folder "audio" with file "a.mp3" gives "audio/a.mp3"; a
							// null or empty folder leaves "a.mp3".
							String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new TrackInfoRefreshTask(this, trackInfoItem));
							}
						}
					} else {
						StreamInfoTask task;
						trackInfoTask = task = new StreamInfoTask(loadCallback);
						task.execute(new String[] { trackInfoItem.uri });
					}
				} else {
					// With no item pending, the loading dialog is dismissed and a toast says why.
					if (handler != null) {
						handler.post(new TrackInfoFailedTask(this));
					}
				}
				break;
			}
		}
	}

	void showTrackInfo(final AudioItem trackInfoItem, final StationInfo trackInfo) {
		// May be called from task callbacks, so the task references are cleared at once and all
		// view work is posted to the handler.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_LOAD_DIALOG);

					if (trackInfo != null && trackInfo != StationInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
					        // With a song title from the stream, the item title and song title are
					        // joined by two line separators, giving a blank line between them.
					        trackInfoTitle = trackInfoItem.title + lineSeparator + lineSeparator + 
					        		trackInfo.getSongTitle();
						} else {
					        trackInfoTitle = trackInfoItem.title;
						}
				        
				        StringBuilder shoutcastText = new StringBuilder();
				        // A nonzero status shows as online; then come listeners, peak, maximum and
				        // bitrate, one per line.
				        int shoutcastResId = trackInfo.status != 0 ?
				        		R.string.metadata_status_online : R.string.metadata_status_offline;
						String shoutcastOnline = getString(shoutcastResId);
				        shoutcastText.append(shoutcastOnline).append(lineSeparator);
				        shoutcastText.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator);
				        shoutcastText.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(lineSeparator);
				        shoutcastText.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(lineSeparator);
				        shoutcastText.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
						trackInfoShoutcast = shoutcastText.toString();
					} else {
				        trackInfoTitle = trackInfoItem.title;
						trackInfoShoutcast = "";
					}
			        // Only the title, stream details and description come from this path; artist,
			        // album and year are blanked so their sections hide.
			        trackInfoArtist = "";
			        trackInfoAlbum = "";
			        trackInfoYear = "";
			        trackInfoDescription = trackInfoItem.description;
			        trackInfoScrollY = 0;
			        
			        showingTrackInfo = true;
			        showDialog(TRACK_INFO_DIALOG);
			        
			        hasNewHtml(trackInfoItem.uri);
				}
			});
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// handles the results of requesting the WRITE_EXTERNAL_STORAGE permission
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		//clear values
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expandable playlist is refreshed according to the manager's stored status:
		// expanded lists are expanded again, and saved ones are reloaded if no older than 24
		// hours.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio81553_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) { 
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

		// Keys must match those read in onCreate. The track-info scroll offset is read from the
		// view only while the dialog is showing; otherwise the last known value is not written.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		} 
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending); 
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }

	@Override
	public void onStart() {
		super.onStart();

		// start, bind and connect to the audio service
		streamMode = PodcastPreferences.getPlayerType(this);
		
		// Binds with a START action carrying the audio player type; bindingRequested keeps
		// repeated starts from stacking binds before the first connects.
		if (!audioServiceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent("com.melvilia.dupahit.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

    	// register audio service receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
			filter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
			filter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
			filter.addAction("com.melvilia.dupahit.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
    	// register set ringtone receiver
		if (setRingtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
    	}

    	// register playlist manager
    	if (playlistManagerReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.melvilia.dupahit.Radio81553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvilia.dupahit.Radio81553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvilia.dupahit.Radio81553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvilia.dupahit.Radio81553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvilia.dupahit.Radio81553.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
    	}
    	
    	// Brings the controls up to date with a service that is already connected, for example
    	// after returning from the background.
    	syncPlaybackUi();
	}

    @Override
	public void onStop() {
		super.onStop();
		
		// The playlist is saved unless the manager is already saving or expanding, which would
		// write the file itself.
		if (playlistExpandable && !Radio81553_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling the cache task stops its item loop at the next isCancelled check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are looked up again on the next start, because the receivers and sync methods
		// refetch them when null.
		trackTitleView = null;
		seekBar = null;
		
		// Collapsing the refresh item here keeps it from staying expanded while the manager's
		// answer, which now goes unheard, is pending.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		// set the main content layout of the Activity
		setContentView(R.layout.audio_main);
	}

	private SharedPreferences getAudioPreferences() {
		// Shuffle and repeat modes are stored in this fixed-name preference file rather than in
		// the per-activity preferences used for list position.
		return getSharedPreferences("com.melvilia.dupahit.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Mode comes from the activity's playlist first, then from the service, and defaults to
		// SEQUENTIAL when neither exists.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes); 
	}
}
