/*
 * Shows one radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while an AudioCacheService tracks downloaded copies of tracks. The
 * playlist is either built straight from resource arrays or, when expandable, loaded, expanded and
 * saved by Radio81550_PlaylistManager, which takes start-service intents and answers with local
 * broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts
 * into title, elapsed time, seek bar, button and blink updates, but only while the service is
 * playing this activity's playlist. Binding and receiver registration happen in onStart and are
 * undone in onStop, so UI updates arrive only while the activity is visible. Ringtone,
 * notification and alarm actions from the row context menu pass through a write-settings check and
 * a storage permission request, carrying the chosen sound type and row in mPendingRequestCode and
 * mPendingPosition across those round trips.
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
 * Activity for one radio station list; it listens to its own transport buttons and to row clicks
 * and context menu creation from PlaylistAdapter.
 */
public class Radio81550 extends AndromoActivity implements
                                                    View.OnClickListener,
                                                    PlaylistAdapter.ItemClickListener,
                                                    PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static helper shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper s_activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Background color of the player controls bar, taken from the toolbar swatch when a primary
     * color other than -1 arrives.
     */
    private int mToolbarColor;
    /**
     * Last text passed to setTrackTitle; kept even when the title view is missing, saved under
     * "StatusText" and compared against the no_track string to decide whether the title may be
     * blanked.
     */
    private String mStatusText;
    private AudioService audioService;
    private AudioServiceReceiver mAudioServiceReceiver;
    private boolean mCacheServiceBound;
    private AudioCacheService mCacheService;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache entries; cancelled and dropped in onStop.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated once in onCreateDialog and read again
     * in onPrepareDialog and onSaveInstanceState.
     */
    private View mTrackInfoView;
    /**
     * Scroll offset of the track info dialog; captured only while that dialog shows, restored
     * through a posted scrollTo and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text for the dialog fields; each is saved and restored with
     * the instance state, and an empty or null value hides that field's heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; its presence in the saved state tells onCreate a fetch was
     * running, which changes the playlist load age to 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL that hasNewHtml rejects; when the chosen live stream equals it, dialog 3 skips
     * the metadata fetch and shows empty station info. Volatile so a write on another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list the playlist manager must expand; decides
     * load-versus-build in onCreate and whether onRestart and onStop talk to the manager.
     */
    private boolean mPlaylistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; the first
     * playlist ready with a bound service then plays track 0 and clears it.
     */
    private boolean initialPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu, null until the menu is created or when the menu has no
     * refresh entry.
     */
    private MenuItem mRefreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu item existed; onCreateOptionsMenu
     * starts the animation once the item is found.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; true for expandable playlists.
     */
    private boolean mNeedRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows; may be replaced by the service's own instance when the two
     * match, so index and state changes are shared.
     */
    private Playlist playlist;
    private CacheBinding mCacheBinding;
    private SeekBar mSeekBar;
    private TextView mTimeCurrentView;
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    /**
     * Station name index; -1 means unset, and onCreate replaces it with StationNames' default
     * index before it is used in share texts.
     */
    int stationNameId = -1;
    /**
     * Sound type case (1, 2 or 3) waiting for a permission answer; -1 means nothing is pending.
     */
    private int mPendingRequestCode = -1;
    /**
     * Playlist row waiting for a permission answer; -1 means nothing is pending.
     */
    private int mPendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * Single reusable toast so repeated messages replace one another instead of stacking.
     */
    private Toast mToast = null;
    /**
     * Tint for the control icons and text; applyToolbarColor replaces it when a color is passed or
     * the toolbar theme attribute resolves.
     */
    private int mPrimaryColor = -536870913;
    private int mSecondaryColor = -536870913;
    /**
     * mServiceBound is set when the audio service connects; mServiceBindPending is set as soon as
     * bindService is called, so a second onStart before the connection arrives does not bind
     * again.
     */
    private boolean mServiceBound = false;
    private boolean mServiceBindPending = false;
    /**
     * These flags decide which context menu entries are added, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean mRingtoneAllowed = false;
    private boolean mNotificationAllowed = false;
    private boolean mAlarmAllowed = false;
    private boolean mShareAllowed = true;
    private boolean mShowShareAction = true;
    private boolean mBlinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from task callbacks run
     * there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int mLastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none, and it is cleared after
     * the first attempt to play it.
     */
    private int mAutoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it records the service, refreshes the controls and
     * reconciles this activity's playlist with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, read through get(); the result can be
            // null, which is why later steps check audioService again.
            Radio81550.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio81550.this.mServiceBound = true;
            // Refreshes the controls before any playlist reconciliation, so a track already
            // playing from this list shows at once.
            Radio81550.this.updatePlaybackUi();
            if (Radio81550.this.audioService != null
                    && Radio81550.this.isPlayingCurrentPlaylist()
                    && Radio81550.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track of this list shows a blinking elapsed time.
                Radio81550.this.startTimeBlink();
            }
            if (Radio81550.this.playlist != null
                    && Radio81550.this.audioService != null) {
                // When the service holds a non-empty matching list, its instance is adopted so
                // both share current index and state; an empty or missing service list is replaced
                // by this one; a different non-empty list is left alone.
                Playlist serviceList = Radio81550.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Radio81550.this.playlist.matches(serviceList)) {
                        Radio81550.this.playlist = serviceList;
                        Radio81550.this.audioService.playerType = 3;
                        Radio81550.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio81550.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Radio81550.this.audioService.setPlaylist(Radio81550.this.playlist);
                    Radio81550.this.audioService.playerType = 3;
                    Radio81550.this.audioService.setAutoStart(false);
                }
                // Playback is started only when the service is idle or paused on some other list;
                // a track already playing from any list, or paused on this one, is left as it is.
                boolean startPlayback = Radio81550.this.audioService.isStopped()
                        || (Radio81550.this.audioService.isPaused() && !Radio81550.this.playlist.matches(Radio81550.this.audioService.getPlaylist()));
                // An explicit auto-play track wins over initial play; both flags are cleared so
                // each launch starts playback at most once, e.g. AutoPlayTrack 4 with a stopped
                // service plays row 4 and never row 0.
                if (Radio81550.this.mAutoPlayTrack >= 0) {
                    if (startPlayback) Radio81550.this.playTrack(Radio81550.this.mAutoPlayTrack);
                    Radio81550.this.mAutoPlayTrack = -1;
                    Radio81550.this.initialPlay = false;
                } else if (Radio81550.this.initialPlay) {
                    if (startPlayback) Radio81550.this.playTrack(0);
                    Radio81550.this.initialPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old value until onDestroy.
            Radio81550.this.mServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect the service is stored and its cache files are
     * set up.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Radio81550.this.mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio81550.this.mCacheServiceBound = true;
            // Each time the cache service connects, switchToFile with the common file name runs
            // first, then mergeAndDeleteCache with this activity's own file name.
            Radio81550.this.mCacheService.switchToFile("audio_cache.dat");
            Radio81550.this.mCacheService.mergeAndDeleteCache("Radio81550_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping mCacheBinding along with the flag leaves nothing pointing at the gone
            // service's binding.
            Radio81550.this.mCacheServiceBound = false;
            Radio81550.this.mCacheBinding = null;
        }
    };

    // Toggles the visibility of the elapsed time to make it blink.
    private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the time view has been looked up; visibility 0 is VISIBLE and 4
            // is INVISIBLE, which keeps the view's space so the layout does not shift while
            // blinking.
            if (Radio81550.this.mTimeCurrentView != null) {
                if (Radio81550.this.mBlinkVisible) {
                    Radio81550.this.mTimeCurrentView.setVisibility(0);
                } else {
                    Radio81550.this.mTimeCurrentView.setVisibility(4);
                }
                Radio81550.this.mBlinkVisible = !Radio81550.this.mBlinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable mUpdateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops silently while no service is bound; updatePlaybackUi posts it again once
            // playback resumes.
            if (Radio81550.this.audioService != null) {
                if (Radio81550.this.mSeekBar != null) {
                    int currentPosition = Radio81550.this.audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads "0:00".
                    if (currentPosition != -1) {
                        Radio81550.this.mSeekBar.setProgress(currentPosition);
                        Radio81550.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Radio81550.this.mSeekBar.setProgress(currentPosition);
                        Radio81550.this.setCurrentTimeText("0:00");
                    }
                    // Reposts itself one second later only while playing, so the loop ends by
                    // itself on pause or stop.
                    if (Radio81550.this.audioService.isPlaying()) {
                        Radio81550.this.mSeekBar.postDelayed(this, 1000L);
                    }
                } else {
                    // Without a seek bar the same loop runs on the time view alone.
                    int currentPosition = Radio81550.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Radio81550.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Radio81550.this.setCurrentTimeText("0:00");
                    }
                    if (Radio81550.this.audioService.isPlaying()) {
                        Radio81550.this.mTimeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title with any artist, album and year in brackets, a
     * web link's URI after it, or just the URI when there is no title.
     */
    private String listeningToText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Empty parts are skipped with no stray commas: title "Song", album "LP", year
                // "1999" and no artist give "Song (LP, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText = title + " (";
                    if (hasArtist) {
                        listeningText = listeningText + artist;
                        if (hasAlbum) {
                            listeningText = listeningText + ", " + album;
                        }
                        if (hasYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningText = listeningText + album;
                        if (hasYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText = listeningText + year;
                    }
                    listeningText = listeningText + ")";
                } else {
                    listeningText = title;
                }
                // Web link items also carry their address, e.g. "Song (LP) " followed by the
                // item's URI.
                if (item.isWebLink()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + item.uri;
                }
            } else {
                // An item with no title falls back to its URI alone; a null item leaves the text
                // empty, and the empty text is still passed to the listening_to format.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Maps AudioService broadcasts to UI updates; every broadcast is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio81550.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
                intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since Enum.valueOf rejects
                // null and unknown names with an exception.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets progress to zero before any
                    // position updates arrive.
                    case Preparing:
                        if (Radio81550.this.audioService != null) {
                            Radio81550.this.setTrackTitle(Radio81550.this.audioService.getNowPlayingText());
                        }
                        Radio81550.this.updatePlayPauseButtons(true);
                        Radio81550.this.stopTimeBlink();
                        if (Radio81550.this.mSeekBar != null) {
                            Radio81550.this.mSeekBar.setProgress(0);
                        }
                        Radio81550.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio81550.this.resetTimeDisplay();
                        Radio81550.this.updatePlayPauseButtons(false);
                        Radio81550.this.stopTimeBlink();
                        // The title is blanked on stop unless it already reads the no_track text,
                        // so that message stays visible.
                        if (Radio81550.this.mStatusText != null && !Radio81550.this.mStatusText.equals(Radio81550.this.getString(R.string.no_track))) {
                            Radio81550.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio81550.this.updatePlaybackUi();
                        Radio81550.this.updatePlayPauseButtons(true);
                        Radio81550.this.stopTimeBlink();
                        break;
                    // Paused keeps the play button shown and starts blinking the elapsed time.
                    case Paused:
                        Radio81550.this.updatePlayPauseButtons(false);
                        Radio81550.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, since each row shows its own playback
                // state.
                RecyclerView.Adapter adapter = Radio81550.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek broadcasts move both the seek bar and the time text; a missing extra counts
                // as position 0.
                if (Radio81550.this.mSeekBar != null) {
                    int seekPosition = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    Radio81550.this.mSeekBar.setProgress(seekPosition);
                    Radio81550.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    Radio81550.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message; a non-empty text while stopped is
                // blanked unless the status already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio81550.this.getString(R.string.no_track);
                } else if (Radio81550.this.audioService != null && Radio81550.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio81550.this.mStatusText != null && !Radio81550.this.mStatusText.equals(Radio81550.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio81550.this.setTrackTitle(nowPlayingText);
            } else if ("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
                // Error broadcasts without a message leave the title unchanged.
                String message = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio81550.this.setTrackTitle(message);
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from Radio81550_PlaylistManager: loaded or expanded lists replace the
     * current one, a failed load starts an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvilia.dupahit.Radio81550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one; true when the service has no list or is on this list, and only then
                // is the new list handed to the service.
                boolean playingServiceItem = Radio81550.this.audioService != null && (Radio81550.this.audioService.getPlaylist() == null || Radio81550.this.audioService.getPlaylist().matches(Radio81550.this.playlist));
                // A loaded list always starts with repeat off but keeps the current shuffle mode,
                // which currentShuffleMode reads from the old list before it is swapped out.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio81550.this.currentShuffleMode();
                // The manager hands over its result through a static field rather than the
                // broadcast.
                Playlist savedPlaylist = Radio81550_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    Radio81550.this.playlist = savedPlaylist;
                    Radio81550.this.playlist.repeatMode = repeatMode;
                    Radio81550.this.playlist.shuffleMode = shuffleMode;
                    // The new list takes over the service's current index and state first, then
                    // the adapter shows it, then it is written back to the playlist file.
                    Radio81550.this.syncServicePlaylist(Radio81550.this.playlist);
                    Radio81550.this.refreshPlaylistAdapter();
                    Radio81550.this.savePlaylistFile();
                    if (playingServiceItem) {
                        Radio81550.this.audioService.setPlaylist(Radio81550.this.playlist);
                        Radio81550.this.audioService.playerType = 3;
                    }
                    Radio81550.this.updatePlaybackUi();
                    // Restores the paused blink for the replaced list, as the service connection
                    // does.
                    if (Radio81550.this.audioService != null
                            && Radio81550.this.isPlayingCurrentPlaylist()
                            && Radio81550.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio81550.this.startTimeBlink();
                    }
                }
            } else if ("com.melvilia.dupahit.Radio81550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the list is rebuilt from resources.
                Radio81550.this.expandPlaylist();
            } else if ("com.melvilia.dupahit.Radio81550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, minus the save step, since the expand
                // request asks the manager to save afterwards.
                boolean playingServiceItem = Radio81550.this.audioService != null && (Radio81550.this.audioService.getPlaylist() == null || Radio81550.this.audioService.getPlaylist().matches(Radio81550.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio81550.this.currentShuffleMode();
                Playlist expandedPlaylist = Radio81550_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    Radio81550.this.playlist = expandedPlaylist;
                    Radio81550.this.playlist.repeatMode = repeatMode;
                    Radio81550.this.playlist.shuffleMode = shuffleMode;
                    Radio81550.this.syncServicePlaylist(Radio81550.this.playlist);
                    Radio81550.this.refreshPlaylistAdapter();
                    if (playingServiceItem) {
                        Radio81550.this.audioService.setPlaylist(Radio81550.this.playlist);
                        Radio81550.this.audioService.playerType = 3;
                    }
                }
                // The animation stops even when no expanded list was handed over.
                Radio81550.this.stopRefreshAnimation();
            } else if ("com.melvilia.dupahit.Radio81550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melvilia.dupahit.Radio81550.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a UI effect here; other statuses are ignored. The
                // status string must name a PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio81550.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread to bring each cache entry of the playlist in line with the files on
     * disk and with what the service is playing, returning true when any entry changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio81550 radio;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist audioList = radio.playlist;
            boolean needsUpdate = false;
            if (audioList != null
                    && radio.mCacheService != null) {
                // Read once per run: whether the cache can be used at all and whether downloads
                // may start now.
                boolean isCacheEnabled = NetworkUtils.isCacheAvailable();
                boolean isWifi = NetworkUtils.isDownloadAllowed();
                if (radio.audioService != null) {
                    // AudioItem.empty() is used instead of null, so isSameAs always receives a
                    // non-null argument when another list is playing.
                    boolean isPlayingPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = radio.playlist.size();
                    needsUpdate = false;
                    // Each iteration checks isCancelled, so cancelling in onStop ends the loop
                    // before the next item.
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem currentItem = radio.playlist.getItem(i);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            boolean isPlayingItem = currentItem.isSameAs(playingItem);
                            // Items without a cache entry skip the disk checks but can still get a
                            // playback state below.
                            if (radio.mCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = radio.mCacheService.getCacheItem(url);
                                // A downloaded flag whose file is gone, or a disabled cache,
                                // clears the flag; a DOWNLOADED state without the flag is either
                                // confirmed when the file exists or reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(isCacheEnabled && radio.isCachedFile(cacheItem.fileName))) {
                                        radio.mCacheService.setItemDownloaded(url, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && radio.isCachedFile(cacheItem.fileName)) {
                                        radio.mCacheService.setItemDownloaded(url, true);
                                    } else {
                                        radio.mCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // now and the item is downloadable and not a live stream.
                                if (isWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                        radio.mCacheService.startDownload(currentItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isPlayingItem)) {
                                    radio.mCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The current item of this list gets STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves it untouched.
                            if (isPlayingPlaylist && isPlayingItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.mCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.mCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.mCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the disk checks run: entries already in line
                    // are skipped with continue, the rest are corrected and flagged as changed.
                    int nItems = radio.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem currentItem = radio.playlist.getItem(i);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            if (radio.mCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = radio.mCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (isCacheEnabled && radio.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.mCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && radio.isCachedFile(cacheItem.fileName)) {
                                        radio.mCacheService.setItemDownloaded(url, true);
                                    } else {
                                        radio.mCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.mCacheService;
            }
            return needsUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, no change, or no list means no redraw.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81550_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A primary color of -1 means no swatch color; the controls bar then keeps its background, but
     * the icons are still tinted.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            this.mToolbarColor = primaryColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(this.mToolbarColor);
            }
        }
        applyToolbarColor(secondaryColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached under the "material"
        // key.
        return s_activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Yields "radio_event".
     */
    private static String getActivityEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before any receiver is registered in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio81550_activity_title);
        // Swaps the controls placeholder for the radio controls layout; an inflated id of -1
        // (View.NO_ID) lets the inflated view keep its own id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(-1);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(8);
            }
        }
        // Wires the transport buttons to onClick; a layout without a given button just skips it.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        if (mStopButton == null) {
            mStopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (mStopButton != null) {
            mStopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Keeps an index chosen before onCreate, otherwise takes the default one.
        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoGetting = false;
        // Restores the track info dialog data, the status text and the refresh flags saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track info fetch was running when the activity went away.
            if (trackInfoItem != null) {
                trackInfoGetting = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean notifying = false;
        if (intent != null) {
            // The auto-play extra defaults to -1 and the notification flag to false.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            notifying = intent.getBooleanExtra("fromNotification", false);
        }
        // Recreation and launches from a notification do not start playback on their own.
        initialPlay = savedInstanceState == null && !notifying;
        // The manager is idle, so this activity decides how to get its playlist now; when the
        // manager is busy its broadcast will deliver the list instead.
        if (!Radio81550_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistExpandable =
                    Playlist.isExpandable(this, R.array.Radio81550_track_types,
                            R.array.Radio81550_track_files);
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                long maxAgeMillis;
                // A track info fetch or dialog in progress loads with a max age of 0; otherwise a
                // saved file up to one day old (86400000 ms = 24 × 60 × 60 × 1000) is allowed.
                if (showingTrackInfo || trackInfoGetting) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                // A non-expandable list is built straight from the four resource arrays with the
                // current shuffle mode, repeat off and this class as owner.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.name = "Radio81550/radio_playlist_10";
                builder = builder.fromResources(this,
                        R.array.Radio81550_track_files,
                        R.array.Radio81550_track_titles,
                        R.array.Radio81550_track_descriptions,
                        R.array.Radio81550_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation these flags were already restored; only a fresh launch recomputes
            // them.
            if (savedInstanceState == null) {
                mNeedRefreshAction = mPlaylistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio81550_track_types,
                                R.array.Radio81550_track_files);
            }
            // A running expansion keeps its refresh animation across recreation.
            if (Radio81550_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mLastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take its colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        mPlayerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped when bound or already pending; the bind intent carries the START
        // action and player type 3, and BIND_AUTO_CREATE creates the service if needed.
        if (!mServiceBound
                && !mServiceBindPending) {
            mServiceBindPending = true;
            Intent startIntent = new Intent(
                    "com.melvilia.dupahit.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the fields, so
        // every start registers each receiver once.
        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.melvilia.dupahit.Radio81550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melvilia.dupahit.Radio81550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melvilia.dupahit.Radio81550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melvilia.dupahit.Radio81550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melvilia.dupahit.Radio81550.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
            }
        }
        // Shows the current state right away when already bound; otherwise the connection callback
        // does it.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the background reloads the list: an expanded one is expanded again and a
        // saved one is reloaded if under a day old.
        if (mPlaylistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio81550_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playlist state are saved on every pause, so restoreListPosition has
        // a value after recreation.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist file is saved unless the manager is already saving or expanding, which
        // would write its own result.
        if (mPlaylistExpandable
                && !Radio81550_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // Cancelled with interruption so the background loop ends early.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        // The pending flag is cleared with the bound flag so the next onStart binds again.
        if (mServiceBound) {
            unbindService(audioConnection);
            mServiceBound = false;
            mServiceBindPending = false;
        }
        if (mAudioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        mTrackTitleView = null;
        mSeekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stops any running info task so its callback does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch runs; onCreate treats its presence as "fetch in
        // progress".
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog shows; otherwise the last stored
        // offset is saved.
        if (showingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share entry is forced into the action bar with its icon, or removed from the menu.
        if (mShowShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps a handle on the refresh entry for the animation; a refresh started before the menu
        // existed begins animating now.
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class with the inflater and false for its extra flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the list is rebuilt.
                saveListPosition();
                expandPlaylist();
                getActivityEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The share text comes from the service's now-playing text, else from this list's
                // current item, else from the station name; e.g. with the service idle and current
                // index -1 it falls back to the station name.
                String share = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    // A web link being played adds its URI after the now-playing text, separated
                    // by a space.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null
                            && item2.isWebLink()) {
                        if (share.length() > 0) {
                            share = share + " ";
                        }
                        share = share + item2.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    share = listeningToText(playlist.getCurrentItem());
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                handled = true;
                break;
            // Shuffle entries do not mark the event as handled, so the base class also sees it.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stops through a service intent with the service's own stop action rather
                    // than a direct call.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer present, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getActivityEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid rows get no menu; each entry's item id is the row position and its group id
        // selects the action in onContextItemSelected.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info entry is added only for a row with an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony support.
        if (mRingtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (mNotificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (mAlarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (mShareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Menu groups: 1-3 sound types, 4 share, 6 track info, 11-19 cache and playback actions.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 marks entries not added by
        // onCreateItemContextMenu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 starts
            // the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        trackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Sound types first need the write-settings right; without it the user is sent to
                // the system screen and onActivityResult resumes with the stored case and row.
                if (mRingtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (mNotificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (mAlarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (mShareAllowed) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            // An empty share text falls back to the station name.
                            String shareText = listeningToText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Queues a download that starts playback when finished: a PLAY intent for this row and
            // list is wrapped in a PendingIntent and passed either to the bound cache service or
            // in a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null
                            && cacheItem.isDownloadable()
                            && !cacheItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play and playlist-load intents are not merged by the system.
                        int intentCode = RequestCodes.next();
                        Playlist cacheList = playlist;
                        String title = cacheItem.title;
                        intent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", position);
                        intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                        if (cacheList != null) {
                            intent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", cacheList.id);
                        }
                        intent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", Radio81550_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.melvilia.dupahit.extra.TITLE", title);
                        }
                        // Adds a pending intent that reloads the saved playlist file, so the
                        // service can rebuild the list when the download finishes.
                        Intent pIntent = Radio81550_PlaylistManager.createLoadIntent(this, "Radio81550_playlist.json");
                        intent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), pIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, intentCode, intent, 0);
                        if (playIntent != null) {
                            if (mCacheService != null) {
                                mCacheService.queueDownload(cacheItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.melvilia.dupahit.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getActivityEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null
                            && cacheItem.isDownloadable()
                            && !cacheItem.type.isLiveStream()) {
                        // Without a bound cache service the download goes through a DOWNLOAD
                        // intent with autoplay off.
                        if (mCacheService == null) {
                            intent = new Intent(
                                    "com.melvilia.dupahit.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvilia.dupahit.extra.FROM_URI",
                                    cacheItem.uri);
                            intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            mCacheService.startDownload(cacheItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if (playlist != null
                        && mCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        mCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getActivityEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16:
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18:
                if (audioService != null
                        && playlist != null) {
                    // Clears the saved progress of the row; if it is the current track of the
                    // playing list, playback stops first. Without a cache service only the stop
                    // happens.
                    boolean removed = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (mCacheService != null) {
                            mCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        removed = true;
                    } else if (mCacheService != null) {
                        mCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy directly through the bound service, or through a DELETE
                // intent when not bound.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        if (mCacheService == null) {
                            intent = new Intent(
                                    "com.melvilia.dupahit.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        } else {
                            mCacheService.deleteCachedFile(cacheItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class, and only those return its result; the rest
                // report handled.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int vId = view.getId();
            if (vId == R.id.play) {
                // The service gets this playlist before the PLAY intent, which starts at the
                // list's current index, or 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getActivityEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (vId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (vId == R.id.prev) {
                // While the service plays this list, previous and next are sent to it; otherwise
                // only the list's own current index moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (vId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (vId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast for the new mode.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a null mode or missing list
                // counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code used when opening the write-settings screen; on return the
            // right is checked again and the pending action resumes, or is dropped when still
            // denied.
            case 50:
                if (canWriteSettings()) {
                    if (mPendingRequestCode != -1 && mPendingPosition != -1) {
                        setRingtoneWithPermission(mPendingRequestCode, mPendingPosition);
                    }
                } else {
                    mPendingRequestCode = -1;
                    mPendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1–3 come from setRingtoneWithPermission; granted storage access sets the
        // pending row as sound type 1, 2 or 4.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after any result, granted or not.
        mPendingRequestCode = -1;
        mPendingPosition = -1;
    }

    /**
     * "Current" means the service's list matches this activity's list, not that anything is
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Updates the controls only while the service plays this activity's list.
     */
    private void updatePlaybackUi() {
        if (audioService != null
                && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when no title view is cached, as after
                // onStop or playTrack clears it.
                if (mTrackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String text = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
                setCurrentTimeText(text);
                // Starts the once-a-second progress loop, which reposts itself while playing.
                if (audioService.isPlaying()
                        && mTimeCurrentView != null) {
                    mTimeCurrentView.postDelayed(mUpdateProgressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills dialog 2 only while it is meant to show; a missing title shows
                // track_has_no_title.
                if (showingTrackInfo
                        && mTrackInfoView != null) {
                    TextView tv = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    // Each optional field is shown with its heading and rule when it has text and
                    // hidden together with them otherwise.
                    View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View line = mTrackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = mTrackInfoView.findViewById(R.id.album_heading);
                    line = mTrackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = mTrackInfoView.findViewById(R.id.year_heading);
                    line = mTrackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = mTrackInfoView.findViewById(R.id.description_heading);
                    line = mTrackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable so it runs after
                            // the description has been laid out.
                            final ScrollView sc =
                                    (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                            if (sc != null) {
                                sc.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sc.scrollTo(0, trackInfoScrollY);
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the fetch for trackInfoItem; the fetched info later replaces it
                // with dialog 2.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch station metadata unless the URL equals lastBadHtml, in
                    // which case empty station info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamMetadataTask.DownloadListener listener = new TrackLoadListener(this, item);
                            StreamMetadataTask task =
                                    new StreamMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StationInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoCallbackImpl(this, item);
                        // Bundled assets are read through a file descriptor, with the playlist's
                        // folder prefixed when set, e.g. folder "tracks" and uri "a.mp3" open
                        // "tracks/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String itemUrl = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null
                                        && !"".equals(folder)) {
                                    itemUrl = folder + "/" + itemUrl;
                                }
                                task.execute(getAssets().openFd(itemUrl));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // Other tracks fetch their info from the item's URI.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item a failure task is posted instead.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureTask(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated once per dialog instance and kept in a field so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setCancelable(true).setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not reopened
                                // after recreation.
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
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog so
                        // the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * Asks the manager to load the saved playlist file if it is not older than maxAgeMillis; the
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.melvilia.dupahit.Radio81550.PlaylistManager.action.LOAD",
                null, this, Radio81550_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81550_playlist.json");
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager's static playlist with an empty list that has this list's name, modes and
     * owner, then asks it to expand the resource arrays and save the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.melvilia.dupahit.Radio81550.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio81550_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.name = "Radio81550/radio_playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio81550_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81550_track_files);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81550_track_titles);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81550_track_descriptions);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81550_track_types);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81550_playlist.json");
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshAnimation();
    }

    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.melvilia.dupahit.Radio81550.PlaylistManager.action.SAVE",
                null, this, Radio81550_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81550_playlist.json");
        // The playlist is handed over through the static field before the SAVE intent starts, so
        // the manager sees the current list.
        Radio81550_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the adapter on first use and swaps the playlist on later calls, then restores the
     * scroll position and may start playback.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio81550));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null
                && audioService != null) {
            // Same start rule as the service connection: play when the service is stopped, or
            // paused on another list; e.g. paused on this list does nothing. Both flags are then
            // cleared.
            if (mAutoPlayTrack >= 0) {
                boolean playingCurrent = false;
                if (playlist.matches(audioService.getPlaylist())) {
                    playingCurrent = true;
                }
                if (!audioService.isStopped()) {
                    if (audioService.isPaused()) {
                        if (!playingCurrent) {
                            playTrack(mAutoPlayTrack);
                        }
                    }
                } else {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
                initialPlay = false;
            } else if (initialPlay) {
                boolean playingCurrent = false;
                if (playlist.matches(audioService.getPlaylist())) {
                    playingCurrent = true;
                }
                if (!audioService.isStopped()) {
                    if (audioService.isPaused()) {
                        if (!playingCurrent) {
                            playTrack(0);
                        }
                    }
                } else {
                    playTrack(0);
                }
                initialPlay = false;
            }
        }
    }

    /**
     * Marks the row current, then plays it through the service with a PLAY intent carrying the row
     * index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, so a position the adapter does not have plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view lets updatePlaybackUi set the new title.
                mTrackTitleView = null;
                // Not yet bound: binds with the same intent, and the connection callback refreshes
                // the controls later.
                if (!mServiceBound) {
                    mServiceBindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored first, so it is kept and saved even before the view exists.
        mStatusText = title;
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up lazily, as the controls are inflated from a stub.
     */
    private void setCurrentTimeText(String time) {
        if (mTimeCurrentView == null) {
            mTimeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (mTimeCurrentView != null) {
            mTimeCurrentView.setText(time);
        }
    }

    /**
     * Resets the seek bar to 0 and the time to "0:00".
     */
    private void resetTimeDisplay() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean hidePlay;
        // The pause button shows only when playing and the service is on this list; e.g. playing
        // another list leaves the play button visible.
        hidePlay = playing && isPlayingCurrentPlaylist();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (hidePlay) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (hidePlay) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With -1, the primary color comes from the toolbar theme's text color and stays unchanged if
     * the theme attribute does not resolve; the secondary color is the theme accent, falling back
     * to the primary.
     */
    private void applyToolbarColor(int secondaryColor) {
        int c = secondaryColor;
        if (c == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                c = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                mPrimaryColor = c;
            }
        } else {
            mPrimaryColor = c;
        }
        mSecondaryColor = mPrimaryColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            mSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), mPrimaryColor);
        }
        // Only the primary color is applied: play, pause and stop icons are tinted and the title
        // and time texts colored.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(mPrimaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(mPrimaryColor);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffle mode comes from this list, then from the service, then defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null && playlist.shuffleMode != null) {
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
     * Applies the mode to both this list and the service's list, saves its name under
     * "PLAYLIST_MODE" and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its own setter; the name is saved under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and telephony for ringtone type 1; each failure shows its own toast, otherwise
     * SetRingtoneService gets the item, folder and type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        boolean rc = isExternalStorageMounted();
        if (rc) {
            AudioItem item;
            if (playlist != null) {
                item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony()
                            && ringtoneType == 1) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    // Request codes 1-3 map to ringtone, notification and alarm sound types 1, 2 and 4.
    private void setRingtoneWithPermission(int permissionCase, int position) {
        mPendingRequestCode = permissionCase;
        mPendingPosition = position;
        // Without storage permission the request goes out now, or after an explanation dialog when
        // the system asks for one; the answer arrives in onRequestPermissionsResult under this
        // case as request code.
        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio81550.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        mPendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPendingRequestCode = -1;
                                mPendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingRequestCode = -1;
                        mPendingPosition = -1;
                    }
                };
                showConfirmDialog(message, buttonListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                    permissionCase);
            return;
        }
        // With permission already granted the sound is set at once and the pending state cleared.
        switch (permissionCase) {
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
            default:
                break;
        }
        mPendingRequestCode = -1;
        mPendingPosition = -1;
    }

    /**
     * Before API 23 the write-settings right is treated as granted.
     */
    private boolean canWriteSettings() {
        boolean isGranted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            isGranted = Settings.System.canWrite(this);
        }
        return isGranted;
    }

    /**
     * Stores the pending action and asks whether to open the app's write-settings screen; the
     * return goes to onActivityResult with code 50, and declining clears the pending state.
     */
    private void requestWriteSettingsPermission(int permissionCase, int position) {
        mPendingRequestCode = permissionCase;
        mPendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melvilia.dupahit"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        mPendingRequestCode = -1;
                        mPendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPendingRequestCode = -1;
                mPendingPosition = -1;
            }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Expands the refresh entry's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean progressItemAvailable = true;
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
            progressItemAvailable = false;
        }
        mStartProgressWhenReady = progressItemAvailable;
    }

    /**
     * Also clears the deferred start so a later menu creation does not restart it.
     */
    private void stopRefreshAnimation() {
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mStartProgressWhenReady = false;
    }

    /**
     * Fixed preference file name, so shuffle and repeat choices are kept under that name whatever
     * the activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.melvilia.dupahit.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Scroll index comes from this activity's own preferences, 0 if never saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no such row) stored as 0, plus the list's player
     * state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing telephony service counts as telephony support.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startTimeBlink() {
        if (mBlinkTimer != null) {
            mBlinkTimer.start();
        }
    }

    /**
     * Restores visibility when stopping, so the time does not stay hidden mid-blink; without a
     * time view nothing is stopped.
     */
    private void stopTimeBlink() {
        if (mBlinkTimer != null
                && mTimeCurrentView != null) {
            mBlinkTimer.stop();
            mTimeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before handing a new list to the service, carries over the service's current track and state
     * so playback is not disturbed.
     */
    private void syncServicePlaylist(Playlist audioList) {
        if (audioService != null
                && audioList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // For lists that are not equal but match, the service's current item is looked up
                // in the new list: by index if the item there is the same, else by item, else by
                // URI; e.g. a track moved from row 2 to row 5 is found by indexOf.
                if (!serviceList.isEqualTo(playlist)) {
                    // A service list that does not match the new list keeps playing and is not
                    // replaced.
                    if (!serviceList.matches(audioList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(audioList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = audioList.indexOf(item);
                            if (index == -1) {
                                index = audioList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (audioList.isValidIndex(index)) {
                        audioList.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, then hands the list to the service; when
                // the service has no list it gets this one directly.
                audioList.playerState = audioService.getState();
            }
            audioService.setPlaylist(audioList);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        Toast toast;
        if (text != null
                && text.length() > 0) {
            // Created once with empty text and reused, so a new message replaces the one showing.
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                toast = mToast;
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cached file exists.
     */
    private boolean isCachedFile(String filename) {
        boolean result = false;
        if (mCacheService != null
                && filename != null
                && filename.length() > 0) {
            File file = new File(mCacheService.getCachedFilePath(filename));
            result = file.exists();
        }
        return result;
    }

    /**
     * Fills the dialog fields for a live stream: a song title goes under the station title after a
     * blank line, and station details fill the shoutcast field; artist, album and year are
     * cleared.
     */
    private void applyStationInfo(AudioItem item, StationInfo stationInfo) {
        String shoutcast;
        // The empty sentinel is detected by reference, so StationInfo.empty() yields only the item
        // title and no shoutcast text.
        if (stationInfo != null
                && stationInfo != StationInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stationInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stationInfo.getSongTitle()
                    : item.title;
            // A non-zero status is shown as online, zero as offline.
            int status = stationInfo.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            shoutcast = getString(status) + lineSeparator +
                    getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, stationInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then on the UI thread closes the progress dialog, fills the
     * fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StationInfo stationInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyStationInfo(item, stationInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml, true otherwise.
     */
    private boolean hasNewHtml(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) result = true;
        }
        return result;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
}
