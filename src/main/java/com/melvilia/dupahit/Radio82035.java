/*
 * Runs the radio screen: it shows a playlist in a RecyclerView and controls playback through a
 * bound AudioService, reacting to that service's local broadcasts to keep the title, elapsed time
 * and play/pause buttons current. The playlist is either built directly from resource arrays or
 * obtained from Radio82035_PlaylistManager, which answers LOAD, EXPAND and SAVE requests with
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and registers the
 * receivers, and onStop undoes both and saves an expandable playlist, so every callback that
 * touches audioService must tolerate it being null. The playlist field, audioService and lazily
 * found view references are shared by all handlers, and autoPlay/autoPlayTrack are consumed once
 * by whichever of onServiceConnected or refreshList runs with both a playlist and a service.
 * Context-menu actions cover track info dialogs, sharing, setting ringtones behind permission
 * round trips, and cache download actions.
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
import android.graphics.PorterDuff;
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
 * Serves as its own click, row-click and row-context-menu listener; refreshList passes this
 * instance three times to the PlaylistAdapter constructor.
 */
public class Radio82035 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the audio service's state, position, now-playing text, track and
     * error broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action;
            action = intent.getAction();
            // Every broadcast is ignored unless the service's playlist matches the one shown here,
            // so playback of another playlist never changes this screen's controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {
                String state;
                state = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
                intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the STATE extra is missing or is not exactly one of the
                // PlaybackState constant names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A track is being prepared: show the service's title, switch to the pause
                    // button and reset the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stopping the blink alone can leave the time label hidden on its off
                        // phase, so it is forced visible afterwards.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop drops the seekBar reference, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it currently shows the no-track
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateNowPlaying refreshes the time and, since the service is playing,
                    // schedules progressRunnable to keep it moving.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // On pause the blink timer starts, toggling the elapsed-time label on each
                    // tick until a later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Whatever the new state, the list is redrawn so each row can reflect the
                // service's current state.
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition;
                    seekPosition = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition;
                    seekPosition = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;
                text = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. When the service is stopped
                // and the title is not already that string, the new text is replaced by an empty
                // one.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
                String errorMsg;
                errorMsg = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's playback state, then returns a Boolean saying whether anything changed.
     * The activity field must be assigned before execute, since doInBackground dereferences it
     * without a check; onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio82035 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist;
            currentPlaylist = activity.playlist;
            boolean changed;
            changed = false;
            // Nothing is reconciled without both a playlist and a bound cache service; changed
            // then stays false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean wifiAvail;
                // A downloaded entry only counts as present when this check passes and
                // cachedFileExists finds its file.
                wifiAvail = NetworkUtils.isCacheAvailable();
                boolean isCachingAllowed;
                isCachingAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist;
                    AudioItem currentItem;
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), so isSameAs is compared against that placeholder instead
                    // of a real track.
                    isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n;
                    n = activity.playlist.size();
                    changed = false;
                    // The loop also stops as soon as the task is cancelled, returning whatever
                    // changed value has accumulated.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem thisItem;
                        thisItem = activity.playlist.getItem(i);
                        if (thisItem == null) {
                            continue;
                        }
                        String url;
                        url = thisItem.uri;
                        boolean isCurrentItem;
                        isCurrentItem = thisItem.isSameAs(currentItem);
                        if (activity.audioCacheService.hasCacheEntry(url)) {
                            CacheItem cacheItem;
                            cacheItem = activity.audioCacheService.getCacheItem(url);
                            // An entry flagged as downloaded whose file is absent, or whose cache
                            // check fails, loses the flag.
                            if (cacheItem.downloaded) {
                                if (!(wifiAvail && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiAvail && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState;
                            cacheState = cacheItem.state;
                            // Queued entries start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream.
                            if (isCachingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (thisItem.isDownloadable() && !thisItem.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(thisItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets its state from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused; in any other state the
                        // continue skips both the update and the changed flag.
                        if (isCurrentPlaylist && isCurrentItem) {
                            AudioCacheService audioCacheService;
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    audioCacheService = activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    audioCacheService = activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                audioCacheService = activity.audioCacheService;
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setItemStatus(url, cacheState);
                            changed = true;
                        }
                    }
                } else {
                    int n;
                    n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem thisItem;
                        thisItem = activity.playlist.getItem(i);
                        if (thisItem == null) {
                            continue;
                        }
                        String url;
                        url = thisItem.uri;
                        if (activity.audioCacheService.hasCacheEntry(url)) {
                            CacheItem localCacheItem;
                            localCacheItem = activity.audioCacheService.getCacheItem(url);
                            if (localCacheItem.downloaded) {
                                // Flag set and file present: nothing to change, so the item is
                                // skipped before changed is set.
                                if (wifiAvail && activity.cachedFileExists(localCacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(url, false);
                            } else {
                                // Entries that are neither flagged nor in DOWNLOADED state are
                                // left untouched.
                                if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiAvail && activity.cachedFileExists(localCacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges;
            hasChanges = (Boolean) result;
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter;
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts,
     * registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action;
            action = intent.getAction();
            if ("com.melvilia.dupahit.Radio82035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean syncPlaylist;
                // Computed before the field is replaced, so it compares the service against the
                // old playlist: true when the service has no playlist or already has a matching
                // one.
                syncPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Repeat is reset to OFF for the loaded playlist, while shuffle carries over from
                // the old playlist, the service or the SEQUENTIAL default, read before
                // replacement.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded;
                // The loaded playlist is taken from the manager's static current playlist, not
                // from the intent.
                loaded = Radio82035_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service gets the new playlist with its current index
                    // mapped, the list is rebuilt (which may consume autoplay), and the playlist
                    // is queued for saving.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylistAsync();
                    // When the service was on the old playlist or had none, it is handed the new
                    // instance again and marked with player type 3.
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // If the service is paused on this playlist, the blink resumes so the paused
                    // time label keeps flashing.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else {
                // No saved playlist was usable, so it is rebuilt from the resource arrays via an
                // EXPAND request.
                if ("com.melvilia.dupahit.Radio82035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.melvilia.dupahit.Radio82035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same replacement as for a loaded playlist, except no save is queued here
                    // because expandPlaylist asks the manager to save after expanding; the refresh
                    // spinner is stopped either way.
                    final boolean syncPlaylist = audioService != null
                            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    final Playlist loaded = Radio82035_PlaylistManager.getCurrentPlaylist();
                    if (loaded != null) {
                        playlist = loaded;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshList();
                        if (syncPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                    stopRefreshing();
                } else {
                    if ("com.melvilia.dupahit.Radio82035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    } else {
                        if ("com.melvilia.dupahit.Radio82035.PlaylistManager.broadcast.ERROR".equals(action)) {
                            // The STATUS extra is a PlaylistStatus constant name; valueOf throws
                            // if it is anything else. Only ERROR_EXPANDING has an effect: it stops
                            // the refresh spinner.
                            String extra;
                            extra = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
                            if (extra != null) {
                                PlaylistStatus playlistStatus;
                                playlistStatus = PlaylistStatus.valueOf(extra);
                                switch (playlistStatus) {
                                    case ERROR_EXPANDING:
                                        stopRefreshing();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action;
            action = intent.getAction();
            if ("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean sFirstRun = true;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; saved and restored
     * with instance state and compared against the no-track string.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and nulled in onDestroy; code that uses it checks it for
     * null directly or through isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; cache actions fall back to starting AudioCacheService
     * with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, created in onCreateDialog and read when preparing
     * that dialog and when saving its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; read from the live view on save, reset to 0 for each
     * new info, and applied after layout when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, shown by onPrepareDialog (a section is
     * hidden when its string is empty) and carried across recreation in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog; null when no fetch is pending.
     * Saved as a parcelable so a recreated activity can restart the fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Read and written across threads, hence volatile. A live stream whose URI equals it gets
     * empty station info without a fetch; saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by Radio82035_PlaylistManager rather than built directly;
     * it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch not started from a notification; playback of the first track
     * then begins once, after which the flag is cleared.
     */
    private boolean autoPlay;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator; null until the menu
     * exists or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh started before the menu existed, so onCreateOptionsMenu can expand the
     * item later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu.
     */
    private boolean needRefresh;
    /**
     * True while track info dialog 2 is meant to be showing; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheBinding;
    /**
     * The view fields are looked up lazily; onStop and playTrack null some of them to force a
     * fresh lookup.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index into StationNames; -1 means unset and is replaced by the default index in onCreate.
     */
    int stationId = -1;
    /**
     * Ringtone request carried across the permission dialog, permission result and settings
     * screen: type 1 ringtone, 2 notification, 3 alarm. -1 means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the shown one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * The control and accent colors are recomputed by applyToolbarColor.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound and bindRequested together prevent a second bind: onStart binds only when both
     * are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink will apply on its next tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent; it takes precedence over
     * autoPlay and is consumed once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; binding happens in onStart or, if needed, in playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The service instance is taken from the binder's serviceRef reference and may come
            // back null, which later checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // Resumes the blink when the service is already paused on this playlist.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist current;
                current = audioService.getPlaylist();
                // If the service already holds a non-empty playlist matching this one, the
                // activity adopts the service's instance so the list follows the live current
                // index; otherwise the service receives this playlist with autostart off.
                if (current != null && current.size() != 0) {
                    if (playlist.matches(current)) {
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter;
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Automatic playback only starts when the service is stopped, or paused on another
                // playlist, so it never interrupts playback of this playlist.
                boolean startPlayback = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit autoplay track wins over plain autoplay; both flags are cleared here
                // so refreshList will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    if (startPlayback) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                    return;
                }
                if (autoPlay) {
                    if (startPlayback) playTrack(0);
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Switches the service to audio_cache.dat first, then merges this screen's
            // Radio82035_cache.dat into it.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio82035_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // On disconnect the flag and the binding field are cleared; audioCacheService keeps
            // its reference.
            cacheBound = false;
            cacheBinding = null;
        }
    };
    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Each tick applies blinkVisible and then inverts it, so the label alternates on
                // and off.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position every 1000 ms while it is playing and stops rescheduling once
     * playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position;
                    position = audioService.getPosition();
                    // A position of -1 means no position is known; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Rescheduled through the seek bar when there is one, otherwise through the
                    // time label.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio82035.this.progressRunnable, 1000L);
                    }
                    return;
                }
                int position;
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio82035.this.progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Menu group ids are the actions onContextItemSelected dispatches on (6 info, 1 ringtone,
        // 2 notification, 3 alarm, 4 share), and the item id is the row position, which lets the
        // handler recover the track.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem;
            audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a device that hasTelephony accepts.
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the listening-to share text for a track, for example title Song, no album, artist
     * Band, year 1999 gives Song (Band, 1999) inside the listening_to string.
     */
    private String nowPlayingText(final AudioItem track) {
        String nowPlaying;
        nowPlaying = "";
        if (track != null) {
            String title;
            title = track.title;
            if (title != null && title.length() > 0) {
                String album;
                album = track.album;
                String artist;
                artist = track.artist;
                String year;
                year = track.year;
                boolean hasAlbum;
                hasAlbum = album != null && album.length() > 0;
                boolean hasArtist;
                hasArtist = artist != null && artist.length() > 0;
                boolean hasYear;
                hasYear = year != null && year.length() > 0;
                // Album, artist and year go in parentheses in that order, separated by commas, and
                // the parentheses are added only if at least one is non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title += ")";
                }
                // Web-link tracks get their URI appended after a space.
                if (track.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                nowPlaying = title;
            } else {
                // A track without a title falls back to its URI, and a null track to an empty
                // string; either way it is wrapped in the listening_to resource.
                String uri;
                uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets a track as ringtone (type 1), notification (2) or alarm (3) once storage write
     * permission is held, mapping alarm to setTrackAs type 4. The type also serves as the
     * permission request code, which onRequestPermissionsResult maps back.
     */
    private void startSetAs(final int type, final int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        int type_as_resid;
        boolean needsPermission;
        needsPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED;
        if (needsPermission) {
            // When Android asks for a rationale, an explanatory dialog comes first and the system
            // permission request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is reused as the request code so the result
                                // callback knows which sound was requested.
                                ActivityCompat.requestPermissions(Radio82035.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            default:
                                break;
                        }
                        // Negative or any other button abandons the request and clears the pending
                        // state.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: request directly, keeping the pending state for the result
            // callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setTrackAs(trackIndex, 1);
                break;
            case 2:
                // setTrackAs and getTypeLabel use 2 for notification and 4 for alarm, so 3 must
                // never reach them.
                type_as_resid = 2;
                setTrackAs(trackIndex, type_as_resid);
                break;
            case 3:
                type_as_resid = 4;
                setTrackAs(trackIndex, type_as_resid);
                break;
            default:
                break;
        }
        // With permission already held the work is done, so the pending request is cleared.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is younger than
     * maxAgeMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.melvilia.dupahit.Radio82035.PlaylistManager.action.LOAD", null, this, Radio82035_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio82035_playlist.json");
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler, created with the
     * activity, so the progress dialog is removed, the info filled and dialog 2 shown in that
     * order.
     */
    void showTrackInfo(final AudioItem track, final StationInfo info) {
        this.infoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(track, info);
                    // A new info view starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Fills the trackInfo strings for dialog 2 from the track and, if available, the station
     * status. Artist, album and year are always emptied, so those dialog sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem track, final StationInfo info) {
        String shoutcastText;
        // The empty-info check compares references with StationInfo.empty(), so only that exact
        // instance counts as no info.
        if (info != null && info != StationInfo.empty()) {
            String sep;
            sep = System.getProperty("line.separator");
            // A non-empty song title is placed two line separators below the track title.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + sep + sep + info.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            // Any nonzero status value reads as online.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // Each station line is joined with the platform line separator: status, current and
            // unique listeners, peak, max, then bitrate.
            shoutcastText += sep;
            shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcastText += sep;
            shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastText += sep;
            shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastText += sep;
            shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist (possibly the same
     * object), then stores it under PLAYLIST_MODE. commit writes synchronously; a null or empty
     * message shows no toast, as menu selections pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs;
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Repeat goes through the service's setRepeatMode and the local playlist field, and is stored
     * under REPEAT_MODE in the same preferences.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs;
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(final boolean showPause) {
        boolean show;
        // The pause button is shown only when asked for and the service is on this playlist;
        // otherwise play is shown, so of two present buttons exactly one is visible.
        show = showPause && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks for the file at
     * the path the cache service reports.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Asks the user to grant write-settings access, keeping the request pending. OK opens the
     * system screen for this package with request code 50, and onActivityResult continues from
     * there.
     */
    private void requestWriteSettings(final int type, final int index) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Uri uri;
                        Intent intent;
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        uri = Uri.parse("package:com.melvilia.dupahit");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        break;
                }
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the service's playlist in step with a freshly loaded one, preserving the current track.
    private void syncServicePlaylist(final Playlist loaded) {
        // Needs both a service and a loaded playlist; with a service that has no playlist, loaded
        // is still handed over below.
        if (this.audioService != null && loaded != null) {
            Playlist current;
            current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // If the service's playlist equals the shown one, no mapping is needed. Otherwise
                // a non-matching service playlist is left untouched, and a matching one gets its
                // current index carried into loaded.
                if (!(current.isEqualTo(this.playlist))) {
                    if (!current.matches(loaded)) {
                        return;
                    }
                    int currentPlaylistItemIndex;
                    currentPlaylistItemIndex = current.getCurrentIndex();
                    // The service's index is kept only if loaded has the service's current item at
                    // it. Otherwise loaded is searched for that item, then for its URI: service on
                    // item X at index 3, X at 5 in loaded, gives 5.
                    if (currentPlaylistItemIndex == -1 || !(AudioItem.areSame(loaded.getItem(currentPlaylistItemIndex), this.audioService.getCurrentItem()))) {
                        AudioItem currentItem;
                        currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPlaylistItemIndex = loaded.indexOf(currentItem);
                            if (currentPlaylistItemIndex == -1) {
                                currentPlaylistItemIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPlaylistItemIndex = -1;
                        }
                    }
                    // An unresolved index (-1) leaves loaded's current index unchanged.
                    if (loaded.isValidIndex(currentPlaylistItemIndex)) {
                        loaded.setCurrentIndex(currentPlaylistItemIndex);
                    }
                }
                // Copies the service's state into loaded, so saveListPosition records the real
                // state.
                loaded.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyToolbarColor(final int primaryTextColor) {
        ImageView imageView;
        int attrResId;
        // -1 means no text color from the swatch, so the control color comes from the toolbar
        // theme, if that attribute resolves, or stays at its previous value.
        if (primaryTextColor == -1) {
            attrResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResId));
            }
        } else {
            this.controlColor = primaryTextColor;
        }
        // The accent starts equal to the control color and is replaced from the toolbar theme when
        // the attribute resolves, with the control color passed along to getAccentColor.
        this.accentColor = this.controlColor;
        attrResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrResId), this.controlColor);
        }
        // SRC_IN tints play, pause and stop to the control color, keeping their shapes; the title
        // and time labels get the same color as text.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands a track to SetRingtoneService as ringtone (1), notification (2) or alarm (4), with the
     * playlist folder, after checking for external storage, a playlist, a valid index, a non-live
     * track and, for ringtones, telephony. Each failure shows a long toast instead.
     */
    private void setTrackAs(final int trackIndex, final int type) {
        AudioItem trackItem;
        // getTypeLabel is called only on failure paths, and it throws for any type other than 1, 2
        // or 4.
        if (!(isExternalStorageMounted())) {
            CharSequence noSdCardToastText;
            noSdCardToastText = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, noSdCardToastText, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            trackItem = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                trackItem = this.playlist.getItem(trackIndex);
            }
            if (trackItem != null) {
                if (!(trackItem.type.isLiveStream())) {
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent;
                    setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", trackItem);
                    setRingtoneIntent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setRingtoneIntent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    CharSequence itemIsPlayingLiveStreamToastText;
                    itemIsPlayingLiveStreamToastText = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                    Toast.makeText(this, itemIsPlayingLiveStreamToastText, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the track current on the playlist even when nothing can play, then sends the service a
     * play request carrying the index, using the adapter's item to confirm the row exists.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem trackItem;
        trackItem = null;
        final PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (trackItem != null && this.audioService != null) {
            // Handing the playlist over before the play intent lets the service resolve
            // TRACK_INDEX against this playlist.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent;
            intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view makes the next updateNowPlaying look it up again and set the
            // title.
            this.trackTitleView = null;
            // When not bound (for example after a disconnect), the service is bound with the play
            // intent and updateNowPlaying is left to onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state keeps the
     * latest text.
     */
    private void setTrackTitle(final String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Accepts only 1, 2 and 4; anything else, including the alarm's menu type 3, throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        int typeLabelResId;
        switch (type) {
            case 1:
                typeLabelResId = R.string.ringtone;
                break;
            case 2:
                typeLabelResId = R.string.notification_sound;
                break;
            case 4:
                typeLabelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(typeLabelResId);
    }

    private static String getAnalyticsEvent() {
        // Gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers an empty playlist shell (name, automatic source, current shuffle, repeat off,
     * owner class) with the manager, then asks it to expand the resource arrays into that playlist
     * and save the result. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.melvilia.dupahit.Radio82035.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio82035_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder;
        playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio82035/radio_playlist_34";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = getShuffleMode();
        playlistBuilder.shuffleMode = shuffleMode;
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio82035_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio82035_track_files);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio82035_track_titles);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio82035_track_descriptions);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio82035_track_types);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio82035_playlist.json");
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Puts the current playlist in the list, creating the adapter on first use, restores the saved
     * scroll position and then consumes a pending autoplay request under the same rules as
     * onServiceConnected.
     */
    private void refreshList() {
        PlaylistAdapter adapter;
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter;
            playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio82035);
            this.recyclerView.setAdapter(playlistAdapter);
        } else {
            adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        // Autoplay waits until both a playlist and a service exist; otherwise the flags stay set
        // for a later call.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean currentPlaylistPlaying;
                currentPlaylistPlaying = this.playlist.matches(this.audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on a different playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !currentPlaylistPlaying) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no autoplay pending, returns before any playback check.
                if (!this.autoPlay) {
                    return;
                }
                boolean currentPlaylistPlaying;
                currentPlaylistPlaying = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !currentPlaylistPlaying) {
                    playTrack(0);
                }
            }
            this.autoPlay = false;
        }
    }

    /**
     * Named preferences file for shuffle and repeat modes, separate from the activity's own
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melvilia.dupahit.AudioActivity", 0);
    }

    /**
     * Precedence: this playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = null;
        if (shuffleMode != null) {
        } else if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
        } else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored under listIndex in the activity's own preferences, or to the top
     * if none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;
        prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex;
            listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            int topPosition;
            // -1 means no row is fully visible, which is stored as 0.
            topPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1) {
                topPosition = 0;
            }
            SharedPreferences prefs;
            prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    // The playlist's player state name and current index are stored alongside the
                    // scroll position; playerState must be non-null here.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist matching the shown one, whatever its playback
        // state.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Write-settings access is a runtime grant only from Android 6.0 on; older versions always
     * report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as telephony present; only a phone type of NONE
        // returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Compares against the MEDIA_MOUNTED state string.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item now if the menu exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshing() {
        boolean startRefresh;
        startRefresh = true;
        if (this.refreshItem != null) {
            startRefresh = false;
            MenuItemCompat.expandActionView(this.refreshItem);
        }
        this.startProgressWhenReady = startRefresh;
    }

    /**
     * Collapses the refresh item and drops any deferred request.
     */
    private void stopRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updateNowPlaying() {
        // Acts only while the service is on this playlist.
        if (this.audioService != null && isCurrentPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                // The title is set only when the title view reference was dropped, after playTrack
                // or onStop; otherwise broadcasts keep it current.
                if (this.trackTitleView == null) {
                    String title;
                    title = this.audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position;
                position = this.audioService.getPosition();
                String positionText;
                // -1 means the service knows no position, shown as 0:00.
                if (position != -1) {
                    positionText = TimeFormatter.format(position);
                } else {
                    positionText = "0:00";
                }
                setTimeText(positionText);
                // While playing, the first progress tick is posted one second ahead and then keeps
                // itself going.
                if (this.audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Play/pause buttons follow whether the service is playing.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager saves its static current playlist, so this playlist is published there before
     * the SAVE request; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylistAsync() {
        Intent intent;
        intent = new Intent("com.melvilia.dupahit.Radio82035.PlaylistManager.action.SAVE", null, this, Radio82035_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio82035_playlist.json");
        Radio82035_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio82035_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared helper for the material
        // style.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used by requestWriteSettings for the system write-settings
        // screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With access granted and a request pending, startSetAs runs again and now checks
                // storage permission; if access was refused, the request is dropped.
                if (this.pendingRingtoneType != -1) {
                    if (this.pendingTrackIndex != -1) {
                        startSetAs(this.pendingRingtoneType, this.pendingTrackIndex);
                    }
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        // Dispatches on the id of the clicked control.
        if (v != null) {
            int id;
            id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service and requests its current index, or
                    // index 0 without a playlist, as player type 3.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                return;
            }

            if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent;
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return;
            }

            if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent;
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return;
            }

            if (id == R.id.prev) {
                // Previous asks the service only while it is on this playlist; otherwise only the
                // local playlist moves back and the list is redrawn, without playing anything.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent;
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter;
                    adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (id == R.id.next) {
                // Next follows the same rule, advancing locally with a MANUAL reason when the
                // service is on another playlist.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent;
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter;
                    adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }

            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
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
     * Handles row context-menu actions. The item id is the row position and the group id the
     * action; -1 and unknown groups go to the superclass, and every recognized group returns true
     * even when its checks block the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int id;
        int groupId;
        id = item.getItemId();
        if (id != -1) {
            groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 run only if the matching sound type is allowed, and go through the
                // write-settings request first when that access is missing.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startSetAs(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            startSetAs(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            startSetAs(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        int errorText;
                        errorText = 0;
                        Intent intent;
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem;
                            audioItem = this.playlist.getItem(id);
                            if (audioItem != null) {
                                String toastText;
                                toastText = nowPlayingText(audioItem);
                                // Fallback to the station name when the built text is empty.
                                if (toastText.length() == 0) {
                                    toastText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", toastText);
                            } else {
                                errorText = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorText = R.string.error_no_playlist;
                        }
                        if (errorText != 0) {
                            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3, whose preparation starts the fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem;
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            this.gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play: a play PendingIntent for this track and playlist rides along
                // with the download request, so playback can start once the file is cached.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem;
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                            int requestCode;
                            // Distinct request codes from RequestCodes.next keep the play and load
                            // PendingIntents from replacing each other or earlier ones.
                            requestCode = RequestCodes.next();
                            Playlist playlist;
                            playlist = this.playlist;
                            String title;
                            title = audioItem.title;
                            Intent playIntent;
                            playIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", Radio82035_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.melvilia.dupahit.extra.TITLE", title);
                            }
                            Intent loadIntent;
                            // A PendingIntent that reloads this playlist from its JSON file is
                            // attached so the play request can restore the playlist if needed.
                            loadIntent = Radio82035_PlaylistManager.createLoadIntent(this, "Radio82035_playlist.json");
                            PendingIntent pendingLoadIntent;
                            pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingIntent;
                            pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // Without a bound cache service the same request is sent by
                                // starting AudioCacheService with a DOWNLOAD intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent;
                                    downloadIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, without autoplay, limited to downloadable non-live items.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem;
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri);
                            } else {
                                Intent intent;
                                intent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem;
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent intent;
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent intent;
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets the item's cached progress to 0, stopping playback first if it is the
                // service's current track; the list is redrawn when anything was done.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean refresh;
                        refresh = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(id), 0);
                            }
                            refresh = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(id), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter;
                            adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service or, failing that, a DELETE
                // intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem;
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent;
                                intent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and decides where the playlist comes from. The recycler view and layout
     * manager must be set before refreshList or restoreListPosition can run, and autoplay flags
     * must be read before any playlist is built.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio82035_activity_title);
        ViewStub viewStub;
        // The controls stub is inflated with the radio controls layout; the -1 inflated id leaves
        // the inflated view's own id in place.
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultIndex(this);
        }
        boolean restored;
        restored = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restored = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // restored is true if the info dialog was showing or a fetch was in progress.
            restored = restored | (this.gettingTrackInfo != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification;
        fromNotification = false;
        Intent intent;
        intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay only for a first launch that did not come from a notification.
        this.autoPlay = savedInstanceState == null && !fromNotification;
        // If the manager is already loading, its broadcast will deliver the playlist, so no new
        // request is made.
        if (!(Radio82035_PlaylistManager.isLoading(this))) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio82035_track_types, R.array.Radio82035_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMillisecs;
                // One day, in milliseconds, normally; 0 when restoring track info, so a saved
                // playlist younger than 0 ms is needed.
                maxAgeMillisecs = !this.showingTrackInfo && !restored ? 86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A playlist that cannot be expanded is built directly from the resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder playlistBuilder;
                playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio82035/radio_playlist_34";
                int typesResId;
                typesResId = R.array.Radio82035_track_types;
                Playlist.PlaylistBuilder playlistBuilder1;
                playlistBuilder1 = playlistBuilder.fromResources(this, R.array.Radio82035_track_files, R.array.Radio82035_track_titles, R.array.Radio82035_track_descriptions, typesResId);
                playlistBuilder1.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getShuffleMode();
                playlistBuilder1.shuffleMode = shuffleMode;
                playlistBuilder1.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder1.ownerClassName = getClass().getName();
                this.playlist = playlistBuilder1.build();
                refreshList();
            }
        } else {
            // While a load is running, a fresh start still computes whether the playlist is
            // expandable; a recreated activity uses the restored flags, and the spinner resumes if
            // expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio82035_track_types, R.array.Radio82035_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio82035_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Stream 3 is STREAM_MUSIC, so the volume keys control media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display;
        display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        DialogInterface.OnClickListener dialogListener;
        dialog = null;
        switch (id) {
            case 2:
                // The info view is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(R.string.ok, dialogListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog;
                // Indeterminate progress shown while info is fetched.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog so the next
                        // showDialog(3) rebuilds it; with no task running the dialog is only
                        // dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater;
        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With share enabled the item is pinned as an action (value 2 is SHOW_AS_ACTION_ALWAYS)
        // with its share icon; otherwise it is removed.
        if (this.shareMenuVisible) {
            MenuItem shareItem;
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set, and a refresh requested before
        // the menu existed is started now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            this.refreshItem = null;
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
     * Stops any running info fetch and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        handled = false;
        switch (item.getItemId()) {
            // Repeat entries need a playlist to count as handled; shuffle entries are applied but
            // left unhandled, so the superclass also sees them.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                String nowPlayingText;
                AudioItem currentItem;
                nowPlayingText = "";
                // The share text comes from the service's now-playing text, skipped when it is the
                // no-track string, plus the URI for web links; without a service track it comes
                // from the playlist's current item.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying;
                    nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !(nowPlaying.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = nowPlayingText(this.playlist.getCurrentItem());
                }
                // Falls back to the station name when nothing else produced text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }
                Intent shareIntent;
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent;
                    stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position each time the screen loses the foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills dialog 2 only while it is meant to be showing. Each section's heading, line
            // and text appear only when its string is non-empty, and a missing title shows the
            // no-title text.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView;
                titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleString;
                    titleString = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(titleString);
                }
                View artistHeadingView;
                artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView;
                artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView;
                artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView;
                albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView;
                albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView;
                albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView;
                yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView;
                yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView;
                yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView;
                shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView;
                shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView;
                shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView;
                descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView;
                descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView;
                descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView;
                        scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the description has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (this.gettingTrackInfo != null) {
                final AudioItem track;
                track = this.gettingTrackInfo;
                // Live streams fetch station metadata unless their URI equals lastBadHtml, in
                // which case empty station info is shown right away.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        this.gettingTrackInfo = track;
                        StreamMetadataTask task;
                        // The listener built from this activity and the track receives the
                        // metadata task's result; the task runs on the stream URI.
                        task = new StreamMetadataTask(new Radio82035$15(this, track));
                        this.infoTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, StationInfo.empty());
                    }
                } else {
                    this.gettingTrackInfo = track;
                    TrackInfoListener receiver;
                    receiver = new Radio82035$16(this, track);
                    // Asset tracks are opened from the APK assets, with the playlist folder
                    // prefixed when set, and their descriptor is read by AssetInfoTask.
                    if (track.isAsset()) {
                        AssetInfoTask task;
                        task = new AssetInfoTask(receiver);
                        this.infoTask = task;
                        AssetFileDescriptor fd;
                        try {
                            String assetPath;
                            assetPath = track.uri;
                            String playlistFolder;
                            playlistFolder = this.playlist != null ? this.playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetPath = playlistFolder + "/" + assetPath;
                            }
                            fd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException exception) {
                            IOException ioe;
                            ioe = exception;
                            ioe.printStackTrace();
                            this.infoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio82035$17(this, track));
                            }
                        }
                    } else {
                        // Other tracks are read from their URI by StreamInfoTask with the same
                        // listener.
                        StreamInfoTask task;
                        task = new StreamInfoTask(receiver);
                        this.infoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else {
                // Without a track to fetch, the progress dialog is removed and a toast says so in
                // a posted runnable, after this preparation finishes.
                if (this.handler != null) {
                    this.handler.post(new Radio82035$18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        boolean permissionGranted;
        int trackIndex;
        permissionGranted = false;
        // Request codes are the startSetAs types, and code 3 maps to setTrackAs type 4. Only the
        // first grant result is checked, since one permission is requested.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    int grantResult;
                    grantResult = grantResults[0];
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = true;
                    }
                }
                if (permissionGranted) {
                    trackIndex = this.pendingTrackIndex;
                    setTrackAs(trackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    int grantResult;
                    grantResult = grantResults[0];
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = true;
                    }
                }
                if (permissionGranted) {
                    trackIndex = this.pendingTrackIndex;
                    setTrackAs(trackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    int grantResult;
                    grantResult = grantResults[0];
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = true;
                    }
                }
                if (permissionGranted) {
                    trackIndex = this.pendingTrackIndex;
                    setTrackAs(trackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including codes this screen did not
        // issue.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a managed playlist is refreshed: an EXPANDED status leads to another expansion, a
        // SAVED status to a load with the one-day age limit.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status;
            status = Radio82035_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained; onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate; the parcelable is written only while a fetch is
        // pending.
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it is showing; otherwise
        // no offset is saved and 0 is restored.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView;
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action for player type 3 unless a bind is active or already
        // requested.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent;
            startIntent = new Intent("com.melvilia.dupahit.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, keeping registrations paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.melvilia.dupahit.Radio82035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melvilia.dupahit.Radio82035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melvilia.dupahit.Radio82035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melvilia.dupahit.Radio82035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melvilia.dupahit.Radio82035.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the title, time and buttons up to date if the service is already bound.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A managed playlist is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !(Radio82035_PlaylistManager.isSaving(this))) {
            savePlaylistAsync();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets both bind flags so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // View references that broadcasts may touch are dropped so they are looked up afresh
        // later.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int primaryTextColor) {
        LinearLayout controlsLayout;
        // -1 means the swatch gave no background color; the controls bar then keeps its color and
        // only the tint is updated.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
