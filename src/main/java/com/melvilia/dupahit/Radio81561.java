/*
 * Shows one radio playlist as a scrolling list with play, pause and stop controls, and drives an
 * AudioService that does the actual playback. The playlist comes from one of two places. Either it
 * is built straight from resource arrays, or Radio81561_PlaylistManager is asked by intent to load
 * or expand it, and the result comes back as a local broadcast that PlaylistManagerReceiver
 * applies to the list and to the service. onStart binds the audio service and registers three
 * broadcast receivers, and onStop unbinds and unregisters them, so service-driven UI updates
 * happen only while the activity is visible. User commands go to the service as started-service
 * intents, while AudioServiceReceiver repaints controls only when the service is playing this
 * activity's playlist. The track context menu adds a track info dialog, sharing, downloads and a
 * permission chain for setting ringtone, notification and alarm sounds.
 */
package com.melvilia.dupahit;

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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
 * Activity to display the playlist as a list.
 */
public class Radio81561 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstLaunch = true;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the "material"
	 * parent can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Replaced in onStart with the value from PodcastPreferences each time the activity becomes
	 * visible.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Filled in by audioServiceConnection once binding completes, and nulled in onDestroy; every
	 * use checks for null because the binding is asynchronous.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when bindService has been called but the connection callback has not arrived, so onStart
	 * and playTrack do not bind twice; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindPending = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheBinding cacheStatusTask;
	private CacheSyncTask cacheSyncTask;
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's description, read from the live view in
	 * onSaveInstanceState and reapplied in onPrepareDialog so a rotation keeps the reading
	 * position.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the contents of the track info dialog (id 2); setTrackInfo fills
	 * them and they are saved and restored through the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; a non-null value
	 * after a restore makes onCreate treat track info as pending.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared by hasNewBadHtml; it is carried across restarts under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True from showTrackInfo until the dialog's OK button or a cancel clears it; onPrepareDialog
	 * fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 until onCreate picks StationNames' default index; the share actions use it to name the
	 * station when there is no track text.
	 */
	int themeId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress should be expanded once the options menu exists, because
	 * showRefreshItem can run before onCreateOptionsMenu has produced refreshMenuItem.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True when the playlist is owned by Radio81561_PlaylistManager rather than built from
	 * resources; it decides whether onStop saves the playlist and whether onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests one automatic start of track 0 on a fresh launch. Whichever of onServiceConnected
	 * or refreshList first sees both a playlist and a bound service consumes it.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	private Playlist playlist;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	/**
	 * Holds the pending request kind (1 ringtone, 2 notification, 3 alarm) across the permission
	 * dialogs and settings screen, and pendingRingtoneType holds the chosen track index; -1 in
	 * both means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;
	private Toast toast = null;
	private int musicControlsColor;
	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	private boolean timeVisible = false;
	/**
	 * Created when the activity object is constructed, so posted runnables run on that thread's
	 * looper; it is used to swap dialogs outside dialog callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; when set it takes precedence
	 * over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Binding callback that shares one playlist instance between the activity and the service,
	 * refreshes the controls and performs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder, so the bound service must return one; the
			// service instance comes from its serviceRef, and the later null checks cover an empty
			// reference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			isRadioMode();
			updatePlaybackUi();
			// A paused service playing this playlist shows the elapsed time blinking, matching
			// what AudioServiceReceiver does on a Paused broadcast.
			if ((audioService != null) && isPlayingThisPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is only adopted when it matches this one, so both
				// sides share current index and state; a different non-empty playlist in the
				// service is left alone, and only an empty service receives this activity's
				// playlist.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCacheEnabled());
				}
				isCacheEnabled();
				// Auto-play must not interrupt other audio. It starts only when the service is
				// stopped, or paused on a different playlist. For example, a service actively
				// playing another station gives isStopped false and isPaused false, so nothing
				// starts.
				boolean startPlayback = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit index wins and both auto-play requests are cleared, so refreshList
				// will not start a second track.
				if (autoPlayTrackIndex >= 0) {
					if (startPlayback) playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (startPlayback) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binding callback for the cache service. On connect it calls switchToFile with
	 * "audio_cache.dat" and mergeAndDeleteCache with this activity's "Radio81561_cache.dat", and
	 * on disconnect it drops the cache status task.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio81561_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStatusTask = null;
			isCacheEnabled();
		}
	};

	// Toggles the current time between visible and invisible while paused.
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	 * Polls the playback position once a second. It reschedules itself only while the service
	 * reports playing, so the loop ends by itself after a pause or stop; a position of -1 is shown
	 * as "0:00".
	 */
	private Runnable updateProgressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio81561.this.updateProgressRunnable, 1000L);
					}
					return;
				}
				// Layouts without a seek bar take this path and update only the time text; the
				// repost then goes through currentTimeView.
				isRadioMode();
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(Radio81561.this.updateProgressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * These fixed switches configure this activity: jukebox off, radio mode on, now-playing text
	 * on, cache off; every call to them returns the same constant.
	 */
	private static boolean isJukeboxEnabled() {
		return false;
	}

	private static boolean isRadioMode() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Every playlist delivered by the playlist manager gets this repeat mode, so repeat never
	 * survives a reload.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Lower-cases the type name, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one item and wraps it in the listening_to string. Metadata goes in
	 * parentheses after the title, comma-separated in the order artist, album, year. For example,
	 * title "Song" with artist "A" and year "1999" gives "Song (A, 1999)", and year alone gives
	 * "Song (1999)". A web link appends its URI after a space. An item with no title falls back to
	 * its URI, and a null item gives an empty description.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				description = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Asks for external storage write access before setting a sound. If access is already granted,
	 * it acts at once and clears the pending state. Otherwise the request code equals requestType,
	 * so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm. When
	 * the platform wants a rationale, a dialog asks first.
	 */
	private void requestWritePermission(int requestType, int trackIndex) {
		pendingPermissionRequest = requestType;
		pendingRingtoneType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface di, int which) {
								// Both buttons share this listener, so only the positive button
								// keeps the pending request alive; cancel, any other button and a
								// dismissal all clear it so a late result is ignored.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingRingtoneType = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request kind doubles as the request code so
										// the result callback can tell the three sound types
										// apart.
										ActivityCompat.requestPermissions(Radio81561.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionRequest);
										return;
									default:
										pendingPermissionRequest = -1;
										pendingRingtoneType = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface di) {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestType);
			return;
		}
		switch (requestType) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Used when the app cannot write system settings. On OK it opens the system screen for
	 * changing this package's write-settings access, with request code 50, and onActivityResult
	 * resumes the chain from the stored pending values.
	 */
	private void requestSettingsPermission(int requestType, int trackIndex) {
		pendingPermissionRequest = requestType;
		pendingRingtoneType = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.melvilia.dupahit"));
								startActivityForResult(intent, 50);
								return;
							}
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons; it tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
	 * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.melvilia.dupahit.Radio81561.PlaylistManager.action.LOAD", null,
				this, Radio81561_PlaylistManager.class);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81561_playlist.json");
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Completes a track info fetch. The in-flight task and item are cleared first, so cancelling
	 * the progress dialog later does nothing. The dialog swap is posted through handler: it
	 * removes progress dialog 3, fills the fields, resets the scroll and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StationInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for a station. When station info is present, the song title goes
	 * under the item title after a blank line. For example, "Radio X" playing "Tune" gives "Radio
	 * X", an empty line, then "Tune". The shoutcast block lists status, listeners, peak, maximum
	 * and bitrate, one per line. Artist, album and year are always emptied, so onPrepareDialog
	 * hides those rows.
	 */
	private void setTrackInfo(AudioItem item, StationInfo info) {
		String shoutcastText;
		// The empty station info is detected by reference to StationInfo.empty(), not by its
		// contents.
		if ((info != null) && (info != StationInfo.empty())) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
	 * may be separate objects. It persists the mode's enum name under PLAYLIST_MODE and shows a
	 * toast only when a message is given, so the menu paths that pass null stay silent.
	 */
	private void setPlayMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes to the service through setRepeatMode and to the local playlist. It is
	 * stored under REPEAT_MODE in the same preferences, and the toast rule matches setPlayMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is visible when both buttons exist. Pause shows only when
	 * playback is on and the service is playing this playlist. The views are looked up again when
	 * the cached references are null.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the path is empty; otherwise it checks the file
	 * at the path the cache service maps the name to.
	 */
	private boolean cachedFileExists(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getCachedFilePath(path)).exists();
	}

	/**
	 * True for any non-null URL other than lastBadHtml; while lastBadHtml is null, every non-null
	 * URL counts as new.
	 */
	private boolean hasNewBadHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service on the track it is
	 * playing. Both callers assign the field playlist to newPlaylist first, so isEqualTo compares
	 * against the new list. A service playlist that does not match the new one is left untouched.
	 * If the service has no playlist, the new one is simply installed.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					int oldTrack = oldPlaylist.getCurrentIndex();
					// The old index is kept only if the new playlist has the service's current
					// item at that same position; otherwise the item is searched by identity, then
					// by URI. For example, if a station is inserted ahead of "Jazz" at index 4,
					// the check fails, indexOf finds 5, and 5 becomes current.
					if ((oldTrack == -1) ||
							!AudioItem.areSame(newPlaylist.getItem(oldTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							oldTrack = newPlaylist.indexOf(currentItem);
							if (oldTrack == -1) {
								oldTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							oldTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(oldTrack)) {
						newPlaylist.setCurrentIndex(oldTrack);
					}
				}
				// Copying the service's state lets the list rows show the right playing or paused
				// marks for the new instance.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast so quick successive messages replace each other instead of queueing; empty
	 * or null text shows nothing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Tints the control icons and the title and time texts. A value of -1 asks for the toolbar
	 * theme's text colour; if the theme attribute resolves to 0, the previous toolbarColor is
	 * kept. The accent colour is then derived from toolbarColor and stored.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				toolbarColor = primaryColor;
			}
		} else {
			toolbarColor = primaryColor;
		}
		toolbarAccentColor = toolbarColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Starts SetRingtoneService for one track after checks in this order: storage mounted,
	 * playlist present, index valid, not a live stream, and telephony present when the target is
	 * the phone ringtone. Each failed check gives its own long toast.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the playlist's current index, then proceeds only if the adapter has an item there and
	 * the service is bound. It gives the service the playlist with auto-start off and sends the
	 * play action with the index. Clearing trackTitleView makes updatePlaybackUi fetch the
	 * now-playing title again.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (((adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// If the service has dropped away, it is bound again with the same intent and the
			// connection callback refreshes the UI; otherwise the UI is refreshed here.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String title) {
		// Kept in statusText so it survives rotation and so the Stopped handling can tell a real
		// title from the no_track text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any type other than ringtone, notification or
	 * alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Starts a rebuild of the playlist from the resource arrays. The manager's current playlist is
	 * first set to one built from name and modes only, then the EXPAND intent carries the four
	 * array ids and asks for a save afterwards. The refresh progress is shown until
	 * PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.melvilia.dupahit.Radio81561.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio81561_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio81561/radio_playlist_32";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio81561_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio81561_track_files);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio81561_track_titles);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio81561_track_descriptions);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio81561_track_types);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81561_playlist.json");
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. It then runs the same auto-play rule as the service connection: an
	 * explicit index first, else track 0 when autoPlayPending is set. Both need a loaded playlist
	 * and a bound service.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio81561));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// With no auto-play pending, it returns here and leaves autoPlayPending false.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// All audio settings for this activity are kept in this one private preferences file.
		return getSharedPreferences("com.melvilia.dupahit.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Takes the first available source: the local playlist, then the service, then SEQUENTIAL.
	 * Because mode starts as null, the branch always runs.
	 */
	private Playlist.ShuffleMode getPlayMode() {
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

	private void restoreListPosition() {
		// The activity's own preferences hold the first visible row saved by saveListState, with 0
		// when nothing was saved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, and the playlist's player state and current index when a
	 * playlist exists. It runs on pause and before a manual refresh, so the list reopens at the
	 * same place.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0
			// so restoring scrolls to the top.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void stopBlinking() {
		if ((blinkRunnable != null) && (currentTimeView != null)) {
			blinkRunnable.stop();
			// The blink can stop while the text is hidden, so it is forced visible here.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service's playlist matches this one; the playback UI and the
		// broadcast handling key off this.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23, WRITE_SETTINGS is granted at install, so the check passes without asking.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony; only a phone type of NONE
		// counts as a device without it.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action if the menu exists; otherwise progressWhenReady makes
	 * onCreateOptionsMenu expand it later.
	 */
	private void showRefreshItem() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		progressWhenReady = startWhenReady;
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkRunnable != null) {
			blinkRunnable.start();
		}
	}

	/**
	 * Refreshes title, time and buttons only when the service is playing this playlist. The title
	 * is fetched only when trackTitleView is null, so playTrack and onStop force a new fetch by
	 * clearing it. Playing starts the one-second polling loop.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(updateProgressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.melvilia.dupahit.Radio81561.PlaylistManager.action.SAVE", null,
				this, Radio81561_PlaylistManager.class);
		intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81561_playlist.json");
		Radio81561_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestSettingsPermission; on
		// success the chain continues to the storage permission with the stored values, otherwise
		// the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
					requestWritePermission(pendingPermissionRequest, pendingRingtoneType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play gives the service this playlist and starts it at the
	 * current index, or 0 without a playlist. Pause and stop send the service's own actions.
	 * Previous and next go to the service only while it plays this playlist; otherwise they only
	 * move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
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

				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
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

				case R.id.indicator_shuffle:
					if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF; with no playlist the
					// current mode counts as OFF, so the first tap selects ONE_TRACK.
					switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Sets up the controls and list and restores saved dialog and menu state. It works out whether
	 * auto-play applies, then gets a playlist either directly from resources or through the
	 * playlist manager, whose broadcast finishes the job.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		ViewStub stub;

		setToolbarTitle(R.string.Radio81561_activity_title);

		stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The radio control layout is inflated into the stub; a null inflation result hides
			// the stub.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = StationNames.getDefaultIndex(this);
		}

		boolean haveTrackInfo = false;
		if (savedInstanceState != null) {
			// A saved progress dialog item also counts as track info in progress, which selects a
			// zero age limit for the playlist load below.
			haveTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = haveTrackInfo;
			// The key must stay identical to the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				haveTrackInfo = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play applies only to a fresh launch; a recreated activity or one opened from the
		// notification leaves the current playback alone.
		autoPlayPending = (((savedInstanceState == null) && !fromNotification));

		// When the manager is idle, a playlist made only of fixed files is built from the resource
		// arrays at once. An expandable one is loaded from the saved JSON with an age limit of
		// 86400000 ms, which is 24 hours, or 0 while track info is being restored. When the
		// manager is busy, the activity waits for its broadcast.
		if (!Radio81561_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio81561_track_types,
					R.array.Radio81561_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio81561/radio_playlist_32";
				builder = builder.fromResources(this, R.array.Radio81561_track_files,
						R.array.Radio81561_track_titles, R.array.Radio81561_track_descriptions,
						R.array.Radio81561_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlayMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			} else {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || haveTrackInfo ? 0L : 86400000L);
			}
		} else {
			// Expandability is worked out again only on a fresh start; after a recreation the
			// saved flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio81561_track_types,
						R.array.Radio81561_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio81561_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current rotation is recorded from the default display.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Dialog 2 shows track info in an inflated layout that onPrepareDialog fills, and both of its
	 * exits clear showingTrackInfo. Dialog 3 is the indeterminate progress shown while the info is
	 * fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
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
						}).create();
				break;
			}

			case 3: {
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and forgets the item, so no
				// info dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share action is pinned to the action bar or removed. The refresh item is kept only when
	 * a refresh is needed, and its progress is expanded if that was requested before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (!needRefreshAction) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Builds the share text from the service's now-playing text plus the current item's URI for
	 * web links. Without a track it falls back to describing the playlist's current item, and
	 * finally to the station name. Shuffle items leave didSomething false, so the superclass also
	 * receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean didSomething = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String listeningTo = "";
				if (audioService != null) {
					if (audioService.hasTrack()) {
						String track = audioService.getNowPlayingText();
						// The no_track placeholder is not shared as if it were a title.
						if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track))) {
							listeningTo = getString(R.string.listening_to, track);
						}
						AudioItem item2 = audioService.getCurrentItem();
						if ((item2 != null) && item2.isWebLink()) {
							if (listeningTo.length() > 0) {
								listeningTo += " ";
							}
							listeningTo += item2.uri;
						}
					} else {
						if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
							listeningTo = describeTrack(playlist.getCurrentItem());
						}
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						listeningTo = describeTrack(playlist.getCurrentItem());
					}
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, StationNames.getName(this, themeId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
				startActivity(sendIntent);
				didSomething = true;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				didSomething = true;
				break;

			case R.id.shuffle_mode_on:
				setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					didSomething = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					didSomething = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					didSomething = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				didSomething = true;
				break;

			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				didSomething = true;
				break;
		}

		return didSomething || super.onOptionsItemSelected(item);
	}

	/**
	 * Fills dialog 2 just before it is shown. Each row (artist, album, year, station details,
	 * description) becomes visible with its heading and divider only when its text is non-empty.
	 * Dialog 3 starts the info fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView;
					View heading;
					View line;
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description text
								// has been laid out; scrolling at once could be clamped to the old
								// content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Starts the info fetch for the item chosen in the context menu. For live streams
				// it uses station metadata, unless the URL equals lastBadHtml, in which case the
				// dialog opens with no station info. For assets it reads the file inside the
				// playlist folder. For anything else it uses StreamInfoTask.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (hasNewBadHtml(item.uri)) {
							trackInfoItem = item;
							StreamMetadataTask metadataTask = new StreamMetadataTask(new Radio81561$15(this, item));
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StationInfo.empty());
						}
					} else {
						trackInfoItem = item;
						TrackInfoListener infoListener = new Radio81561$16(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(infoListener);
							trackInfoTask = assetTask;
							try {
								String url = item.uri;
								// Asset paths are relative to the playlist folder. For example,
								// folder "radio" with uri "a.mp3" opens "radio/a.mp3". A null or
								// empty folder leaves the uri unchanged.
								String baseFolder = playlist != null ? playlist.folder : null;
								if ((baseFolder != null) && !"".equals(baseFolder)) {
									url = baseFolder + "/" + url;
								}
								AssetManager am = getAssets();
								AssetFileDescriptor afd = am.openFd(url);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Radio81561$17(this, item));
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(infoListener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item there is nothing to fetch, so the progress dialog is removed and a
					// toast says so. The removal is posted rather than done inside onPrepareDialog.
					if (handler != null) {
						handler.post(new Radio81561$18(this));
					}
				}
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position and player state are saved whenever the activity leaves the
		// foreground.
		saveListState();
		// This flag is reset here and set again by onRetainCustomNonConfigurationInstance when the
		// pause is part of a configuration change.
		retainedInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio81561_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog texts, flags and status text so onCreate can rebuild them. The dialog's
	 * scroll offset is read from the live view only while the dialog is showing; otherwise the
	 * last saved offset stays unsaved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service with the START action and player type 3 unless a bind is already done or
	 * under way. Each receiver is created and registered only when its field is null, and onStop
	 * unregisters and nulls them, so they are registered once per visible period.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.melvilia.dupahit.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.melvilia.dupahit.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.melvilia.dupahit.Radio81561.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.melvilia.dupahit.Radio81561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.melvilia.dupahit.Radio81561.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.melvilia.dupahit.Radio81561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.melvilia.dupahit.Radio81561.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache sync, unbinds the service and unregisters all three receivers. The title and seek
	 * bar references are dropped so they are looked up again after restart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!(Radio81561_PlaylistManager.isSavingOrExpanding(this))) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			musicControlsColor = primaryColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(musicControlsColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request codes 1, 2 and 3 come from requestWritePermission and pick the sound type. The track
	 * index comes from pendingRingtoneType, and the pending state is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title;
		title = getString(R.string.Radio81561_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The menu item id carries the track index and the group id selects the action: 6 track info,
	 * 1 to 3 sound types, 4 share, then download, playback and cache actions. An id of -1 or an
	 * unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int selectedItem = item.getItemId();
		if (selectedItem == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(selectedItem);
					if (trackItem != null) {
						trackInfoItem = trackItem;
						// The chosen item is stored first because onPrepareDialog for dialog 3
						// reads trackInfoItem to decide what to fetch.
						showDialog(3);
					}
				}
				break;

			case 1:
				// Each sound type is offered only when enabled; if the app may already write
				// system settings, the chain goes straight to storage access.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(1, selectedItem);
					} else {
						requestSettingsPermission(1, selectedItem);
					}
				}
				break;

			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(2, selectedItem);
					} else {
						requestSettingsPermission(2, selectedItem);
					}
				}
				break;

			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(3, selectedItem);
					} else {
						requestSettingsPermission(3, selectedItem);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					intent = null;
					String listeningTo = "";
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(selectedItem);
						if (shareItem != null) {
							listeningTo = describeTrack(shareItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, StationNames.getName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11:
				// Download the track and play it when done
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(selectedItem);
					if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// Two separate request codes from RequestCodes.next() keep the play intent
						// and the playlist load intent as distinct PendingIntents. The play intent
						// names the track, playlist id, manager prefix and title, and it is handed
						// to the cache download so playback can start once the file arrives.
						int requestCode = RequestCodes.next();
						Playlist selectedPlaylist = playlist;
						String selectedTitle = trackItem.title;
						Intent playIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", selectedItem);
						playIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
						if (selectedPlaylist != null) {
							playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID",
									selectedPlaylist.id);
						}
						playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX",
								Radio81561_PlaylistManager.getActionPrefix());
						if ((selectedTitle != null) && !selectedTitle.isEmpty()) {
							playIntent.putExtra("com.melvilia.dupahit.extra.TITLE", selectedTitle);
						}
						intent = Radio81561_PlaylistManager.createLoadIntent(this, "Radio81561_playlist.json");
						playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), intent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// Without a bound cache service, the download is requested by intent
							// with AUTOPLAY true and the same PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.queueDownload(trackItem.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
								intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download the track
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(selectedItem);
					if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.startDownload(trackItem.uri);
						}
					}
				}
				break;

			case 13:
				// Cancel the download
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem trackItem = playlist.getItem(selectedItem);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(selectedItem);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop from the menu act only when the service is on this playlist and
				// the chosen row is its current track.
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Resets the item's saved progress to 0. If the item is the one playing, playback is
			// stopped first; either way the list is redrawn after a change.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean cacheStateChanged = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(selectedItem), 0);
						}
						cacheStateChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(selectedItem), 0);
						cacheStateChanged = true;
					}
					if (cacheStateChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(selectedItem);
					if (trackItem != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", trackItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCachedFile(trackItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Adds entries for one row: track info when the item exists, sound entries for the enabled
	 * types (ringtone only on devices with telephony), and share. An invalid index gives an empty
	 * menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; other rows start playback through playTrack.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Listens to the audio service's local broadcasts and ignores every one while the service is
	 * not playing this playlist. That keeps another activity's playback from changing these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
				intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for a null or
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared, unless it already shows the no_track text.
						if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					case Playing: {
						isJukeboxEnabled();
						isRadioMode();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Every state change redraws the list so the row marks follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						isRadioMode();
						int seekPosition = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else {
					if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						showsNowPlayingText();
						// This local variable hides the statusText field, which is reached through
						// Radio81561.this. Empty text becomes no_track. New text that arrives
						// while the service is stopped and a real title is already shown is
						// replaced by an empty title.
						String statusText = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
						if ((statusText == null) || (statusText.length() == 0)) {
							statusText = getString(R.string.no_track);
						} else {
							if ((audioService != null) &&
									(audioService.getState() == AudioService.PlaybackState.Stopped) &&
									(Radio81561.this.statusText != null) &&
									!(Radio81561.this.statusText.equals(getString(R.string.no_track)))) {
								statusText = "";
							}
						}
						setTrackTitle(statusText);
					} else {
						if ("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action)) {

						} else {
							if ("com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
								String errorMessage = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
								// A non-null error message replaces the title.
								if (!(errorMessage == null)) {
									setTrackTitle(errorMessage);
								}

							}
						}
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else {
				if ("com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action)) {

				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results. Load and expand both adopt the manager's playlist
	 * with the default repeat mode and the current shuffle mode, sync it into the service and
	 * redraw the list; only a load is saved back. NOT_LOADED starts an expansion, and
	 * ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.melvilia.dupahit.Radio81561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced, so it compares the service with the old
				// playlist; a service without a playlist also counts.
				boolean playingThisPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist newPlaylist = Radio81561_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isJukeboxEnabled();
					isRadioMode();
					updatePlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
					isCacheEnabled();
				}
			} else {
				if ("com.melvilia.dupahit.Radio81561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else {
					if ("com.melvilia.dupahit.Radio81561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						boolean playingThisPlaylist = (audioService != null)
								&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
						Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
						Playlist.ShuffleMode shuffleMode = getPlayMode();
						Playlist newPlaylist = Radio81561_PlaylistManager.getCurrentPlaylist();
						if (newPlaylist != null) {
							playlist = newPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							syncServicePlaylist(playlist);
							refreshList();
							if (playingThisPlaylist) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 3;
							}
							isCacheEnabled();
						}
						hideRefreshItem();
					} else {
						if ("com.melvilia.dupahit.Radio81561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

						} else {
							if ("com.melvilia.dupahit.Radio81561.PlaylistManager.broadcast.ERROR".equals(action)) {
								String statusString = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
								if (statusString != null) {
									// The STATUS extra must name a PlaylistStatus constant, or
									// valueOf throws.
									PlaylistStatus status = PlaylistStatus.valueOf(statusString);
									switch (status) {
										case ERROR_EXPANDING:
											hideRefreshItem();
											break;
										default:
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings cache entries in line with the files on disk and with what the
	 * service is playing. owner must be set before execute, since every field access goes through
	 * it. The loops stop early once the task is cancelled, and onPostExecute redraws the list only
	 * if an entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio81561 owner;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = owner.playlist;
			boolean itemStateChanged = false;
			if ((currentPlaylist != null) && (owner.audioCacheService != null)) {
				boolean isStorageReady = NetworkUtils.isCacheAvailable();
				boolean isDownloadAllowed = NetworkUtils.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isPlayingThis = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentItem = isPlayingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int totalItems = owner.playlist.size();
					for (int i = 0; (i < totalItems) && (!(isCancelled())); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (owner.audioCacheService.hasCacheEntry(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded entry whose storage is unavailable or whose
									// file is missing loses its downloaded flag.
									if (!(isStorageReady && owner.cachedFileExists(cacheItem.fileName))) {
										owner.audioCacheService.setItemDownloaded(uri, false);
										itemStateChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isStorageReady && owner.cachedFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setItemDownloaded(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									itemStateChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when downloads are allowed,
								// except live streams and items that cannot be downloaded.
								if (isDownloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.startDownload(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!isPlayingThis || !isCurrent)) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									itemStateChanged = true;
								}
							}

							// The current item is marked STREAMING or PLAYING while playing and
							// PAUSED while paused; a stopped current item skips the update.
							if (isPlayingThis && isCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								itemStateChanged = true;
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run and no playback marks
					// are touched.
					int totalItems = owner.playlist.size();
					for (int i = 0; (i < totalItems) && (!(isCancelled())); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.hasCacheEntry(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (isStorageReady && owner.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setItemDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isStorageReady && owner.cachedFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setItemDownloaded(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								itemStateChanged = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return itemStateChanged;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			// The background pass returns a Boolean, and a cancelled pass never redraws.
			Boolean itemStateChanged = (Boolean) result;
			if (!(isCancelled()) && itemStateChanged && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
