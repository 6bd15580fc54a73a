/*
 * Shows a radio playlist screen that drives a bound audio playback service and mirrors its state
 * in play, pause and stop buttons, a time display and a playlist list. The playlist is either
 * built at once from resource arrays or loaded and expanded by a separate playlist manager
 * service, which reports back through local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds the audio service and registers the three receivers, and onStop undoes all of it,
 * so every UI update assumes it runs between those two calls. Context menu actions cover track
 * info, sound setting, sharing and downloads; the permission steps they need keep their request in
 * pending fields until a result callback finishes it.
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
import android.media.AudioManager;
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
import android.text.format.DateUtils;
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
 * Activity tying together the playlist, the AudioService binding, the AudioCacheService binding
 * and the playlist manager broadcasts; most playback commands are sent as intents to the bound
 * service's class rather than as direct calls.
 */
public class Radio82036 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean isFirstRun = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; almost every playback
	 * path checks it for null because it stays null until the first connection arrives.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Tracks whether the cache service connection is live; the disconnect callback resets it
	 * together with pendingCacheLoader.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog; saved in onSaveInstanceState from the live dialog
	 * and reapplied by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by fillTrackInfo, carried across recreation through the
	 * saved bundle, and read by onPrepareDialog, which hides each section whose string is null or
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null means a fetch is pending, so onCreate treats
	 * it as pending track info and onPrepareDialog uses it as the item to look up.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running fetch task; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri compared by isNotLastBadHtml to skip a repeat fetch for a live stream; volatile so that
	 * a write from any thread is visible to reads on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list comes through the playlist manager service; it chooses between
	 * loading the playlist there and building it from resources, and decides whether onStop saves
	 * the playlist file.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only on a fresh launch not started from a notification; cleared the first time the
	 * service and playlist are both available, so track 0 starts at most once.
	 */
	private boolean autoStartTrack;
	/** Set while a non-configuration instance is being retained. */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the menu item exists; onCreateOptionsMenu
	 * starts the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; saved across recreation so the menu looks the same
	 * after rotation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; when the service already holds a matching playlist, the service's
	 * instance replaces this one so both share one current index and player state.
	 */
	private Playlist playlist;
	private CacheBinding pendingCacheLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means no station chosen yet; onCreate then fills in the default index, which the share
	 * text uses for the station name.
	 */
	int sourceIndex = -1;
	/**
	 * Request code and playlist position of a sound-setting request waiting for a permission
	 * result; -1 means none, and every outcome path resets both to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingSoundType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarIconColor = -536870913;
	private int toolbarTextColor = -536870913;
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInActionBar = true;
	private boolean textBlinkState = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * consumed once by onServiceConnected or refreshPlaylistView, whichever finds both playlist
	 * and service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection, takes the service object out of the binder, refreshes the controls, starts
	 * the blink if paused on this playlist, and reconciles the two playlists before any automatic
	 * start.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( final ComponentName className, final IBinder service )
		{
			// serviceRef.get() can yield null, which is why the steps below test audioService
			// again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();

			// A service paused on this playlist shows the blinking time text right after binding,
			// matching what the Paused broadcast does.
			if ( audioService != null && isPlaylistPlaying() )
			{
				final AudioService.PlaybackState playbackState = audioService.getState();
				if ( playbackState == AudioService.PlaybackState.Paused )
					startBlink();
			}

			// Sync to playlist changes, if any
			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					// A matching service playlist wins, so the list shows the service's current
					// track; an empty or missing service playlist is replaced by this one instead,
					// and a non-matching non-empty one is left as it is.
					if ( playlist.matches( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						// 3 is the same player type value sent as the PLAYER_TYPE extra elsewhere
						// in this class; autostart is turned off so only the explicit playTrack
						// calls below start audio.
						audioService.playerType = 3;
						audioService.setAutoStart( false );
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( servicePlaylist );
					}
				}
				else
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoStart( false );
				}

				// Playback is started only when the service is stopped, or paused on a different
				// playlist; a track paused on this playlist is left paused rather than restarted.
				boolean startPlayback = audioService.isStopped()
					|| ( audioService.isPaused() && !playlist.matches( audioService.getPlaylist() ) );
				// An explicit track index outranks the start-at-first-track flag, and both flags
				// are cleared even when playback is not started, so neither fires on a later
				// connection.
				if ( autoPlayTrack >= 0 )
				{
					if ( startPlayback ) playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoStartTrack = false;
				}
				else if ( autoStartTrack )
				{
					if ( startPlayback ) playTrack( 0 );
					autoStartTrack = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected( final ComponentName arg0 )
		{
			serviceBound = false;
		}
	};
	/**
	 * When the cache service connects, it is pointed at the shared "audio_cache.dat" file first
	 * and then asked to merge and delete this screen's own cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( final ComponentName className, final IBinder service )
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToFile( "audio_cache.dat" );
			audioCacheService.mergeAndDeleteCache( "Radio82036_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected( final ComponentName arg0 )
		{
			cacheBound = false;
			pendingCacheLoader = null;
		}
	};
	/**
	 * Each tick flips textBlinkState and the time text's visibility, so the time alternates
	 * between shown and hidden while paused; stopBlink stops it and forces the text visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer
	(
		new Runnable() { @Override public final void run() {
			// Blink
			if ( timeCurrentView != null )
			{
				if ( textBlinkState ) timeCurrentView.setVisibility( View.VISIBLE );
				else timeCurrentView.setVisibility( View.INVISIBLE );
				textBlinkState = !textBlinkState;
			}
		}}
	);
	/**
	 * Refreshes the seek bar and time text from the service position and reposts itself after 1000
	 * ms only while the service reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					// getPosition returns -1 when no position is known; the text then reads
					// "0:00".
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setTimeText( "0:00" );
					}

					// Update the progress bar again in a second, if still playing.
					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressRunnable, 1000 );
				}
				else
				{
					// Without a seek bar the same update runs on the time text alone, and the
					// repost goes through that view instead.
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						setTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						setTimeText( "0:00" );
					}

					// Update the progress bar again in a second, if still playing.
					if ( audioService.isPlaying() )
						timeCurrentView.postDelayed( progressRunnable, 1000 );
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text for an item: the title plus whichever of artist, album and
	 * year are non-empty in parentheses, then the uri for web links, or the bare uri when there is
	 * no title.
	 */
	private String buildTrackLabel( AudioItem ai )
	{
		String trackLabel = "";
		if ( ai != null )
		{
			if ( ai.title != null && ai.title.length() > 0 )
			{
				String trackTitle = trackLabel = ai.title;
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasArtist || hasAlbum || hasYear )
				{
					// Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
					// 1999)"; with only an album "B" it gives "Song (B)".
					trackLabel = trackTitle + " (";
					if ( hasArtist )
					{
						trackLabel += artist;
						if ( hasAlbum )
							trackLabel += ", " + album;
						if ( hasYear )
							trackLabel += ", " + year;
					}
					else if ( hasAlbum )
					{
						trackLabel += album;
						if ( hasYear )
							trackLabel += ", " + year;
					}
					else if ( hasYear )
					{
						trackLabel += year;
					}

					trackLabel += ")";
				}

				// For web links the uri is appended after a space, for example "Song (A) "
				// followed by the link.
				if ( ai.isWebLink() )
				{
					if ( trackLabel.length() > 0 )
						trackLabel += " ";
					trackLabel += ai.uri;
				}
			}
			else
			{
				// An item with no title falls back to its uri, and a null item leaves the label
				// empty before formatting.
				if ( ai.uri != null && ai.uri.length() > 0 )
					trackLabel = ai.uri;
			}
		}

		return getString( R.string.listening_to, trackLabel );
	}

	/**
	 * Stores the request first so the dialog buttons, onActivityResult and
	 * onRequestPermissionsResult can finish it; with storage write access already granted it sets
	 * the sound at once and clears the pending values.
	 */
	private void startSetSound( int requestCode, int position )
	{
		pendingPermissionRequest = requestCode;
		pendingSoundType = position;
		// Check for storage permission, if necessary.
		int permissionCheck = ContextCompat.checkSelfPermission
		(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		);
		// Without the storage permission, a rationale dialog is shown when the platform says it is
		// due, otherwise the system permission request goes out directly; either way the result
		// arrives in onRequestPermissionsResult.
		if ( permissionCheck != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale
				 (
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				 )
			   )
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog
				(
					getString( R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							switch ( which )
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingPermissionRequest still holds requestCode here unless
									// a cancel reset it, since the dialog's listeners are the only
									// other writers before the user answers.
									ActivityCompat.requestPermissions
									(
										Radio82036.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest
									);
									break;

								// Declining, or any other button, drops the pending request so a
								// later result cannot act on it.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingSoundType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							pendingPermissionRequest = -1;
							pendingSoundType = -1;
						}
					}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions
				(
					this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode
				);
			}
		}
		else
		{
			// Request codes map to sound types: 1 to SOUND_TYPE_RINGTONE (1), 2 to
			// SOUND_TYPE_NOTIFICATION (2) and 3 to SOUND_TYPE_ALARM (4); an unknown code sets
			// nothing but still clears the pending state below.
			switch ( requestCode )
			{
				case PERMISSION_REQUEST_WRITE_STORAGE_FOR_RINGTONE:
					setItemAsSound( position, SOUND_TYPE_RINGTONE );
					break;
				case PERMISSION_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
					setItemAsSound( position, SOUND_TYPE_NOTIFICATION );
					break;
				case PERMISSION_REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
					setItemAsSound( position, SOUND_TYPE_ALARM );
					break;
			}

			pendingPermissionRequest = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the largest age
	 * in milliseconds the caller accepts; the outcome comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent intent = new Intent
		(
			"com.melvilia.dupahit.Radio82036.PlaylistManager.action.LOAD",
			null,
			this,
			Radio82036_PlaylistManager.class
		);
		intent.putExtra( "com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio82036_playlist.json" );
		intent.putExtra( "com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	/**
	 * Ends a fetch: clears the task fields, then posts to the handler so the dialog work runs on
	 * the UI thread, replacing the progress dialog with the filled-in track info dialog scrolled
	 * to the top.
	 */
	void showTrackInfo( final AudioItem item, final StationInfo info )
	{
		infoTask = null;
		gettingTrackInfo = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( DIALOG_GETTING_INFO );
					fillTrackInfo( item, info );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					isNotLastBadHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Fills the dialog fields for an item; station info other than the StationInfo.empty()
	 * instance (a reference comparison) adds the song title and a five-line listener report, while
	 * artist, album and year are always cleared so their sections are hidden.
	 */
	private void fillTrackInfo( AudioItem item, StationInfo info )
	{
		String shoutcast = "";
		if ( info != null && info != StationInfo.empty() )
		{
			String lineSeparator = System.getProperty( "line.separator" );
			// Example: item title "Radio X" with song title "Tune" gives "Radio X", a blank line,
			// then "Tune"; an empty song title leaves "Radio X" alone.
			trackInfoTitle = info.getSongTitle().length() > 0
							 ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
							 : item.title;

			// Any nonzero status counts as online; zero counts as offline.
			String status = getString
			(
				info.status != 0 ? R.string.metadata_status_online
								 : R.string.metadata_status_offline
			);
			String currentListeners = getString
			(
				R.string.metadata_current_listeners,
				info.currentListeners,
				info.uniqueListeners
			);
			String peakListeners = getString
			(
				R.string.metadata_peak_listeners,
				info.peakListeners
			);
			String maxListeners = getString
			(
				R.string.metadata_max_listeners,
				info.maxListeners
			);
			String bitrate = getString( R.string.metadata_bitrate, info.bitrate );
			// Lines are joined with the platform line separator in the order status, current and
			// unique listeners, peak, maximum, bitrate.
			shoutcast = status + lineSeparator
						+ currentListeners + lineSeparator
						+ peakListeners + lineSeparator
						+ maxListeners + lineSeparator
						+ bitrate;
		}
		else
			trackInfoTitle = item.title;

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant; the
	 * separate cancel listener covers back-press or outside-touch dismissal.
	 */
	private void showPermissionDialog( String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this )
			.setMessage( msg )
			.setPositiveButton( android.R.string.ok, listener )
			.setNegativeButton( android.R.string.cancel, listener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}

	/**
	 * Play is hidden and pause shown only when the service is playing this activity's playlist; in
	 * every other case play is shown and pause hidden. The buttons are looked up lazily because
	 * they live in the inflated controls.
	 */
	private void updatePlayButtons( final boolean isPlaying )
	{
		boolean value = isPlaying && isPlaylistPlaying();
		if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
		if ( value && playButton != null ) playButton.setVisibility( View.GONE );
		else if ( playButton != null ) playButton.setVisibility( View.VISIBLE );
		if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( value && pauseButton != null ) pauseButton.setVisibility( View.VISIBLE );
		else if ( pauseButton != null ) pauseButton.setVisibility( View.GONE );
	}

	/**
	 * Resolves the argument through the cache service's path mapping and reports whether that file
	 * exists; no cache service or an empty argument gives false. The sync task passes a cache
	 * item's file name here.
	 */
	private boolean isCachedFileOnDisk( String uri )
	{
		if ( audioCacheService != null && uri != null && uri.length() > 0 )
		{
			String filepath = audioCacheService.getCachedFilePath( uri );
			File file = new File( filepath );
			return file.exists();
		}
		return false;
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with files on disk and,
	 * when the audio service is bound, with the player's state; it returns whether anything
	 * changed so onPostExecute can redraw the list once.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Object,Object>
	{
		/**
		 * Must be assigned before execute, since doInBackground reads the playlist and services
		 * through it.
		 */
		Radio82036 owner;

		/**
		 * Stops early between items once cancelled; the loop bound is read once, so items added
		 * during the pass are not visited.
		 */
		@Override
		protected final Object doInBackground( final Object[] args )
		{
			boolean itemsAdjusted = false;

			if ( owner.playlist != null && owner.audioCacheService != null )
			{
				// When NetworkUtils.isCacheAvailable() is false, every item counts as not on
				// disk. Downloaded flags are then cleared and DOWNLOADED entries are reset to
				// NONE.
				final boolean streamingAllowed = NetworkUtils.isCacheAvailable();
				// Queued downloads are started only when this allows it; reconciliation of
				// existing entries runs regardless.
				final boolean downloadingAllowed = NetworkUtils.isDownloadAllowed();
				if ( owner.audioService != null )
				{
					// Match cache data to player data.
					boolean samePlaylist = owner.playlist.matches( owner.audioService.getPlaylist() );
					// With a different playlist in the player, the empty item is used as the
					// comparison target, so no item here is treated as the one the player holds.
					final AudioItem currentItem = samePlaylist
												  ? owner.audioService.getCurrentItem()
												  : AudioItem.empty();

					int count = owner.playlist.size();

					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem ai = owner.playlist.getItem( i );
						if ( ai != null )
						{
							String uri = ai.uri;
							boolean itemIsSameAsPlayer = ai.isSameAs( currentItem );
							if ( owner.audioCacheService.hasCacheEntry( uri ) )
							{
								CacheItem ci = owner.audioCacheService.getCacheItem( uri );
								// An item flagged as downloaded whose file is gone, or whose cache
								// is unavailable, loses the flag.
								if ( ci.downloaded )
								{
									boolean isCached = streamingAllowed
													   && owner.isCachedFileOnDisk( ci.fileName );
									// streamingAllowed false makes isCached false, so every
									// downloaded flag is cleared in that case.
									if ( !isCached )
									{
										owner.audioCacheService.setItemDownloaded( uri, false );
										itemsAdjusted = true;
									}
								}
								else
								{
									// Verify DOWNLOADED states
									if ( ci.state == CacheItem.CacheState.DOWNLOADED )
									{
										boolean isCached = streamingAllowed
														   && owner.isCachedFileOnDisk( ci.fileName );
										if ( isCached )
										{
											// Make sure the downloaded status is set
											owner.audioCacheService.setItemDownloaded( uri, true );
										}
										else
										{
											// Reset uncached items
											owner.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
										}
										itemsAdjusted = true;
									}
								}

								// State as read from the cache item fetched at the start of this
								// iteration.
								CacheItem.CacheState status = ci.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if ( downloadingAllowed && status == CacheItem.CacheState.QUEUED )
								{
									if ( ai.isDownloadable() && !ai.type.isLiveStream() )
									{
										owner.audioCacheService.startDownload( ai.uri );
									}
								}
								else if ( status == CacheItem.CacheState.PLAYING
										  || status == CacheItem.CacheState.STREAMING
								)
								{
									// A PLAYING or STREAMING mark left on an item the player is
									// not on becomes STOPPED, so only the player's own item can
									// show as active.
									if ( !samePlaylist || !itemIsSameAsPlayer )
									{
										owner.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
										itemsAdjusted = true;
									}
								}
							}

							// The player's own item takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused; a stopped player leaves
							// the entry as it was.
							if ( samePlaylist && itemIsSameAsPlayer )
							{
								// Sync cache state and player state
								final AudioCacheService service = owner.audioCacheService;
								if ( owner.audioService.isPlaying() )
								{
									if ( owner.audioService.isStreaming() )
									{
										service.setItemStatus( uri, CacheItem.CacheState.STREAMING );
										itemsAdjusted = true;
									}
									else
									{
										service.setItemStatus( uri, CacheItem.CacheState.PLAYING );
										itemsAdjusted = true;
									}
								}
								else if ( owner.audioService.isPaused() )
								{
									service.setItemStatus( uri, CacheItem.CacheState.PAUSED );
									itemsAdjusted = true;
								}
							}
						}
					}
				}
				else
				{
					// No service--can't compare cache data to player data.
					int count = owner.playlist.size();
					// Without the audio service only the disk checks run; player-state marks are
					// left untouched.
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem ai = owner.playlist.getItem( i );
						if ( ai != null )
						{
							final String uri = ai.uri;
							if ( owner.audioCacheService.hasCacheEntry( uri ) )
							{
								CacheItem ci = owner.audioCacheService.getCacheItem( uri );
								if ( ci.downloaded )
								{
									boolean isCached = streamingAllowed
													   && owner.isCachedFileOnDisk( ci.fileName );
									if ( !isCached )
									{
										owner.audioCacheService.setItemDownloaded( uri, false );
										itemsAdjusted = true;
									}
								}
								else
								{
									// Verify DOWNLOADED states
									if ( ci.state == CacheItem.CacheState.DOWNLOADED )
									{
										boolean isCached = streamingAllowed
														   && owner.isCachedFileOnDisk( ci.fileName );
										if ( isCached )
										{
											// Make sure the downloaded status is set
											owner.audioCacheService.setItemDownloaded( uri, true );
										}
										else
										{
											// Reset uncached items
											owner.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
										}
										itemsAdjusted = true;
									}
								}
							}
						}
					}
				}
			}
			else if ( owner.playlist != null )
			{
				final AudioCacheService service = owner.audioCacheService;
			}

			// Boxed to Boolean, which onPostExecute unboxes.
			return itemsAdjusted;
		}

		@Override
		protected final void onCancelled() { }

		/**
		 * Redraws the list only when the pass was not cancelled and changed at least one entry.
		 */
		@Override
		protected final void onPostExecute( final Object args )
		{
			boolean itemsUpdated = (Boolean) args;
			if ( !isCancelled() && itemsUpdated && owner.recyclerView != null )
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * True when the uri is non-null and differs from the last one that failed; a null uri gives
	 * false, and a null lastBadHtml lets any non-null uri through.
	 */
	private boolean isNotLastBadHtml( String lb7 )
	{
		return lb7 != null && !lb7.equals( lastBadHtml );
	}

	/**
	 * Stores the pending request, then asks the user to allow changing system settings; the
	 * positive button opens this package's system write-settings screen and onActivityResult picks
	 * up from there.
	 */
	private void requestWriteSettingsPermission( int type, int soundType )
	{
		pendingPermissionRequest = type;
		pendingSoundType = soundType;
		showPermissionDialog
		(
			getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE:
							// The result comes back to onActivityResult under
							// ACTIVITY_REQUEST_WRITE_SETTINGS, which resumes through startSetSound
							// if access was granted.
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.melvilia.dupahit" ) );
							startActivityForResult( intent, ACTIVITY_REQUEST_WRITE_SETTINGS );
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingSoundType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					pendingPermissionRequest = -1;
					pendingSoundType = -1;
				}
			}
		);
	}

	/**
	 * On return to the screen, an expandable playlist is brought up to date from the manager's
	 * recorded status: EXPANDED triggers a fresh expansion, SAVED reloads the file accepting data
	 * up to a day old, and other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Update the playlist, if necessary.
		if ( playlistIsExpandable )
		{
			AdManager.refresh();

			PlaylistStatus status = Radio82036_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( DateUtils.DAY_IN_MILLIS );
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does nothing.
	}

	/**
	 * Hands a new playlist to the service while keeping the service's current track selected in
	 * it; it gives up without handing it over when the service's old playlist differs from the
	 * field and does not match the new one.
	 */
	private void syncPlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			// With no old service playlist, the index work is skipped and the new playlist goes
			// straight to the service.
			final Playlist oldPlaylist = audioService.getPlaylist();
			if ( oldPlaylist != null )
			{
				Playlist.prepare();

				// Preserve the old playlist index, if it's still valid.
				if ( !oldPlaylist.isEqualTo( playlist ) )
				{
					// Callers have already stored newPlaylist in the field, so this branch runs
					// when the service's old playlist is a different object or content from it.
					if ( !oldPlaylist.matches( newPlaylist ) )
						return;
					// The old index is kept only if the new playlist holds the service's current
					// item at that same position.
					int oldIndex = oldPlaylist.getCurrentIndex();
					if
					(
						oldIndex == -1
						|| !AudioItem.areSame( newPlaylist.getItem( oldIndex ), audioService.getCurrentItem() )
					)
					{
						// The index was moved or lost, so reset it.
						int newIndex = -1;
						// Otherwise the current item is searched for in the new playlist, first as
						// an item and then by uri; -1 when it is absent. Example: old index 3, the
						// track now sits at 5, so 5 becomes current.
						AudioItem ai = audioService.getCurrentItem();
						if ( ai != null )
						{
							newIndex = newPlaylist.indexOf( ai );
							if ( newIndex == -1 )
								newIndex = newPlaylist.indexOfUri( ai.uri );
						}
						oldIndex = newIndex;
					}

					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if ( newPlaylist.isValidIndex( oldIndex ) )
						newPlaylist.setCurrentIndex( oldIndex );
				}

				// Grab the player state, in case it's changed.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached both after the index carry-over and when the service had no playlist; the
			// player state is copied before this point only when an old playlist existed.
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is created and reused, so a new message replaces the text of the one on screen
	 * instead of queuing another; null or empty messages are ignored.
	 */
	private void showToast( String msg )
	{
		if ( msg != null && msg.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( msg );
				toast.show();
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Delegates to the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	/**
	 * @return the activity type reported to analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * @return the activity title reported to analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio82036_activity_title );
	}

	/**
	 * Order matters: the controls are inflated before the buttons are looked up, the recycler is
	 * set up before any playlist reaches it, and saved state is restored before the playlist
	 * source is chosen because the restored track info flags set the load age.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Radio82036_activity_title );

		// Inflate the music controls.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		// The stub is swapped for the radio controls layout; NO_ID lets the inflated root keep the
		// id from that layout.
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.radio_controls );
			stub.setInflatedId( View.NO_ID );
			if ( stub.inflate() == null )
			{
				// Inflation failed. Just hide the stub.
				stub.setVisibility( View.GONE );
			}
		}

		// Buttons are looked up only if still null, then routed to onClick.
		if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null ) playButton.setOnClickListener( this );
		if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null ) pauseButton.setOnClickListener( this );
		if ( stopButton == null ) stopButton = (ImageButton) findViewById( R.id.stop );
		if ( stopButton != null ) stopButton.setOnClickListener( this );

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize( true );
		// use a linear layout manager
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( sourceIndex == -1 )
			sourceIndex = StationNames.getDefaultIndex( this );

		boolean itemInfoPending = false;

		// Restores the track info dialog data, the status line, the spinner and refresh flags and
		// whether the playlist is expandable, so recreation shows the same state.
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			gettingTrackInfo = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( gettingTrackInfo != null )
				itemInfoPending = true;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			// A restored status line is shown at once, before the service reconnects.
			if ( statusText != null )
				setTrackTitle( statusText );
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistIsExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		boolean fromNotification = false;

		Intent intent = this.getIntent();
		if ( intent != null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}

		// A relaunch from saved state or from a notification never auto-starts a track.
		autoStartTrack = ( savedInstanceState == null && !fromNotification );
		// True when the playlist manager is already loading for this screen; then no new load is
		// started, and a fresh start only recomputes whether the playlist is expandable.
		boolean playlistExists = Radio82036_PlaylistManager.isLoading( this );
		if ( !playlistExists )
		{
			// Resource-defined tracks decide whether the manager service must expand the playlist
			// or a plain builder suffices.
			playlistIsExpandable = Playlist.isExpandable
			(
				this,
				R.array.Radio82036_track_types,
				R.array.Radio82036_track_files
			);

			if ( playlistIsExpandable )
			{
				needRefreshAction = true;
				// Shown or pending track info asks for a maximum age of 0 instead of one day.
				long limit = showingTrackInfo || itemInfoPending
							 ? 0
							 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist( limit );
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				// Name and owner must stay identical to those set in expandPlaylist so both builders
				// describe the same playlist.
				builder.name = "Radio82036/radio_playlist_46";
				// Resource arrays for files, titles, descriptions and types build the playlist
				// directly, with repeat off and the current shuffle mode, and the list shows it
				// straight away.
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources
				(
					this,
					R.array.Radio82036_track_files,
					R.array.Radio82036_track_titles,
					R.array.Radio82036_track_descriptions,
					R.array.Radio82036_track_types
				);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// After recreation the restored flags are kept; only a fresh start recomputes them.
			if ( savedInstanceState == null )
			{
				playlistIsExpandable = Playlist.isExpandable
				(
					this,
					R.array.Radio82036_track_types,
					R.array.Radio82036_track_files
				);
				needRefreshAction = playlistIsExpandable;
			}

			// A manager expansion still running shows the refresh spinner again.
			if ( Radio82036_PlaylistManager.isExpanding( this ) )
				startRefreshSpinner();
		}

		// Hardware volume keys control the music stream on this screen.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		// Screen rotation is recorded once at creation.
		Display display = ((WindowManager)
		getSystemService( Context.WINDOW_SERVICE ))
			.getDefaultDisplay();
		if ( display != null ) rotation = display.getRotation();
		// -1 makes applyThemeColor take the color from the toolbar theme.
		applyThemeColor( -1 );
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Returns true for handled items; the shuffle cases leave dispatched false, so the
		// superclass also sees them.
		int id = item.getItemId();
		boolean dispatched = false;
		switch ( id )
		{
			// Share text precedence: the service's now-playing text (unless it is the no-track
			// string) plus any web link uri, else the playlist's current item label, else the
			// station name.
			case R.id.share:
				String shareText = "";
				if ( audioService != null && audioService.hasTrack() )
				{
					String tt = audioService.getNowPlayingText();
					if ( tt != null && tt.length() > 0 && !tt.equals( getString( R.string.no_track ) ) )
						shareText = getString( R.string.listening_to, tt );
					AudioItem ai = audioService.getCurrentItem();
					if ( ai != null && ai.isWebLink() )
					{
						if ( shareText.length() > 0 )
							shareText += " ";
						shareText += ai.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
					shareText = buildTrackLabel( playlist.getCurrentItem() );
				if ( shareText.length() == 0 )
				{
					shareText = getString
					(
						R.string.listening_to,
						StationNames.getName( this, sourceIndex )
					);
				}
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, shareText );
				startActivity( intent );
				dispatched = true;
				break;

			// Stop goes as an intent to the service class with its stop action, not as a direct
			// call.
			case R.id.stop:
				if ( audioService != null )
				{
					Intent stopIntent = new Intent
					(
						audioService.getStopAction(),
						null,
						Radio82036.this,
						audioService.getClass()
					);
					startService( stopIntent );
				}
				dispatched = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;

			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					dispatched = true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					dispatched = true;
				}
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					dispatched = true;
				}
				break;

			// The scroll position is saved before expanding so the list can be restored when the
			// expanded playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				dispatched = true;
				break;

			// Always shows the no-current-track message.
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				dispatched = true;
				break;
		}

		return dispatched || super.onOptionsItemSelected( item );
	}

	/**
	 * Starts a playlist manager expansion from the resource arrays and shows the spinner;
	 * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist()
	{
		// The application context is used for the service intent.
		Intent intent = new Intent
		(
			"com.melvilia.dupahit.Radio82036.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio82036_PlaylistManager.class
		);
		// The name and owner given here must match the resource-built playlist in onCreate so both
		// describe the same playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.name = "Radio82036/radio_playlist_46";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The empty playlist is handed to the manager through a static setter before the intent is
		// sent, so it is in place when the service handles EXPAND.
		Radio82036_PlaylistManager.setCurrentPlaylist( builder.build() );
		intent.putExtra
		(
			"com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio82036_track_files
		);
		intent.putExtra
		(
			"com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio82036_track_titles
		);
		intent.putExtra
		(
			"com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio82036_track_descriptions
		);
		intent.putExtra
		(
			"com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio82036_track_types
		);
		intent.putExtra
		(
			"com.melvilia.dupahit.PlaylistManager.extra.FILENAME",
			"Radio82036_playlist.json"
		);
		// Asks the manager to save the file after expanding.
		intent.putExtra
		(
			"com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService( intent );
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the scroll
	 * position, then performs any pending automatic start; with the service not yet bound the
	 * flags stay set for onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if ( recyclerView == null )
			return;
		// The adapter gets this activity as click and context menu listener.
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter
			(
				new PlaylistAdapter
				(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio82036
				)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}

		// Scroll is restored after the adapter has its data.
		restoreListPosition();

		if ( playlist != null && audioService != null )
		{
			// Same start rule as onServiceConnected: only a stopped service, or one paused on
			// another playlist, is told to play.
			if ( autoPlayTrack >= 0 )
			{
				boolean samePlaylist = playlist.matches( audioService.getPlaylist() );
				if
				(
					audioService.isStopped()
					|| ( audioService.isPaused() && !samePlaylist )
				)
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else if ( !autoStartTrack )
				return;
			else
			{
				boolean samePlaylist = playlist.matches( audioService.getPlaylist() );
				if
				(
					audioService.isStopped()
					|| ( audioService.isPaused() && !samePlaylist )
				)
				{
					playTrack( 0 );
				}
			}

			// Reached after either automatic start path, so the flag is consumed whether or not
			// playback began.
			autoStartTrack = false;
		}
	}

	/**
	 * Preferences shared under one name for shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences( "com.melvilia.dupahit.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * Precedence is the activity's playlist, then the service's mode, then SEQUENTIAL; the saved
	 * PLAYLIST_MODE preference is not read here.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if ( mode == null )
		{
			if ( playlist != null )
				mode = playlist.shuffleMode;
			else if ( audioService != null )
				mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * PlaylistManagerReceiver applies this to every loaded or expanded playlist.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the shuffle mode to both the activity's and the service's playlist, persists its
	 * name, then shows the optional message.
	 */
	private void setPlaylistMode( Playlist.ShuffleMode mode, String message )
	{
		if ( playlist != null )
			playlist.shuffleMode = mode;
		Playlist servicePlaylist;
		if ( audioService != null )
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if ( servicePlaylist != null )
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Sets repeat on the service and the local playlist, persists the name under REPEAT_MODE, then
	 * shows the optional message.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message )
	{
		if ( audioService != null )
			audioService.setRepeatMode( mode );
		if ( playlist != null )
			playlist.repeatMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	private void restoreListPosition()
	{
		// Reads the activity-private preferences, not the shared audio preferences; a missing
		// value scrolls to 0.
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			int listIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( listIndex );
		}
	}

	/**
	 * Records the first fully visible row, plus the playlist's player state and current track, in
	 * the activity-private preferences.
	 */
	private void saveListPosition()
	{
		if ( layoutManager != null )
		{
			// Find the first visible list element position.
			// We only want to remember completely visible items.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example when one tall row fills the view; 0 is
			// stored instead.
			if ( listIndex == -1 )
				listIndex = 0;

			// Store the result in the activity's shared preferences.
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", listIndex );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that matches this one, whether or not audio is playing.
	 */
	private boolean isPlaylistPlaying()
	{
		// Controls and broadcasts are acted on only when this holds, so a service busy with
		// another screen's playlist does not change this screen.
		return audioService != null
			   && playlist != null
			   && playlist.matches( audioService.getPlaylist() );
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Coming back from the system write-settings screen, a granted result resumes the pending
		// sound request through startSetSound, which checks storage access next; a refusal drops
		// it.
		switch ( requestCode )
		{
			case ACTIVITY_REQUEST_WRITE_SETTINGS:
				if ( canWriteSettings() )
				{
					if
					(
						pendingPermissionRequest != -1
						&& pendingSoundType != -1
					)
						startSetSound( pendingPermissionRequest, pendingSoundType );
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingSoundType = -1;
				}
				break;
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
			return true;

		return Settings.System.canWrite( this );
	}

	/**
	 * Builds the two dialogs this screen manages and defers other ids to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;

		switch ( id )
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from( this );
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				dialog = new AlertDialog.Builder( this )
					.setCancelable( true )
					.setView( trackInfoView )
					.setPositiveButton
					(
						R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener
					(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;

			// An indeterminate progress dialog; cancelling it stops the running fetch and forgets
			// the item.
			case DIALOG_GETTING_INFO:
				ProgressDialog progress = new ProgressDialog( this );
				dialog = progress;
				progress.setMessage( getString( R.string.getting_track_info ) );
				progress.setIndeterminate( true );
				progress.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							// With no running task, cancelling only dismisses the dialog.
							if ( infoTask != null )
							{
								infoTask.cancel( true );
								infoTask = null;
								gettingTrackInfo = null;
								removeDialog( DIALOG_GETTING_INFO );
							}
						}
					}
				);
				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
		}

		return dialog;
	}

	/**
	 * Each time a dialog is shown, the track info dialog is filled from the stored fields, and the
	 * progress dialog starts the fetch for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
			case DIALOG_TRACK_INFO:
				// Fields are applied only while showingTrackInfo is set and the view exists.
				if ( showingTrackInfo && trackInfoView != null )
				{
					TextView titleLabelText = (TextView) trackInfoView.findViewById( R.id.title_text );
					if ( titleLabelText != null )
					{
						// An empty title shows the track-has-no-title string.
						titleLabelText.setText
						(
							trackInfoTitle != null
							&& trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString( R.string.track_has_no_title )
						);
					}

					View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
					View artistLine = trackInfoView.findViewById( R.id.artist_line );
					TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
					// Each of artist, album, year, station report and description shows its
					// heading, separator line and text only when the string is non-empty, and
					// hides all three otherwise.
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if ( artistHeading != null ) artistHeading.setVisibility( View.VISIBLE );
						if ( artistLine != null ) artistLine.setVisibility( View.VISIBLE );
						if ( artistText != null )
						{
							artistText.setText( trackInfoArtist );
							artistText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( artistHeading != null ) artistHeading.setVisibility( View.GONE );
						if ( artistLine != null ) artistLine.setVisibility( View.GONE );
						if ( artistText != null ) artistText.setVisibility( View.GONE );
					}

					View albumHeading = trackInfoView.findViewById( R.id.album_heading );
					View albumLine = trackInfoView.findViewById( R.id.album_line );
					TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if ( albumHeading != null ) albumHeading.setVisibility( View.VISIBLE );
						if ( albumLine != null ) albumLine.setVisibility( View.VISIBLE );
						if ( albumText != null )
						{
							albumText.setText( trackInfoAlbum );
							albumText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( albumHeading != null ) albumHeading.setVisibility( View.GONE );
						if ( albumLine != null ) albumLine.setVisibility( View.GONE );
						if ( albumText != null ) albumText.setVisibility( View.GONE );
					}

					View yearHeading = trackInfoView.findViewById( R.id.year_heading );
					View yearLine = trackInfoView.findViewById( R.id.year_line );
					TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if ( yearHeading != null ) yearHeading.setVisibility( View.VISIBLE );
						if ( yearLine != null ) yearLine.setVisibility( View.VISIBLE );
						if ( yearText != null )
						{
							yearText.setText( trackInfoYear );
							yearText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( yearHeading != null ) yearHeading.setVisibility( View.GONE );
						if ( yearLine != null ) yearLine.setVisibility( View.GONE );
						if ( yearText != null ) yearText.setVisibility( View.GONE );
					}

					View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
					TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.VISIBLE );
						if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.VISIBLE );
						if ( shoutcastText != null )
						{
							shoutcastText.setText( trackInfoShoutcast );
							shoutcastText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.GONE );
						if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.GONE );
						if ( shoutcastText != null ) shoutcastText.setVisibility( View.GONE );
					}

					View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
					View descriptionLine = trackInfoView.findViewById( R.id.description_line );
					TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
					if
					(
						trackInfoDescription != null
						&& trackInfoDescription.length() > 0
					)
					{
						if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.VISIBLE );
						if ( descriptionLine != null ) descriptionLine.setVisibility( View.VISIBLE );
						if ( descriptionText != null )
						{
							descriptionText.setText( trackInfoDescription );
							descriptionText.setVisibility( View.VISIBLE );

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
							// Posted so the scroll runs after the description text is laid out;
							// scrolling before layout would have no content height to use.
							if ( scrollView != null ) scrollView.post
							(
								new Runnable() { @Override public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								} }
							);
						}
					}
					else
					{
						if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.GONE );
						if ( descriptionLine != null ) descriptionLine.setVisibility( View.GONE );
						if ( descriptionText != null ) descriptionText.setVisibility( View.GONE );
					}
				}
				break;

			// Fetch choice: live streams use StreamMetadataTask, assets use AssetInfoTask and
			// other items use StreamInfoTask; each return skips the fallback below.
			case DIALOG_GETTING_INFO:
				{
					final AudioItem item = gettingTrackInfo;
					if ( item != null )
					{
						if ( item.type.isLiveStream() )
						{
							// A stream whose last info fetch got a bad page or an unusable address
							// is not fetched again; the dialog shows with title and description only.
							if ( isNotLastBadHtml( item.uri ) )
							{
								gettingTrackInfo = item;
								StreamMetadataTask streamInfoTask = new StreamMetadataTask( new Radio82036$15( this, item ) );
								infoTask = streamInfoTask;
								streamInfoTask.execute( new String[]{ item.uri } );
								return;
							}
							// A stream that failed before skips the network and shows the dialog
							// with title and description only.
							showTrackInfo( item, StationInfo.empty() );
							return;
						}

						gettingTrackInfo = item;
						TrackInfoListener listener = new Radio82036$16( this, item );

						// Asset paths are prefixed with the playlist folder: folder "music" and
						// uri "a.mp3" give "music/a.mp3", while a null or empty folder gives
						// "a.mp3".
						if ( item.isAsset() )
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask( listener );
							infoTask = assetInfoTask;
							try
							{
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String path = folder != null && !"".equals( folder )
											  ? folder + "/" + filename
											  : filename;
								assetInfoTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
							}
							catch ( IOException e1 )
							{
								// If the asset cannot be opened, the fetch state is cleared and
								// Radio82036$17 is posted through the handler.
								e1.printStackTrace();
								infoTask = null;
								gettingTrackInfo = null;
								if ( handler != null )
								{
									handler.post( new Radio82036$17( this, item ) );
								}
							}
							return;
						}

						// Any remaining item is looked up by its uri.
						StreamInfoTask remoteFileInfoTask = new StreamInfoTask( listener );
						infoTask = remoteFileInfoTask;
						remoteFileInfoTask.execute( new String[]{ item.uri } );
						return;
					}

					// Nothing to fetch; the removal and a toast are posted so they run after the
					// dialog has been shown.
					if ( handler != null )
						handler.post( new Radio82036$18( this ) );
				}

				break;
		}
	}

	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause()
	{
		// The list position is saved on each pause so it survives the activity being killed.
		super.onPause();
		saveListPosition();
		// Reset here and set again in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	/**
	 * Saves the pending fetch item, the failed stream uri, all dialog text and the flags read back
	 * in onCreate.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		if ( gettingTrackInfo != null )
			outState.putParcelable( "GettingTrackInfo", gettingTrackInfo );
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistIsExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any running fetch so it cannot deliver a result to this instance, then drops the
	 * service reference.
	 */
	@Override
	public void onDestroy()
	{
		if ( infoTask != null )
		{
			infoTask.cancel( true );
			infoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Player type is re-read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType( this );
		// The two flags stop a second bind while one is outstanding; onStop clears both after
		// unbinding.
		if ( !serviceBound && !bindingInProgress )
		{
			bindingInProgress = true;
			Intent intent = new Intent
			(
				"com.melvilia.dupahit.audio.action.START",
				null,
				this,
				AudioService.class
			);
			// The service is bound with BIND_AUTO_CREATE, so binding creates it when it is not
			// running.
			intent.putExtra( "com.melvilia.dupahit.extra.PLAYER_TYPE", 3 );
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}

		// Register receiver for audio activity broadcasts.
		if ( audioReceiver == null )
		{
			// Playback state, now-playing text, position, track change and error broadcasts from
			// the service.
			IntentFilter filter = new IntentFilter( "com.melvilia.dupahit.broadcast.STATE_CHANGED" );
			filter.addAction( "com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.melvilia.dupahit.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.melvilia.dupahit.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.melvilia.dupahit.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
				broadcastManager.registerReceiver( audioReceiver, filter );
		}

		// Register receiver for ringtone activity broadcasts.
		if ( ringtoneReceiver == null )
		{
			// Result and error broadcasts from the ringtone service.
			IntentFilter filter = new IntentFilter( "com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.melvilia.dupahit.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
		}

		// Register receiver for playlist manager activity broadcasts.
		if ( playlistReceiver == null )
		{
			// Load, not-loaded, save, expand and error broadcasts from this screen's playlist
			// manager.
			IntentFilter filter = new IntentFilter( "com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				broadcastManager.registerReceiver( playlistReceiver, filter );
		}

		// Catch up with the player state, if necessary.
		updateNowPlaying();
	}

	/**
	 * Brings the controls up to date from the service, but only when the service holds this
	 * activity's playlist.
	 */
	private void updateNowPlaying()
	{
		if ( audioService != null && isPlaylistPlaying() )
		{
			if ( audioService.hasTrack() )
			{
				// The title is written only when the title view has not been looked up yet; onStop
				// and playTrack null the view, which is what makes this refresh happen.
				if ( trackTitleView == null )
				{
					setTrackTitle( audioService.getNowPlayingText() );
				}

				int position = audioService.getPosition();
				setTimeText( position != -1 ? TimeFormatter.format( position ) : "0:00" );

				// Starts the once-a-second progress loop when already playing.
				if ( audioService.isPlaying() && timeCurrentView != null )
				{
					// Schedule an update if necessary
					timeCurrentView.postDelayed( progressRunnable, 1000 );
				}
			}
			else setTimeText( "0:00" );

			updatePlayButtons( audioService.isPlaying() );
		}
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
	 * sync task, unbinds, unregisters the receivers and stops the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if ( playlistIsExpandable && !Radio82036_PlaylistManager.isSaving( this ) )
		{
			savePlaylistFile();
		}

		if ( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}

		if ( serviceBound )
		{
			unbindService( audioServiceConnection );
			serviceBound = false;
			bindingInProgress = false;
		}

		// Unregister receiver for audio activity broadcasts.
		if ( audioReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}

		// Unregister receiver for ringtone activity broadcasts.
		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		// Unregister receiver for playlist manager activity broadcasts.
		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Cleared so the next updateNowPlaying looks the views up again and rewrites the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent is
	 * sent.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent
		(
			"com.melvilia.dupahit.Radio82036.PlaylistManager.action.SAVE",
			null,
			this,
			Radio82036_PlaylistManager.class
		);
		intent.putExtra( "com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio82036_playlist.json" );
		Radio82036_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick( View v )
	{
		// Routes clicks from the inflated controls by view id.
		if ( v != null )
		{
			int id = v.getId();
			// Play first gives the service this playlist so it plays these tracks, then sends the
			// play action with the current index, or 0 without a playlist.
			if ( id == R.id.play )
			{
				// We need to make sure the player has the current playlist.
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;

					Intent svcIntent = new Intent
					(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
					svcIntent.putExtra
					(
						"com.melvilia.dupahit.extra.TRACK_INDEX",
						playlist != null
						? playlist.getCurrentIndex()
						: 0
					);
					svcIntent.putExtra( "com.melvilia.dupahit.extra.PLAYER_TYPE", 3 );

					startService( svcIntent );

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
				// Pause and stop go to the service as intents with its actions.
				if ( audioService != null )
				{
					startService
					(
						new Intent
						(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					startService
					(
						new Intent
						(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
			}
			else if ( id == R.id.prev )
			{
				// When the service is on this playlist it moves tracks; otherwise only the local
				// current index moves and the list is redrawn, without starting audio.
				if ( isPlaylistPlaying() )
				{
					startService
					(
						new Intent
						(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
				else if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
					toast.show();
				}
			}
			else if ( id == R.id.next )
			{
				if ( isPlaylistPlaying() )
				{
					startService
					(
						new Intent
						(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
				else if ( playlist != null )
				{
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
					toast.show();
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				// Toggles between SEQUENTIAL and SHUFFLE, judged by the mode getPlaylistMode
				// reports.
				if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
					setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				else
					setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
			else if ( id == R.id.indicator_repeat )
			{
				// Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch ( repeatMode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;

					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;

					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Starts the tapped track; negative indexes are ignored.
	 */
	@Override
	public void onItemClick( int index )
	{
		if ( index < 0 )
			return;
		playTrack( index );
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Handles the per-track context menu; the group id picks the action and the item id is the
	 * track position.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// Menu item ids carry the playlist position, as set in onCreateItemContextMenu; -1 goes to
		// super.
		int id = item.getItemId();
		if ( id == -1 )
			return super.onContextItemSelected( item );

		int position = id;

		int groupId = item.getGroupId();
		// Track info stores the item as pending and shows the progress dialog, whose
		// onPrepareDialog starts the fetch.
		if ( groupId == GROUP_ID_TRACK_INFO )
		{
			if ( playlist != null )
			{
				AudioItem ai = playlist.getItem( position );
				if ( ai != null )
				{
					gettingTrackInfo = ai;
					showDialog( DIALOG_GETTING_INFO );
				}
			}
			return true;
		}

		switch ( groupId )
		{
			case GROUP_ID_SET_RINGTONE:
				if ( ringtoneAllowed )
				{
					// Changing system sounds needs write-settings access first; startSetSound then
					// checks storage access.
					if ( canWriteSettings() )
						startSetSound( PERMISSION_REQUEST_WRITE_STORAGE_FOR_RINGTONE, position );
					else
						requestWriteSettingsPermission( PERMISSION_REQUEST_WRITE_STORAGE_FOR_RINGTONE, position );
				}
				break;

			case GROUP_ID_SET_NOTIFICATION:
				if ( notificationAllowed )
				{
					if ( canWriteSettings() )
						startSetSound( PERMISSION_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, position );
					else
						requestWriteSettingsPermission( PERMISSION_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, position );
				}
				break;

			case GROUP_ID_SET_ALARM_SOUND:
				if ( alarmAllowed )
				{
					if ( canWriteSettings() )
						startSetSound( PERMISSION_REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, position );
					else
						requestWriteSettingsPermission( PERMISSION_REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, position );
				}
				break;

			case GROUP_ID_SHARE:
				if ( shareAllowed )
				{
					Intent intent = null;
					if ( playlist != null )
					{
						AudioItem ai = playlist.getItem( position );
						if ( ai != null )
						{
							String shareText = buildTrackLabel( ai );
							// Falls back to the station name only when the label comes out empty.
							if ( shareText.length() == 0 )
							{
								shareText = getString
								(
									R.string.listening_to,
									StationNames.getName( this, sourceIndex )
								);
							}
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, shareText );
						}
						else
						{
							Toast.makeText
							(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG
							).show();
						}
					}
					else
					{
						Toast toast = Toast.makeText
						(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						);
						toast.show();
					}
					if ( intent != null )
						startActivity( intent );
				}
				break;

			// Queues a download that starts playback of the track when finished, by wrapping a
			// play intent in a PendingIntent run after the fetch.
			case GROUP_ID_DOWNLOADS_REQUEST:
				if ( playlist != null )
				{
					AudioItem ai = playlist.getItem( position );
					if ( ai != null && ai.isDownloadable() && !ai.type.isLiveStream() )
					{
						// Each PendingIntent gets its own request code, because extras are not
						// part of PendingIntent matching and an earlier one with the same action
						// would be returned with its old extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = ai.title;
						Intent playIntent = new Intent
						(
							"com.melvilia.dupahit.audio.action.PLAY",
							null,
							this,
							AudioService.class
						);
						playIntent.putExtra( "com.melvilia.dupahit.extra.TRACK_INDEX", position );
						playIntent.putExtra( "com.melvilia.dupahit.extra.PLAYER_TYPE", 3 );
						if ( currentPlaylist != null )
							playIntent.putExtra( "com.melvilia.dupahit.extra.PLAYLIST_ID", currentPlaylist.id );
						playIntent.putExtra
						(
							"com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX",
							Radio82036_PlaylistManager.getPrefsPrefix()
						);
						if ( title != null && !title.isEmpty() )
							playIntent.putExtra( "com.melvilia.dupahit.extra.TITLE", title );
						// The nested load intent lets the player reload this playlist file when it
						// runs later.
						Intent loadIntent = Radio82036_PlaylistManager.createLoadIntent
						(
							this,
							"Radio82036_playlist.json"
						);
						playIntent.putExtra
						(
							"com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 )
						);

						PendingIntent afterFetch = PendingIntent.getService
						(
							this,
							requestCode,
							playIntent,
							0
						);
						if ( afterFetch != null )
						{
							// With the cache service bound the download is queued directly;
							// otherwise an intent starts the cache service with the same uri and
							// autoplay intent.
							if ( audioCacheService != null )
							{
								// Let the item download and start playing when complete.
								audioCacheService.queueDownload( ai.uri, false, true, afterFetch );
							}
							else
							{
								// Start the download and queue the playback.
								Intent downloadIntent = new Intent
								(
									"com.melvilia.dupahit.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								downloadIntent.putExtra( "com.melvilia.dupahit.extra.FROM_URI", ai.uri );
								downloadIntent.putExtra( "com.melvilia.dupahit.extra.AUTOPLAY", true );
								downloadIntent.putExtra( "com.melvilia.dupahit.extra.AUTOPLAY_INTENT", afterFetch );
								startService( downloadIntent );
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast toast = Toast.makeText
							(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG
							);
							toast.show();
						}
					}
				}
				break;

			// Starts a plain download without autoplay, directly or through an intent to the cache
			// service.
			case GROUP_ID_DOWNLOAD_ACTIVITY_REQUEST:
				if ( playlist != null )
				{
					AudioItem ai = playlist.getItem( position );
					if ( ai != null && ai.isDownloadable() && !ai.type.isLiveStream() )
					{
						if ( audioCacheService == null )
						{
							// Start the download
							Intent downloadIntent = new Intent
							(
								"com.melvilia.dupahit.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							downloadIntent.putExtra( "com.melvilia.dupahit.extra.FROM_URI", ai.uri );
							downloadIntent.putExtra( "com.melvilia.dupahit.extra.AUTOPLAY", false );
							startService( downloadIntent );
						}
						else
						{
							audioCacheService.startDownload( ai.uri );
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case GROUP_ID_DOWNLOADS_CANCEL:
				if ( playlist != null && audioCacheService != null )
				{
					AudioItem ai = playlist.getItem( position );
					if ( ai != null )
						audioCacheService.cancelDownload( ai.uri );
				}
				break;

			// Both play groups start the chosen track.
			case GROUP_ID_TRACK_INFO_PLAY:
			case GROUP_ID_PLAYLIST_CONTEXT_MENU_PLAY:
				playTrack( position );
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the position is the service's current track on this
			// playlist.
			case GROUP_ID_PLAYLIST_CONTEXT_MENU_PAUSE:
				if
				(
					audioService != null
					&& playlist != null
					&& playlist.matches( audioService.getPlaylist() )
					&& playlist.isCurrentIndex( position )
				)
				{
					audioService.playerType = 3;
					audioService.setAutoStart( false );
					startService
					(
						new Intent
						(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
				break;

			case GROUP_ID_PLAYLIST_CONTEXT_MENU_STOP:
				if
				(
					audioService != null
					&& playlist != null
					&& playlist.matches( audioService.getPlaylist() )
					&& playlist.isCurrentIndex( position )
				)
				{
					audioService.playerType = 3;
					audioService.setAutoStart( false );
					startService
					(
						new Intent
						(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
				break;

			// For the current track, playback stops and saved progress resets to 0; for any other
			// track only the progress resets, and only with the cache service bound.
			case GROUP_ID_PLAYLIST_CONTEXT_MENU_RESTART:
				boolean updateList = false;
				if
				(
					audioService != null
					&& playlist != null
				)
				{
					if
					(
						playlist.matches( audioService.getPlaylist() )
						&& playlist.isCurrentIndex( position )
					)
					{
						audioService.playerType = 3;
						audioService.setAutoStart( false );
						audioService.stopPlayback();
						if ( audioCacheService != null )
							audioCacheService.setItemProgress( playlist.getItemUri( position ), 0 );
						updateList = true;
					}
					else if ( audioCacheService != null )
					{
						audioCacheService.setItemProgress( playlist.getItemUri( position ), 0 );
						updateList = true;
					}
					if ( updateList )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached file directly when the cache service is bound, else through a
			// DELETE intent.
			case GROUP_ID_DOWNLOADS_DELETE:
				if ( playlist != null )
				{
					AudioItem ai = playlist.getItem( position );
					if ( ai != null )
					{
						if ( audioCacheService == null )
						{
							Intent deleteIntent = new Intent
							(
								"com.melvilia.dupahit.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							deleteIntent.putExtra( "com.melvilia.dupahit.extra.FROM_URI", ai.uri );
							startService( deleteIntent );
						}
						else
						{
							audioCacheService.deleteCachedFile( ai.uri );
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected( item );
		}

		return true;
	}

	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		// Every entry uses the track position as its item id, which onContextItemSelected reads
		// back.
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem ai = playlist.getItem( position );
			if ( ai != null )
			{
				menu.setHeaderTitle( ai.title );
				// Track info is offered only for an existing item.
				menu.add( GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
			}
			else menu.setHeaderTitle( R.string.audio_context_menu_title );

			// The ringtone entry needs a telephony-capable device.
			if ( ringtoneAllowed && hasTelephony() )
			{
				menu.add
				(
					GROUP_ID_SET_RINGTONE,
					position,
					0,
					R.string.audio_context_menu_ringtone
				);
			}
			if ( notificationAllowed )
			{
				menu.add
				(
					GROUP_ID_SET_NOTIFICATION,
					position,
					0,
					R.string.audio_context_menu_notification_sound
				);
			}
			if ( alarmAllowed )
			{
				menu.add
				(
					GROUP_ID_SET_ALARM_SOUND,
					position,
					0,
					R.string.audio_context_menu_alarm_sound
				);
			}
			if ( shareAllowed )
			{
				menu.add
				(
					GROUP_ID_SHARE,
					position,
					0,
					R.string.audio_context_menu_share
				);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.radio_list_options_menu, menu );
		// Share is forced into the action bar with the share icon, or removed when not wanted.
		if ( shareInActionBar )
		{
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null )
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );

		// The refresh item is kept only when needed, and a spinner requested earlier starts now
		// that the item exists.
		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		// Calls the superclass variant that takes the inflater, with false as the last argument.
		return super.onCreateOptionsMenu( menuInflater, menu, false );
	}

	/**
	 * Loads the banner again when the delayed ad load fires.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Finishes a storage permission request using the track position saved in pendingSoundType;
	 * the request code picks the sound type.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			case PERMISSION_REQUEST_WRITE_STORAGE_FOR_RINGTONE:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setItemAsSound( pendingSoundType, SOUND_TYPE_RINGTONE );
				break;

			case PERMISSION_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setItemAsSound( pendingSoundType, SOUND_TYPE_NOTIFICATION );
				break;

			case PERMISSION_REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setItemAsSound( pendingSoundType, SOUND_TYPE_ALARM );
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// Cleared after every result, including codes handled by the superclass.
		pendingPermissionRequest = -1;
		pendingSoundType = -1;
	}

	/**
	 * A background of -1 leaves the controls background alone; the foreground color is applied in
	 * any case.
	 */
	@Override
	protected void onToolbarSwatchReady( int backgroundColor, int foregroundColor )
	{
		if ( backgroundColor != -1 )
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
			if ( layout != null )
				layout.setBackgroundColor( toolbarColor );
		}
		applyThemeColor( foregroundColor );
	}

	/**
	 * -1 takes the text color of the toolbar theme; if the theme attribute does not resolve,
	 * toolbarIconColor keeps its earlier value.
	 */
	private void applyThemeColor( int color )
	{
		if ( color == -1 )
		{
			int themeId = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
			if ( themeId != 0 )
			{
				color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeId ) );
				toolbarIconColor = color;
			}
		}
		else
			toolbarIconColor = color;

		// The text color defaults to the icon color and becomes the theme's accent when the
		// toolbar theme resolves.
		toolbarTextColor = toolbarIconColor;
		int themeId = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
		if ( themeId != 0 )
			toolbarTextColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, themeId ), toolbarIconColor );

		// Play, pause and stop icons and the title and time texts are tinted with the icon color.
		ImageView playView = (ImageView) findViewById( R.id.play );
		if ( playView != null )
			playView.setColorFilter( toolbarIconColor, PorterDuff.Mode.SRC_IN );
		ImageView pauseView = (ImageView) findViewById( R.id.pause );
		if ( pauseView != null )
			pauseView.setColorFilter( toolbarIconColor, PorterDuff.Mode.SRC_IN );
		TextView titleView = (TextView) findViewById( R.id.track_title );
		if ( titleView != null )
			titleView.setTextColor( toolbarIconColor );
		TextView timeView = (TextView) findViewById( R.id.time_current );
		if ( timeView != null )
			timeView.setTextColor( toolbarIconColor );
		ImageView stopView = (ImageView) findViewById( R.id.stop );
		if ( stopView != null )
			stopView.setColorFilter( toolbarIconColor, PorterDuff.Mode.SRC_IN );
	}

	/**
	 * Checks in order storage mounted, playlist present, valid position, not a live stream and,
	 * for ringtones, telephony; each failure shows its own message, and success starts
	 * SetRingtoneService with the item, folder and type.
	 */
	private void setItemAsSound( int position, int soundType )
	{
		if ( isExternalStorageMounted() )
		{
			if ( playlist != null )
			{
				AudioItem ai;
				if ( playlist.isValidIndex( position ) )
					ai = playlist.getItem( position );
				else
					ai = null;
				if ( ai != null )
				{
					if ( ai.type.isLiveStream() )
					{
						Toast.makeText
						(
							this,
							getString( R.string.unable_to_set_live_stream, getSoundTypeName( soundType ) ),
							Toast.LENGTH_LONG
						).show();
						return;
					}
					if ( !hasTelephony() && soundType == SOUND_TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
					}
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", ai );
					intent.putExtra( "com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", soundType );
					startService( intent );
					return;
				}
				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				return;
			}
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}
		Toast.makeText
		(
			this,
			getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( soundType ) ),
			Toast.LENGTH_LONG
		).show();
	}

	/**
	 * Maps sound types to names: 1 ringtone, 2 notification sound, 4 alarm sound; anything else,
	 * such as 3, throws IllegalArgumentException with "Invalid type: 3".
	 */
	private String getSoundTypeName( int soundType )
	{
		int resId;
		if ( soundType != SOUND_TYPE_ALARM )
		{
			switch ( soundType )
			{
				case SOUND_TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case SOUND_TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException( "Invalid type: ".concat( String.valueOf( soundType ) ) );
			}
		}
		else
			resId = R.string.alarm_sound;
		return getString( resId );
	}

	/**
	 * Looks the time view up lazily because the controls are inflated from a stub.
	 */
	private void setTimeText( String text )
	{
		if ( timeCurrentView == null )
			timeCurrentView = (TextView) findViewById( R.id.time_current );
		if ( timeCurrentView != null )
			timeCurrentView.setText( text );
	}

	/**
	 * The text is kept in statusText so it is saved in the bundle and compared with the no-track
	 * string.
	 */
	private void setTrackTitle( String text )
	{
		statusText = text;
		if ( trackTitleView == null )
			trackTitleView = (TextView) findViewById( R.id.track_title );
		if ( trackTitleView != null )
			trackTitleView.setText( text );
	}

	/**
	 * Selects the track, then only if the adapter has an item there and the service exists, hands
	 * over the playlist and sends play with the index.
	 */
	private void playTrack( int index )
	{
		if ( playlist != null )
			playlist.setCurrentIndex( index );
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( ( adapter != null ? (AudioItem) adapter.getItem( index ) : null ) != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoStart( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.melvilia.dupahit.extra.TRACK_INDEX", index );
			startService( intent );
			// Nulled so updateNowPlaying writes the new track's title.
			trackTitleView = null;
			// Not yet bound: binds with the same intent and returns, and onServiceConnected then
			// updates the controls.
			if ( !serviceBound )
			{
				bindingInProgress = true;
				bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		// A missing telephony manager is treated as telephony present.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * Expands the refresh item's action view, or marks the spinner pending until
	 * onCreateOptionsMenu finds the item.
	 */
	private void startRefreshSpinner()
	{
		boolean pending;
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.expandActionView( refreshMenuItem );
			pending = false;
		}
		else
			pending = true;
		// Start the spinner later if the menu item isn't available yet.
		startProgressWhenReady = pending;
	}

	/**
	 * Collapses the spinner and drops any pending start.
	 */
	private void stopRefreshSpinner()
	{
		if ( refreshMenuItem != null )
			MenuItemCompat.collapseActionView( refreshMenuItem );
		startProgressWhenReady = false;
	}

	private void startBlink()
	{
		if ( blinkController != null )
			blinkController.start();
	}

	/**
	 * Stops only when the time view exists, and leaves it visible.
	 */
	private void stopBlink()
	{
		if ( blinkController != null && timeCurrentView != null )
		{
			blinkController.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Zeroes the seek bar, looked up lazily, and the time text.
	 */
	private void resetProgress()
	{
		if ( seekBar == null )
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
			seekBar.setProgress( 0 );
		setTimeText( "0:00" );
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( !"com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.melvilia.dupahit.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded playlist replaces the activity's one,
	 * not-loaded triggers an expansion, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			// Computed before the field is replaced, so it compares the service's playlist with
			// the previous one.
			boolean updateService = true;
			// The service is updated only when it exists and either has no playlist or has one
			// that matches the current one. The && binds tighter than ||.
			if ( "com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				if
				(
					audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches( playlist )
				)
					updateService = false;
				// Read before replacement, so the loaded playlist takes repeat OFF and the
				// previous shuffle mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio82036_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Callers assign the field first, so syncPlaylist compares the service's
					// playlist against newPlaylist for both its isEqualTo and matches checks.
					syncPlaylist( playlist );
					refreshPlaylistView();
					// A loaded playlist is written back to its file, and the controls are then
					// brought up to date.
					savePlaylistFile();
					if ( updateService )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if
					(
						audioService != null
						&& isPlaylistPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused
					)
						startBlink();
				}
				return;
			}
			// No saved playlist, so it is built by expanding instead.
			if ( "com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				expandPlaylist();
				return;
			}
			// Same steps as a load, without saving the file; the spinner stops even when no
			// playlist arrived.
			if ( "com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				if
				(
					audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches( playlist )
				)
					updateService = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio82036_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist( playlist );
					refreshPlaylistView();
					if ( updateService )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
				return;
			}
			// Only ERROR reaches this block; SAVED needs no handling.
			if
			(
				!"com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
				&& "com.melvilia.dupahit.Radio82036.PlaylistManager.broadcast.ERROR".equals( action )
			)
			{
				String statusExtra = intent.getStringExtra( "com.melvilia.dupahit.PlaylistManager.extra.STATUS" );
				if ( statusExtra != null )
				{
					// STATUS must be a PlaylistStatus constant name; valueOf throws
					// IllegalArgumentException for anything else. Only ERROR_EXPANDING needs a
					// reaction, which is stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf( statusExtra );
					switch ( status )
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Applies the audio service's broadcasts to the controls, ignoring all of them unless the
	 * service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( !isPlaylistPlaying() )
				return;

			if ( "com.melvilia.dupahit.broadcast.STATE_CHANGED".equals( action ) )
			{
				String state = intent.getStringExtra( "com.melvilia.dupahit.extra.STATE" );
				intent.getIntExtra( "com.melvilia.dupahit.extra.PLAYER_TYPE", 0 );
				// STATE must name a PlaybackState constant; valueOf throws for anything else.
				switch ( AudioService.PlaybackState.valueOf( state ) )
				{
					// Preparing shows the new title and the pause button and zeroes the progress.
					case Preparing:
						if ( audioService != null )
							setTrackTitle( audioService.getNowPlayingText() );
						updatePlayButtons( true );
						stopBlink();
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setTimeText( "0:00" );
						break;

					// Stopped resets progress and buttons and clears the title unless it already
					// shows the no-track text.
					case Stopped:
						resetProgress();
						updatePlayButtons( false );
						stopBlink();
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
							setTrackTitle( "" );
						break;

					case Playing:
						updateNowPlaying();
						updatePlayButtons( true );
						stopBlink();
						break;

					// Paused shows the play button and starts the blinking time.
					case Paused:
						updatePlayButtons( false );
						startBlink();
						break;

					default:
						break;
				}
				// Each state change redraws the list so the active row updates.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
				return;
			}
			// Moves the seek bar when present and always updates the time text; a missing extra
			// counts as 0.
			if ( "com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar != null )
				{
					int position = intent.getIntExtra( "com.melvilia.dupahit.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setTimeText( TimeFormatter.format( position ) );
					return;
				}
				int position = intent.getIntExtra( "com.melvilia.dupahit.extra.SEEK_POSITION", 0 );
				setTimeText( TimeFormatter.format( position ) );
				return;
			}
			// An empty text becomes the no-track string; a stopped service clears any other text.
			if ( "com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String text = intent.getStringExtra( "com.melvilia.dupahit.extra.NOW_PLAYING_TEXT" );
				if ( text != null && text.length() != 0 )
				{
					if
					(
						audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals( getString( R.string.no_track ) )
					)
						text = "";
				}
				else
					text = getString( R.string.no_track );
				setTrackTitle( text );
				return;
			}
			// Only ERROR reaches this block, showing the message as the title.
			if
			(
				!"com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals( action )
				&& "com.melvilia.dupahit.broadcast.ERROR".equals( action )
			)
			{
				String message = intent.getStringExtra( "com.melvilia.dupahit.extra.ERROR_MESSAGE" );
				if ( message != null )
					setTrackTitle( message );
			}
		}
	}

	/**
	 * Permission request codes; startSetSound and onRequestPermissionsResult map them to the sound
	 * types below.
	 */
	private static final int PERMISSION_REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND = 3;
	/**
	 * The alarm sound type is 4, not 3, so request codes and sound types are not interchangeable.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;
	/**
	 * Result code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Context menu group ids; onContextItemSelected dispatches on them, so each must be distinct.
	 */
	private static final int GROUP_ID_SET_RINGTONE = 1;
	private static final int GROUP_ID_SET_NOTIFICATION = 2;
	private static final int GROUP_ID_SET_ALARM_SOUND = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_DOWNLOADS_REQUEST = 11;
	private static final int GROUP_ID_DOWNLOAD_ACTIVITY_REQUEST = 12;
	private static final int GROUP_ID_DOWNLOADS_CANCEL = 13;
	private static final int GROUP_ID_TRACK_INFO_PLAY = 14;
	private static final int GROUP_ID_PLAYLIST_CONTEXT_MENU_PLAY = 15;
	private static final int GROUP_ID_PLAYLIST_CONTEXT_MENU_PAUSE = 16;
	private static final int GROUP_ID_PLAYLIST_CONTEXT_MENU_STOP = 17;
	private static final int GROUP_ID_PLAYLIST_CONTEXT_MENU_RESTART = 18;
	private static final int GROUP_ID_DOWNLOADS_DELETE = 19;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;
}
