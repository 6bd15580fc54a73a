/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and keeps that list
 * in step with a bound AudioService that does the actual playback. The playlist is either built at
 * once from resource arrays or requested from the Radio81540_PlaylistManager service, whose
 * replies come back as local broadcasts to PlaylistManagerReceiver. Playback changes reach the
 * screen through AudioServiceReceiver broadcasts and a one-second progressUpdater poll. onStart
 * binds the service and registers the receivers, and onStop unbinds and unregisters them, so both
 * are live only while the activity is visible. Row context menus drive ringtone, share, download
 * and track-info actions; the ringtone actions pass through a write-settings step, then a
 * storage-permission step, carried between callbacks by pendingRequestCode and
 * pendingPermissionCode.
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
import android.graphics.PorterDuff;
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

public class Radio81540
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static String getEventName()
	{
		// Lower-cases the type name and appends a suffix, so the key is always "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio81540_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Compared against a track uri by hasNewBadHtml; it is written to and read back from the saved
	 * instance state under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	private static boolean initialized = true;
	
	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Background color from the toolbar swatch; onToolbarSwatchReady also paints the music
	 * controls layout with it.
	 */
	private int toolbarColor;
	/**
	 * Foreground color that applyToolbarColor applies to the play, pause and stop icons and to the
	 * title and time texts.
	 */
	private int toolbarColorA = -536870913;
	/**
	 * Accent derived from toolbarColorA when a toolbar theme exists; otherwise it equals
	 * toolbarColorA.
	 */
	private int toolbarColorB = -536870913;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved in
	 * the instance state and compared with the no_track string.
	 */
	private String statusText;
	
	/**
	 * Local broadcasts only; all three receivers are registered and unregistered through this
	 * manager.
	 */
	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;
	private CacheBinding streamStatusTracker;
	/**
	 * Set only when the cache service connection callback runs; every use checks it for null and
	 * falls back to startService intents.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * Taken from the binder on connect and cleared in onDestroy; most code paths check it for null
	 * before use.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Stops onStart and playTrackAt from issuing a second bindService while one is pending; onStop
	 * clears it together with serviceBound so the next onStart binds again.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * The same flag gates both adding the menu entry in onCreateItemContextMenu and acting on it
	 * in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAsAction = true;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Flipped on each blinker tick so the elapsed-time view alternates between shown and hidden.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	
	/**
	 * Looked up lazily with findViewById and cached; null when the inflated controls lack that
	 * view.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	// Ringtone type (1..3) and list position waiting for a permission grant.
	private int pendingRequestCode = -1;
	/**
	 * A value of -1 in both fields means nothing is pending; every path that ends the request,
	 * granted or not, sets both back to -1.
	 */
	private int pendingPermissionCode = -1;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Set when showRefreshMenu runs before the options menu exists; onCreateOptionsMenu replays
	 * the request once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	
	/**
	 * Item whose info is being fetched for the progress dialog (id 3); null when no fetch is
	 * running.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask metadataTask;
	
	/**
	 * Cancelled and cleared in onStop so a background pass cannot outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private int displayRotation = -1;
	/**
	 * One Toast reused by showNotice, so a new notice replaces the shown text instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from StationNames.getDefaultIndex, and the
	 * share actions pass it to StationNames.getName for their fallback text.
	 */
	int defaultColor = -1;
	
	private static String convertTime(int ms)
	{
		// Formats a millisecond position for the time view; callers use the literal "0:00" instead
		// when the position is -1.
		return TimeFormatter.format(ms);
	}
	
	private void savePlaylist()
	{
		// The intent carries only the action and file name, so the playlist itself is handed over
		// through the manager's static current-playlist slot just before the service starts.
		Intent intent = new Intent("com.melvilia.dupahit.Radio81540.PlaylistManager.action.SAVE", null, this, Radio81540_PlaylistManager.class);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81540_playlist.json");
		Radio81540_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMillis is passed on as
	 * the MAX_AGE_MILLISECS extra, and callers use 86400000 (24 hours) or 0.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.melvilia.dupahit.Radio81540.PlaylistManager.action.LOAD", null, this, Radio81540_PlaylistManager.class);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81540_playlist.json");
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void updatePlaybackUi()
	{
		// Does nothing unless the service is playing this screen's playlist, so another screen's
		// playback never overwrites these controls.
		if ((audioService == null) || (isPlayingThisPlaylist() == false))
		{
			return;
		}
		
		if (audioService.hasTrack() == false)
		{
			setCurrentTimeText("0:00");
		}
		else
		{
			// The title is re-read only while the cached view is null, which is the case after
			// playTrackAt and onStop clear it, so a new track's text shows up once.
			if (trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}
			
			int pos = audioService.getPosition();
			// getPosition returns -1 when there is no usable position; that case shows "0:00"
			// rather than a formatted negative time.
			setCurrentTimeText((pos != -1) ? convertTime(pos) : "0:00");
			
			// Starts the once-per-second progressUpdater loop, which keeps reposting itself only
			// while playback continues.
			if (audioService.isPlaying() && (timeCurrentView != null))
			{
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		}
		
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// False when either side is missing; matches decides whether the service's playlist counts
		// as this one.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}
	
	private void setTrackTitle(String text)
	{
		statusText = text;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * c == -1 asks for the toolbar theme's text color; if the theme attribute resolves to 0,
	 * toolbarColorA keeps its previous value. The accent in toolbarColorB is then derived from
	 * toolbarColorA, and the three buttons and two texts are tinted with toolbarColorA.
	 */
	private void applyToolbarColor(int c)
	{
		if (c == -1)
		{
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				c = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarColorA = c;
			}
		}
		else
		{
			toolbarColorA = c;
		}
		
		toolbarColorB = toolbarColorA;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			toolbarColorB = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColorA);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			// SRC_IN replaces the icon's own colors with the tint while keeping its shape.
			imageView.setColorFilter(toolbarColorA, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarColorA, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(toolbarColorA);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarColorA);
		}
		
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarColorA, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// Playback of some other playlist is shown as not playing, so the play button stays
		// visible and pressing it moves the service to this list.
		playing = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}
	
	private void stopBlinking()
	{
		// blinker may have left the view INVISIBLE mid-cycle, so it is forced visible after
		// stopping.
		if ((blinker != null) && (timeCurrentView != null))
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Seeks the bar lazily like the other views, then zeroes both the bar and the time text.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private ServiceConnection streamServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder)
		{
			// The binder exposes the service through serviceRef; the result is null-checked before
			// the playlist hand-off below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			updatePlaybackUi();
			// Reopening the screen while this playlist is paused resumes the blinking time
			// display.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}
			
			// Only acts when both sides exist; the two branches below differ in whose playlist
			// object survives.
			if ((playlist != null) && (audioService != null))
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// The audio service has no playlist. Pass our playlist to the audio service.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// Adopts the service's instance so the screen and the service share one
					// object, including current index and player state, and points the adapter at
					// it.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					
					final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// This callback and refreshAdapter both consume the auto-play request. Whichever
				// first sees both a playlist and a connected service acts on it, then clears
				// autoPlayTrack and autoPlayPending so the other does nothing. Both play only when
				// the service is stopped, or paused on another playlist.
				boolean startPlayback = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit AutoPlayTrack extra wins over the default first-track play; the
				// early return skips that branch. Example: launched with AutoPlayTrack=2 and the
				// service stopped, track 2 starts and track 0 is not played.
				if (autoPlayTrack >= 0)
				{
					if (startPlayback) playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					if (startPlayback) playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName comp)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder)
		{
			// Besides storing the service, the callback selects the shared cache file first and
			// only then hands over this screen's own cache file name, so the second call works
			// against the file selected by the first.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio81540_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName comp)
		{
			// The stored audioCacheService reference is left in place; only the bound flag and the
			// tracker are cleared.
			cacheBound = false;
			streamStatusTracker = null;
		}
	};
	
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				// Starting from blinkState false, successive ticks give INVISIBLE, VISIBLE,
				// INVISIBLE, and so on.
				final int visibility = blinkState ? View.VISIBLE : View.INVISIBLE;
				timeCurrentView.setVisibility(visibility);
				blinkState = !blinkState;
			}
		}
	});
	
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Without a service there is nothing to read, and the loop ends because it does not
			// repost.
			if (audioService == null)
			{
				return;
			}
			
			int pos;
			// With a seek bar both the bar and the text follow the position; without one only the
			// text does.
			if (seekBar != null)
			{
				pos = audioService.getPosition();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(convertTime(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				// Reposting only while playing makes the loop stop on pause or stop;
				// updatePlaybackUi or a Playing broadcast starts it again.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				pos = audioService.getPosition();
				if (pos != -1)
				{
					setCurrentTimeText(convertTime(pos));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Builds "title (artist, album, year)" keeping only the non-empty parts, appends the uri for
	 * web links, and falls back to the bare uri when there is no title. Example: title "Song",
	 * artist "A", no album, year "1999" gives "Song (A, 1999)". The result is always wrapped in
	 * the listening_to string, even when the built part is empty.
	 */
	private String buildNowPlayingText(AudioItem ai)
	{
		String msgPlayingText = "";
		if (ai != null)
		{
			String trackTitle = ai.title;
			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				final String artist = ai.artist;
				final String album = ai.album;
				final String year = ai.year;
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " " + "(";
					if (hasArtist)
					{
						trackTitle += artist;
						if (hasAlbum)
						{
							trackTitle += ", " + album;
						}
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							trackTitle += album;
							if (hasYear)
							{
								trackTitle += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								trackTitle += year;
							}
						}
					}
					trackTitle += ")";
				}
				if (ai.isWebLink() == true)
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += ai.uri;
				}
				msgPlayingText = trackTitle;
			}
			else
			{
				String fullName = ai.uri;
				if ((fullName != null) && (fullName.length() > 0))
				{
					msgPlayingText = ai.uri;
				}
			}
		}
		return getString(R.string.listening_to, msgPlayingText);
	}
	
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, such as a row without a position, are ignored.
		if (index < 0)
		{
			return;
		}
		
		playTrackAt(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
	 * item id carries the list position, which onContextItemSelected reads back through getItemId.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem ai = playlist.getItem(position);
			if (ai != null)
			{
				menu.setHeaderTitle(ai.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a telephony radio, matching the check setRingtone
			// makes again.
			if (ringtoneMenuEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			// The index is moved before any other check, so the list highlights the row even when
			// the method returns early below.
			playlist.setCurrentIndex(index);
		}
		
		final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem ai = null;
		if (adapter != null)
		{
			ai = (AudioItem) adapter.getItem(index);
		}
		// The item is looked up through the adapter; without an item or a connected service
		// nothing is played.
		if ((ai == null) || (audioService == null))
		{
			return;
		}
		
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);
		
		// startService keeps the service running with the play action and TRACK_INDEX, independent
		// of the binding.
		final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", index);
		startService(intent);
		
		// Clearing the cached view makes updatePlaybackUi look the title up again for the new
		// track.
		trackTitleView = null;
		
		// When not bound yet, the bind is requested and the UI refresh is left to
		// onServiceConnected.
		if (!serviceBound)
		{
			bindRequested = true;
			bindService(intent, streamServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updatePlaybackUi();
	}
	
	/**
	 * Maps the three RingtoneManager types to display names; any other value throws, and every
	 * caller in this class passes one of the three constants.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}
	
	/**
	 * Checks run in order: external storage, playlist, item at the position, live stream, then
	 * telephony for the ringtone type alone. Only when all pass is the item, its playlist folder
	 * and the type sent to SetRingtoneService, whose result broadcasts go to SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int type)
	{
		if (isExternalStorageMounted() == false)
		{
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		
		final Playlist pl = playlist;
		if (pl == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem ai = null;
		if (pl.isValidIndex(position) == true)
		{
			ai = pl.getItem(position);
		}
		if (ai == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (ai.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if ((hasPhoneService() == false) && (type == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", ai);
		intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", pl.folder);
		intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	
	private static boolean isExternalStorageMounted()
	{
		// Only the fully mounted state counts; read-only or absent storage fails the check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
		// Wi-Fi-only device, gives false.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			int pt = tm.getPhoneType();
			if (pt == TelephonyManager.PHONE_TYPE_NONE)
			{
				return false;
			}
		}
		return true;
	}
	
	private boolean canWriteSettings()
	{
		// The WRITE_SETTINGS grant is checked only from Android 6.0 (API 23) on; earlier versions
		// have no runtime check, so true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private boolean isCachedFilePresent(String fileName)
	{
		// False without a cache service or with an empty name; otherwise checks the file at the
		// path the cache service maps the name to.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}
	
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		// Stored first so onActivityResult can continue with the same type and list position after
		// the system settings screen returns.
		pendingRequestCode = requestCode;
		pendingPermissionCode = position;
		
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				// showConfirmDialog attaches this same listener to both buttons, so the button id
				// decides between continuing and dropping the request.
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.melvilia.dupahit"));
						// Request code 50 is what onActivityResult matches to continue into the
						// storage-permission step.
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
						break;
					}
				}
			}
		};
		
		// Back or touch-outside also drops the pending request.
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}
	
	/**
	 * Second step after write-settings: requestCode is the ringtone type 1..3 and doubles as the
	 * permission request code, so onRequestPermissionsResult maps the grant back to the type, with
	 * the list position taken from pendingPermissionCode.
	 */
	private void requestRingtonePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPermissionCode = position;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When no rationale is needed the system prompt is shown directly; otherwise the
			// rationale dialog comes first and its OK button issues the same request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false)
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
			else
			{
				final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads the field rather than the parameter because the click
								// arrives later; both hold the same value at that time unless
								// another request replaced it.
								ActivityCompat.requestPermissions(Radio81540.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
								break;
							}
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			}
		}
		else
		{
			// Permission already granted: the action runs at once and the pending state is
			// cleared, since no callback will follow.
			switch (requestCode)
			{
				case 1:
				{
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}
			pendingRequestCode = -1;
			pendingPermissionCode = -1;
		}
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener backs OK and Cancel, so listeners must switch on the button id they
		// receive.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}
	
	private void showNotice(String msg)
	{
		// Null or empty messages are ignored.
		if ((msg != null) && (msg.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which may be a
	 * different object, then stores the mode name under PLAYLIST_MODE. getPlaylistMode reads the
	 * playlist first, so the stored value matters only through code that reads this preference.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		final SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the value is on disk before the notice appears.
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0))
		{
			showNotice(msg);
		}
	}
	
	/**
	 * Same pattern as setPlaylistMode: service first, then this playlist, then the REPEAT_MODE
	 * preference, then the optional notice.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		final SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0))
		{
			showNotice(msg);
		}
	}
	
	// Moves the service to the given playlist, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist pl)
	{
		if ((audioService == null) || (pl == null))
		{
			return;
		}
		// With no service playlist the remapping is skipped and pl is simply handed to the service
		// below.
		final Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			// A service playlist unrelated to both the current and the new list is left alone; the
			// service keeps playing what it has.
			if (servicePlaylist.isEqualTo(playlist) == false)
			{
				if (servicePlaylist.matches(pl) == false)
				{
					return;
				}
				
				int index = servicePlaylist.getCurrentIndex();
				// If the service's current index no longer points at the same item in pl, the item
				// is looked up by identity, then by uri. Example: the service plays X at index 3;
				// in the reloaded list X sits at 5, so indexOf gives 5 and pl's current index
				// becomes 5.
				if ((index == -1) || (AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem()) == false))
				{
					final AudioItem ai = audioService.getCurrentItem();
					if (ai != null)
					{
						index = pl.indexOf(ai);
						if (index == -1)
						{
							index = pl.indexOfUri(ai.uri);
						}
					}
					else
					{
						index = -1;
					}
				}
				if (pl.isValidIndex(index) == true)
				{
					pl.setCurrentIndex(index);
				}
			}
			// Copies the service's playback state so the list can show it on the new rows.
			pl.playerState = audioService.getState();
		}
		audioService.setPlaylist(pl);
		audioService.playerType = 3;
	}
	
	/**
	 * Handles the manager's replies; each branch that adopts a new playlist re-links it with the
	 * service and the adapter.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.melvilia.dupahit.Radio81540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it describes whether the service was on
				// the old list or had none.
				boolean playlistIsPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist) == true)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the assignment below, so the new playlist keeps the old playlist's
				// shuffle mode while repeat mode is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist pl = Radio81540_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					// May also consume a pending auto-play now that a playlist exists.
					refreshAdapter();
					
					// Writes the loaded list back through the manager right after adopting it.
					savePlaylist();
					
					if (playlistIsPlaying == true)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.melvilia.dupahit.Radio81540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list (for example, too old for the max age), so a full expansion
				// from resources is requested.
				expandPlaylist();
			}
			else if ("com.melvilia.dupahit.Radio81540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistIsPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist) == true)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist pl = Radio81540_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					
					if (playlistIsPlaying == true)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Ends the refresh indicator whether or not a playlist came back.
				hideRefreshMenu();
			}
			else if ("com.melvilia.dupahit.Radio81540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.melvilia.dupahit.Radio81540.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
				if (msg != null)
				{
					// The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING needs
					// handling here, to stop the refresh indicator.
					final PlaylistStatus err = PlaylistStatus.valueOf(msg);
					switch (err)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshMenu();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	private SharedPreferences getPreferences2()
	{
		// Mode preferences live in this named file, apart from the per-activity preferences used
		// for the list position.
		return getSharedPreferences("com.melvilia.dupahit.AudioActivity", 0);
	}
	
	/**
	 * Prefers this playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private void hideRefreshMenu()
	{
		// Collapses the refresh item's action view and drops any deferred request, so a late
		// onCreateOptionsMenu does not re-expand it.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	private void showRefreshMenu()
	{
		// Before the menu exists the request is deferred through startProgressWhenReady.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * True on a fresh launch not opened from a notification; the first of onServiceConnected and
	 * refreshAdapter that sees both a playlist and a service consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Creates the adapter on the first call, with this activity as both click and context-menu
	 * listener, or swaps in the current playlist afterwards, then restores the saved scroll
	 * position.
	 */
	private void refreshAdapter()
	{
		if (playlistView == null)
		{
			return;
		}
		
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81540));
		}
		else
		{
			final PlaylistAdapter pa = (PlaylistAdapter) adapter;
			if (pa != null)
			{
				pa.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		// The auto-play handling below needs both a playlist and a connected service; whichever of
		// this method and onServiceConnected sees both first consumes the request.
		if (playlist == null)
		{
			return;
		}
		
		if (audioService == null)
		{
			return;
		}
		
		if (autoPlayTrack >= 0)
		{
			boolean sameTrack = playlist.matches(audioService.getPlaylist());
			// Plays only if the service is stopped, or paused on a different playlist, so resuming
			// or playing this list is never interrupted.
			if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (!sameTrack)))
			{
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (autoPlayPending)
		{
			boolean sameTrack = playlist.matches(audioService.getPlaylist());
			if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (!sameTrack)))
			{
				playTrackAt(0);
			}
		}
		else
		{
			// No request pending: return without touching the flags.
			return;
		}
		autoPlayPending = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio81540_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// All three buttons route to onClick, which branches on the view id.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		// Resolved once; a value already set is not looked up again.
		if (defaultColor == -1)
		{
			defaultColor = StationNames.getDefaultIndex(this);
		}
		
		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			// A saved fetch item means a track-info request was in flight, which also marks the
			// screen as busy with track info when choosing the playlist load age.
			gettingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LastBad7Html);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfo);
			if (trackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
			trackInfoYear = savedInstanceState.getString(TrackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
			statusText = savedInstanceState.getString(StatusText);
			// Restores the title text without waiting for a service broadcast.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReady);
			needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
		}
		else
		{
			gettingTrackInfo = false;
		}
		
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// -1 means no specific track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		// Rotation (saved state present) or a launch from the notification must not start playback
		// again.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		
		// While the manager is already loading or expanding, its broadcast will deliver the list,
		// so no new request is made.
		if (!Radio81540_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio81540_track_types, R.array.Radio81540_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Accepts a saved list up to 24 hours old, but requires a fresh one (age 0) while
				// track info is shown or being fetched.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable lists are built synchronously from the resource arrays and shown
				// at once.
				final Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.name = "Radio81540/radio_playlist_0";
				final Playlist.PlaylistBuilder builder = pb.fromResources(this, R.array.Radio81540_track_files, R.array.Radio81540_track_titles, R.array.Radio81540_track_descriptions, R.array.Radio81540_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start the expandable flag is recomputed; after rotation it came from the
			// saved state.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio81540_track_types, R.array.Radio81540_track_files);
			}
			if (Radio81540_PlaylistManager.isExpanding(this))
			{
				showRefreshMenu();
			}
		}
		
		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
		// screen.
		setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 selects the toolbar theme's color until onToolbarSwatchReady supplies a real one.
		applyToolbarColor(-1);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// Binds once per start; onStop resets both flags so the next onStart binds again.
		if ((!serviceBound) && (!bindRequested))
		{
			bindRequested = true;
			final Intent intent = new Intent("com.melvilia.dupahit.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
			bindService(intent, streamServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register for the particular broadcast events
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
			filter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
			filter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
			filter.addAction("com.melvilia.dupahit.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melvilia.dupahit.Radio81540.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melvilia.dupahit.Radio81540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melvilia.dupahit.Radio81540.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melvilia.dupahit.Radio81540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melvilia.dupahit.Radio81540.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// With the service still bound from earlier, this brings the controls up to date without
		// waiting for a broadcast.
		updatePlaybackUi();
	}
	
	private Playlist playlist;
	
	/**
	 * Seeds the manager with an empty playlist carrying this screen's name and modes, then sends
	 * the resource ids of the files, titles, descriptions and types so the service builds the full
	 * list and saves it afterwards. The reply is PLAYLIST_EXPANDED or ERROR, and the refresh
	 * indicator shows until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.melvilia.dupahit.Radio81540.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81540_PlaylistManager.class);
		
		final Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.name = "Radio81540/radio_playlist_0";
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getPlaylistMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.ownerClassName = getClass().getName();
		
		Radio81540_PlaylistManager.setCurrentPlaylist(pb.build());
		
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81540_track_files);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81540_track_titles);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81540_track_descriptions);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81540_track_types);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81540_playlist.json");
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshMenu();
	}
	
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 when no row is fully visible, such as an empty list, so 0 is stored instead.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					
					// Player state and current track are stored with the scroll position;
					// restoreListPosition reads back only listIndex.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Scrolls to the stored row, or to 0 when nothing was saved.
	 */
	private void restoreListPosition()
	{
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}
	
	private int autoPlayTrack = -1;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the write-settings screen started by requestWriteSettingsPermission. Example: "set
		// as alarm" on row 4 stores (3, 4); if the grant is present on return,
		// requestRingtonePermission(3, 4) runs next, otherwise the request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingPermissionCode != -1))
				{
					requestRingtonePermission(pendingRequestCode, pendingPermissionCode);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Pressing play always moves the service to this screen's playlist, starting at
				// its current index or at 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this list the service advances; otherwise only the local
			// index moves and the list is redrawn so the highlight follows.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode resolves.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
			// as OFF.
			Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int menuItemIndex = item.getItemId();
		// The item id is the list position set in onCreateItemContextMenu; -1 marks an item that
		// is not a row action.
		if (menuItemIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		final int groupId = item.getGroupId();
		if (groupId == 6)
		{
			// Track info
			if (playlist != null)
			{
				final AudioItem ai = playlist.getItem(menuItemIndex);
				if (ai != null)
				{
					trackInfoItem = ai;
					// Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
					// trackInfoItem.
					showDialog(3);
				}
			}
			return true;
		}
		
		switch (groupId)
		{
			case 1:
			{
				// Ringtone, notification and alarm share one flow: write-settings first if
				// missing, then the storage permission, then setRingtone.
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(1, menuItemIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, menuItemIndex);
					}
				}
				break;
			}
			case 2:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, menuItemIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, menuItemIndex);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, menuItemIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, menuItemIndex);
					}
				}
				break;
			}
			case 4:
			{
				if (shareMenuEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						final AudioItem ai = playlist.getItem(menuItemIndex);
						if (ai != null)
						{
							String msgText = buildNowPlayingText(ai);
							// Falls back to naming the station when the built text is empty.
							if (msgText.length() == 0)
							{
								msgText = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msgText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 11:
			{
				// Download the track, then play it.
				final Playlist pl = playlist;
				if (pl == null)
				{
					break;
				}
				final AudioItem ai = pl.getItem(menuItemIndex);
				if ((ai == null) || (ai.isDownloadable() == false) || ai.type.isLiveStream())
				{
					break;
				}
				
				// Each PendingIntent gets its own request code because PendingIntents with equal
				// intents and the same code are reused with their old extras, which would play the
				// wrong track.
				final int requestCode = RequestCodes.next();
				final Playlist fromPlaylist = playlist;
				final String title = ai.title;
				
				final Intent onSuccess = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this, AudioService.class);
				onSuccess.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", menuItemIndex);
				onSuccess.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
				if (fromPlaylist != null)
				{
					onSuccess.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", fromPlaylist.id);
				}
				onSuccess.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", Radio81540_PlaylistManager.getPrefix());
				if ((title != null) && (!title.isEmpty()))
				{
					onSuccess.putExtra("com.melvilia.dupahit.extra.TITLE", title);
				}
				
				final Intent loadIntent = Radio81540_PlaylistManager.createLoadIntent(this, "Radio81540_playlist.json");
				// Carries a second pending intent that reloads the saved playlist file, so
				// playback after the download can find the list.
				onSuccess.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				
				PendingIntent onSuccessListener = PendingIntent.getService(this, requestCode, onSuccess, 0);
				if (onSuccessListener == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}
				// Queues through the bound cache service when present, otherwise asks the cache
				// service by intent with the autoplay flag and callback.
				if (audioCacheService != null)
				{
					audioCacheService.queueDownload(ai.uri, false, true, onSuccessListener);
				}
				else
				{
					final Intent downloadIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", ai.uri);
					downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", onSuccessListener);
					startService(downloadIntent);
				}
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 12:
			{
				// Download the track.
				final Playlist pl = playlist;
				if (pl == null)
				{
					break;
				}
				final AudioItem ai = pl.getItem(menuItemIndex);
				if ((ai == null) || (ai.isDownloadable() == false) || ai.type.isLiveStream())
				{
					break;
				}
				// The bound service starts the download directly; without it the same request goes
				// by intent with autoplay off.
				if (audioCacheService == null)
				{
					final Intent downloadIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", ai.uri);
					downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				else
				{
					audioCacheService.startDownload(ai.uri);
				}
				break;
			}
			case 13:
			{
				final Playlist pl = playlist;
				// Cancelling works only through a bound cache service.
				if ((pl == null) || (audioCacheService == null))
				{
					break;
				}
				final AudioItem ai = pl.getItem(menuItemIndex);
				if (ai != null)
				{
					audioCacheService.cancelDownload(ai.uri);
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrackAt(menuItemIndex);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pauses only when the row is the current track of this playlist in the service;
				// other rows are ignored.
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17:
			{
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					// For the row now playing, playback stops before its saved progress is zeroed;
					// for any other row only the progress is reset, and only when the cache
					// service is bound.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(menuItemIndex), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(menuItemIndex), 0);
						changed = true;
					}
					// Redraws the list so the reset progress shows on the row.
					if (changed)
					{
						final RecyclerView.Adapter pa = playlistView.getAdapter();
						if (pa != null)
						{
							pa.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				// Delete the cached copy of the track.
				final Playlist pl = playlist;
				if (pl == null)
				{
					break;
				}
				final AudioItem ai = pl.getItem(menuItemIndex);
				if (ai == null)
				{
					break;
				}
				if (audioCacheService == null)
				{
					final Intent deleteIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", ai.uri);
					startService(deleteIntent);
				}
				else
				{
					audioCacheService.deleteCachedFile(ai.uri);
				}
				break;
			}
			default:
			{
				// Unknown groups fall back to the base class; every handled group ends at the
				// shared return true below.
				return super.onContextItemSelected(item);
			}
		}
		
		return true;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			// Broadcasts about another playlist are ignored, so this screen reflects only its own
			// playback.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
				intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
				// The STATE extra is a PlaybackState name, parsed back into the enum.
				final AudioService.PlaybackState pb = AudioService.PlaybackState.valueOf(state);
				switch (pb)
				{
					case Preparing:
					{
						// Preparing: shows the new title, switches to the pause button and zeroes
						// the progress before audio starts.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						
						break;
					}
					case Stopped:
					{
						resetProgress();
						
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// Clears the title on stop unless it already shows the no_track text.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						
						break;
					}
					case Playing:
					{
						// Restarts the progress loop and refreshes title and time.
						updatePlaybackUi();
						
						updatePlayPauseButtons(true);
						stopBlinking();
						
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						// Paused: shows play and blinks the frozen time.
						startBlinking();
						
						break;
					}
					default:
					{
						break;
					}
				}
				
				// Every state change also redraws the rows, which show the playback state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// SEEK_POSITION falls back to 0 when absent, so the display shows 0:00.
					int pos = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(convertTime(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
					setCurrentTimeText(convertTime(pos));
				}
			}
			else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String msg = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped, a new text is blanked unless the
				// title currently shows no_track or nothing has been set.
				if ((msg == null) || (msg.length() == 0))
				{
					msg = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						msg = "";
					}
				}
				
				setTrackTitle(msg);
			}
			else if ("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("com.melvilia.dupahit.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}
	
	/**
	 * Root of the inflated track-info layout; onCreateDialog creates it and onPrepareDialog fills
	 * it.
	 */
	private View trackInfoView;
	/**
	 * True while the track-info dialog (id 2) is up; its OK and cancel handlers clear it, and it
	 * is saved across rotation.
	 */
	boolean showingTrackInfo;
	
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	
	/**
	 * Bundle keys; onSaveInstanceState and onCreate must use the same names.
	 */
	private static final String ShowingTrackInfo = "ShowingTrackInfo";
	private static final String LastBad7Html = "LastBad7Html";
	private static final String TrackInfoTitle = "TrackInfoTitle";
	private static final String TrackInfoArtist = "TrackInfoArtist";
	private static final String TrackInfoAlbum = "TrackInfoAlbum";
	private static final String TrackInfoYear = "TrackInfoYear";
	private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String TrackInfoDescription = "TrackInfoDescription";
	private static final String TrackInfoScrollY = "TrackInfoScrollY";
	private static final String GettingTrackInfo = "GettingTrackInfo";
	private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
	private static final String NeedRefreshAction = "NeedRefreshAction";
	private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
	private static final String StatusText = "StatusText";
	
	private boolean playlistExpandable;
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The fetch item is saved only while a fetch is running; its presence tells onCreate a
		// fetch was in flight.
		if (trackInfoItem != null)
		{
			outState.putParcelable(GettingTrackInfo, trackInfoItem);
		}
		outState.putString(LastBad7Html, lastBadHtml);
		outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
		
		// The scroll offset is captured only while the dialog is shown; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TrackInfoScrollY, trackInfoScrollY);
			}
		}
		outState.putString(TrackInfoTitle, trackInfoTitle);
		outState.putString(TrackInfoAlbum, trackInfoAlbum);
		outState.putString(TrackInfoArtist, trackInfoArtist);
		outState.putString(TrackInfoYear, trackInfoYear);
		outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(TrackInfoDescription, trackInfoDescription);
		outState.putBoolean(StartProgressWhenActionReady, startProgressWhenReady);
		outState.putBoolean(NeedRefreshAction, needRefreshAction);
		outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
		outState.putString(StatusText, statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// True only across a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the ringtone type 1..3 set in requestRingtonePermission, and
		// pendingPermissionCode holds the list position.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		
		// Pending state is cleared after any answer, granted or denied.
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				
			}
			else if ("com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action))
			{
				
			}
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are re-checked when returning to the screen: EXPANDED triggers
		// a new expansion, SAVED a load accepting a list up to 24 hours old.
		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Radio81540_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saving on each pause lets refreshAdapter restore the scroll position after any reload.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			// Skips the save while the manager is already saving or expanding.
			if (Radio81540_PlaylistManager.isSavingOrExpanding(this) == false)
			{
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding resets both flags so onStart binds again.
		if (serviceBound)
		{
			unbindService(streamServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// Unregister for broadcasts
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropping cached views forces fresh lookups after the screen returns.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshMenu();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels any metadata fetch and drops the service reference before the activity goes
		// away.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no background color; the text color goes to applyToolbarColor, where -1 selects
		// the theme's color.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	private TextView trackTitleView;
	private TextView timeCurrentView;
	
	private SeekBar seekBar;
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2:
			{
				// Fills only while the dialog is meant to be shown and its view exists.
				if (!showingTrackInfo || (trackInfoView == null))
				{
					break;
				}
				
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					String msg = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(msg);
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, station status, description) shows heading,
				// divider and text only when its value is non-empty, and hides all three
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
					}
					else
					{
						// Without a description view there is nothing to scroll, so the scroll
						// restore is skipped.
						break;
					}
					
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll runs after layout; scrolling before layout would
						// have no content height to move through.
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				
				break;
			}
			case 3:
			{
				final AudioItem item = trackInfoItem;
				// No item to describe: the dialog is not fed and a runnable is posted instead.
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Radio81540$18(this));
					}
					break;
				}
				
				if (item.type.isLiveStream())
				{
					// Station metadata is fetched only when the uri differs from lastBadHtml; a
					// matching uri shows the dialog at once with empty station info.
					if (hasNewBadHtml(item.uri))
					{
						trackInfoItem = item;
						final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Radio81540$15(this, item));
						metadataTask = streamMetadataTask;
						streamMetadataTask.execute(new String[] { item.uri });
						
						break;
					}
					
					showTrackInfo(item, StationInfo.empty());
					break;
				}
				
				trackInfoItem = item;
				
				final TrackInfoListener listener = new Radio81540$16(this, item);
				
				if (item.isAsset())
				{
					final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					metadataTask = assetInfoTask;
					try
					{
						String fullName = item.uri;
						// Asset paths are taken relative to the playlist folder. Example: folder
						// "audio" and uri "a.mp3" open "audio/a.mp3"; an empty folder leaves the
						// uri as is.
						String dirName = playlist != null ? playlist.folder : null;
						if ((dirName != null) && !"".equals(dirName))
						{
							fullName = dirName + "/" + fullName;
						}
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullName) });
					}
					catch (IOException e)
					{
						// Opening the asset failed: the fetch state is cleared and a runnable is
						// posted with the item.
						e.printStackTrace();
						metadataTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Radio81540$17(this, item));
						}
					}
					break;
				}
				
				// Any other item is read as a stream from its uri.
				final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
				metadataTask = streamInfoTask;
				streamInfoTask.execute(new String[] { item.uri });
				
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog can fill the same views each time the
				// dialog is shown.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						// Clearing the flag on OK or cancel stops a rotation from reopening the
						// dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3:
			{
				ProgressDialog tempProgressDialog = new ProgressDialog(this);
				dialog = tempProgressDialog;
				tempProgressDialog.setMessage(getString(R.string.getting_track_info));
				tempProgressDialog.setIndeterminate(true);
				tempProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress stops the fetch and removes dialog 3, so the
						// next request builds it again.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * Receives fetched station or track info and switches to the UI thread through handler, which
	 * is created on the main thread with the activity. Clears the fetch state first, removes the
	 * progress dialog, fills the trackInfo fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StationInfo info)
	{
		metadataTask = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					
					// Compared by identity: only the shared empty instance counts as no station
					// info.
					if ((info != null) && (info != StationInfo.empty()))
					{
						String sep = System.getProperty("line.separator");
						
						if (info.getSongTitle().length() > 0)
						{
							// The song title goes below the track title, separated by one blank
							// line.
							trackInfoTitle = item.title + sep + sep + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						trackInfoShoutcast = "";
						
						// Status 0 reads as offline and any other value as online; listener
						// counts, peak, maximum and bitrate follow, one per line.
						trackInfoShoutcast += info.status == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
						trackInfoShoutcast += sep;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += sep;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += sep;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += sep;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Station info has no artist, album or year, so those sections are hidden by
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);
					
					hasNewBadHtml(item.uri);
				}
			});
		}
	}
	
	private boolean hasNewBadHtml(String html)
	{
		// Null gives false; otherwise true whenever the uri differs from lastBadHtml.
		return (html != null && (!html.equals(lastBadHtml)));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu m)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, m);
		
		// Share is shown as an always-visible action with its icon, or removed entirely.
		if (showShareAsAction == true)
		{
			MenuItem mi = m.findItem(R.id.share);
			if (mi != null)
			{
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (mi != null)
			{
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			m.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable playlists, and a deferred request from before
		// the menu existed is replayed here.
		if (needRefreshAction)
		{
			refreshMenuItem = m.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshMenu();
			}
		}
		else
		{
			refreshMenuItem = null;
			m.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, m, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.RepeatMode rp = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode sh = Playlist.ShuffleMode.SEQUENTIAL;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
			{
				rp = Playlist.RepeatMode.OFF;
				if (playlist != null)
				{
					setRepeatMode(rp, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				rp = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null)
				{
					setRepeatMode(rp, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				rp = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null)
				{
					setRepeatMode(rp, null);
					handled = true;
				}
				break;
			}
			// Shuffle items apply the mode but leave handled false, so the base class also sees
			// them.
			case R.id.shuffle_mode_off:
			{
				sh = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(sh, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				sh = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(sh, null);
				break;
			}
			case R.id.refresh:
			{
				handled = true;
				
				// The scroll position is saved first so refreshAdapter can return the list to it
				// after the expanded data arrives.
				saveListPosition();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share:
			{
				String msgText = "";
				
				// Prefers the service's now-playing text, appending the uri for web links; without
				// a track it builds the text from this playlist's current item, and finally falls
				// back to the station name.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String name = audioService.getNowPlayingText();
					if ((name != null) && (name.length() > 0) && (!name.equals(getString(R.string.no_track))))
					{
						msgText = getString(R.string.listening_to, name);
					}
					AudioItem ai = audioService.getCurrentItem();
					if ((ai != null) && (ai.isWebLink() == true))
					{
						if (msgText.length() > 0)
						{
							msgText += " ";
						}
						msgText += ai.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						msgText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				
				if (msgText.length() == 0)
				{
					msgText = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msgText);
				startActivity(intent);
				
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Background pass that reconciles cache entries of this playlist with the files on disk and
	 * with what the service is playing. activity is read without a check, so it must be set before
	 * execute. The result is a Boolean telling onPostExecute whether to redraw the list.
	 */
	final class CacheSyncTask
		extends
			AsyncTask<Object, Object, Object>
	{
		Radio81540 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			final Playlist pl = activity.playlist;
			boolean cacheChanged = false;
			// Without a playlist or a bound cache service there is nothing to check, and false is
			// returned.
			if ((pl == null) || (activity.audioCacheService == null))
			{
				return cacheChanged;
			}
			
			final boolean isConnected = NetworkUtils.isCacheAvailable();
			final boolean isOnWifi = NetworkUtils.isDownloadAllowed();
			
			if (activity.audioService != null)
			{
				final boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
				// The placeholder for a foreign playlist is never decisive: both uses of isCurrent
				// below also test playlistIsPlaying.
				final AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
				final int count = activity.playlist.size();
				
				// Checks isCancelled on each item so the cancel from onStop ends the pass early.
				for (int i = 0; (i < count) && (isCancelled() == false); ++i)
				{
					AudioItem ai = activity.playlist.getItem(i);
					if (ai == null)
					{
						continue;
					}
					
					String fn = ai.uri;
					final boolean isCurrent = ai.isSameAs(currentItem);
					
					if (activity.audioCacheService.hasCacheEntry(fn) == true)
					{
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(fn);
						
						if (cacheItem.downloaded == true)
						{
							// A downloaded flag is kept only when connected and the file is
							// present; otherwise the flag is cleared.
							if ((isConnected && activity.isCachedFilePresent(cacheItem.fileName)) == false)
							{
								activity.audioCacheService.setItemDownloaded(fn, false);
								cacheChanged = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							if (isConnected && activity.isCachedFilePresent(cacheItem.fileName))
							{
								activity.audioCacheService.setItemDownloaded(fn, true);
							}
							else
							{
								activity.audioCacheService.setItemStatus(fn, CacheItem.CacheState.NONE);
							}
							cacheChanged = true;
						}
						
						CacheItem.CacheState state = cacheItem.state;
						// On Wi-Fi, queued entries start downloading, except live streams and
						// items that are not downloadable.
						if (isOnWifi && (state == CacheItem.CacheState.QUEUED))
						{
							if (ai.isDownloadable() && (!ai.type.isLiveStream()))
							{
								activity.audioCacheService.startDownload(ai.uri);
							}
						}
						else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playlistIsPlaying) || (isCurrent == false)))
						{
							activity.audioCacheService.setItemStatus(fn, CacheItem.CacheState.STOPPED);
							cacheChanged = true;
						}
					}
					
					// The current track gets STREAMING or PLAYING from the service, or PAUSED; a
					// stopped service leaves it unchanged.
					if (playlistIsPlaying && isCurrent)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming() == true)
							{
								activity.audioCacheService.setItemStatus(fn, CacheItem.CacheState.STREAMING);
							}
							else
							{
								activity.audioCacheService.setItemStatus(fn, CacheItem.CacheState.PLAYING);
							}
							cacheChanged = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setItemStatus(fn, CacheItem.CacheState.PAUSED);
							cacheChanged = true;
						}
					}
				}
			}
			else
			{
				final int count = activity.playlist.size();
				for (int i = 0; (i < count) && (isCancelled() == false); ++i)
				{
					AudioItem ai = activity.playlist.getItem(i);
					if (ai == null)
					{
						continue;
					}
					String fn = ai.uri;
					if (activity.audioCacheService.hasCacheEntry(fn) == false)
					{
						continue;
					}
					
					CacheItem cacheItem = activity.audioCacheService.getCacheItem(fn);
					
					if (cacheItem.downloaded == true)
					{
						if (isConnected && activity.isCachedFilePresent(cacheItem.fileName))
						{
							continue;
						}
						activity.audioCacheService.setItemDownloaded(fn, false);
					}
					else
					{
						if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
						{
							continue;
						}
						if (isConnected && activity.isCachedFilePresent(cacheItem.fileName))
						{
							activity.audioCacheService.setItemDownloaded(fn, true);
						}
						else
						{
							activity.audioCacheService.setItemStatus(fn, CacheItem.CacheState.NONE);
						}
					}
					cacheChanged = true;
				}
			}
			return cacheChanged;
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean cacheChanged = (Boolean) result;
			// Redraws only for an uncancelled pass that changed something while the list view
			// still exists.
			if ((isCancelled() != true) && cacheChanged && (activity.playlistView != null))
			{
				final RecyclerView.Adapter pa = activity.playlistView.getAdapter();
				if (pa != null)
				{
					pa.notifyDataSetChanged();
				}
			}
		}
	}
}
