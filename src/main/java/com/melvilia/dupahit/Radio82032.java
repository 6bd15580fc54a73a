/*
 * Runs a screen that lists a playlist built from string-array resources, plays it through
 * AudioService and shows the player's state in a control bar and the list. An expandable playlist
 * comes from Radio82032_PlaylistManager, which loads, expands and saves it as JSON and reports
 * back by local broadcast to PlaylistManagerReceiver; otherwise it is built directly in onCreate.
 * Play, pause, stop, previous and next go out as intents to the audio service. State, position and
 * now-playing changes come back through AudioServiceReceiver, which acts only while the service
 * holds a playlist matching this one. onStart binds the player and registers three receivers and
 * onStop undoes this, so service-fed fields are live only between those calls. Row context menus
 * set sounds after permission checks, share text, show track info dialogs and drive
 * AudioCacheService downloads.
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

/**
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's row
 * listener, so row taps arrive in onItemClick and row menus are built in onCreateItemContextMenu
 * and handled in onContextItemSelected.
 */
public class Radio82032 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Name passed to the cache service's mergeAndDeleteCache once the cache connection is up,
     * right after the service is switched to the shared audio_cache.dat file.
     */
    private final static String CACHE_FILENAME = "Radio82032_cache.dat";
    /**
     * Used by every load, expand, save and load-intent request to Radio82032_PlaylistManager, so
     * they all refer to the same stored playlist file.
     */
    private final static String PLAYLIST_JSON_FILENAME = "Radio82032_playlist.json";
    /**
     * Age limit sent with a normal load: 86400000 ms is 24 hours. onCreate sends 0 instead while a
     * track info dialog is showing or requested, and onRestart sends this value after a SAVED
     * status.
     */
    private final static long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Shared preferences file for the shuffle and repeat mode names written by setShuffleMode and
     * setRepeatMode. The list scroll position is kept separately, in the activity's own
     * getPreferences file.
     */
    static final String PREFS_NAME = "com.melvilia.dupahit.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Activity request codes
    private static final int REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE = 50;

    // Permission request types
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while onPrepareDialog fetches metadata for pendingTrackInfoItem;
     * showTrackInfo removes it before showing DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // State parameter names
    private static final String STATE_PENDING_METADATA_ITEM = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static boolean isFirstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    private int toolbarSwatchColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Music player service.
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindPending marks a bindService call
     * whose connection has not arrived yet, so onStart and playTrack do not bind twice; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean configChanging;

    /**
     * Sound type and row position kept while a storage or write-settings permission flow runs; -1
     * in either means nothing is pending. onActivityResult and onRequestPermissionsResult read
     * them back, and each flow resets both to -1 when it ends.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Gate both the context-menu entries and the matching handlers in onContextItemSelected;
     * ringtone, notification and alarm start false and share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown always in the toolbar or
     * removed from the menu.
     */
    private boolean shareMenuVisible = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private Toast toast = null;

    // Playlist management.
    private boolean playlistExpandable;
    /**
     * Remembers a refresh animation asked for before the options menu existed, while refreshItem
     * was still null; onCreateOptionsMenu replays it. It is saved in the instance state so the
     * request survives recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The last URI remembered as failing; onPrepareDialog skips the live-stream metadata fetch
     * when an item's URI equals it. volatile makes a write on one thread visible to reads on
     * others.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so after recreation the
     * restored progress dialog's onPrepareDialog still has an item to fetch, and onCreate treats
     * it as a requested info dialog.
     */
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;
    /**
     * True while the info dialog is up; its OK button and cancel clear it, and onPrepareDialog
     * fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view: reset to 0 for each new dialog,
     * captured in onSaveInstanceState and applied again in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The following texts feed the info dialog; setTrackInfo fills them, onSaveInstanceState keeps
     * them, and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * matching instance, and PlaylistManagerReceiver with the manager's loaded or expanded copy.
     */
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    // Audio caching service.
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinding cacheListener;

    /**
     * -1 means the theme is not resolved yet. onCreate reads it from StationNames.
     */
    int playerTheme = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Starting values that applyToolbarColor replaces; toolbarColor then tints the play, pause and
     * stop icons and the title and time texts, and toolbarAccentColor is derived from it.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Visibility the blink runnable applies on its next tick; it flips on every tick so the time
     * text alternates.
     */
    private boolean titleVisible = false;
    /**
     * Asks for row 0 to start once both the playlist and the service are available; onCreate sets
     * it only for a fresh launch that did not come from a notification.
     */
    private boolean autoPlayPending;
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack launch extra, or -1. When set it takes precedence over
     * autoPlayPending, and both are cleared after the first attempt that has both playlist and
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. The playlist may arrive before or after this callback, so the
     * same auto-play check also runs in refreshList, and whichever runs with both in hand starts
     * playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder carries a reference to the service object and is cast to ServiceBinder.
            // If the reference is gone, audioService is null and the service-guarded steps below
            // are skipped.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Update UI.
            updatePlaybackUi();

            // Re-sync the blinker's state with the state of the player.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Set the playlist in the audio service to the one we're showing.
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist matching ours, the service's
                // instance is adopted so both sides share one object and the adapter shows it; if
                // it holds none or an empty one, ours is handed to the service.
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.matches(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playerPlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Playback may start only when the player is stopped, or paused on a playlist that
                // does not match ours. Example: paused on a matching playlist gives false, so that
                // pause is kept and no track starts.
                boolean startPlayback = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index wins; both requests are consumed even when
                // startPlayback is false, so auto-play is tried at most once.
                if (autoPlayTrack >= 0) {
                    if (startPlayback) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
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
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect the service is pointed at the shared cache file,
     * then this activity's CACHE_FILENAME is passed to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService itself is left set; only the flag and listener are cleared.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Toggles the elapsed time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the elapsed-time text between visible and invisible, giving a blink
            // while paused. stopBlinking stops the timer and forces the text visible again.
            if (timeCurrentView != null) {
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself 1000 ms later only while the service is
     * playing, so the loop ends by itself once playback stops or pauses. A position of -1 means
     * none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // With no position the seek bar is given -1 as it stands while the text
                        // falls back to 0:00.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted
                // through the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds a share line for an item: the title with a bracketed list of artist, album and year,
     * the URI appended for web links, all wrapped in the listening_to string. Example: title Song,
     * artist Ann, no album, year 1999 gives Song (Ann, 1999); only album Hits gives Song (Hits).
     * With no title the URI alone is used; a null item gives an empty label.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one detail is non-empty; the first present
                // detail opens the list and each later one follows a comma and space.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    }
                    else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Web links get the item's URI appended after a space; other items use the title
                // alone.
                label = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Runs a set-as-sound request for a row. type is one of the PERMISSION_ constants and is
     * stored with the index first so the permission callbacks can resume it. With
     * write-external-storage granted it starts SetRingtoneService at once; otherwise it requests
     * that permission, first explaining through a confirm dialog when the system says a rationale
     * should be shown.
     */
    void setTrackAsSound(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set; the pending index stays set until that callback
                                        // reads it.
                                        ActivityCompat.requestPermissions(Radio82032.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    // Cancel, and any other button, abandons the request by
                                    // clearing both pending values.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }
            // type doubles as the request code here too; the pending values are not cleared
            // because the result callback still needs the index.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Maps the permission constant to a RingtoneManager type; an unknown type starts nothing
        // but still clears the pending values below.
        switch (type) {
            case PERMISSION_RINGTONE:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Asks Radio82032_PlaylistManager to load the JSON playlist with the given age limit; the
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads PlaylistManagerReceiver to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.melvilia.dupahit.Radio82032.PlaylistManager.action.LOAD", null,
                this, Radio82032_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Completes a track info fetch: clears the task and pending item at once, then on the
     * handler's thread removes the progress dialog, fills the info texts, resets the scroll to the
     * top and shows the info dialog. The handler was created with the activity, so these dialog
     * calls run on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StationInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to our playlist and, separately, to the service's current playlist, which
     * may be a different object, then stores the mode name under PREF_PLAYLIST_MODE. commit writes
     * synchronously. A null or empty message skips the toast, as the options menu calls do.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode, except the service is told through setRepeatMode. onClick
     * cycles through the modes with a toast; the options menu sets one directly without one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the info dialog texts. Metadata counts only when it is not the StationInfo.empty()
     * instance, compared by reference. Example: item title Station with song title Song gives
     * Station, two line separators, then Song. Artist, album and year are blanked here, so those
     * sections stay hidden in onPrepareDialog.
     */
    private void setTrackInfo(AudioItem item, StationInfo metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StationInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Five lines: online when status is non-zero and offline otherwise, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each from a formatted
            // string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Both buttons share clickHandler, which tells them apart by its which argument; cancelHandler
     * covers dismissal by back press or outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, clickHandler).
                setNegativeButton(android.R.string.cancel, clickHandler).
                setOnCancelListener(cancelHandler).
                create().show();
    }

    /**
     * Pause shows only when the service is playing and playing this playlist; otherwise play
     * shows, so a different playlist playing still leaves play visible here. The button views are
     * looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the path the service maps it to.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from the last one remembered as bad; null gives false.
     */
    private boolean isDifferentFromLastBad(String htmlText) {
        return htmlText != null && !htmlText.equals(lastBadHtml);
    }

    /**
     * Reached only on API 23 and up, since canWriteSettings is false only there. Stores the
     * pending request and offers to open the system write-settings screen; the result returns to
     * onActivityResult under REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE, which retries
     * setTrackAsSound.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The settings screen is scoped to this package through a package:
                                // URI built from the written-out package name.
                                String packageName = "com.melvilia.dupahit";
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + packageName));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the current track
    // in sync with the one the service is playing.
    private void synchronizePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over as it is; otherwise the
        // current track and playback state are carried across first.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service holds something other than our own playlist, it is replaced
                // only if it matches the new one; a non-matching service playlist makes the method
                // return and leaves it untouched.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the current track: the service's index is reused if the new playlist
                    // has the same item there; otherwise the service's current item is searched
                    // for by item, then by URI. Example: an item moved from index 2 to 5 is found
                    // at 5; if none is found the index stays -1 and is not applied.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // See if the current item is somewhere in the updated playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new playlist takes on the service's playback state before being handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one showing rather than queueing
     * another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * A colour of -1 means no swatch colour: the toolbar theme's text colour is used when the
     * theme attribute resolves, else the previous value stays. The accent is then derived from the
     * theme with toolbarColor as fallback, and toolbarColor tints the control icons and texts.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            // If the swatch color is not ready, use the resource color.
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
            this.toolbarColor = toolbarColor;

        toolbarAccentColor = this.toolbarColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarColor);
        }

        ImageView imageView = null;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.toolbarColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.toolbarColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position, not a live stream
     * and, for ringtones only, a telephony radio; each failure shows a long toast and stops. On
     * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void startSetRingtoneService(int position, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the elapsed-time view on first use and caches it; a missing view makes the call do
     * nothing.
     */
    void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Sets the playlist's current index first, so the service receives a playlist already pointing
     * at the track, then sends the play action with the index. Nothing is sent when the adapter
     * has no item there or audioService is null.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Start the playback service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Build an intent referencing the AudioService, setting the command in the intent.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the track name to refresh.
            trackTitleView = null;

            // Bind to the service if we aren't already.
            if (!serviceBound) {
                // If not bound yet, binds using the play intent and returns; onServiceConnected
                // refreshes the UI when the connection arrives.
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Also stores the text in statusText, which is saved in the instance state and compared with
     * the no_track string when playback stops.
     */
    void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    /**
     * Always OFF; used when no playlist is loaded and applied to every playlist
     * PlaylistManagerReceiver accepts.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    // Start the playlist download.
    private void expandPlaylist() {
        // Sends an expand request: the playlist shell with name, source, modes and owner class is
        // handed to the manager statically before the intent carrying the resource array ids goes
        // out. SAVE_AFTER_EXPANDING asks the manager to write the JSON file too.
        // PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, stops the animation started
        // here.
        Intent intent = new Intent("com.melvilia.dupahit.Radio82032.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio82032_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio82032/radio_playlist_40";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio82032_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio82032_track_files);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio82032_track_titles);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio82032_track_descriptions);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio82032_track_types);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist, then restores
     * the saved scroll position. The auto-play check mirrors onServiceConnected so playback starts
     * whichever of playlist and service is ready last; it needs both, and only then clears the
     * requests.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this,
                    playlist, R.layout.audio_list_row_radio82032);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playerSetToOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerSetToOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playerSetToOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerSetToOurPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared whether or not a track was started.
            autoPlayPending = false;
        }
    }

    /**
     * Private to this app; holds the shuffle and repeat mode names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Priority: our playlist's mode, then the service's, then SEQUENTIAL. The stored
     * PREF_PLAYLIST_MODE value is not read here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Scrolls to the row recorded by saveListState, or row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) turned into 0, plus the
     * playlist's player state name and current index, in the activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentItem = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentItem);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Needs the time view to exist; after stopping, the view is forced visible so it does not stay
     * hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gate for most UI updates: true only when both exist and the service's playlist matches
     * ours by Playlist.matches, not by identity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * Zeroes the seek bar and the time text; the Stopped state uses it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
     * having none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * External storage must report MEDIA_MOUNTED; read-only or absent storage fails.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet the request is deferred through startProgressWhenReady, which
     * onCreateOptionsMenu checks; otherwise the refresh item's action view is expanded.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Also drops any deferred request, so a refresh that finished before the menu appeared shows
     * no animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Refreshes the control bar only when the service plays this playlist. The title is fetched
     * only while trackTitleView is null, which is why playTrack and onStop clear it. While
     * playing, a progressUpdater tick is posted 1000 ms later.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // If the user returned to this activity, get the track name again to update the UI.
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String elapsedText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(elapsedText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through a static setter before the save intent goes
     * out; the outcome arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        // Save the playlist to file.
        // The results are returned to a broadcast receiver.
        Intent intent = new Intent("com.melvilia.dupahit.Radio82032.PlaylistManager.action.SAVE", null,
                this, Radio82032_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        Radio82032_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected decodes. Track info needs a non-null item, and ringtone also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio82032_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of parent activities, read from a string-array resource.
     */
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen: if writing is now allowed and a request is
     * pending, setTrackAsSound resumes it and continues with the storage check; if still refused,
     * the request is dropped. The superclass still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    setTrackAsSound(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons; play, pause and stop reach the service only when
     * audioService is set.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from our playlist's current index, or 0 without a playlist; the
                    // service gets our playlist first so the index refers to it.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist the command goes to it; otherwise only our
                // playlist's current index moves and the list redraws, with nothing played.
                if (isPlayingThisPlaylist()) {
                    // Build an intent referencing the AudioService, setting the command in the intent.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    // Start the audio service. If it's already started, it will process this new command.
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Build an intent referencing the AudioService, setting the command in the intent.
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    // Start the audio service. If it's already started, it will process this new command.
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles on the effective mode from getPlaylistMode: SEQUENTIAL becomes SHUFFLE,
                // and any other mode becomes SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Example: ONE_TRACK becomes
                // ALL_TRACKS with the repeating_all_songs toast.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getRepeatMode();
                switch (mode) {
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

    /**
     * The item id holds the row position and the group id the action; -1 and unknown groups go to
     * the superclass, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // for pendingTrackInfoItem.
            case 6: {
                // Track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Needs the system write-settings grant before the storage permission; without it the
            // request is parked and the settings screen offered, and onActivityResult resumes it.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(PERMISSION_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(PERMISSION_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(PERMISSION_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_ALARM, position);
                    }
                }
                break;
            }
            // Shares text/plain built by formatTrackLabel, falling back to the station name from
            // StationNames when the label is empty.
            case 4: {
                // Share.
                Intent intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String si = formatTrackLabel(item2);
                            if (si.length() == 0)
                                si = getString(R.string.listening_to, StationNames.getName(this, playerTheme));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, si);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Queues a download of a downloadable, non-live item together with autoplayIntent, a
            // PendingIntent for AudioService's PLAY action carrying track index, player type,
            // playlist id, manager preference prefix and title, plus a nested PendingIntent that
            // loads the playlist JSON. Without a connected cache service the same request goes as
            // a DOWNLOAD intent.
            case 11: {
                // Download the track, then play it.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Separate RequestCodes.next values keep the two PendingIntents distinct,
                        // since PendingIntents with equal intents and the same request code are
                        // treated as one.
                        int requestCode = RequestCodes.next();

                        // Specify all the parameters we'll need to start playback.
                        String title = item2.title;
                        Intent intent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", position);
                        intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio82032_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.melvilia.dupahit.extra.TITLE", title);
                        }

                        // The load intent is used to load the playlist before playback.
                        Intent loadIntent = Radio82032_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILENAME);
                        intent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // The autoplay intent is what actually starts playback.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item2.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", item2.uri);
                                serviceIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(serviceIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads a downloadable, non-live item through the connected cache service, or with
            // a DOWNLOAD intent and AUTOPLAY false when it is not connected.
            case 12: {
                // Download.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", item2.uri);
                            serviceIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else
                            cacheService.startDownload(item2.uri);
                    }
                }
                break;
            }
            // Acts only with a connected cache service; there is no intent path for cancelling.
            case 13: {
                // Stop download.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            // Both groups play the row.
            case 14:
            case 15: {
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row playing in the service, checked by playlist match
            // and current index.
            case 16: {
                // Pause, only if this item is the one playing in the service.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intentPause);
                }
                break;
            }
            case 17: {
                // Stop, only if this item is the one playing in the service.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                break;
            }
            // Resets stored progress to 0; for the playing row playback is stopped too. The list
            // redraws only if something changed, which needs either the playing row or a connected
            // cache service.
            case 18: {
                // Clear the stored playback position.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the connected service, or with a DELETE intent when
            // it is not connected.
            case 19: {
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", item2.uri);
                            startService(serviceIntent);
                        }
                        else {
                            cacheService.deleteCachedFile(item2.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, reads the launch
     * extras, then obtains the playlist: through the manager when the resources mark it
     * expandable, otherwise built synchronously from the string arrays. When the manager is
     * already loading or expanding, no new request is made.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio82032_activity_title);

        // The controls stub is replaced by radio_controls; -1 is View.NO_ID, which leaves the
        // inflated root with the id from its layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);

            View view2 = viewStub.inflate();
            if (view2 == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Initialize the UI.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (playerTheme == -1) {
            playerTheme = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoRequested;

        // Resume saved state if necessary.
        if (savedInstanceState != null) {
            // Recover track info dialog box state.
            trackInfoRequested = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_METADATA_ITEM);
            // A pending fetch counts as a requested info dialog, which sets the playlist age limit
            // to 0 below.
            if (pendingTrackInfoItem != null)
                trackInfoRequested = true;
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Recover the playlist download state.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
            trackInfoRequested = false;

        // Check for items from the intent that started this activity.
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack picks a row to start; a launch marked fromNotification suppresses the
            // default auto-play of row 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
            fromNotification = false;

        // Start playback once the playlist is ready.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is busy, its broadcast to PlaylistManagerReceiver delivers the playlist
        // instead of a new request.
        if (!Radio82032_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio82032_track_types,
                    R.array.Radio82032_track_files);

            // Keeps the refresh menu item; the age limit is 0 while an info dialog is shown or
            // requested, otherwise PLAYLIST_MAX_AGE_MILLISECS.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist file. It will automatically expand if it has expired.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
            else {
                // Not expandable: the playlist is built here from the four string arrays and shown
                // at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio82032/radio_playlist_40";
                builder = builder.fromResources(this, R.array.Radio82032_track_files, R.array.Radio82032_track_titles,
                        R.array.Radio82032_track_descriptions, R.array.Radio82032_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }
        else {
            // On a fresh start during a running request the expandable flag is computed here;
            // after recreation the saved values already hold it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio82032_track_types,
                        R.array.Radio82032_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio82032_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display is read once to record the rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the theme's text colour until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: the info dialog's view is kept in trackInfoView for onPrepareDialog to
     * fill, and both ways of closing it clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch, forgets the
                        // pending item and removes the dialog so it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * The refresh item is kept only when needRefreshAction is set, so startRefreshAnimation can
     * expand it, and a deferred animation request is replayed now that the item exists. When
     * shareMenuVisible, the share item becomes an always-shown action with its icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an in-flight fetch and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * consumed decides whether the superclass is also asked; the shuffle items set the mode yet
     * leave consumed false, so super.onOptionsItemSelected runs for them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Saves the scroll state first, since refreshList restores it once the expanded
            // playlist arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    consumed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    consumed = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    consumed = false;
                break;
            }
            // Share text priority: the service's now-playing text unless empty or the no_track
            // string, with the URI added for web links; then our playlist's current item; then the
            // station name.
            case R.id.share: {
                String si = "";
                Intent intent = null;

                // If we're playing, get the title of the current song and,
                // if possible, its location.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        si = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isWebLink()) {
                        if (si.length() > 0)
                            si = si + " ";
                        si = si + item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    si = formatTrackLabel(playlist.getCurrentItem());
                }
                if (si.length() == 0)
                    si = getString(R.string.listening_to, StationNames.getName(this, playerTheme));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, si);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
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
                consumed = false;
                break;
            }
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause and clears configChanging, which
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Fills the info dialog from the stored texts, hiding each heading, divider and text whose
     * value is empty, or starts the metadata fetch for the progress dialog. Managed dialogs are
     * prepared again after recreation, so both branches work from saved fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset can only be applied after layout, so the scroll is
                        // posted to the view's message queue.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Three fetch paths: live streams use StreamMetadataTask unless the URI equals
            // lastBadHtml, in which case an empty StationInfo is shown at once; asset items read
            // from an asset file descriptor with AssetInfoTask; all others use StreamInfoTask on
            // the URI.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(new Radio82032$15(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoListener listener = new Radio82032$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Joins the playlist folder and URI with a slash when a folder is set.
                        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
                        // folder leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the progress dialog is dismissed and the
                        // info dialog shows the item's title and description only.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio82032$17(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Radio82032$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the type set by setTrackAsSound. A grant starts SetRingtoneService for
     * the stored index; a denial starts nothing. Pending values are cleared either way, including
     * for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Back from a stop, an expandable playlist is refreshed by the manager's last status: EXPANDED
     * starts a new expand, SAVED a load limited to PLAYLIST_MAX_AGE_MILLISECS, and other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio82032_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps what is needed to rebuild the info dialogs and the refresh state. The scroll offset is
     * read from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable(STATE_PENDING_METADATA_ITEM, pendingTrackInfoItem);
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService with a START intent unless bound or pending, then registers local
     * receivers for player, ringtone and playlist-manager broadcasts, each only if not registered
     * yet. onStop undoes all of this.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service if we aren't already.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.melvilia.dupahit.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Attach to the signal source.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Attach to the signal source.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Attach to the signal source.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Uses whatever audioService is set at this point; a new binding refreshes again in
        // onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
     * cache sync, unbinds the player and unregisters the receivers. Cached views are cleared so
     * the next start looks them up again and rewrites the title.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless it is already being saved.
        if (playlistExpandable && !Radio82032_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Halt in-progress cache update.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // We don't need to receive updates any more.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Detach from the signal source.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Detach from the signal source.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Detach from the signal source.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A requested colour of -1 means no swatch, so the control bar keeps its background;
     * actualColor goes to applyToolbarColor either way, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int requestedColor, int actualColor) {
        if (requestedColor != -1) {
            toolbarSwatchColor = requestedColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
        }

        applyToolbarColor(actualColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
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
     * Applies Radio82032_PlaylistManager results: loaded and expanded playlists replace ours,
     * not-loaded triggers an expand, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced so the service is compared with the old
                // playlist: true when the service has no playlist or one matching ours.
                boolean playerSetToOurPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio82032_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The loaded playlist gets repeat mode OFF and the shuffle mode carried over
                    // from before, is synced into the service, shown, then saved back to the file.
                    synchronizePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // If the player is playing this playlist, sync it with the one we have loaded.
                    if (playerSetToOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Re-sync the blinker's state with the state of the player.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable stored playlist: rebuild it by expanding.
                expandPlaylist();
            }
            else if ("com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case but without saving, since expand requests from
                // expandPlaylist already ask the manager to save; the refresh animation stops
                // whether or not a playlist came back.
                boolean playerSetToOurPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio82032_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist(playlist);
                    refreshList();

                    // If the player is playing this playlist, sync it with the one we have loaded.
                    if (playerSetToOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.melvilia.dupahit.Radio82032.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name, and valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING changes
                // anything.
                String status = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: break;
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

    // Listen for intents signalling that something has occurred in the player.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are dropped unless the service plays this playlist, so a player running
         * another playlist does not drive this bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for
                // null or unknown names.
                String stateName = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
                intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows pause ahead of playback and resets progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    // Stopped blanks the title unless it already shows the no_track string.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows play and starts blinking the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Do this regardless of state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates set the seek bar and text directly, separately from
                // progressUpdater.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }

            else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; text arriving while stopped is blanked unless the
                // title already shows no_track, keeping a stopped bar empty.
                String nowPlaying = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }

            else if ("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are reconciled; doInBackground reads it from
         * the background thread.
         */
        Radio82032 activity;

        /**
         * Walks every playlist item and aligns its cache entry with the files on disk and, when
         * the player is connected, with the player's state. Returns Boolean true if any entry
         * changed, and stops early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Two gates: isCacheAvailable decides whether cached files count as present,
                // isDownloadAllowed whether queued downloads may start.
                boolean isConnected = NetworkUtils.isCacheAvailable();
                boolean isWifi = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() is compared when another playlist is playing, so no row
                    // counts as current.
                    AudioItem currentPlaylistItem = playingThisPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentPlaylistItem = audioItem.isSameAs(currentPlaylistItem);

                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                // Flagged downloaded but the file is missing or the cache
                                // unavailable: the flag is cleared. State DOWNLOADED without the
                                // flag: the flag is set when the file is present, otherwise the
                                // state drops to NONE. Example: a deleted file for a downloaded
                                // item ends as not downloaded.
                                if (item.downloaded) {
                                    if (!(isConnected && activity.cachedFileExists(item.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isConnected && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued downloadable, non-live items start downloading when
                                // allowed; PLAYING or STREAMING marks on rows other than the one
                                // playing here become STOPPED.
                                if (isWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.startDownload(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentPlaylistItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If we are playing, mark the playing state.
                            if (playingThisPlaylist && isCurrentPlaylistItem) {
                                // The row playing here becomes STREAMING or PLAYING while playing,
                                // PAUSED while paused, and is left unchanged otherwise.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the downloaded flag and file checks run; queue and
                    // playback states are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.downloaded) {
                                    if (isConnected && activity.cachedFileExists(item.fileName))
                                        continue;
                                    activity.cacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (isConnected && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the run was not cancelled and some entry changed.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
