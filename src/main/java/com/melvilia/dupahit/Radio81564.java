/*
 * Runs a radio playlist screen. It gets a playlist either by asking Radio81564_PlaylistManager to
 * load or expand one in the background, or by building one directly from resource arrays, and
 * shows it in a RecyclerView. Play, pause, stop, next and previous become intents sent to
 * AudioService. onStart binds the playback service and registers three local broadcast receivers,
 * and onStop undoes all of it; those receivers feed state changes, position ticks and playlist
 * results back into the title, time text, seek bar and buttons. When the bound service holds a
 * matching playlist, the screen adopts the service's instance so both share one current index.
 * Context-menu groups lead to ringtone setting, sharing, caching and track-info dialogs, and
 * permission prompts resume through the pendingPermission fields.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, which is why refreshList passes this three times to
 * the adapter constructor. Most state lives in fields shared between the lifecycle callbacks, the
 * service connections and the receivers, all of which run on the main thread; CacheSyncTask is the
 * one piece that reads this state from a worker thread.
 */
public class Radio81564 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the AudioService broadcasts registered in onStart. Every broadcast is dropped
         * unless the service's playlist matches this screen's, so a different playlist playing
         * elsewhere never changes this screen's title, timer or buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A state change adjusts the play/pause pair, the elapsed time and the blink timer,
            // then falls through to rebinding every row, so the list redraws against the new
            // state.
            if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws NullPointerException if the state extra is missing and
                // IllegalArgumentException if it names no PlaybackState constant, and nothing in
                // this receiver catches either.
                String state = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
                intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A track is about to start, so the title comes from the service, the pause
                    // button shows, and the seek bar and time reset to zero before any
                    // POSITION_CHANGED ticks arrive.
                    case Preparing:
                        if (Radio81564.this.audioService != null) {
                            Radio81564.this.setTrackTitle(Radio81564.this.audioService.getNowPlayingText());
                        }
                        Radio81564.this.updatePlayPauseButtons(true);
                        if (Radio81564.this.blinkTimer != null && Radio81564.this.currentTimeView != null) {
                            Radio81564.this.blinkTimer.stop();
                            Radio81564.this.currentTimeView.setVisibility(0);
                        }
                        if (Radio81564.this.seekBar != null) {
                            Radio81564.this.seekBar.setProgress(0);
                        }
                        Radio81564.this.setCurrentTimeText("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again here before being reset to
                    // zero.
                    case Stopped:
                        if (Radio81564.this.seekBar == null) {
                            Radio81564.this.seekBar = (SeekBar) Radio81564.this.findViewById(R.id.seekbar);
                        }
                        if (Radio81564.this.seekBar != null) {
                            Radio81564.this.seekBar.setProgress(0);
                        }
                        Radio81564.this.setCurrentTimeText("0:00");
                        Radio81564.this.updatePlayPauseButtons(false);
                        if (Radio81564.this.blinkTimer != null && Radio81564.this.currentTimeView != null) {
                            Radio81564.this.blinkTimer.stop();
                            Radio81564.this.currentTimeView.setVisibility(0);
                        }
                        // The title is cleared only when it holds something other than the
                        // no-track string, so a no-track message set by NOW_PLAYING_TEXT_CHANGED
                        // is still shown after the stop.
                        if (Radio81564.this.statusText != null && !Radio81564.this.statusText.equals(Radio81564.this.getString(R.string.no_track))) {
                            Radio81564.this.setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi shows the current position and, while the service plays,
                    // posts progressUpdater, which then keeps re-posting itself every second.
                    case Playing:
                        Radio81564.this.updatePlaybackUi();
                        Radio81564.this.updatePlayPauseButtons(true);
                        if (Radio81564.this.blinkTimer != null && Radio81564.this.currentTimeView != null) {
                            Radio81564.this.blinkTimer.stop();
                            Radio81564.this.currentTimeView.setVisibility(0);
                        }
                        break;
                    case Paused:
                        // Paused is the only state that starts the blink timer; the others stop
                        // it and force the time view visible.
                        Radio81564.this.updatePlayPauseButtons(false);
                        if (Radio81564.this.blinkTimer != null) {
                            Radio81564.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // This runs for every state value, including ones that reach the default branch.
                RecyclerView.Adapter adapter = Radio81564.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra is in milliseconds and serves both as seek bar progress and as
            // input to TimeFormatter; a missing extra reads as 0. With no seek bar, only the time
            // text changes.
            if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
                int msec;
                if (Radio81564.this.seekBar != null) {
                    msec = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    Radio81564.this.seekBar.setProgress(msec);
                    Radio81564.this.setCurrentTimeText(TimeFormatter.format(msec));
                    return;
                }
                msec = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                Radio81564.this.setCurrentTimeText(TimeFormatter.format(msec));
                return;
            }
            if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text is
                // blanked instead when the service is stopped and the title currently shows
                // something other than no-track, matching the Stopped case so a stopped screen
                // does not show a stale title.
                if (text == null || text.length() == 0) {
                    text = Radio81564.this.getString(R.string.no_track);
                } else if (Radio81564.this.audioService != null && Radio81564.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio81564.this.statusText != null && !Radio81564.this.statusText.equals(Radio81564.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio81564.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED passes through without any change; only ERROR acts, and an ERROR with
            // no message leaves the title as it is.
            if (!"com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
                if (error != null) {
                    Radio81564.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache state of every playlist item with the files on disk and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The screen whose playlist and services the task reads. It is dereferenced at once in
         * doInBackground, so it has to be set before execute.
         */
        Radio81564 activity;

        /**
         * Returns true when any cache entry was changed, so onPostExecute knows whether to rebind
         * the list. Each loop checks isCancelled on every pass and stops early once onStop cancels
         * the task. Without a playlist or a bound cache service the task changes nothing and
         * returns false.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean updateNeeded = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // cacheAllowed decides whether a downloaded flag may stay set; queueAllowed
                // decides whether queued entries may start downloading.
                boolean cacheAllowed = NetworkUtils.isCacheAvailable();
                boolean queueAllowed = NetworkUtils.isDownloadAllowed();
                // With the audio service bound, entries get their downloaded flag checked and also
                // their playback state; without it, the else branch only reconciles the downloaded
                // flag with the files on disk.
                if (this.activity.audioService != null) {
                    boolean isPlayingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // While another playlist is playing, currentItem is AudioItem.empty(), so no
                    // row counts as the current track.
                    AudioItem currentItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // Rows come from this.activity.playlist on each pass, not from the
                    // currentPlaylist copy taken above.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isSameTrack = audioItem.isSameAs(currentItem);
                            // Only URLs the cache already knows are reconciled here; the
                            // current-track block further down runs even for URLs with no cache
                            // entry.
                            if (this.activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A set downloaded flag is cleared when caching is unavailable or
                                // its file is gone. For example, an entry marked downloaded whose
                                // cache file was deleted gets downloaded=false, and the list is
                                // marked for a redraw.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(url, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is a downloadable file that is not a live stream. A
                                // PLAYING or STREAMING mark left on any row that is not the
                                // current track of this playlist is reset to STOPPED.
                                if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isSameTrack)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other service
                            // state the continue skips the update, so the row keeps whatever state
                            // it had.
                            if (isPlayingThisPlaylist && isSameTrack) {
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(url, cacheState);
                                updateNeeded = true;
                            }
                        }
                    }
                } else {
                    // Same downloaded-flag reconciliation as in the first branch, without any
                    // playback-state updates.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // The continue skips the updateNeeded assignment, so an entry
                                    // that is already consistent does not cause a redraw.
                                    if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return updateNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updatedList) {
            if (!isCancelled() && updatedList && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles results from Radio81564_PlaylistManager. The playlist itself does not travel in
         * the intent; it is read from the manager's static loaded-playlist slot.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replacePlaylist is true when a service is bound and its playlist is either null
                // or matches this screen's playlist before replacement; a service holding some
                // other playlist is left alone. For example, a bound service with a null playlist
                // gives !(false || false), which is true.
                boolean replacePlaylist = !(Radio81564.this.audioService == null || (Radio81564.this.audioService.getPlaylist() != null && !Radio81564.this.audioService.getPlaylist().matches(Radio81564.this.playlist)));
                // Repeat is always reset to OFF. Shuffle is read before the field is replaced, so
                // it carries over from the old playlist, from the service, or defaults to
                // SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio81564.this.getEffectivePlaylistMode();
                Playlist newPlaylist = Radio81564_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // syncServicePlaylist compares the service's playlist with this.playlist,
                    // which by this point is already the new one.
                    Radio81564.this.playlist = newPlaylist;
                    Radio81564.this.playlist.repeatMode = repeatMode;
                    Radio81564.this.playlist.shuffleMode = shuffleMode;
                    Radio81564.this.syncServicePlaylist(Radio81564.this.playlist);
                    Radio81564.this.refreshList();
                    // A freshly loaded playlist is written back through savePlaylist. The expanded
                    // branch below does not do this, because expandPlaylist already asks the
                    // manager to save after expanding.
                    Radio81564.this.savePlaylist();
                    if (replacePlaylist) {
                        // replacePlaylist was computed against the old playlist, so the service
                        // takes the new instance only if it held nothing or held the old one.
                        Radio81564.this.audioService.setPlaylist(Radio81564.this.playlist);
                        Radio81564.this.audioService.playerType = 3;
                    }
                    Radio81564.this.updatePlaybackUi();
                    // If the service is paused on this playlist, the elapsed time starts blinking
                    // again, as in the Paused broadcast case.
                    if (Radio81564.this.audioService != null && Radio81564.this.isPlayingThisPlaylist() && Radio81564.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio81564.this.blinkTimer != null) {
                            Radio81564.this.blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays through the manager.
                Radio81564.this.expandPlaylist();
                return;
            }
            if ("com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, but with no save, and the refresh spinner is
                // collapsed whether or not a playlist arrived.
                boolean replacePlaylist = !(Radio81564.this.audioService == null || (Radio81564.this.audioService.getPlaylist() != null && !Radio81564.this.audioService.getPlaylist().matches(Radio81564.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio81564.this.getEffectivePlaylistMode();
                Playlist newPlaylist = Radio81564_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio81564.this.playlist = newPlaylist;
                    Radio81564.this.playlist.repeatMode = repeatMode;
                    Radio81564.this.playlist.shuffleMode = shuffleMode;
                    Radio81564.this.syncServicePlaylist(Radio81564.this.playlist);
                    Radio81564.this.refreshList();
                    if (replacePlaylist) {
                        Radio81564.this.audioService.setPlaylist(Radio81564.this.playlist);
                        Radio81564.this.audioService.playerType = 3;
                    }
                }
                Radio81564.this.hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED is ignored. For ERROR, only the ERROR_EXPANDING status collapses the
            // refresh spinner; valueOf throws on a status name PlaylistStatus does not define.
            if (!"com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio81564.this.hideRefreshAction();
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
            if (!"com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * alarmAllowed, notificationAllowed, ringtoneAllowed and shareAllowed decide which
     * context-menu entries appear; onContextItemSelected checks the same flags again before
     * acting.
     */
    private boolean alarmAllowed = false;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification. Whichever comes
     * first, onServiceConnected or refreshList, plays track 0 when allowed and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none. It takes precedence over
     * autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Created while the activity is built on the main thread, so runnables posted to it run on the
     * main thread.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only in
     * that case. Saved and restored across recreation.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, compared
     * against the no-track string by the receivers, and saved across recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private CacheSyncTask cacheTask;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set before every bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The playlist shown by this screen. After connecting to a service that holds a matching
     * playlist, this field points at the service's own instance, so index and mode changes made on
     * either side are seen by both.
     */
    private Playlist playlist;
    private CacheBinding cacheSession;
    private PlayerType streamMode = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Index used by StationNames for the share fallback text; onCreate fills in the default when
     * it is still -1.
     */
    int stationId = -1;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-spinner request made before the options menu existed;
     * onCreateOptionsMenu replays it through showRefreshAction.
     */
    private boolean startProgressWhenReady;
    /**
     * showingTrackInfo and the trackInfo fields hold the content of the track info dialog.
     * showTrackInfo fills them, onPrepareDialog displays them, and onSaveInstanceState saves them
     * so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean shareAllowed = true;
    /**
     * Together with pendingPermissionTrack, holds a set-as-sound request across permission
     * prompts: type 1 ringtone, 2 notification, 3 alarm, matching the context-menu groups. -1
     * means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and nulled by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream URI against this value to decide whether live metadata is
     * fetched. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched for the progress dialog. It is saved as a Parcelable, so
     * onCreate can treat a restored fetch like a dialog that is showing.
     */
    AudioItem gettingTrackItem;
    private View trackInfoView;
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean stateRetained;
    private int toolbarColor;
    /**
     * True when the resource arrays describe an expandable playlist. Saving in onStop and the
     * reload or expand logic in onRestart depend on it.
     */
    private boolean playlistExpandable;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean showShareIcon = true;
    /**
     * Each blink tick shows the time view if this is true and hides it if false, then inverts it,
     * so the view alternates on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Binding callback for AudioService. The binder is cast to ServiceBinder and its serviceRef is
     * read; if that reference returns null, audioService stays null and the playlist steps below
     * are skipped.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio81564.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio81564.this.serviceBound = true;
            Radio81564.this.updatePlaybackUi();
            if (Radio81564.this.audioService != null && Radio81564.this.isPlayingThisPlaylist() && Radio81564.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio81564.this.blinkTimer != null) {
                    Radio81564.this.blinkTimer.start();
                }
            }
            if (Radio81564.this.playlist != null && Radio81564.this.audioService != null) {
                // If the service already holds a non-empty playlist that matches this one, the
                // screen adopts that instance and points the adapter at it. If the service's
                // playlist is missing or empty, the service is given this screen's playlist
                // instead.
                Playlist servicePlaylist = Radio81564.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio81564.this.playlist.matches(servicePlaylist)) {
                        Radio81564.this.playlist = servicePlaylist;
                        Radio81564.this.audioService.playerType = 3;
                        Radio81564.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio81564.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio81564.this.audioService.setPlaylist(Radio81564.this.playlist);
                    Radio81564.this.audioService.playerType = 3;
                    Radio81564.this.audioService.setAutoStart(false);
                }
                // Auto-play starts only when the service is stopped, or is paused on a different
                // playlist, so coming back to this screen while its playlist plays or is paused
                // never restarts it. For example, a stopped service gives true, and a service
                // paused on this playlist gives false.
                boolean startPlayback = Radio81564.this.audioService.isStopped()
                        || (Radio81564.this.audioService.isPaused() && !Radio81564.this.playlist.matches(Radio81564.this.audioService.getPlaylist()));
                // An explicit track index wins over the default of track 0. Both requests are
                // cleared either way, so each one is acted on at most once.
                if (Radio81564.this.autoPlayTrack >= 0) {
                    if (startPlayback) Radio81564.this.playTrack(Radio81564.this.autoPlayTrack);
                    Radio81564.this.autoPlayTrack = -1;
                    Radio81564.this.autoPlayPending = false;
                    return;
                }
                if (Radio81564.this.autoPlayPending) {
                    if (startPlayback) Radio81564.this.playTrack(0);
                    Radio81564.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio81564.this.serviceBound = false;
        }
    };
    /**
     * Binding callback for the cache service. It switches the service to the shared cache file,
     * then passes this screen's own cache file name to mergeAndDeleteCache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio81564.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio81564.this.cacheBound = true;
            Radio81564.this.audioCacheService.switchToFile("audio_cache.dat");
            Radio81564.this.audioCacheService.mergeAndDeleteCache("Radio81564_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio81564.this.cacheBound = false;
            // Dropping the service also drops cacheSession, which belongs to that connection.
            Radio81564.this.cacheSession = null;
        }
    };
    // Toggles the elapsed time view on and off to make it blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio81564.this.currentTimeView != null) {
                if (Radio81564.this.blinkVisible) {
                    Radio81564.this.currentTimeView.setVisibility(0);
                } else {
                    Radio81564.this.currentTimeView.setVisibility(4);
                }
                Radio81564.this.blinkVisible = !Radio81564.this.blinkVisible;
            }
        }
    });
    /**
     * A self-rescheduling tick. Each run shows the service position and posts itself again 1000 ms
     * later only while the service reports playing, so pausing or stopping ends the loop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio81564.this.audioService != null) {
                int duration;
                if (Radio81564.this.seekBar != null) {
                    duration = Radio81564.this.audioService.getPosition();
                    if (duration != -1) {
                        Radio81564.this.seekBar.setProgress(duration);
                        Radio81564.this.setCurrentTimeText(TimeFormatter.format(duration));
                    } else {
                        Radio81564.this.seekBar.setProgress(duration);
                        Radio81564.this.setCurrentTimeText("0:00");
                    }
                    if (Radio81564.this.audioService.isPlaying()) {
                        Radio81564.this.seekBar.postDelayed(Radio81564.this.progressUpdater, 1000L);
                    }
                    return;
                }
                duration = Radio81564.this.audioService.getPosition();
                if (duration != -1) {
                    Radio81564.this.setCurrentTimeText(TimeFormatter.format(duration));
                } else {
                    Radio81564.this.setCurrentTimeText("0:00");
                }
                if (Radio81564.this.audioService.isPlaying()) {
                    Radio81564.this.currentTimeView.postDelayed(Radio81564.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * False for a null or empty name or when the cache service is not bound. Otherwise the service
     * supplies the file's path and the file system is checked. CacheSyncTask calls this from its
     * worker thread.
     */
    private boolean cachedFileExists(String entryName) {
        return this.audioCacheService != null && entryName != null && entryName.length() > 0 && new File(this.audioCacheService.getCachedFilePath(entryName)).exists();
    }

    /**
     * Hands updatedPlaylist to the service while carrying over which track is current. If the
     * service's playlist is not equal to this.playlist but matches updatedPlaylist, the current
     * index is reused when the same item sits there in the new list; otherwise the service's
     * current item is searched for first as an item, then by URI. A service playlist that matches
     * neither makes the method return without touching the service.
     */
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        if (this.audioService != null && updatedPlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.isEqualTo(this.playlist)) {
                    if (!audioPlaylist.matches(updatedPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // For example, the service is on index 3 of the old list. If the new list
                    // still has that item at 3, index 3 is kept; if not, indexOf or indexOfUri
                    // locate it; a result of -1 leaves the new list's own current index unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(updatedPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = updatedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = updatedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(currentIndex)) {
                        updatedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, so saveListState
                // later records the service's state.
                updatedPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(updatedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Builds text for one item: the title, then whichever of artist, album and year are present,
     * comma-separated in parentheses, then the URI for web links. An untitled item falls back to
     * its URI. For example, title T, artist A and album B give "T (A, B)". The result always
     * passes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = title;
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
     * Records the request, then either sets the sound at once if storage write permission is held,
     * or asks for it. The sound type doubles as the permission request code, so
     * onRequestPermissionsResult maps it back the same way as the switch below: 1 and 2 pass
     * through and 3 becomes setAsSound type 4.
     */
    private void setAsSoundWithPermission(int soundType, int itemIndex) {
        this.pendingPermissionType = soundType;
        this.pendingPermissionTrack = itemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while the permission is not
        // held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The explanation dialog is shown first only when the platform reports that the user
            // declined before; otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive (OK) button and -2 the negative one. OK requests the
                        // permission with the pending type as the request code; any other answer
                        // clears the pending request.
                        switch (which) {
                            case -2:
                                Radio81564.this.pendingPermissionType = -1;
                                Radio81564.this.pendingPermissionTrack = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio81564.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio81564.this.pendingPermissionType);
                                return;
                            default:
                                Radio81564.this.pendingPermissionType = -1;
                                Radio81564.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio81564.this.pendingPermissionType = -1;
                        Radio81564.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        switch (soundType) {
            case 1:
                setAsSound(itemIndex, 1);
                break;
            case 2:
                setAsSound(itemIndex, 2);
                break;
            case 3:
                setAsSound(itemIndex, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, subject to a maximum age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.melvilia.dupahit.Radio81564.PlaylistManager.action.LOAD", null, this, Radio81564_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81564_playlist.json");
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE (0); a missing TelephonyManager also counts
     * as having phone service. Ringtone setting is hidden and refused when this is false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Receives station info for a track. It clears the fetch state at once, then, on the main
     * thread, closes the progress dialog (3), fills the dialog fields and shows the info dialog
     * (2). With no info, or the empty marker compared by identity, only the title is set and the
     * status text is blank. Otherwise the song title follows a blank line, and listener counts and
     * bitrate are listed one per line. Artist, album and year are always cleared.
     */
    void showTrackInfo(final AudioItem track, final StationInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String status;
                    Radio81564.this.removeDialog(3);
                    if (info == null || info == StationInfo.empty()) {
                        Radio81564.this.trackInfoTitle = track.title;
                        status = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio81564.this.trackInfoTitle = track.title + nl + nl + info.getSongTitle();
                        } else {
                            Radio81564.this.trackInfoTitle = track.title;
                        }
                        // A nonzero status is shown as online.
                        status = Radio81564.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = Radio81564.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        String peakListeners = Radio81564.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        String maxListeners = Radio81564.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                        String infoBitrate = Radio81564.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                        status = status + nl + currentListeners + nl + peakListeners + nl + maxListeners + nl + infoBitrate;
                    }
                    Radio81564.this.trackInfoShoutcast = status;
                    Radio81564.this.trackInfoArtist = "";
                    Radio81564.this.trackInfoAlbum = "";
                    Radio81564.this.trackInfoYear = "";
                    Radio81564.this.trackInfoDescription = track.description;
                    Radio81564.this.trackInfoScrollY = 0;
                    Radio81564.this.showingTrackInfo = true;
                    Radio81564.this.showDialog(2);
                    Radio81564.this.isNewHtml(track.uri);
                }
            });
        }
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * One listener handles both buttons, which are told apart by its which argument. The cancel
     * listener covers dismissal by back press or an outside tap, so callers reset their pending
     * state in all three paths.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener yesNoClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, yesNoClickListener).setNegativeButton(android.R.string.cancel, yesNoClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when playing is requested and the service holds this
     * playlist; in every other case it shows play and hides pause. Views are looked up lazily,
     * because the controls come from a ViewStub. 8 is View.GONE and 0 is View.VISIBLE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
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
        if (playing) {
            this.pauseButton.setVisibility(0);
        } else {
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, which may be the
     * same object. It saves the mode under PLAYLIST_MODE with a synchronous commit and shows the
     * toast only for non-empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist activePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            activePlaylist = this.audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reuses a single short Toast and updates its text each time, instead of creating a new toast
     * per message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Records the request and, on OK, opens the system write-settings screen for this package with
     * request code 50. onActivityResult continues to the storage permission step only if writing
     * is then allowed. Cancel, the negative button or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        this.pendingPermissionType = soundType;
        this.pendingPermissionTrack = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio81564.this.pendingPermissionType = -1;
                        Radio81564.this.pendingPermissionTrack = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melvilia.dupahit"));
                        Radio81564.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio81564.this.pendingPermissionType = -1;
                        Radio81564.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio81564.this.pendingPermissionType = -1;
                Radio81564.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * An argument of -1 means no color was supplied: the toolbar theme's text color is used if
     * that attribute resolves, and otherwise accentColor keeps its previous value. secondaryColor
     * starts as accentColor and is replaced by the theme's accent when the theme resolves. The
     * accent then tints the play, pause and stop icons (SRC_IN) and colors the title and time
     * text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.secondaryColor = this.accentColor;
        int resolveThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resolveThemeId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resolveThemeId), this.accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones (type 1) the device has phone service. Each
     * failure shows a long toast and stops. On success SetRingtoneService is started with the
     * item, the playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        AudioItem selectedItem = null;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(itemIndex)) {
                    selectedItem = this.playlist.getItem(itemIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{soundTypeName(soundType)}), 1).show();
                        return;
                    }
                    if (!hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{soundTypeName(soundType)}), 1).show();
    }

    /**
     * The time view is looked up lazily because it lives in the inflated controls and may not
     * exist in every layout.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Marks the track current, pushes this playlist to the service and starts playback with an
     * intent that carries the index. trackTitleView is nulled so the next updatePlaybackUi reloads
     * the title from the service. If not yet bound, the same intent is used to bind, and the UI
     * refresh happens in onServiceConnected. Nothing happens when the adapter has no item there or
     * no service is connected.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent playTrackIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playTrackIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", trackIndex);
            startService(playTrackIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(playTrackIntent, this.serviceConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Repeat is set on the service and on this playlist separately, then saved under REPEAT_MODE
     * with a synchronous commit; the toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * statusText is updated even when no title view exists, so the text survives for saving and
     * for later comparisons.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Accepts setAsSound's types 1, 2 and 4 (the menu's alarm group 3 is mapped to 4 before this
     * is called); any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
    }

    /**
     * Yields radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a playlist built from just the name, source, modes and owner class into the manager's
     * static slot, then asks the manager to fill it from the four resource arrays and save it to
     * the playlist file. The refresh spinner stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.melvilia.dupahit.Radio81564.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81564_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio81564/radio_playlist_36";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectivePlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio81564_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81564_track_files);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81564_track_titles);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81564_track_descriptions);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81564_track_types);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81564_playlist.json");
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the saved list position. Pending auto-play is also handled here, for the case where the
     * service connected before any playlist existed, using the same stopped-or-paused-elsewhere
     * rule as onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio81564));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Without a bound service, neither auto-play request is touched, so onServiceConnected
            // can still act on it later.
            if (this.autoPlayTrack >= 0) {
                boolean matchingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean matchingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the list position uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.melvilia.dupahit.AudioActivity", 0);
    }

    /**
     * Prefers the shown playlist's shuffle mode, then the service's, then SEQUENTIAL. A playlist
     * whose shuffleMode field is null yields null, which the shuffle toggle in onClick treats as
     * not SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectivePlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to listIndex from the activity's private preferences, or to the top when nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist it
     * also stores the player state name and the current index. Called from onPause and before a
     * manual refresh.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when a service is connected and its playlist matches this one, whatever the service's
     * playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view if the menu already exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        boolean z;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            z = false;
        } else {
            z = true;
        }
        this.startProgressWhenReady = z;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is reloaded from the service only
     * while trackTitleView is null, which playTrack and onStop force. While the service plays, the
     * one-second progress loop is started.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int progress = this.audioService.getPosition();
                if (progress != -1) {
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static slot, which is set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melvilia.dupahit.Radio81564.PlaylistManager.action.SAVE", null, this, Radio81564_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81564_playlist.json");
        Radio81564_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasPhoneService()) {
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
        return getString(R.string.Radio81564_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    setAsSoundWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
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
        if (v != null) {
            Intent serviceCommand;
            switch (v.getId()) {
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                    // repeat mode counts as OFF.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, so a
                    // null mode is treated as shuffled and switches to SEQUENTIAL.
                    if (getEffectivePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.next:
                    // When the service holds this playlist, next goes to the service. Otherwise
                    // only the local current index moves and the rows are rebound, which changes
                    // the track a later play starts from.
                    if (isPlayingThisPlaylist()) {
                        serviceCommand = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(serviceCommand);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }
                case R.id.pause:
                    if (this.audioService != null) {
                        serviceCommand = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(serviceCommand);
                        return;
                    }
                    return;
                case R.id.play:
                    // Play always hands this playlist to the service, even if it was holding
                    // another one, and starts at the current index, or at 0 with no playlist.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        serviceCommand = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        serviceCommand.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        serviceCommand.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                        startService(serviceCommand);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.prev:
                    // Same split as next: the service handles it when it holds this playlist;
                    // otherwise only the local index moves back.
                    if (isPlayingThisPlaylist()) {
                        serviceCommand = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(serviceCommand);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        serviceCommand = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(serviceCommand);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu. An id of -1
        // carries no position and goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Group 6 (track info) goes to the else branch; every other group is handled by the
            // switch, and unknown groups go to the superclass.
            if (groupId != 6) {
                Intent cacheIntent;
                switch (groupId) {
                    case 1:
                        // Each sound group rechecks its allow flag, then asks for write-settings
                        // permission first when it is not yet granted.
                        if (this.ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(1, position);
                                break;
                            }
                            requestWriteSettingsPermission(1, position);
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(2, position);
                                break;
                            }
                            requestWriteSettingsPermission(2, position);
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(3, position);
                                break;
                            }
                            requestWriteSettingsPermission(3, position);
                        }
                        break;
                    case 4:
                        // Builds share text for the chosen row and starts a plain-text SEND
                        // intent; with no playlist or item only a toast is shown.
                        if (this.shareAllowed) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(position);
                                if (audioItem != null) {
                                    String title = buildNowPlayingText(audioItem);
                                    String shareText = title.length() == 0
                                            ? getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)})
                                            : title;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
                    // Group 11 downloads the file and then plays it. It builds two PendingIntents:
                    // one that plays this track with this playlist's identity, and one that
                    // reloads the saved playlist. Each gets its own RequestCodes code, because with
                    // flags 0 an existing PendingIntent with an equal intent and code is reused
                    // with its first extras.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem audioItem2 = this.playlist.getItem(position);
                            if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                                int code = RequestCodes.next();
                                Playlist pl = this.playlist;
                                String listTitle = audioItem2.title;
                                Intent resultIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this, AudioService.class);
                                resultIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", position);
                                resultIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                                if (pl != null) {
                                    resultIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", pl.id);
                                }
                                resultIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", Radio81564_PlaylistManager.getKeyPrefix());
                                if (listTitle != null && !listTitle.isEmpty()) {
                                    resultIntent.putExtra("com.melvilia.dupahit.extra.TITLE", listTitle);
                                }
                                Intent loadIntent = Radio81564_PlaylistManager.createLoadIntent(this, "Radio81564_playlist.json");
                                resultIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent resultPendingIntent = PendingIntent.getService(this, code, resultIntent, 0);
                                if (resultPendingIntent != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.queueDownload(audioItem2.uri, false, true, resultPendingIntent);
                                    } else {
                                        Intent downIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem2.uri);
                                        downIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                                        downIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                        startService(downIntent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                        break;
                    case 12:
                        // Starts a download without auto-play, either through the bound cache
                        // service or, when it is not bound, by starting the cache service with a
                        // DOWNLOAD intent.
                        if (this.playlist != null) {
                            AudioItem audioItem3 = this.playlist.getItem(position);
                            if (audioItem3 != null && audioItem3.isDownloadable() && !audioItem3.type.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    cacheIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem3.uri);
                                    cacheIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                    break;
                                }
                                this.audioCacheService.startDownload(audioItem3.uri);
                            }
                        }
                        break;
                    case 13:
                        // Cancelling works only through the bound cache service; with no binding
                        // nothing happens.
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem audioItem4 = this.playlist.getItem(position);
                            if (audioItem4 != null) {
                                this.audioCacheService.cancelDownload(audioItem4.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Both groups start the chosen row through playTrack.
                        playTrack(position);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause is sent only when the row is the current track of the playlist the
                        // service holds; stop in group 17 uses the same check.
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            cacheIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(cacheIntent);
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            cacheIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(cacheIntent);
                        }
                        break;
                    case 18:
                        // Resets saved progress to 0. For the current track of the playing
                        // playlist it first stops playback directly on the service. Rows are
                        // rebound only when something was done.
                        if (this.audioService != null && this.playlist != null) {
                            boolean didSomething = false;
                            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                this.audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                                }
                                didSomething = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                                didSomething = true;
                            }
                            if (didSomething) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Deletes the cached file through the bound service, or by starting the
                        // cache service with a DELETE intent when it is not bound.
                        if (this.playlist != null) {
                            AudioItem audioItem5 = this.playlist.getItem(position);
                            if (audioItem5 != null) {
                                if (this.audioCacheService == null) {
                                    cacheIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem5.uri);
                                    startService(cacheIntent);
                                    break;
                                }
                                this.audioCacheService.deleteCachedFile(audioItem5.uri);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // Remembers the item and shows the progress dialog; onPrepareDialog for dialog 3
                // starts the fetch using gettingTrackItem.
                AudioItem item2 = this.playlist.getItem(position);
                if (item2 != null) {
                    this.gettingTrackItem = item2;
                    showDialog(3);
                }
            }
            // Every position-carrying item except unknown groups counts as handled, even when its
            // checks stopped it from doing anything.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean preShowTrackInfo = false;
        boolean handlingNotification = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio81564_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own XML, which
            // onToolbarSwatchReady looks up as music_controls.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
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
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            preShowTrackInfo = this.showingTrackInfo;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                preShowTrackInfo = true;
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
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            handlingNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh launch: not after recreation and not when opened from
        // the playback notification.
        this.autoPlayPending = savedInstanceState == null && !handlingNotification;
        if (!Radio81564_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio81564_track_types, R.array.Radio81564_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed when a track info dialog is being restored.
                loadPlaylistIfStale(!this.showingTrackInfo && !preShowTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Radio81564/radio_playlist_36";
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this, R.array.Radio81564_track_files, R.array.Radio81564_track_titles, R.array.Radio81564_track_descriptions, R.array.Radio81564_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectivePlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // After recreation these flags come from the saved state instead, so they are
            // recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio81564_track_types, R.array.Radio81564_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            // Shows the spinner for an expansion that is still running; the receiver collapses it
            // when the result arrives.
            if (Radio81564_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control playback volume on
        // this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyThemeColor take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch color.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog diaRtn;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                diaRtn = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio81564.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio81564.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                diaRtn = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so it is created fresh next time.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio81564.this.trackInfoTask != null) {
                            Radio81564.this.trackInfoTask.cancel(true);
                            Radio81564.this.trackInfoTask = null;
                            Radio81564.this.gettingTrackItem = null;
                            Radio81564.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                diaRtn = super.onCreateDialog(id);
                break;
        }
        return diaRtn;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareIcon) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                miShare.setShowAsAction(2);
                if (miShare != null) {
                    miShare.setShowAsAction(2);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists, and a spinner request made before
        // the menu existed is replayed here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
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

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        String shareText;
        Intent shareIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                consumed = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is the no-track
                // string, with a web link's URI appended. Without a service track it uses the
                // playlist's current item. If the text is still empty, it names the station.
                shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String songInfo = this.audioService.getNowPlayingText();
                    if (songInfo != null && songInfo.length() > 0 && !songInfo.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{songInfo});
                    }
                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }
        if (consumed) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saving the list position here means it is stored before the activity can be stopped or
        // killed.
        super.onPause();
        saveListState();
        this.stateRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleTv;
        TextView artistText;
        View heading;
        View line;
        TextView textView;
        if (id == 2) {
            int layoutId;
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleTv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTv != null) {
                    String str = (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle;
                    titleTv.setText(str);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                layoutId = artistText == null ? 1 : 0;
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (layoutId == 0) {
                        artistText.setVisibility(8);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (layoutId == 0) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                layoutId = textView == null ? 1 : 0;
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (layoutId == 0) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (layoutId == 0) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                layoutId = textView == null ? 1 : 0;
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (layoutId == 0) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (layoutId == 0) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                layoutId = textView == null ? 1 : 0;
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (layoutId == 0) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (layoutId == 0) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                layoutId = textView == null ? 1 : 0;
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (layoutId == 0) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (layoutId == 0) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(0);
                        // The scroll is posted so it runs after the new text is laid out;
                        // trackInfoScrollY comes from onSaveInstanceState or is 0 for a new
                        // dialog.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio81564.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Picks a fetcher. Streams use StreamMetadataTask unless the URL is the last bad one,
            // assets are read from the app's assets under the folder, and everything else is
            // fetched by URL. Every failure still closes the progress dialog.
            final AudioItem trackItem = this.gettingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        this.gettingTrackItem = trackItem;
                        StreamMetadataTask liveInfoTask = new StreamMetadataTask(new Radio81564$15(this, trackItem));
                        this.trackInfoTask = liveInfoTask;
                        liveInfoTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, StationInfo.empty());
                    return;
                }
                this.gettingTrackItem = trackItem;
                TrackInfoListener elseAudioCompleteListener = new Radio81564$16(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(elseAudioCompleteListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String fileName = trackItem.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is folder/file when the playlist has a non-empty folder,
                        // otherwise the bare file name. openFd throws IOException for a missing
                        // asset or one stored compressed.
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the fetch state is cleared and a runnable is posted to the
                        // handler, so the progress dialog is not left waiting.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio81564$17(this, trackItem));
                        }
                        return;
                    }
                }
                StreamInfoTask urlInfoTask = new StreamInfoTask(elseAudioCompleteListener);
                this.trackInfoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no remembered item, the progress dialog closes with a toast.
            if (this.handler != null) {
                this.handler.post(new Radio81564$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio81564_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        this.stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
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
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and player type extra, and flag 1
            // (BIND_AUTO_CREATE) creates the service if it is not running.
            Intent startIntent = new Intent("com.melvilia.dupahit.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.serviceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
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
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melvilia.dupahit.Radio81564.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // audioService keeps its reference after onStop unbinds, so on a restart this can refresh
        // from it before the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio81564_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchBodyTextColor) {
        if (swatchPrimaryColor != -1) {
            this.toolbarColor = swatchPrimaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
