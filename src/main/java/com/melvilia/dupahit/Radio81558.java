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

public class Radio81558 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background task that reconciles the cache service's per-item records with the files on disk
     * and with the playback service's live state, returning a Boolean that onPostExecute uses to
     * decide whether to redraw the list. The activity field has to be assigned before execute,
     * because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning screen whose playlist, audioService and audioCacheService the task reads and
         * whose recyclerView it refreshes.
         */
        Radio81558 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set to true each time a record's downloaded flag or status is rewritten; it becomes
            // the task's Boolean result.
            boolean changed = false;
            // Reconciliation needs both a playlist and a bound cache service; with either one
            // missing, the result stays false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // networkOn decides whether a file marked as downloaded still counts as present,
                // and useWiFi decides whether queued downloads may start.
                boolean networkOn = NetworkUtils.isCacheAvailable();
                boolean useWiFi = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // The service's current item only means something when the service is playing
                    // a list that matches this one; otherwise AudioItem.empty() is used in its
                    // place for the isSameAs comparisons below.
                    boolean isCurrentList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = this.activity.playlist.size();
                    // isCancelled is checked on every pass, so cancelling the task from onStop
                    // stops the loop part way through the list.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Items with no cache entry skip reconciliation and can only receive
                            // the current-item status set further down.
                            if (this.activity.audioCacheService.hasCacheEntry(fileName)) {
                                CacheItem info = this.activity.audioCacheService.getCacheItem(fileName);
                                // A record flagged as downloaded is cleared when its file is gone
                                // or the cache is unavailable. For example, downloaded=true with
                                // the file deleted leads to setItemDownloaded(false) and
                                // changed=true.
                                if (info.downloaded) {
                                    if (!(networkOn && this.activity.isCachedFilePresent(info.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(fileName, false);
                                        changed = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkOn && this.activity.isCachedFilePresent(info.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(fileName, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from info as it was fetched at the top of this
                                // item, before the rewrites above.
                                CacheItem.CacheState state = info.state;
                                // Queued downloads are started only when downloads are allowed, and
                                // only for items that are downloadable and not live streams.
                                if (useWiFi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status is overwritten from the service's live
                            // state: STREAMING or PLAYING depending on isStreaming, or PAUSED. A
                            // stopped service leaves the status as it is.
                            if (isCurrentList && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service bound, only the downloaded-file checks run and no
                    // play status is touched.
                    int numTracks = this.activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (this.activity.audioCacheService.hasCacheEntry(fileName)) {
                                CacheItem info = this.activity.audioCacheService.getCacheItem(fileName);
                                if (info.downloaded) {
                                    if (networkOn && this.activity.isCachedFilePresent(info.fileName)) {
                                        // Flag and file agree, so the record is left alone and
                                        // changed is not set.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(fileName, false);
                                } else {
                                    if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Neither flagged nor in DOWNLOADED state, so there is
                                        // nothing to reconcile for this item.
                                        continue;
                                    }
                                    if (networkOn && this.activity.isCachedFilePresent(info.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(fileName, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the three rewrites above, which is why
                                // changed is set here without a further check.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean result is unboxed here. The adapter is refreshed only when the task was
            // not cancelled, something changed and the list view exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Handles the playback service's local broadcasts. Every branch is gated on isPlaybackActive,
     * so broadcasts about some other list leave this screen's controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action selects one of four branches. TRACK_CHANGED, although it is registered in
            // onStart, matches none of them.
            String action = intent.getAction();
            if (Radio81558.this.isPlaybackActive()) {
                if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
                    intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws an IllegalArgumentException when the STATE extra does
                    // not name a PlaybackState, and a NullPointerException when the extra is
                    // missing.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing: the title comes from the service, the pause button is shown
                        // straight away, blinking stops and the progress readout returns to zero
                        // until position updates arrive.
                        case Preparing:
                            if (Radio81558.this.audioService != null) {
                                Radio81558.this.setTrackTitle(Radio81558.this.audioService.getNowPlayingText());
                            }
                            Radio81558.this.updatePlayPauseButtons(true);
                            Radio81558.this.stopBlinking();
                            if (Radio81558.this.seekBar != null) {
                                Radio81558.this.seekBar.setProgress(0);
                            }
                            Radio81558.this.setCurrentTime("0:00");
                            break;
                        // Stopped: progress is zeroed and the play button shown. The title is
                        // blanked unless it currently shows the no_track text, so that message
                        // survives a stop.
                        case Stopped:
                            Radio81558.this.resetProgress();
                            Radio81558.this.updatePlayPauseButtons(false);
                            Radio81558.this.stopBlinking();
                            if (Radio81558.this.statusText != null && !Radio81558.this.statusText.equals(Radio81558.this.getString(R.string.no_track))) {
                                Radio81558.this.setTrackTitle("");
                            }
                            break;
                        // Playing: updatePlaybackUi also posts progressUpdater, which resumes the
                        // one-second position polling.
                        case Playing:
                            Radio81558.this.updatePlaybackUi();
                            Radio81558.this.updatePlayPauseButtons(true);
                            Radio81558.this.stopBlinking();
                            break;
                        // Paused: the elapsed-time text starts blinking until a Preparing, Stopped
                        // or Playing state calls stopBlinking.
                        case Paused:
                            Radio81558.this.updatePlayPauseButtons(false);
                            Radio81558.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the whole list so that per-row play indicators
                    // follow the service.
                    RecyclerView.Adapter adapter = Radio81558.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is in milliseconds and is formatted by TimeFormatter. The
                    // seek bar is moved only when a reference to it is held, and that reference is
                    // filled only by resetProgress.
                    if (Radio81558.this.seekBar != null) {
                        int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                        Radio81558.this.seekBar.setProgress(position);
                        Radio81558.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio81558.this.setCurrentTime(TimeFormatter.format(intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0)));
                    }
                } else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. A real text that
                    // arrives while the service is stopped and the title is not already no_track
                    // is blanked, matching the Stopped branch above.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Radio81558.this.getString(R.string.no_track);
                    } else if (Radio81558.this.audioService != null && Radio81558.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio81558.this.statusText != null && !Radio81558.this.statusText.equals(Radio81558.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    Radio81558.this.setTrackTitle(nowPlaying);
                } else if (!"com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action) && "com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
                    // Service errors are shown in the title slot. A missing message leaves the
                    // current title in place.
                    String errorMessage = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio81558.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Installs playlists produced by the playlist manager service after load, expand or error, and
     * keeps the playback service and the list view in step with them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvilia.dupahit.Radio81558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before this.playlist is replaced. It is true when the service has no
                // list or is following this screen's old list, so the service should follow the
                // new one too.
                boolean changePlayer = Radio81558.this.audioService != null && (Radio81558.this.audioService.getPlaylist() == null || Radio81558.this.audioService.getPlaylist().matches(Radio81558.this.playlist));
                // Repeat is forced to OFF on each load. Shuffle is read through getPlaylistMode
                // while the old list is still installed, so the user's current shuffle setting
                // carries over to the new list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio81558.this.getPlaylistMode();
                Playlist newPlaylist = Radio81558_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio81558.this.playlist = newPlaylist;
                    Radio81558.this.playlist.repeatMode = repeatMode;
                    Radio81558.this.playlist.shuffleMode = shuffleMode;
                    // Transfers the service's current track position into the new list before the
                    // adapter is rebound by refreshList.
                    Radio81558.this.syncServicePlaylist(Radio81558.this.playlist);
                    Radio81558.this.refreshList();
                    // The loaded list is written back through the manager's SAVE action, which
                    // also makes it the manager's current list.
                    Radio81558.this.savePlaylist();
                    if (changePlayer) {
                        Radio81558.this.audioService.setPlaylist(Radio81558.this.playlist);
                        Radio81558.this.audioService.playerType = 3;
                    }
                    Radio81558.this.updatePlaybackUi();
                    // When the service is paused on this list, blinking resumes so the paused look
                    // survives the reload.
                    if (Radio81558.this.audioService != null && Radio81558.this.isPlaybackActive() && Radio81558.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio81558.this.startBlinking();
                    }
                }
            } else if ("com.melvilia.dupahit.Radio81558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built from the resource arrays through
                // the manager's EXPAND action.
                Radio81558.this.expandPlaylist();
            } else if ("com.melvilia.dupahit.Radio81558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded list, but without an explicit save, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean changePlayer = Radio81558.this.audioService != null && (Radio81558.this.audioService.getPlaylist() == null || Radio81558.this.audioService.getPlaylist().matches(Radio81558.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode2 = Radio81558.this.getPlaylistMode();
                Playlist newPlaylist = Radio81558_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio81558.this.playlist = newPlaylist;
                    Radio81558.this.playlist.repeatMode = repeatMode;
                    Radio81558.this.playlist.shuffleMode = shuffleMode2;
                    Radio81558.this.syncServicePlaylist(Radio81558.this.playlist);
                    Radio81558.this.refreshList();
                    if (changePlayer) {
                        Radio81558.this.audioService.setPlaylist(Radio81558.this.playlist);
                        Radio81558.this.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no expanded playlist came back, so the refresh
                // action does not stay in progress.
                Radio81558.this.hideRefreshSpinner();
            } else if (!"com.melvilia.dupahit.Radio81558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.melvilia.dupahit.Radio81558.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status needs handling here, to end the spinner started
                // by expandPlaylist. valueOf throws if the status text names no PlaylistStatus.
                String statusString = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Radio81558.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be navigated
     * to.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in
     * instance state and compared with the no_track string by the receivers.
     */
    private String statusText;
    /**
     * Set by playbackConnection once the service binds and cleared in onDestroy. Most paths check
     * it for null because binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled when cacheConnection connects. Context-menu cache actions fall back to sending
     * intents to AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so that no reconciliation keeps running against a stopped
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and restored by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the content of the track-info dialog (id
     * 2). They are filled by showTrackInfo and persisted across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up; while it is set, onSaveInstanceState stores it so
     * the lookup can be restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares an item's uri against this value and skips the live-stream metadata
     * lookup when they are equal. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that must go through the playlist manager. It
     * controls loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification. The first of
     * onServiceConnected and refreshList that sees both a playlist and a service consumes it and
     * starts track 0.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed, so that
     * onCreateOptionsMenu can replay it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. It is cleared by the dialog's OK
     * button and by cancelling it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding pendingServiceTask;
    /**
     * The seekBar, currentTimeView and trackTitleView references are looked up lazily.
     * trackTitleView and seekBar are dropped in onStop, and trackTitleView also in playTrack,
     * which makes updatePlaybackUi fetch the title again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index handed to StationNames for the fallback share text. It stays -1 until onCreate picks
     * the default.
     */
    int sourceId;
    /**
     * Ringtone request carried through the permission dialogs; -1 means none is pending. The value
     * 1, 2 or 3 doubles as the runtime-permission request code.
     */
    private int pendingRequestCode;
    /**
     * Playlist position of the item the pending ringtone request applies to.
     */
    private int pendingPlaylistIndex;
    private PlayerType playerType;
    private Toast toast;
    private int toolbarThemeColor;
    private int toolbarSecondaryColor;
    /**
     * serviceConnected and serviceBindPending together keep onStart and playTrack from binding the
     * playback service twice.
     */
    private boolean serviceConnected;
    private boolean serviceBindPending;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * Toggled on each blink tick to alternate the elapsed-time view between visible and invisible.
     */
    private boolean titleBlinkVisible;
    private final Handler handler;
    private int lastRotation;
    /**
     * Taken from the launch intent's AutoPlayTrack extra. A value of 0 or more names a track to
     * play once both the list and the service are ready, and it is reset to -1 after one attempt.
     */
    private int pendingAutoPlayTrack;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkHelper;
    private Runnable progressUpdater;

    /**
     * Sets the field defaults and builds the two service connections and the two runnables. The
     * Handler is bound to the looper of the thread that constructs the activity.
     */
    public Radio81558() {
        this.sourceId = -1;
        this.pendingRequestCode = -1;
        this.pendingPlaylistIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.toolbarThemeColor = -536870913;
        this.toolbarSecondaryColor = -536870913;
        this.serviceConnected = false;
        this.serviceBindPending = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.titleBlinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.pendingAutoPlayTrack = -1;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                // The service instance is read from the binder's serviceRef, and the null checks
                // below cover a reference that yields nothing.
                Radio81558.this.audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
                Radio81558.this.serviceConnected = true;
                Radio81558.this.updatePlaybackUi();
                if (Radio81558.this.audioService != null && Radio81558.this.isPlaybackActive() && Radio81558.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio81558.this.startBlinking();
                }
                if (Radio81558.this.playlist != null && Radio81558.this.audioService != null) {
                    Playlist servicePlaylist = Radio81558.this.audioService.getPlaylist();
                    // A service with no list, or an empty one, adopts this screen's list with
                    // auto-start off, so binding alone does not start playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio81558.this.audioService.setPlaylist(Radio81558.this.playlist);
                        Radio81558.this.audioService.playerType = 3;
                        Radio81558.this.audioService.setAutoStart(false);
                    } else if (Radio81558.this.playlist.matches(servicePlaylist)) {
                        Radio81558.this.playlist = servicePlaylist;
                        Radio81558.this.audioService.playerType = 3;
                        Radio81558.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio81558.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Playback may be started when the service is stopped, or paused on a
                    // different list. A paused matching list is left for the user to resume.
                    boolean startPlayback = Radio81558.this.audioService.isStopped()
                            || (Radio81558.this.audioService.isPaused() && !Radio81558.this.playlist.matches(Radio81558.this.audioService.getPlaylist()));
                    // An explicit auto-play track takes precedence over the generic start of track
                    // 0. Both flags are cleared even when nothing was started, so each request is
                    // tried at most once. For example, AutoPlayTrack=4 with a stopped service
                    // leads to playTrack(4).
                    if (Radio81558.this.pendingAutoPlayTrack >= 0) {
                        if (startPlayback) Radio81558.this.playTrack(Radio81558.this.pendingAutoPlayTrack);
                        Radio81558.this.pendingAutoPlayTrack = -1;
                        Radio81558.this.startPlaybackPending = false;
                    } else if (Radio81558.this.startPlaybackPending) {
                        if (startPlayback) Radio81558.this.playTrack(0);
                        Radio81558.this.startPlaybackPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Radio81558.this.serviceConnected = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Radio81558.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Radio81558.this.cacheServiceBound = true;
                // Points the cache service at the shared audio_cache.dat before handing it the
                // activity-specific file name to merge and delete.
                Radio81558.this.audioCacheService.switchToFile("audio_cache.dat");
                Radio81558.this.audioCacheService.mergeAndDeleteCache("Radio81558_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Radio81558.this.cacheServiceBound = false;
                // Work waiting for the cache service is dropped once that service is gone.
                Radio81558.this.pendingServiceTask = null;
            }
        };
        // Each blink tick flips the elapsed-time view between VISIBLE (0) and INVISIBLE (4).
        // INVISIBLE keeps the view's space in the layout, so the controls next to it do not shift.
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio81558.this.currentTimeView != null) {
                    if (Radio81558.this.titleBlinkVisible) {
                        Radio81558.this.currentTimeView.setVisibility(0);
                    } else {
                        Radio81558.this.currentTimeView.setVisibility(4);
                    }
                    Radio81558.this.titleBlinkVisible = !Radio81558.this.titleBlinkVisible;
                }
            }
        });
        // Polls the playback position once a second. It reposts itself through the seek bar or the
        // time view only while the service reports playing, so it stops after a pause or stop
        // until updatePlaybackUi posts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio81558.this.audioService != null) {
                    int msecPosition;
                    if (Radio81558.this.seekBar != null) {
                        msecPosition = Radio81558.this.audioService.getPosition();
                        // A position of -1 is shown as 0:00 rather than being formatted.
                        if (msecPosition != -1) {
                            Radio81558.this.seekBar.setProgress(msecPosition);
                            Radio81558.this.setCurrentTime(TimeFormatter.format(msecPosition));
                        } else {
                            Radio81558.this.seekBar.setProgress(msecPosition);
                            Radio81558.this.setCurrentTime("0:00");
                        }
                        if (Radio81558.this.audioService.isPlaying()) {
                            Radio81558.this.seekBar.postDelayed(Radio81558.this.progressUpdater, 1000);
                            return;
                        }
                        return;
                    }
                    msecPosition = Radio81558.this.audioService.getPosition();
                    if (msecPosition != -1) {
                        Radio81558.this.setCurrentTime(TimeFormatter.format(msecPosition));
                    } else {
                        Radio81558.this.setCurrentTime("0:00");
                    }
                    if (Radio81558.this.audioService.isPlaying()) {
                        Radio81558.this.currentTimeView.postDelayed(Radio81558.this.progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for an item. An empty title falls back to the bare uri with no
     * metadata. Otherwise the non-empty artist, album and year follow in parentheses, and a web
     * link appends its uri. For example, title Song, artist A, no album and year 1999 give "Song
     * (A, 1999)". The result is wrapped in the listening_to format string.
     */
    private String getNowPlayingString(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String extraInfo = audioItem.uri;
                if (extraInfo != null && extraInfo.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            } else {
                nowPlayingText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                if (audioItem.isWebLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    /**
     * ringtoneType is the context-menu group (1 ringtone, 2 notification, 3 alarm). The pending
     * fields are stored first so that the permission callbacks can finish the request. A result
     * other than 0 (PERMISSION_GRANTED) means storage access is missing: a rationale dialog is
     * shown, or the permission is requested directly with ringtoneType as the request code.
     */
    private void applyRingtoneWithPermission(int ringtoneType, int track) {
        this.pendingRequestCode = ringtoneType;
        this.pendingPlaylistIndex = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Button -2 is the negative button and -1 the positive one. Only the
                        // positive path keeps the pending fields, because
                        // onRequestPermissionsResult still needs them.
                        switch (which) {
                            case -2:
                                Radio81558.this.pendingRequestCode = -1;
                                Radio81558.this.pendingPlaylistIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio81558.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio81558.this.pendingRequestCode);
                                return;
                            default:
                                Radio81558.this.pendingRequestCode = -1;
                                Radio81558.this.pendingPlaylistIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio81558.this.pendingRequestCode = -1;
                        Radio81558.this.pendingPlaylistIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // Storage access is already granted. Menu type 3 maps to ringtone type 4, matching
        // getRingtoneTypeName, and the pending fields are cleared afterwards.
        switch (ringtoneType) {
            case 1:
                setRingtone(track, 1);
                break;
            case 2:
                setRingtone(track, 2);
                break;
            case 3:
                setRingtone(track, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPlaylistIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON list, passing the maximum age in
     * milliseconds. 86400000 is 24 × 60 × 60 × 1000, one day. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long retriablePeriod) {
        Intent loadPlaylistIntent = new Intent("com.melvilia.dupahit.Radio81558.PlaylistManager.action.LOAD", null, this, Radio81558_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81558_playlist.json");
        loadPlaylistIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", retriablePeriod);
        startService(loadPlaylistIntent);
    }

    /**
     * Fills the track-info fields and swaps the progress dialog (id 3) for the info dialog (id 2).
     * The work is posted to the handler, so it runs on the handler's thread whichever thread calls
     * this. The task and item are cleared first, so a later cancel of the progress dialog finds no
     * task to cancel.
     */
    void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio81558.this.removeDialog(3);
                    String streamName = "";
                    // An empty station info is recognised by identity with StationInfo.empty(),
                    // and then only the item title is shown.
                    if (stationInfo == null || stationInfo == StationInfo.empty()) {
                        Radio81558.this.trackInfoTitle = audioItem.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (stationInfo.getSongTitle().length() > 0) {
                            Radio81558.this.trackInfoTitle = audioItem.title + nl + nl + stationInfo.getSongTitle();
                        } else {
                            Radio81558.this.trackInfoTitle = audioItem.title;
                        }
                        // Five lines joined with the platform line separator. Status 0 selects the
                        // offline text and any other value the online text, followed by current
                        // and unique listeners, peak, maximum and bitrate.
                        streamName = Radio81558.this.getString(stationInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + nl + Radio81558.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(stationInfo.currentListeners), Integer.valueOf(stationInfo.uniqueListeners)}) + nl + Radio81558.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stationInfo.peakListeners)}) + nl + Radio81558.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stationInfo.maxListeners)}) + nl + Radio81558.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(stationInfo.bitrate)});
                    }
                    Radio81558.this.trackInfoShoutcast = streamName;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for this dialog.
                    Radio81558.this.trackInfoArtist = "";
                    Radio81558.this.trackInfoAlbum = "";
                    Radio81558.this.trackInfoYear = "";
                    Radio81558.this.trackInfoDescription = audioItem.description;
                    Radio81558.this.trackInfoScrollY = 0;
                    Radio81558.this.showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies the fields filled above
                    // into the inflated view.
                    Radio81558.this.showDialog(2);
                    Radio81558.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the screen's list and to the service's list, which may or may
     * not be the same object, and commits its name under PLAYLIST_MODE in the shared audio
     * preferences. A null or empty message skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, and the screen's list gets it through
     * its field. The name is committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. The
        // cancel listener covers dismissing the dialog with back or an outside touch.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows the pause state only when the service is both playing and on this screen's list.
        if (isPlaying && isPlaybackActive()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                // Exactly one of play and pause is VISIBLE (0) at a time. The other is GONE (8),
                // so they share one slot in the control bar.
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (isPlaying) {
            this.pauseButton.setVisibility(0);
        } else {
            this.pauseButton.setVisibility(8);
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // Present means a non-empty name whose path, as reported by the cache service, exists on
        // disk. With no cache service bound, the result is false.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    private boolean isNewHtml(String html) {
        // A null uri counts as not new, so no metadata lookup is started for it.
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending request and offers to open the system write-settings screen for this
     * package with request code 50. onActivityResult checks the grant again and continues with
     * applyRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int track) {
        this.pendingRequestCode = ringtoneType;
        this.pendingPlaylistIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio81558.this.pendingRequestCode = -1;
                        Radio81558.this.pendingPlaylistIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melvilia.dupahit"));
                        Radio81558.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio81558.this.pendingRequestCode = -1;
                        Radio81558.this.pendingPlaylistIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio81558.this.pendingRequestCode = -1;
                Radio81558.this.pendingPlaylistIndex = -1;
            }
        });
    }

    // Brings the service's current position over to a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list there is nothing to hand over. When the service has no
        // list yet, the new list is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's list is the same as this screen's list, no index is
                // transferred and only the player state is copied. When it is different and does
                // not match the new list either, the service keeps its own list and the method
                // returns.
                if (!oldPlaylist.isEqualTo(this.playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the new list holds the same item there.
                    // Otherwise the now-playing item is searched for, first by item and then by
                    // uri. For example, service index 5 with a different item at 5 in the new list
                    // leads to a search; a result of -1 leaves the new list's index unchanged.
                    int commonTrack = oldPlaylist.getCurrentIndex();
                    if (commonTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(commonTrack), this.audioService.getCurrentItem())) {
                        AudioItem nowPlaying = this.audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            commonTrack = newPlaylist.indexOf(nowPlaying);
                            if (commonTrack == -1) {
                                commonTrack = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            commonTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(commonTrack)) {
                        newPlaylist.setCurrentIndex(commonTrack);
                    }
                }
                // The player state is copied so that saveListPosition records what the service is
                // doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it. Empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyToolbarColor(int color) {
        // A colour of -1 means none was supplied, so the text colour of the toolbar theme is used
        // when that attribute resolves.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.toolbarThemeColor = color;
        }
        this.toolbarSecondaryColor = this.toolbarThemeColor;
        int secondaryThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (secondaryThemeId != 0) {
            // The secondary colour is the theme's accent, with the main colour as fallback.
            this.toolbarSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, secondaryThemeId), this.toolbarThemeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN tints each icon with the colour while keeping the icon's own alpha shape.
            playButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.toolbarThemeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.toolbarThemeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, item present,
     * not a live stream, and for type 1 a telephony-capable device. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type. Every failure
     * shows a long toast (duration 1).
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), 1).show();
                        return;
                    } else if (hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), 1).show();
    }

    /**
     * Looks the view up only once and then reuses the reference. If the layout has no such view,
     * the text is dropped silently.
     */
    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * The index is set on the screen's list before anything else, so it moves even when nothing is
     * played. The item comes from the adapter. With no item or no service nothing is sent.
     */
    private void playTrack(int index) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            // The play action and target class come from the bound service, and the track index
            // travels as an extra.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the title reference makes updatePlaybackUi fetch the new now-playing text.
            this.trackTitleView = null;
            if (this.serviceConnected) {
                updatePlaybackUi();
            } else {
                // If not yet connected, binding with the same intent and flag 1 (BIND_AUTO_CREATE)
                // lets onServiceConnected refresh the UI later.
                this.serviceBindPending = true;
                bindService(playIntent, this.playbackConnection, 1);
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when no title view exists, so instance state still carries
        // the text.
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names. The callers in this class pass only those
     * three values, and any other type throws.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Makes a playlist shell carrying the name, source, modes and owner (no items are added here)
     * the manager's current list. It then asks the manager to fill it from the four resource
     * arrays and save it to the JSON file. The spinner is shown until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.melvilia.dupahit.Radio81558.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81558_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio81558/radio_playlist_26";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio81558_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81558_track_files);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81558_track_titles);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81558_track_descriptions);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81558_track_types);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81558_playlist.json");
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created on the first call and rebound on later ones. The screen
            // itself is passed three times, as context and as the item-click and context-menu
            // listeners.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio81558));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // After rebinding, the list scrolls back to the position saved by saveListPosition.
            restoreListPosition();
            // Same start rule as onServiceConnected, since whichever of the two sees both the list
            // and the service first consumes the pending start. startPlaybackPending is cleared on
            // both branches.
            if (this.playlist != null && this.audioService != null) {
                if (this.pendingAutoPlayTrack >= 0) {
                    boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                        playTrack(this.pendingAutoPlayTrack);
                    }
                    this.pendingAutoPlayTrack = -1;
                } else {
                    if (!this.startPlaybackPending) {
                        return;
                    }
                    boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                }
                this.startPlaybackPending = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Mode 0 (MODE_PRIVATE) on a preferences file shared by name, unlike getPreferences, which
        // is private to this activity.
        return getSharedPreferences("com.melvilia.dupahit.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            // Fallback order: the screen's list, then the service, then SEQUENTIAL when neither
            // exists.
            result = this.playlist != null ? this.playlist.shuffleMode : this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private void restoreListPosition() {
        // Reads the activity-private listIndex, with 0 when none has been saved yet.
        SharedPreferences pref = getPreferences(0);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is completely visible, for example on a very short screen, and is
            // stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // The player state and current track are stored alongside the scroll
                        // index.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Making the view visible again after stopping the timer keeps it from being left invisible
     * mid-blink. Nothing happens while the view reference is null.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Central gate for playback UI: a bound service whose list matches this screen's list.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing system settings.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean hasTelephony() {
        // A missing telephony manager is treated as having telephony. Phone type 0
        // (PHONE_TYPE_NONE) marks a device without a phone.
        TelephonyManager teleManager = (TelephonyManager) getSystemService("phone");
        if (teleManager == null) {
            return true;
        }
        if (teleManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise
     * startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        boolean startWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Also clears any recorded request, so a later menu build does not restart the spinner.
        this.startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Only runs for this screen's list. The title is fetched only after the view reference has
     * been dropped, which happens after onStop or playTrack.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlaybackActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int msecPosition = this.audioService.getPosition();
                if (msecPosition != -1) {
                    setCurrentTime(TimeFormatter.format(msecPosition));
                } else {
                    setCurrentTime("0:00");
                }
                // Starts the one-second progress polling while the service is playing.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            // Called even when the service has no track, so the buttons always reflect isPlaying.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the screen's list to the manager as its current list, then asks the manager to write
     * it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melvilia.dupahit.Radio81558.PlaylistManager.action.SAVE", null, this, Radio81558_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81558_playlist.json");
        Radio81558_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action and the row position as its item id, which
     * onContextItemSelected reads back. Track info (group 6) is offered only for an existing item,
     * and all entries need a valid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = null;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony-capable device, matching the check in
            // setRingtone.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81558_activity_title);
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
        // Checks whether a parent screen can be reached, using the string material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. If writing is now allowed, the
        // pending request continues, possibly on to the storage permission; otherwise it is
        // discarded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingPlaylistIndex == -1)) {
                    applyRingtoneWithPermission(this.pendingRequestCode, this.pendingPlaylistIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPlaylistIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands over the screen's list and its current index (0 without a list)
                    // before starting the service's play action.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, previous and next go through the service.
                // Otherwise only the list's cursor moves locally and the rows are redrawn; with no
                // list a toast appears.
                if (isPlaybackActive()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing list or mode counts
                // as OFF, so with no list each click sets ONE_TRACK again.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position given in onCreateItemContextMenu. -1 marks an entry that
        // is not a row action.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 walk the permission chain: write-settings access first, then storage
            // access inside applyRingtoneWithPermission. Each group is also gated by its allow
            // flag.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        if (shareItem != null) {
                            String nowPlaying = getNowPlayingString(shareItem);
                            // An empty now-playing text falls back to listening_to with the
                            // station name.
                            String textToShare = nowPlaying.length() == 0 ? getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.sourceId)}) : nowPlaying;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // The item is stored and the progress dialog is shown; onPrepareDialog for id 3 starts
            // the actual lookup.
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        this.trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and plays it once cached. A PendingIntent for the PLAY action
            // carries the index, the playlist id, the manager prefix and the title, plus a nested
            // PendingIntent that reloads the playlist. Each uses its own RequestCodes.next()
            // value, so neither is mistaken for an existing PendingIntent with an equal intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(itemId);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = currentItem.title;
                        Intent playAndReturnIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this, AudioService.class);
                        playAndReturnIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", itemId);
                        playAndReturnIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playAndReturnIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playAndReturnIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", Radio81558_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playAndReturnIntent.putExtra("com.melvilia.dupahit.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio81558_PlaylistManager.createLoadIntent(this, "Radio81558_playlist.json");
                        playAndReturnIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playAndReturnIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise a DOWNLOAD intent carrying the auto-play PendingIntent
                            // starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(currentItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            // Same download without auto-play, again through the bound service or through an
            // intent when the service is not bound.
            case 12:
                if (this.playlist != null) {
                    AudioItem trackReady = this.playlist.getItem(itemId);
                    if (trackReady != null && trackReady.isDownloadable() && !trackReady.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(trackReady.uri);
                        } else {
                            Intent addToCacheService = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            addToCacheService.putExtra("com.melvilia.dupahit.extra.FROM_URI", trackReady.uri);
                            addToCacheService.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                            startService(addToCacheService);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service. There is no intent fallback here.
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    AudioItem trackNoRemove = this.playlist.getItem(itemId);
                    if (trackNoRemove != null) {
                        this.audioCacheService.cancelDownload(trackNoRemove.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) and stop (17) act only when the row is the current item of the list
                // the service is playing.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Resets the saved progress of the row to 0. If the row is the service's current
                // item, playback is also stopped first.
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // it is not bound.
                if (this.playlist != null) {
                    AudioItem trackToRemove = this.playlist.getItem(itemId);
                    if (trackToRemove != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", trackToRemove.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(trackToRemove.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports the selection as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager is stored for the receivers that onStart registers.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio81558_activity_title);
        // Inflates radio_controls into the music_controls stub. A stub that yields no view is
        // hidden (8 is GONE).
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(8);
            }
        }
        // Each control button is looked up once and sends its clicks to onClick.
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
        // Fixed size tells the RecyclerView that its own size does not depend on the adapter's
        // contents.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.sourceId == -1) {
            this.sourceId = StationNames.getDefaultIndex(this);
        }
        boolean restoredTrackInfo = false;
        // Restores the track-info dialog state, the title text and the menu flags.
        // restoredTrackInfo records that a lookup was in progress.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoredTrackInfo = true;
            }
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
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // pendingAutoPlayTrack defaults to -1, meaning no explicit track was requested.
            this.pendingAutoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Playback starts automatically only on a fresh launch. Recreation after a configuration
        // change and opening from a notification do not restart it.
        this.startPlaybackPending = savedInstanceState == null && !fromNotification;
        // When the manager is already loading, no second request is sent. The spinner is shown if
        // the manager is expanding.
        if (Radio81558_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio81558_track_types, R.array.Radio81558_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio81558_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // An expandable list is loaded from the saved JSON with a maximum age of one day.
            // While a track-info dialog is showing or being restored, 0 is passed instead.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio81558_track_types, R.array.Radio81558_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long retriablePeriod = 0;
                if (!this.showingTrackInfo && !restoredTrackInfo) {
                    retriablePeriod = 86400000;
                }
                loadPlaylist(retriablePeriod);
            } else {
                // A plain list is built straight from the four resource arrays and shown at once,
                // without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio81558/radio_playlist_26";
                builder = builder.fromResources(this, R.array.Radio81558_track_files, R.array.Radio81558_track_titles, R.array.Radio81558_track_descriptions, R.array.Radio81558_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        }
        // Stream 3 (STREAM_MUSIC) makes the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take its colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio81558.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio81558.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes dialog 3,
                // so the next showDialog(3) creates it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio81558.this.trackInfoTask != null) {
                            Radio81558.this.trackInfoTask.cancel(true);
                            Radio81558.this.trackInfoTask = null;
                            Radio81558.this.trackInfoItem = null;
                            Radio81558.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar instead of the overflow
        // menu.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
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
     * Cancels any running lookup and drops the service reference before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Menu selections are routed here. Items left with handled=false also go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items change the mode without a toast and stay unhandled, so the
                // superclass also sees them.
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items apply only when a list exists; otherwise they fall through to
                // the superclass.
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.share:
                handled = true;
                String textToShare = "";
                // Without a playing track, the list's current item is used. With one, the
                // service's now-playing text is used unless it is empty or no_track, and a web
                // link adds its uri. An empty result falls back to the station name.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        textToShare = getNowPlayingString(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        textToShare = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (textToShare.length() > 0) {
                            textToShare = textToShare + " ";
                        }
                        textToShare = textToShare + audioItem.uri;
                    }
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.sourceId)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", textToShare);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                    break;
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                // This item shows the no_current_track toast every time it is selected.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saving here keeps the scroll index and player state even if the process ends while the
        // screen is in the background.
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For each section (artist, album, year, stream details and description), the heading,
        // divider and text are VISIBLE when the text is non-empty and GONE otherwise. A missing
        // title shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String titleText = getString(R.string.track_has_no_title);
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText = this.trackInfoTitle;
                    }
                    tv.setText(titleText);
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }
                    if (tv != null) {
                        tv.setVisibility(8);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(0);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(0);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }
                    if (tv != null) {
                        tv.setVisibility(8);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(0);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(0);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }
                    if (tv != null) {
                        tv.setVisibility(8);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(0);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(0);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }
                    if (tv != null) {
                        tv.setVisibility(8);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(0);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(0);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }
                    if (tv != null) {
                        tv.setVisibility(8);
                        return;
                    }
                    return;
                }
                if (headingView != null) {
                    headingView.setVisibility(0);
                }
                if (lineView != null) {
                    lineView.setVisibility(0);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoDescription);
                    tv.setVisibility(0);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved scroll offset is applied in a posted runnable, after the
                        // description has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio81558.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // For a live stream, the metadata lookup starts unless the uri equals lastBadHtml,
                // in which case the dialog opens at once with empty station info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamMetadataTask metadataTask = new StreamMetadataTask(new Radio81558$15(this, audioItem));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StationInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                TrackInfoListener infoListener = new Radio81558$16(this, audioItem);
                // For an asset, the file is opened from the assets, prefixed by the playlist
                // folder when there is one. For example, folder music and uri a.mp3 give
                // music/a.mp3. Other items are looked up from their uri.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String filePath = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            filePath = folder + "/" + filePath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio81558$17(this, audioItem));
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is replaced by the failure toast.
            if (this.handler != null) {
                this.handler.post(new Radio81558$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are those used by applyRingtoneWithPermission. A first result of 0
        // (PERMISSION_GRANTED) sets the sound, with code 3 mapping to type 4. The pending fields
        // are cleared for every code, including ones passed on to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingPlaylistIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingPlaylistIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingPlaylistIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPlaylistIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. EXPANDED leads to a new expansion and
        // SAVED to a load with a one-day maximum age; other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio81558_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match those read in onCreate. The dialog scroll offset is captured only while
        // the info dialog is showing.
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is reread from preferences each time the screen starts.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only if not already connected or binding. The binding finishes asynchronously in
        // playbackConnection.
        if (!this.serviceConnected && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent playIntent = new Intent("com.melvilia.dupahit.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
            bindService(playIntent, this.playbackConnection, 1);
        }
        IntentFilter filter;
        // Each receiver is created and registered only while its field is null. onStop nulls the
        // fields, so every start registers exactly one set.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.melvilia.dupahit.Radio81558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvilia.dupahit.Radio81558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvilia.dupahit.Radio81558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvilia.dupahit.Radio81558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvilia.dupahit.Radio81558.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // If the service is not bound yet, this does nothing, and onServiceConnected repeats it
        // once binding completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving.
        if (this.playlistExpandable && !Radio81558_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding is skipped when no connection was completed.
        if (this.serviceConnected) {
            unbindService(this.playbackConnection);
            this.serviceConnected = false;
            this.serviceBindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // View references are dropped so they are looked up again on the next start. Hiding the
        // spinner also clears any pending spinner request.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int vibrantColor) {
        // -1 means no light colour was found, so the control bar keeps its background. The vibrant
        // colour goes to applyToolbarColor, which treats -1 as "use the theme".
        if (lightVibrantColor != -1) {
            this.toolbarColor = lightVibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout that onCreate searches for the list, the controls stub
        // and the ad container.
        setContentView(R.layout.audio_main);
    }
}
