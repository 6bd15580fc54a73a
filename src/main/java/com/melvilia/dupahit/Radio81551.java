/*
 * Drives a radio playlist screen: it shows a list of stations or tracks, mirrors the state of a
 * bound AudioService in a small player panel, and offers per-item actions such as sharing,
 * ringtone assignment, caching and track info. The playlist comes either straight from
 * string-array resources or, when those resources are expandable, from a separate playlist manager
 * service that loads, expands and saves a JSON file and reports back through local broadcasts.
 * Playback commands mostly go to AudioService as intents, while the bound instance is read
 * directly for state, position and its own playlist. Binding and the three receivers are set up in
 * onStart and torn down in onStop. Dialog state, track info text and refresh flags survive
 * recreation through the saved-instance bundle.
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

public class Radio81551 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private boolean  cacheBound;
    /**
     * Set together with cacheBound by cacheConnection. Context-menu actions use cacheService
     * directly when it is non-null and otherwise start AudioCacheService with an equivalent
     * intent.
     */
    private AudioCacheService cacheService;
    /**
     * The list shown in the RecyclerView. It can be replaced by the service's own instance on
     * connect, or by a list from the playlist manager after a load or expansion, so code that
     * keeps an older reference sees a list that is no longer displayed.
     */
    private Playlist playlist;
    /**
     * Bound AudioService instance, null before the first connection and after onDestroy; almost
     * every UI path checks it for null before use.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cached view references. titleView and seekBar are nulled in onStop, and titleView also in
     * playTrack, so the next access looks them up again with findViewById.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Track info dialog contents. showTrackInfo fills them, onSaveInstanceState and onCreate carry
     * them across recreation, and onPrepareDialog pushes them into the dialog views;
     * trackInfoScrollY restores the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be visible; its OK button and cancel clear it.
     * onPrepareDialog fills the views only when it is set, and onCreate uses it to pick a max age
     * of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched behind the progress dialog. It is saved under
     * GettingTrackInfo, so a recreated activity runs the lookup again when the dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * Background lookup behind the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with an item's uri by differsFromLastBad; a live stream whose uri equals it skips
     * the metadata request. It survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that does not come from a notification. The first of
     * onServiceConnected or refreshList that sees both a playlist and a service consumes it and
     * may start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Refresh entry of the options menu, kept only when refreshNeeded; its action view is expanded
     * as a busy indicator while the manager works.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a busy-indicator request made before the menu existed; onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding pendingCacheRequest;
    /**
     * Ids for the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * All three receivers are registered with this local manager, so they only get broadcasts sent
     * through it within the app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means unset; onCreate fills it from StationNames, and share text falls back to the
     * station name at this index.
     */
    int themeIndex = -1;
    /**
     * Request code and item position of a ringtone-type action waiting on a permission; -1 in
     * either means nothing is pending. pendingRingtoneType carries the list position. Both are
     * kept across the write-settings screen so onActivityResult can resume the request.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Permission request codes, equal to the context-menu group ids 1 to 3 that start the
     * ringtone, notification and alarm flows.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
    /**
     * Tint for the player controls and texts; applyThemeColors replaces it with the theme's text
     * colour or with the colour passed from onToolbarSwatchReady.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarColorDark = 0xdfffffff;
    private int swatchColor;
    /**
     * serviceBound is set by the connection; bindRequested stops onStart from binding a second
     * time while a bind is still under way. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Decide which entries onCreateItemContextMenu adds and which groups onContextItemSelected
     * acts on. With these values only sharing is offered next to track info.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share entry to the action bar; when false it removes
     * it.
     */
    private boolean shareInActionBar = true;
    /**
     * Phase of the time blink, flipped on each tick of progressBlinker.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent. It takes precedence over
     * autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Bound-service connection for AudioService. If the service already holds a non-empty list
     * that matches accepts, the service's instance is adopted so its current index and state
     * carry over. A different non-empty list in the service is left playing untouched. An empty or
     * missing list in the service is replaced with this one.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        // Runs on the main thread once the bind succeeds. The service reference is stored and the
        // panel refreshed first, so the checks below read the service's current state.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Radio81551.this.audioService = (AudioService)binder.serviceRef.get();
            Radio81551.this.serviceBound = true;
            Radio81551.this.updateNowPlayingUi();

            // A paused service already playing this list restarts the blinking time so the paused
            // position flashes.
            if ((Radio81551.this.audioService != null) &&
                Radio81551.this.isPlayingThisPlaylist() &&
                (Radio81551.this.audioService.getState() == AudioService.PlaybackState.Paused)) {

                if (Radio81551.this.progressBlinker != null) {
                    Radio81551.this.progressBlinker.start();
                }
            }

            if ((Radio81551.this.playlist != null) && (Radio81551.this.audioService != null)) {
                Playlist servicePlaylist =  Radio81551.this.audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (Radio81551.this.playlist.matches(servicePlaylist)) {
                        Radio81551.this.playlist = servicePlaylist;
                        // Player type 3 is the same value this activity puts in every PLAYER_TYPE
                        // extra; auto start is switched off on the adopted list.
                        Radio81551.this.audioService.playerType = 3;
                        Radio81551.this.audioService.setAutoStart(false);
                        // The adapter is pointed at the service's instance so rows follow its
                        // current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio81551.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio81551.this.audioService.setPlaylist(Radio81551.this.playlist);
                    Radio81551.this.audioService.playerType = 3;
                    Radio81551.this.audioService.setAutoStart(false);
                }

                // Auto play starts only when nothing would be interrupted: the service is stopped,
                // or it is paused on a different list. Playing, or paused on this list, leaves it
                // as it is.
                boolean startPlayback = Radio81551.this.audioService.isStopped()
                        || (Radio81551.this.audioService.isPaused() && !Radio81551.this.playlist.matches(Radio81551.this.audioService.getPlaylist()));
                // An explicit track from the launch intent wins over the plain auto play of track
                // 0. Both flags are cleared whether or not playback started, so a later
                // refreshList does not try again.
                if (Radio81551.this.autoPlayTrack >= 0) {
                    if (startPlayback) Radio81551.this.playTrack(Radio81551.this.autoPlayTrack);
                    Radio81551.this.autoPlayTrack = -1;
                    Radio81551.this.autoPlayPending = false;
                } else if (Radio81551.this.autoPlayPending) {
                    if (startPlayback) Radio81551.this.playTrack(0);
                    Radio81551.this.autoPlayPending = false;
                }
            }
        }

        // Only the flag is reset; audioService keeps the old instance until the next connection or
        // onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            Radio81551.this.serviceBound = false;
        }
    };
    private int rotation = -1;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache service is first switched to the shared audio_cache.dat file, then the
        // activity's own cache file is merged into it and deleted, in that order.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            Radio81551.this.cacheService = (AudioCacheService)binder.serviceRef.get();
            Radio81551.this.cacheBound = true;
            Radio81551.this.cacheService.switchToFile("audio_cache.dat");
            Radio81551.this.cacheService.mergeAndDeleteCache("Radio81551_cache.dat");
        }

        // Drops any cache request that was waiting on this connection.
        public final void onServiceDisconnected(ComponentName name) {
            Radio81551.this.cacheBound = false;
            Radio81551.this.pendingCacheRequest = null;
        }
    };
    /**
     * Each tick flips currentTimeView between visible and invisible. blinkVisible starts false, so
     * the first tick hides the text, the second shows it again, and so on. Code that stops the
     * blinker also forces the view visible so it is not left hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (Radio81551.this.currentTimeView != null) {
                if (Radio81551.this.blinkVisible) {
                    Radio81551.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio81551.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Radio81551.this.blinkVisible = !Radio81551.this.blinkVisible;
            }
        }
    });
    /**
     * Copies the service position to the seek bar and time text, then reposts itself one second
     * later while the service reports playing; once playback stops the next run does not repost
     * and the loop ends. Without a seek bar the repost goes through currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (Radio81551.this.audioService != null) {
                if (Radio81551.this.seekBar != null) {
                    int position = Radio81551.this.audioService.getPosition();

                    // A position of -1 means none; the bar still receives -1 while the text reads
                    // 0:00.
                    if (position != -1) {
                        Radio81551.this.seekBar.setProgress(position);
                        Radio81551.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio81551.this.seekBar.setProgress(position);
                        Radio81551.this.setTimeText("0:00");
                    }

                    if (Radio81551.this.audioService.isPlaying()) {
                        Radio81551.this.seekBar.postDelayed(Radio81551.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio81551.this.audioService.getPosition();

                    if (position != -1) {
                        Radio81551.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio81551.this.setTimeText("0:00");
                    }

                    if (Radio81551.this.audioService.isPlaying()) {
                        Radio81551.this.currentTimeView.postDelayed(Radio81551.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item: the title, then artist, album and year in brackets,
     * comma-separated and skipping empty parts, then the uri for web links. With title Song,
     * artist Band and year 1999 the text is Song (Band, 1999). The result always passes through
     * the listening_to string resource.
     */
    private String buildTrackText(AudioItem item) {
        String trackText = "";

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
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                trackText = title;
                // Web links append their uri after a space so the shared text carries the address.
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        trackText += " ";
                    }

                    trackText += item.uri;
                }
            } else {
                // Without a title only the uri is used; with neither, an empty string goes into
                // the resource string.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is still pending,
     * the flow continues with the storage-permission step; otherwise the pending request is
     * dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingRingtoneType != -1)) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player-panel buttons and the shuffle and repeat indicators. Play, pause and stop
     * need a bound service and do nothing without one.
     */
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the service this list and starts from its current index, or from 0
                // when there is no list.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent serviceIntent = new Intent(Radio81551.this.audioService.getPlayAction(), null, this, Radio81551.this.audioService.getClass());
                    serviceIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(Radio81551.this.audioService.getPauseAction(), null, this, Radio81551.this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(Radio81551.this.audioService.getStopAction(), null, this, Radio81551.this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    startService(new Intent(Radio81551.this.audioService.getPreviousAction(), null, this, Radio81551.this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    startService(new Intent(Radio81551.this.audioService.getNextAction(), null, this, Radio81551.this.audioService.getClass()));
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
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or a
                // null mode counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode playlistRepeat = ((this.playlist != null) && (this.playlist.repeatMode != null)) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (playlistRepeat) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Item ids carry the list position and group ids the action, as set up in
     * onCreateItemContextMenu. A position of -1, group ids 5 and 7 to 10, and unknown groups go to
     * the superclass. Every handled group returns true, even when a null check made it do nothing.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean success = false;
        if (position != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;

            switch (groupId) {
                // Groups 1 to 3 set the track as ringtone, notification sound or alarm sound. The
                // app must be allowed to write system settings first; if not, the settings screen
                // is offered and onActivityResult resumes from there.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Sharing sends plain text with ACTION_SEND, built from the item, with the station
                // name as fallback.
                case 4:
                    if (this.shareAllowed) {
                        int message;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(position);
                            if (shareItem != null) {
                                String trackText = this.buildTrackText(shareItem);
                                if (trackText.length() == 0) {
                                    trackText = this.getString(R.string.listening_to, StationNames.getName(this, this.themeIndex));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", trackText);
                            } else {
                                message = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, message, 1).show();
                            }
                        } else {
                            message = R.string.error_no_playlist;
                            Toast.makeText(this, message, 1).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                // Group 11 downloads a file item and then plays it. The play intent, carrying
                // position, playlist id, manager prefix, title and a load intent for the saved
                // list, is wrapped in a PendingIntent handed to the cache service with the
                // download. Each PendingIntent gets a fresh code from RequestCodes so the system
                // does not reuse an earlier one built from an equal intent.
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);
                        // Live streams and items that are not downloadable are ignored without a
                        // message.
                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist downloadPlaylist = this.playlist;
                            String title = downloadItem.title;
                            Intent afterIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this, AudioService.class);
                            afterIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", position);
                            afterIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                            if (downloadPlaylist != null) {
                                afterIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }

                            afterIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", Radio81551_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                afterIntent.putExtra("com.melvilia.dupahit.extra.TITLE", title);
                            }

                            Intent playlistIntent = Radio81551_PlaylistManager.createLoadIntent(this, "Radio81551_playlist.json");
                            // The load intent for the saved playlist file travels inside the play
                            // intent as a PendingIntent of its own.
                            afterIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            PendingIntent afterPending = PendingIntent.getService(this, requestCode, afterIntent, 0);
                            if (afterPending != null) {
                                // A bound cache service queues the download directly; otherwise
                                // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                // set.
                                if (this.cacheService != null) {
                                    this.cacheService.queueDownload(downloadItem.uri, false, true, afterPending);
                                } else {
                                    Intent cacheIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", downloadItem.uri);
                                    cacheIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", afterPending);
                                    this.startService(cacheIntent);
                                }

                                this.getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                    }
                    break;
                // Group 12 caches without playing: AUTOPLAY is false and no follow-up intent is
                // attached.
                case 12:
                    if (this.playlist != null) {
                        AudioItem cacheItem = this.playlist.getItem(position);
                        if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(cacheItem.uri);
                            } else {
                                intent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        AudioItem cancelItem = this.playlist.getItem(position);
                        if (cancelItem != null) {
                            this.cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen position.
                case 14:
                case 15:
                    this.playTrack(position);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this list and the chosen position
                // is its current track; otherwise no intent is built and nothing is sent.
                case 16:
                    if (this.audioService != null) {
                        if ((this.playlist != null) && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        }
                    }

                    if (intent != null) {
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null) {
                        if ((this.playlist != null) && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        }
                    }

                    if (intent != null) {
                        this.startService(intent);
                    }
                    break;
                // Group 18 resets the stored progress of the item to 0. If the item is the current
                // track of this list in the service, playback is stopped first. Rows are redrawn
                // only when a reset happened.
                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                            }
                            success = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                            success = true;
                        }

                        if (success) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(position);
                        if (deleteItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                intent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", deleteItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Group 6 stores the item and shows the progress dialog; onPrepareDialog starts
                // the actual lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(position);
                        if (infoItem != null) {
                            this.pendingItem = infoItem;
                            this.showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the player panel and list, restores saved state, reads launch extras and then either
     * asks the playlist manager for the list or builds it from resources at once. The restore has
     * to come before the playlist branch because the max age and the refresh flags depend on it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio81551_activity_title);
        // The player panel is a ViewStub filled with radio_controls; an inflated id of -1
        // (View.NO_ID) keeps the layout's own root id, and the stub is hidden if nothing was
        // inflated.
        ViewStub playerPanel = (ViewStub)this.findViewById(R.id.music_controls);
        if (playerPanel != null) {
            playerPanel.setLayoutResource(R.layout.radio_controls);
            playerPanel.setInflatedId(-1);
            View presets = playerPanel.inflate();
            if (presets == null) {
                playerPanel.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not cached yet, then wired to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that adapter changes do not alter its own size.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        // Restores dialog and refresh state. A saved pendingItem marks a track info lookup as
        // pending even when the dialog flag was false.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status line is shown again at once, before any service connection.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play is wanted only on a first launch that is not a notification tap; recreation
        // and notification taps leave playback as it is.
        this.autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // While the manager is idle, an expandable list is loaded from the saved file. The max age
        // is 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 when a track info dialog is
        // showing or pending.
        if (!Radio81551_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio81551_track_types, R.array.Radio81551_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge;
                if (!this.showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Radio81551/radio_playlist_12";
                expander = expander.fromResources(this, R.array.Radio81551_track_files, R.array.Radio81551_track_titles, R.array.Radio81551_track_descriptions, R.array.Radio81551_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // The manager is already busy: on a fresh start only the flags are computed, and the
            // busy indicator is shown if it is expanding. The list itself arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio81551_track_types, R.array.Radio81551_track_files);
                this.playlistExpandable = expandable;
                this.refreshNeeded = expandable;
            }

            if (Radio81551_PlaylistManager.isExpanding(this)) {
                this.showRefreshButton();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take colours from the theme; the toolbar swatch may replace
        // them later.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs. The inflated track info view is kept in trackInfoView so onPrepareDialog
     * can fill it every time the dialog is shown.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio81551.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio81551.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog builds it anew; when no task is running nothing is reset.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio81551.this.pendingTask != null) {
                            Radio81551.this.pendingTask.cancel(true);
                            Radio81551.this.pendingTask = null;
                            Radio81551.this.pendingItem = null;
                            Radio81551.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh entry
     * is kept only when refreshNeeded, and a busy indicator requested earlier is applied now that
     * the entry exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareInActionBar) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(2);
                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshButton();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner again once the delayed ad load fires.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Unhandled items and the two shuffle items leave success false, so they also reach the
     * superclass and its result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                success = true;
                break;
            // Refresh saves the list position before the expansion replaces the list in the view.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                this.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            // Share text comes from the service's now-playing text when it has a track, unless
            // that is the no_track text, plus the uri of a web-link item; otherwise from the
            // list's current item; finally from the station name.
            case R.id.share:
                String trackText = "";
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(this.getString(R.string.no_track))) {
                        trackText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isWebLink()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }

                        trackText += currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    trackText = this.buildTrackText(this.playlist.getCurrentItem());
                }

                if (trackText.length() == 0) {
                    trackText = this.getString(R.string.listening_to, StationNames.getName(this, this.themeIndex));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackText);
                this.startActivity(shareIntent);
                success = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(Radio81551.this.audioService.getStopAction(), null, this, Radio81551.this.audioService.getClass()));
                }

                success = true;
                break;
        }

        if (!success) {
            return super.onOptionsItemSelected(item);
        } else {
            return success;
        }
    }

    /**
     * Saves the scroll position and current track; retainingConfig is reset here and set again
     * only if onRetainCustomNonConfigurationInstance runs.
     */
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Fills dialogs before each display. For track info, each of artist, album, year, shoutcast
     * and description has a heading, a divider line and a text view, all shown when the value is
     * non-empty and gone otherwise. The locals titleView and artistView are reused for every
     * section, and this titleView shadows the field.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                View trackView = this.trackInfoView.findViewById(R.id.title_text);
                TextView titleText;
                if (trackView != null) {
                    titleText = (TextView)trackView;
                    // An empty or missing title shows the track_has_no_title text instead.
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View titleView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                View artistView = this.trackInfoView.findViewById(R.id.artist_text);
                TextView artistText;
                if (artistView != null) {
                    artistText = (TextView)artistView;
                } else {
                    artistText = null;
                }

                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                titleView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                artistView = this.trackInfoView.findViewById(R.id.album_text);
                TextView albumText;
                if (artistView != null) {
                    albumText = (TextView)artistView;
                } else {
                    albumText = null;
                }

                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                titleView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                artistView = this.trackInfoView.findViewById(R.id.year_text);
                TextView yearText;
                if (artistView != null) {
                    yearText = (TextView)artistView;
                } else {
                    yearText = null;
                }

                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                titleView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                artistView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                TextView shoutcastText;
                if (artistView != null) {
                    shoutcastText = (TextView)artistView;
                } else {
                    shoutcastText = null;
                }

                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                titleView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                artistView = this.trackInfoView.findViewById(R.id.description_text);
                TextView descriptionText;
                if (artistView != null) {
                    descriptionText = (TextView)artistView;
                } else {
                    descriptionText = null;
                }

                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Radio81551.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Starts the lookup for pendingItem by source: live streams ask for station metadata,
            // assets read the bundled file, and anything else is probed by uri. Each path records
            // its task in pendingTask so cancelling the dialog can stop it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                final Radio81551 activity = this;
                TrackInfoListener callback;
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the request and shows the
                    // dialog with empty station info.
                    if (this.differsFromLastBad(item.uri)) {
                        activity.pendingItem = item;
                        StreamMetadataTask liveTask = new StreamMetadataTask(new Radio81551$15(this, item));
                        activity.pendingTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                    } else {
                        Radio81551.this.showTrackInfo(item, StationInfo.empty());
                    }
                } else {
                    activity.pendingItem = item;
                    callback = new Radio81551$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        activity.pendingTask = assetTask;

                        try {
                            // Assets are opened relative to the playlist folder: folder audio and
                            // uri a.mp3 give audio/a.mp3. A null or empty folder uses the uri
                            // alone.
                            String trackUri = item.uri;
                            String folder = activity.playlist != null ? activity.playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                trackUri = folder + "/" + trackUri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{Radio81551.this.getAssets().openFd(trackUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            activity.pendingTask = null;
                            activity.pendingItem = null;
                            if (activity.handler != null) {
                                activity.handler.post(new Radio81551$17(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask urlTask = new StreamInfoTask(callback);
                        activity.pendingTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                final Radio81551 activity = this;
                activity.handler.post(new Radio81551$18(this));
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission answers. A grant (result 0, PERMISSION_GRANTED) for code 1, 2 or 3 sets
     * sound type 1, 2 or 4 for the pending position. The pending values are cleared afterwards
     * whatever the answer, including for codes passed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setRingtoneFromTrack(this.pendingRingtoneType, 1);
                }
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setRingtoneFromTrack(this.pendingRingtoneType, 2);
                }
                break;
            case PERMISSIONS_REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setRingtoneFromTrack(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Returning to a stopped screen with a managed list: a list the manager last expanded is
     * expanded again, a saved one is reloaded with the one-day max age, and other statuses change
     * nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio81551_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance's state.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The description scroll offset is written only
     * while the track info dialog is showing with a view; otherwise the key is absent and onCreate
     * falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Refreshes the player type preference, binds AudioService with BIND_AUTO_CREATE (1) unless
     * already bound or binding, registers the three local receivers that are not yet present, then
     * syncs the panel. The START action and the PLAYER_TYPE extra travel with the bind intent.
     */
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if ((!this.serviceBound) && (!this.bindRequested)) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.melvilia.dupahit.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playlistConnection, 1);
        }

        if (this.audioReceiver == null) {
            // Audio service broadcasts: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // Results from this activity's playlist manager: loaded, not loaded, saved, expanded
            // and error.
            IntentFilter managerFilter = new IntentFilter("com.melvilia.dupahit.Radio81551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.melvilia.dupahit.Radio81551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.melvilia.dupahit.Radio81551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.melvilia.dupahit.Radio81551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.melvilia.dupahit.Radio81551.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, managerFilter);
            }
        }

        this.updateNowPlayingUi();
    }

    /**
     * Saves a managed list unless the manager is already saving or expanding, cancels the cache
     * refresh, unbinds, unregisters the receivers and clears cached views so they are found again
     * later. hideRefreshButton also resets progressWhenReady.
     */
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio81551_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshButton();
    }

    /**
     * A swatch of -1 keeps the panel background; the toolbar colour goes on to applyThemeColors,
     * where -1 again means use the theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColors(toolbarColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Second step of the ringtone flows, reached once system settings may be written. Without
     * storage permission it either explains first, in a dialog whose OK requests the permission
     * with the stored code, or requests directly; the answer arrives in
     * onRequestPermissionsResult. With the permission held it applies the sound at once: code 1
     * gives type 1, 2 gives 2, 3 gives 4.
     */
    private void requestRingtonePermission(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        // 0 is PERMISSION_GRANTED, so any other value means the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio81551.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio81551.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio81551.this.pendingRequestCode = -1;
                                Radio81551.this.pendingRingtoneType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio81551.this.pendingRequestCode = -1;
                        Radio81551.this.pendingRingtoneType = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), buttonClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            int ringtone;
            switch (requestCode) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    this.setRingtoneFromTrack(ringtoneType, 1);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    ringtone = ringtoneType;
                    this.setRingtoneFromTrack(ringtone, 2);
                    break;
                case PERMISSIONS_REQUEST_ALARM_SOUND:
                    ringtone = ringtoneType;
                    ringtoneType = 4;
                    this.setRingtoneFromTrack(ringtone, ringtoneType);
                    break;
            }

            // Nothing is left pending once the sound request has been handed over.
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing maxAge as the
     * MAX_AGE_MILLISECS extra; the reply arrives as a LOADED or NOT_LOADED broadcast, and
     * NOT_LOADED leads to a full expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.melvilia.dupahit.Radio81551.PlaylistManager.action.LOAD", null, this, Radio81551_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81551_playlist.json");
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Receives lookup results. The pending task and item are cleared at once, and the dialog work
     * is posted to handler so it runs on the main thread whatever thread calls this: the progress
     * dialog is removed, the fields are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StationInfo trackInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Radio81551.this.removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcast;
                    // Empty info is recognised by reference to StationInfo.empty(); any other
                    // info gets the stream status and listener lines. With a song title present,
                    // the dialog title is the item title, two line separators, then the song
                    // title.
                    if ((trackInfo != null) && (trackInfo != StationInfo.empty())) {
                        String crlf = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            Radio81551.this.trackInfoTitle = item.title + crlf + crlf + trackInfo.getSongTitle();
                        } else {
                            Radio81551.this.trackInfoTitle = item.title;
                        }

                        // Status 0 reads as offline and any other value as online; the listener
                        // counts and the bitrate follow on separate lines.
                        shoutcast = Radio81551.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf + Radio81551.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)}) + crlf + Radio81551.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)}) + crlf + Radio81551.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)}) + crlf + Radio81551.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
                    } else {
                        Radio81551.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Radio81551.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for these items.
                    Radio81551.this.trackInfoArtist = "";
                    Radio81551.this.trackInfoAlbum = "";
                    Radio81551.this.trackInfoYear = "";
                    Radio81551.this.trackInfoDescription = item.description;
                    Radio81551.this.trackInfoScrollY = 0;
                    Radio81551.this.showingTrackInfo = true;
                    Radio81551.this.showDialog(TRACK_INFO_DIALOG);
                    Radio81551.this.differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local list and the service's list, then stores its name
     * under PLAYLIST_MODE; commit writes synchronously. A null or empty message skips the toast,
     * which keeps the options-menu path silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service gets the mode through setRepeatMode, the local list
     * directly, and REPEAT_MODE stores its name.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }

    }

    /**
     * First step of the ringtone flows when writing system settings is not yet allowed. The
     * request is remembered, and OK opens the system write-settings screen for this package with
     * request code 50; cancel or dismissal drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melvilia.dupahit"));
                        Radio81551.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio81551.this.pendingRequestCode = -1;
                        Radio81551.this.pendingRingtoneType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Radio81551.this.pendingRequestCode = -1;
                Radio81551.this.pendingRingtoneType = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), buttonClickListener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A single Toast is reused, so a new message replaces the text on screen instead of queueing
     * behind it. Duration 0 is LENGTH_SHORT.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * -1 takes the text colour of the toolbar theme; if that theme attribute does not resolve, the
     * previous toolbarColor stays. The dark variant starts equal and becomes the theme's accent
     * colour when available. Play, pause and stop icons are tinted with SRC_IN, which keeps their
     * shape and replaces their colour; title and time texts get the same colour.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.toolbarColor = toolbarColor;
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        this.toolbarColorDark = this.toolbarColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.toolbarColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.toolbarColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.toolbarColor);
        }

        TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.toolbarColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * True only for a non-null value that differs from lastBadHtml; null counts as not different.
     */
    private boolean differsFromLastBad(String html) {
        boolean same = false;
        if (html != null) {
            same = !html.equals(this.lastBadHtml);
        }

        return same;
    }

    /**
     * Checks in order: external storage mounted, a list, a valid position, a non-stream item, and
     * for type 1 a phone radio. The first failing check shows its toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem setRingtoneItem = null;
                if (this.playlist.isValidIndex(position)) {
                    setRingtoneItem = this.playlist.getItem(position);
                }

                if (setRingtoneItem != null) {
                    if (!setRingtoneItem.type.isLiveStream()) {
                        if (!hasPhoneRadio() && (ringtoneType == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", setRingtoneItem);
                            setRingtoneIntent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            setRingtoneIntent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(setRingtoneIntent);
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1).show();
        }

    }

    /**
     * Looks up the time view on first use, so callers need not know whether it is cached.
     */
    private void setTimeText(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }

    }

    /**
     * Moves the list cursor, reads the item at the index from the adapter and, with both item and
     * service present, hands the list to the service and sends a play intent for that index.
     * Without a service only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            service.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", trackIndex);
            this.startService(service);
            // Clearing titleView lets updateNowPlayingUi write the new title, since it sets the
            // title only when the view is not cached.
            this.titleView = null;
            // If the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then refreshes the panel.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(service, this.playlistConnection, 1);
            } else {
                this.updateNowPlayingUi();
            }

        }
    }

    /**
     * Also records the text in statusText, which is saved and restored with the activity.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Only 1 (ringtone), 2 (notification sound) and 4 (alarm sound) have names; 3 and any other
     * value throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Evaluates to radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion in the playlist manager. A playlist shell with name, source, modes
     * and owner is handed over through a static setter, the ids of the four string arrays and the
     * file name travel as extras, and the manager saves the result after expanding. The busy
     * indicator stays until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.melvilia.dupahit.Radio81551.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio81551_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio81551/radio_playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist expandingPlaylist = expander.build();
        Radio81551_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81551_track_files);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81551_track_titles);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81551_track_descriptions);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81551_track_types);
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81551_playlist.json");
        expandIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshButton();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, keeping the same
     * adapter attached. It then restores the saved scroll index and applies the same auto play
     * rule as onServiceConnected when a service is present.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio81551);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if ((this.playlist != null) && (this.audioService != null)) {
                if (this.autoPlayTrack >= 0) {
                    boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        return;
                    }

                    boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * App-wide preference file for shuffle and repeat; the list position uses the activity's
     * private preferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.melvilia.dupahit.AudioActivity", 0);
    }

    /**
     * Shuffle mode from the local list, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * list's player state and current track.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True when the service's list matches this activity's list; false if either is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean same = false;
        if ((this.audioService != null) && (this.playlist != null)) {
            same = this.playlist.matches(this.audioService.getPlaylist());
        }

        return same;
    }

    /**
     * Before Android 6.0 writing system settings needs no special grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; otherwise phone type 0
     * (PHONE_TYPE_NONE) means no radio, which blocks setting a ringtone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return (manager == null) || (manager.getPhoneType() != 0);
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh entry's action view as the busy indicator. Before the menu exists, the
     * request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }

    }

    /**
     * Collapses the busy indicator when the entry exists and clears the remembered request in
     * every case.
     */
    private void hideRefreshButton() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }


        this.progressWhenReady = false;
    }

    /**
     * Syncs the panel with the service when it plays this list: the title if not yet cached, the
     * elapsed time, the one-second updater while playing, and the play or pause button.
     */
    private void updateNowPlayingUi() {
        if ((this.audioService != null) && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                String progress;
                if (position != -1) {
                    progress = TimeFormatter.format(position);
                } else {
                    progress = "0:00";
                }

                this.setTimeText(progress);
                if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Play and pause swap: pause is visible only while the service is playing this list, play in
     * every other case.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if ((isPlaying) && (this.isPlayingThisPlaylist())) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Hands the current list to the manager through its static setter and asks it to save to the
     * JSON file; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.melvilia.dupahit.Radio81551.PlaylistManager.action.SAVE", null, this, Radio81551_PlaylistManager.class);
        saveIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81551_playlist.json");
        Radio81551_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position when the service already plays the same list.
    private void syncServicePlaylist(Playlist playlist) {
        if ((this.audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very list, only the player state is copied below.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A different list in the service makes this return before setPlaylist, so
                    // that list keeps playing.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // Keeps the service's position when the new list has the same item there. If
                    // the index is -1 or the item there differs, the service's current item is
                    // looked up with indexOf and then indexOfUri. Example: the service is on index
                    // 3 and the reloaded list moved that station to 5; areSame fails at 3, indexOf
                    // finds 5, and 5 becomes current. When nothing is found the current index is
                    // left unchanged.
                    int c = servicePlaylist.getCurrentIndex();
                    if ((c == -1) || !AudioItem.areSame(playlist.getItem(c), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            c = playlist.indexOf(item);
                            if (c == -1) {
                                c = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            c = -1;
                        }
                    }

                    if (playlist.isValidIndex(c)) {
                        playlist.setCurrentIndex(c);
                    }
                }

                // The player state is copied for both the identical and the matching list.
                playlist.playerState = this.audioService.getState();
            }

            // Also reached when the service had no list, which then receives this one.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Row taps play the tapped position; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int n) {
        if (n < 0) {
            return;
        }

        this.playTrack(n);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu with group ids that onContextItemSelected understands and the
     * position as item id. Track info appears whenever the item exists, ringtone also needs a
     * phone radio, and the other entries follow their allow flags. Invalid positions give an empty
     * menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int n) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(n))) {
            AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasPhoneRadio()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Analytics and navigation hooks read by the base activity.
     */
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio81551_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the material key.
     */
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reconciles the cache entries of every list item with the files on disk and with the
     * service's playback, off the main thread; the activity field must be set before execute.
     * Entries marked downloaded lose the mark when caching is unavailable or the file is gone, a
     * DOWNLOADED state is confirmed or reset to NONE, and queued items start downloading when
     * allowed. onPostExecute redraws the rows when anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio81551 activity;

        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
                boolean cacheAllowed = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean sameList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameList) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // With another list in the service an empty item is used, so no row
                        // matches the current one.
                        currentItem = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for(int index = 0; (index < count) && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasCacheEntry(itemUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(itemUri);

                                if (cacheItem.downloaded) {
                                    if (!cacheAllowed ||
                                        (this.activity.cacheService == null) ||
                                        (cacheItem.fileName == null) ||
                                        (cacheItem.fileName.length() <= 0) ||
                                        !(new File(this.activity.cacheService.getCachedFilePath(cacheItem.fileName))).exists()) {

                                        this.activity.cacheService.setItemDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed &&
                                        (this.activity.cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(this.activity.cacheService.getCachedFilePath(cacheItem.fileName))).exists()) {

                                        this.activity.cacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start only for downloadable non-stream items; a
                                // PLAYING or STREAMING entry that is not the service's current
                                // item of this list is set to STOPPED.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!sameList || !sameItem) {
                                        this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item of this list gets STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves its state
                            // as it was.
                            if (sameList && sameItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }

                                    this.activity.cacheService.setItemStatus(itemUri, newState);
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    this.activity.cacheService.setItemStatus(itemUri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int count = this.activity.playlist.size();

                    for(int index = 0; (index < count) && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (this.activity.cacheService.hasCacheEntry(itemUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (!cacheAllowed ||
                                        (this.activity.cacheService == null) ||
                                        (cacheItem.fileName == null) ||
                                        (cacheItem.fileName.length() <= 0) ||
                                        !(new File(this.activity.cacheService.getCachedFilePath(cacheItem.fileName))).exists()) {

                                        this.activity.cacheService.setItemDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed &&
                                        (this.activity.cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(this.activity.cacheService.getCachedFilePath(cacheItem.fileName))).exists()) {

                                        this.activity.cacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled and changed something.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action)) {

            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies playlist manager results. For LOADED and EXPANDED, sameList is computed against the
     * old list before the new one replaces it, and a service without a list also counts as same.
     * The new list gets repeat OFF and the shuffle mode read from the old list, is synced with the
     * service, shown, and then set on the service when sameList held.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist playlist;
            if ("com.melvilia.dupahit.Radio81551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameList = (Radio81551.this.audioService != null) && ((Radio81551.this.audioService.getPlaylist() == null) || Radio81551.this.audioService.getPlaylist().matches(Radio81551.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio81551.this.getPlaylistMode();
                playlist = Radio81551_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio81551.this.playlist = playlist;
                    Radio81551.this.playlist.repeatMode = repeatMode;
                    Radio81551.this.playlist.shuffleMode = shuffleMode;
                    Radio81551.this.syncServicePlaylist(Radio81551.this.playlist);
                    Radio81551.this.refreshList();
                    // A freshly loaded list is written back to the file straight away.
                    Radio81551.this.savePlaylist();
                    if (sameList) {
                        Radio81551.this.audioService.setPlaylist(Radio81551.this.playlist);
                        Radio81551.this.audioService.playerType = 3;
                    }

                    Radio81551.this.updateNowPlayingUi();
                    // A paused service on this list restarts the blinking time, as in
                    // onServiceConnected.
                    if ((Radio81551.this.audioService != null) &&
                        Radio81551.this.isPlayingThisPlaylist() &&
                        (Radio81551.this.audioService.getState() == AudioService.PlaybackState.Paused)) {

                        if (Radio81551.this.progressBlinker != null) {
                            Radio81551.this.progressBlinker.start();
                        }
                    }
                }
            } else if ("com.melvilia.dupahit.Radio81551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: fall back to a full expansion.
                Radio81551.this.expandPlaylist();
            } else if ("com.melvilia.dupahit.Radio81551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = (Radio81551.this.audioService != null) && ((Radio81551.this.audioService.getPlaylist() == null) || Radio81551.this.audioService.getPlaylist().matches(Radio81551.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio81551.this.getPlaylistMode();
                playlist = Radio81551_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio81551.this.playlist = playlist;
                    Radio81551.this.playlist.repeatMode = repeatMode;
                    Radio81551.this.playlist.shuffleMode = shuffleMode;
                    Radio81551.this.syncServicePlaylist(Radio81551.this.playlist);
                    Radio81551.this.refreshList();
                    if (sameList) {
                        Radio81551.this.audioService.setPlaylist(Radio81551.this.playlist);
                        Radio81551.this.audioService.playerType = 3;
                    }
                }

                // The busy indicator ends whether or not a list came back.
                Radio81551.this.hideRefreshButton();
            } else if (!"com.melvilia.dupahit.Radio81551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.melvilia.dupahit.Radio81551.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                        switch (status) {
                            case ERROR_EXPANDING:
                                Radio81551.this.hideRefreshButton();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Mirrors service broadcasts in the panel, but only while the service plays this list;
     * broadcasts while it plays another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio81551.this.isPlayingThisPlaylist()) {
                RecyclerView.Adapter adapter;
                if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateName = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
                    intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be an exact PlaybackState name; valueOf throws on null
                    // or on any other text.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerStateName);
                    switch (playbackState) {
                        // Stopped resets bar, time and buttons, stops the blink with the time left
                        // visible, and clears the title unless it is the no_track text.
                        case Stopped:
                            if (Radio81551.this.seekBar == null) {
                                Radio81551.this.seekBar = (SeekBar)Radio81551.this.findViewById(R.id.seekbar);
                            }

                            if (Radio81551.this.seekBar != null) {
                                Radio81551.this.seekBar.setProgress(0);
                            }

                            Radio81551.this.setTimeText("0:00");
                            Radio81551.this.updatePlayButtons(false);
                            if ((Radio81551.this.progressBlinker != null) && (Radio81551.this.currentTimeView != null)) {
                                Radio81551.this.progressBlinker.stop();
                                Radio81551.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ((Radio81551.this.statusText != null) && !Radio81551.this.statusText.equals(Radio81551.this.getString(R.string.no_track))) {
                                Radio81551.this.setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new title and the pause button at once, before audio
                        // starts, and resets the position.
                        case Preparing:
                            if (Radio81551.this.audioService != null) {
                                String title = Radio81551.this.audioService.getNowPlayingText();
                                Radio81551.this.setTrackTitle(title);
                            }

                            Radio81551.this.updatePlayButtons(true);
                            if ((Radio81551.this.progressBlinker != null) && (Radio81551.this.currentTimeView != null)) {
                                Radio81551.this.progressBlinker.stop();
                                Radio81551.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio81551.this.seekBar != null) {
                                Radio81551.this.seekBar.setProgress(0);
                            }

                            Radio81551.this.setTimeText("0:00");
                            break;
                        // Paused shows the play button and starts the blinking time.
                        case Paused:
                            Radio81551.this.updatePlayButtons(false);
                            if (Radio81551.this.progressBlinker != null) {
                                Radio81551.this.progressBlinker.start();
                            }
                            break;
                        case Playing:
                            Radio81551.this.updateNowPlayingUi();
                            Radio81551.this.updatePlayButtons(true);
                            if ((Radio81551.this.progressBlinker != null) && (Radio81551.this.currentTimeView != null)) {
                                Radio81551.this.progressBlinker.stop();
                                Radio81551.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }

                    // Rows are redrawn after every state change so the current row reflects it.
                    adapter = Radio81551.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio81551.this.seekBar != null) {
                        int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                        Radio81551.this.seekBar.setProgress(position);
                        Radio81551.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                        Radio81551.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no_track text. When the service is stopped and a real
                    // title is on screen, the title is cleared instead of showing the new text.
                    String nowPlayingText = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = Radio81551.this.getString(R.string.no_track);
                    } else if ((Radio81551.this.audioService != null) &&
                        (Radio81551.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (Radio81551.this.statusText != null) && !Radio81551.this.statusText.equals(Radio81551.this.getString(R.string.no_track))) {

                        nowPlayingText = "";
                    }

                    Radio81551.this.setTrackTitle(nowPlayingText);
                } else if (!"com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
                        String errorString = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
                        if (errorString != null) {
                            Radio81551.this.setTrackTitle(errorString);
                        }
                    }
                }
            }

        }
    }
}
