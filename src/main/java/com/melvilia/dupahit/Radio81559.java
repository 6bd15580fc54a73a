/*
 * Shows a radio station playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService. Commands reach the service as start-service intents that
 * carry a track index, while state, position, text and error updates come back as local
 * broadcasts. The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio81559_PlaylistManager, whose broadcasts swap in a new list. It is then handed to both the
 * adapter and the service, and the activity adopts the service's copy when the two match, so both
 * share one current index. Track-info lookups run behind a progress dialog and end in an info
 * dialog. Setting a track as a ringtone, notification or alarm sound goes through a write-settings
 * step and then a storage permission step, with the pending request kept in fields across the
 * callbacks.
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
import android.content.res.AssetManager;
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
 * The activity is the click listener for its own control buttons, and the playlist adapter calls
 * back into it for row clicks and row context menus.
 */
public class Radio81559 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Track info dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them. DIALOG_PROGRESS is removed after each lookup, so it is built fresh every time, while
     * DIALOG_TRACK_INFO is kept and refilled by onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Permission request codes; they also identify the kind of sound to set.
    private static final int PERMISSION_REQUEST_CODE_RINGTONE_SET = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND_SET = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND_SET = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then goes
     * on to the storage permission step for the saved request.
     */
    private static final int REQUEST_CODE_APP_WRITE_SETTINGS = 50;

    private static boolean autoPlayPending = true;

    /**
     * A single helper shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();

    /**
     * Primary swatch colour from onToolbarSwatchReady; it is stored only when the swatch is not
     * -1, and is then used as the background of the music controls.
     */
    private int swatchColor;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, is saved
     * and restored with the instance state, and is compared with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every use checks
     * it for null, because it stays null until the first bind completes.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection; cacheService stays null until that connection reports in, and the
     * download and cache menu actions then fall back to start-service intents.
     */
    private boolean cacheBound;

    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop so a background sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Dialog content inflated once in onCreateDialog. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Scroll offset and text fields for the track info dialog. showTrackInfo fills them,
     * onPrepareDialog shows them, and they are saved and restored with the instance state so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is running or about to run. It is set before
     * showDialog(DIALOG_PROGRESS), cleared when the lookup finishes, fails or is cancelled, and
     * saved as a parcelable so a recreated activity knows a lookup was interrupted.
     */
    AudioItem pendingItem;

    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * URI compared by hasChangedHtml. When a live stream's URI equals this value, the metadata
     * lookup is skipped and the info dialog opens with empty station info. It is saved and
     * restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager
     * rather than built in place. It selects the load or expand path in onCreate, the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True only on a first creation that did not come from the notification. refreshAdapter or the
     * service connection consumes it once, and whichever of them first has both a playlist and a
     * service does the autoplay.
     */
    private boolean autoPlayOnStart;

    /**
     * Set while the activity hands back a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded to show loading. It is null before the menu
     * exists or when the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh animation was asked for while no menu item existed yet;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshAnimating;

    /**
     * Whether the refresh entry stays in the options menu; it is set only for expandable
     * playlists.
     */
    private boolean needsRefresh;

    /**
     * True while the track info dialog is open. Its OK and cancel handlers clear it, and it is
     * saved so onPrepareDialog knows whether to fill the dialog.
     */
    boolean showingTrackInfo;

    /**
     * May be replaced by the service's own Playlist instance when the two match, so the list and
     * the player then share one object, including its current index and state.
     */
    private Playlist playlist;

    private CacheBinding infoLoader;

    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Station index used for the fallback share text. It is -1 until onCreate fills it from
     * StationNames.getDefaultIndex.
     */
    int requestedTrack = -1;

    /**
     * Kind of sound and list position of a pending ringtone-style request, carried across the
     * permission dialogs, the settings screen and the permission result. -1 means nothing is
     * pending, and every completion or cancellation path resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a rapid series of shuffle or repeat messages updates a
     * single toast instead of queuing several.
     */
    private Toast toast = null;

    /**
     * Starting colours, overwritten by applyToolbarColor, which onCreate calls with -1 to pick
     * colours from the toolbar theme.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;

    /**
     * bindPending is set when bindService is called, so a second onStart before the connection
     * arrives does not bind again. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Gate both the context menu entries and their handlers. Ringtone, notification and alarm
     * start false, so those entries are not offered; share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;

    /**
     * Flipped on each blink tick and used to choose the time view's next visibility.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity and used to post dialog and toast work from the lookup callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded at creation.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none. It takes precedence over
     * autoPlayOnStart and is cleared after its first use.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection;

    /**
     * On connect it keeps the service, marks it bound, then calls switchToFile and
     * mergeAndDeleteCache on two cache file names, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef points at the AudioCacheService
            // instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio81559_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and infoLoader are cleared; the cacheService reference itself is kept.
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * BlinkTimer repeatedly runs this runnable while the track is paused. Because visibility is
     * set from the flag before the flag flips, the first tick hides the time (the flag starts
     * false) and the second shows it again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks before the time view has been looked up do nothing, including the toggle of
            // the flag.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Progress loop. Each run reads the position from the service, shows it on the seek bar (when
     * present) and in the time text, and reposts itself one second later only while the service is
     * playing, so it ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means nothing is loaded: the time shows 0:00 and the seek
                    // bar receives -1. For example, 75000 would go to TimeFormatter.format
                    // instead.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on whichever view this branch updates;
                    // updatePlaybackState starts the loop again after playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "radio_event": "Radio" lowercased with "_event" appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Saves, in the activity's private preferences, the first fully visible row, plus the player
     * state name and current index when a playlist exists. commit writes synchronously, so the
     * values are already stored when refreshAdapter restores the scroll after a reload.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION comes back when no row is fully visible, for example with an empty list, and
        // it is stored as 0.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", firstVisible);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Scrolls the list back to the row saved by saveListPosition, or to row 0 when nothing was
     * saved. refreshAdapter calls it after the adapter has been set or updated.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int firstVisible = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(firstVisible);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" tag to the shared helper.
        return andromoHelper.isReachable(Radio81559.this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81559_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Order matters. The player connection is created before onStart can bind, the controls stub
     * is inflated before the buttons are looked up, and saved state is read before the playlist
     * path is chosen, because that choice depends on showingTrackInfo and on an interrupted
     * lookup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the audio service, the ringtone service and the playlist manager
        // all arrive through this manager; onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Runs when AudioService is bound. It brings the controls up to date, reconciles the
        // service's playlist with this one, and may start autoplay.
        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                // Set the play button state base on the player state.
                updatePlaybackState();

                // A paused service playing this playlist resumes the blinking time display after
                // recreation.
                if (audioService != null && isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }

                // An empty service receives this playlist. A matching service playlist is adopted
                // instead, so the list and the player share its current index and state, and the
                // adapter is pointed at it. A different, non-empty playlist in the service is left
                // alone.
                if (playlist != null && audioService != null) {
                    // audio service's current playlist.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Autoplay is allowed only when the service is stopped, or is paused on some
                    // other playlist, so a track already playing is never restarted. Example: the
                    // service is paused on this same playlist, so startPlayback is false and
                    // nothing plays, yet the flags below are still cleared.
                    boolean startPlayback = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    // An explicit autoPlayTrack wins over autoPlayOnStart, and clearing both here
                    // means refreshAdapter will not repeat the autoplay later.
                    if (autoPlayTrack >= 0) {
                        if (startPlayback) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (startPlayback) playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; audioService keeps its last reference.
                serviceBound = false;
            }
        };

        setToolbarTitle(R.string.Radio81559_activity_title);

        // Replaces the stub with the radio_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps whatever id its layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet cached, and gets this activity as click
        // listener only if the layout has it.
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

        // The list's size does not depend on its adapter contents, so setHasFixedSize lets the
        // RecyclerView skip relayout of itself when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Without a requested track, the default station index from StationNames is used for the
        // fallback share text.
        if (requestedTrack == -1) {
            requestedTrack = StationNames.getDefaultIndex(this);
        }

        // Track previous state.
        boolean oldPending = false;
        // Only a recreation has saved state. It restores the dialog fields, the refresh flags and
        // the title text.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means an info lookup was interrupted by the recreation;
            // oldPending records that so the playlist is reloaded with no age limit below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                oldPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The status text is shown again at once, so the title does not stay empty until the
            // service reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launch intent may ask for a given track and may say it came from the playback
        // notification.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay happens only on a fresh launch, not after rotation or when the user returns
        // from the notification.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // While the playlist manager is still loading or expanding, no new request is started. On
        // a first creation the expandable flag is still computed so that the refresh entry
        // appears.
        if (Radio81559_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio81559_track_types, R.array.Radio81559_track_files);
                needsRefresh = playlistExpandable;
            }

            // Just make sure the refresh animation is running if the load/expand
            // is still in process.
            if (Radio81559_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable playlist is loaded from the saved JSON through the manager, and the
            // result arrives later as a broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio81559_track_types, R.array.Radio81559_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // A saved playlist is accepted if it is up to a day old (DateUtils.DAY_IN_MILLIS,
                // 86,400,000 ms). An open or interrupted info lookup forces maxAge 0.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || oldPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Handle creating the default playlist if we don't already have one.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built at once from the four parallel resource
                // arrays, with the same name and owner class that expandPlaylist uses.
                builder.name = "Radio81559/radio_playlist_16";
                Playlist.PlaylistBuilder filled = builder.fromResources(this,
                        R.array.Radio81559_track_files, R.array.Radio81559_track_titles, R.array.Radio81559_track_descriptions, R.array.Radio81559_track_types);
                // The new playlist takes the current shuffle mode and starts with repeat off;
                // refreshAdapter then shows it and may autoplay.
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // A banner is loaded into contentAdLayout here, and again in onDelayedAdLoad.
        AdManager.loadBanner(this, adLayout);

        // The current display rotation is recorded when the default display is available.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the controls are tinted with the toolbar theme's text colour.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Share is forced into the toolbar when shareActionAllowed and removed otherwise. Refresh is
     * kept only for expandable playlists, and a refresh animation requested before the menu
     * existed is started now that its item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionAllowed) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set the icon drawable
                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass finishes the menu with the same inflater and a false flag.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * selected marks items handled here. The shuffle cases leave it false, so those items are also
     * passed on to the superclass after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.goto_current_track:
                // This screen always answers goto_current_track with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;

            // The menu shuffle entries pass no status text, so the mode changes without a toast.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                }
                break;

            // Stop is sent as the service's stop action. The item counts as handled even with no
            // service bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio81559.this, audioService.getClass());
                    startService(intent);
                }
                selected = true;
                break;

            // The share text is chosen in this order: the service's now-playing text (ignored when
            // empty or equal to no_track) plus the link of a web-link item; otherwise the
            // playlist's current item; otherwise the station name. Example: with no service and no
            // current item, the station name for requestedTrack is wrapped in listening_to.
            case R.id.share: {
                String text = "";
                Intent intent = null;
                // The service's text is used only when it has a track loaded, whichever playlist
                // that track belongs to.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    // Item related text.
                    AudioItem item2 = audioService.getCurrentItem();
                    // A web-link item adds its URI, separated by a space when text is already
                    // present.
                    if (item2  != null && item2.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeItem already wraps its result in the listening_to string, so it is
                    // not wrapped again here.
                    AudioItem item2 = playlist.getCurrentItem();
                    text = describeItem(item2);
                }
                // An empty result from every earlier step falls back to the station name.
                if (text.length() == 0) {
                    String stationName = StationNames.getName(this, requestedTrack);
                    text = getString(R.string.listening_to, stationName);
                }
                // Shared as plain text through a generic ACTION_SEND chooser flow.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                selected = true;
                break;
            }

            // The list position is saved first so that refreshAdapter can restore the scroll once
            // the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                selected = true;
                break;
        }

        // Unhandled items, and the shuffle items, go to the superclass.
        boolean r = selected || super.onOptionsItemSelected(item);
        return r;
    }

    /**
     * Every key written here is read back in onCreate under the same spelling; a renamed key would
     * silently lose its value after rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup item is saved only when one exists; onCreate treats its presence as
        // an interrupted lookup.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is open;
        // otherwise the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return. EXPANDED asks for a new expansion, SAVED
     * reloads the saved file if it is at most a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus s = Radio81559_PlaylistManager.getStatus(this);
            if (s == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (s == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Runs every time a dialog is shown. The track-info case refills the reused view from the
     * trackInfo fields, and the progress case starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Set up the Track Info dialog.
            case DIALOG_TRACK_INFO:
            // The dialog is filled only while it is marked as showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    String text = trackInfoTitle;
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(text);
                }
                // Each optional field (artist, album, year, station info, description) follows
                // this pattern: heading, underline and text are visible with the value when it is
                // non-empty, and all three are hidden otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown,
                        // since that is the field that can make the dialog scroll.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // scrolling at once would use the old content height.
                            sv.post(new Runnable() {
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            // Chooses the lookup for the pending item. Files use file metadata, read from an asset
            // descriptor or by a stream task from the URI. Live streams use a station metadata
            // task, unless hasChangedHtml reports the URI as the recorded bad one.
            case DIALOG_PROGRESS:
            final AudioItem pending = pendingItem;
            // A pending item is needed; without one the else branch posts cleanup.
            if (pending != null) {
                if (!pending.type.isLiveStream()) {
                    // Get metadata for the file.
                    pendingItem = pending;
                    TrackInfoListener callback = new Radio81559$16(this, pending);

                    // Asset items are opened through the AssetManager and their descriptor is
                    // passed to AssetInfoTask.
                    if (pending.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        AssetFileDescriptor descriptor;
                        try {
                            String fileName = pending.uri;

                            // A non-empty playlist folder is prefixed to the asset name. Example:
                            // folder "audio" and uri "track.mp3" open "audio/track.mp3".
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }

                            AssetManager manager = getAssets();
                            descriptor = manager.openFd(fileName);
                            assetInfoTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio81559$17(this, pending));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pending.uri});
                    }
                } else {
                    // Live streams fetch station metadata only when their URI is not the one
                    // recorded in lastBadHtml.
                    if (hasChangedHtml(pending.uri)) {
                        pendingItem = pending;
                        StreamMetadataTask task = new StreamMetadataTask(new Radio81559$15(this, pending));
                        infoTask = task;
                        task.execute(new String[]{pending.uri});
                    } else {
                        // StationInfo.empty() makes showTrackInfo skip the station fields and show
                        // only the title and description.
                        showTrackInfo(pending, StationInfo.empty());
                    }
                }
            } else {
                // Nothing is pending (for example after recreation with no lookup), so the
                // progress dialog is removed as soon as preparation ends and a toast says why.
                if (handler != null) {
                    handler.post(new Radio81559$18(this));
                }
                break;
            }
        }
    }

    /**
     * Builds a dialog the first time an id is shown. The track-info dialog is then reused, while
     * the progress dialog is removed after each lookup and so is rebuilt each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Create the Track Info dialog.
            case DIALOG_TRACK_INFO:
            // Inflated without a parent and kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK and cancel both clear the showing flag, so the saved state no
                            // longer reports the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

            case DIALOG_PROGRESS:
            // An indeterminate spinner with the getting_track_info message, shown while a lookup
            // runs.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling acts only while a task exists. It cancels the task with interruption,
            // clears the lookup state, and removes the dialog so the next lookup starts from a
            // fresh one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each start rereads the player type preference, binds AudioService if not already bound or
     * binding, registers the three local receivers that onStop removes, and brings the controls up
     * to date.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bindPending keeps a second onStart from binding again before the first connection
        // callback arrives.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The bind intent uses the START action and the player type extra, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent bindIntent = new Intent("com.melvilia.dupahit.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register to receive track state change broadcasts.
        if (audioServiceReceiver == null) {
            // The receiver is null after onStop, so it is created and registered again on each
            // start.
            IntentFilter filter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so only broadcasts that carry that
            // category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create the ringtone broadcast receiver and register with it.
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive playlist change broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Has an effect only when audioService is already set from an earlier bind; otherwise
        // onServiceConnected does this work.
        updatePlaybackState();
    }

    /**
     * Undoes onStart. It saves an expandable playlist, cancels the cache sync, unbinds,
     * unregisters and drops the receivers, forgets the cached title and seek bar views, and stops
     * the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save is started while the manager is already saving or expanding, so two writes of
        // the same file do not run at once.
        if (playlistExpandable) {
            if (!Radio81559_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task reads activity fields in the background, so it is cancelled before the
        // bindings go away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when bound. Resetting bindPending lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Each receiver is set to null after unregistering, which tells onStart to create and
        // register it again.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view makes updatePlaybackState fetch the now-playing text
        // again at the next update, since it treats a null trackTitleView as stale.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred request to start the animation.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running lookup and drops the lookup item and service reference before the
     * superclass destroys the activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called with the extracted toolbar colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimary,
                                        int toolbarColor) {
        // -1 means no primary swatch, so the controls keep their background.
        if (swatchPrimary != -1) {
            swatchColor = swatchPrimary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        // Tints the buttons and texts even when no swatch was found.
        applyToolbarColor(toolbarColor);
    }

    /**
     * Dispatches on the clicked view's id; clicks with a null view are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands this playlist to the service and asks it to play the playlist's current
        // index, or index 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Intent to send to the service so it will actually start playing music.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Tell it which track in the playlist to play.
                int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                // The service reads the track index and player type from these extras.
                intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev) {
            // Previous and next go to the service when it is playing this playlist. Otherwise only
            // the local current index moves and the list is redrawn, and with no playlist a toast
            // is shown.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and reports the new
            // mode in a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with no
            // playlist treated as OFF. Example: from ONE_TRACK a tap selects ALL_TRACKS and shows
            // repeating_all_songs.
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
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is read and compared, but neither branch does any work.
            String action = intent.getAction();
            // Neither result needs any handling here.
            if ("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // The receiver for playlist loads and saves.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's results: LOADED and EXPANDED swap in the new
            // playlist, NOT_LOADED starts an expansion, SAVED is ignored, and ERROR stops the
            // animation after a failed expansion.
            String action = intent.getAction();
            if ("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // forAudio is computed before the local playlist is replaced. The service receives
                // the new list only if it had none or was playing the old local one, so a service
                // playing another screen's playlist is left alone.
                boolean forAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio81559_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist gets repeat OFF and the shuffle mode that was read from
                    // the previous playlist before the swap.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setPlaylistLink(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved again at once through savePlaylist.
                    savePlaylist();

                    // setPlaylistLink may already have handed it over; this repeats the handover
                    // for the forAudio case.
                    if (forAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap, the controls are refreshed, and the time blinks again if the
                    // service is paused on this playlist.
                    updatePlaybackState();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, one is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the load case, but without a save, since the expand request asked
                // the manager to save after expanding. The animation stops even if no playlist
                // came back.
                boolean forAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio81559_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setPlaylistLink(playlist);
                    refreshAdapter();
                    // The service gets the expanded playlist only under the same forAudio rule as
                    // in the load case.
                    if (forAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.melvilia.dupahit.Radio81559.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws on
                // any other text.
                String statusString = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING has an effect here: it stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Receives nothing useful; onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handle state, position, text and error notifications from
    // AudioService and update the buttons and progress bar accordingly.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service is playing this activity's
            // playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
                intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the new now-playing text and the pause button, stops the
                    // blink and resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Reset the progress, update the buttons and clear the track title.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        // The title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackState also restarts the once-a-second progress loop.
                        updatePlaybackState();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;

                    // Show "play" and start blinking the time.
                    case Paused:
                        // Paused shows the play button and starts blinking the time display.
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Update the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after any state change so that rows can show the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Track's progress position was updated.
            // Update the progress position and time indicator.
            else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }

            // The track's "now playing" text changed.
            else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string.
                String status = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                }
                // While stopped, clear the text unless it already shows "no track".
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // A non-empty text is shown as blank while the service is stopped, unless the
                    // title already shows no_track.
                    status = "";
                }
                setTrackTitle(status);
            }

            // Nothing to do when the track changes.
            else if ("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // Show the error message in the track title text view.
            else if ("com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
                // Error broadcasts without a message leave the title unchanged.
                String message = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist matches
     * this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * the same object, and stores it under PLAYLIST_MODE in the shared audio preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist test = (audioService != null) ? audioService.getPlaylist() : null;
        if (test != null) {
            test.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty status (the menu path) changes the mode without a toast.
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Applies the repeat mode through the service and to the local playlist, then stores it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Empty messages are ignored. The toast is created once with empty text and then updated with
     * setText.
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
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, offered only for rows that have an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a device with telephony.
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

    /**
     * The row position travels as the menu item id and the action as the group id. Handled groups
     * set selected; unknown groups go straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = false;
        // An item id of -1 carries no position and falls through to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Track info.
                case 6:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(position);
                        if (audio != null) {
                            // The progress dialog's onPrepareDialog reads pendingItem and starts
                            // the lookup.
                            pendingItem = audio;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                // Set the track as the default ringtone.
                case 1:
                    if (ringtoneAllowed) {
                        // With write-settings access the flow goes straight to the storage
                        // permission step; otherwise the user is first sent to the system settings
                        // screen, and onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_CODE_RINGTONE_SET, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE_SET, position);
                        }
                    }
                    break;

                // Set the track as the default notification sound.
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND_SET, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND_SET, position);
                        }
                    }
                    break;

                // Set the track as the default alarm sound.
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_CODE_ALARM_SOUND_SET, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND_SET, position);
                        }
                    }
                    break;

                // Share the track.
                case 4:
                    if (shareAllowed) {
                        // If the row has an item, describeItem builds the text; the station-name
                        // fallback applies only if that text comes back empty.
                        intent = null;
                        String text = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    String stationName = StationNames.getName(this, requestedTrack);
                                    text = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                // Download the track and play it when done.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download-and-play applies only to downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent built below gets its own request code from
                            // RequestCodes.next().
                            int code = RequestCodes.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            // This PLAY intent for the service, naming the track, playlist id and
                            // manager prefix, is what the cache service fires once the download
                            // finishes.
                            intent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", position);
                            intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                intent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", p.id);
                            }
                            intent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", Radio81559_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.melvilia.dupahit.extra.TITLE", title);
                            }
                            // A PendingIntent for reloading the saved playlist is also passed
                            // along, so the player can rebuild the list if needed.
                            Intent loadIntent = Radio81559_PlaylistManager.createLoadIntent(this, "Radio81559_playlist.json");
                            intent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Flags 0 leave an existing matching PendingIntent unchanged.
                            PendingIntent pending = PendingIntent.getService(this, code, intent, 0);
                            if (pending != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // the same request is sent to it as a DOWNLOAD intent with the
                                // autoplay extras.
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri, false, true, pending);
                                } else {
                                    // Let the cache service download it and then start playing.
                                    intent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                                    intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", pending);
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

                // Download the track.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download only, with autoplay false. The intent path is used when the
                            // cache service is not bound.
                            if (cacheService == null) {
                                intent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancel the download.
                case 13:
                    // Cancelling needs a bound cache service; without one, nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause.
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the service's current track of this playlist;
                        // other rows are ignored.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Reset the track's progress.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        // For the playing track, playback is stopped before its saved progress is
                        // set to 0; for any other row only the cache progress is reset.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            update = true;
                        }
                        // The list is redrawn only when something was reset.
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete the cached file.
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2  != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", item2.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(item2.uri);
                            }
                        }
                    }
                    break;

                // Unknown groups return the superclass result directly, so the selected flag is
                // not set.
                default:
                    return super.onContextItemSelected(item);
            }
            selected = true;
        }
        // Handled groups return true.
        boolean r = selected || super.onContextItemSelected(item);
        return r;
    }

    // Code for loading list of URLs into the service's player.
    private void playTrack(int position) {
        // The current index is moved before the adapter is checked, so the playlist marks the row
        // even when nothing is played.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView recycler = recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter == null) {
            return;
        }
        // Playback needs both an adapter and an item at that row; otherwise the method returns
        // after moving the index.
        AudioItem item = (AudioItem) adapter.getItem(position);
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The service receives this playlist, autostart is turned off, and a play intent
            // naming the row is sent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Intent to send to the service so it will actually start playing music.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // Tell it which track in the playlist to play.
            intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", position);
            // Send it now, so it can start up and get the file we want to hear.
            startService(intent);
            // Dropping the title view makes the next updatePlaybackState fetch the new track's
            // text.
            trackTitleView = null;

            // Bind service if it isn't already.
            // If the svc is not yet connected it will start playing once it is.
            if (!serviceBound) {
                // Binding with the same play intent lets a not-yet-connected service start;
                // onServiceConnected then updates the controls.
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    // True if the cache service has a file at the given cache path.
    private boolean cachedFileExists(String path) {
        // True only with a bound cache service, a non-empty path, and an existing file at the
        // service's cached path for it.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * The time view is looked up on first use; without one, the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
            if (timeCurrentView == null) {
                return;
            }
        }
        timeCurrentView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view is missing, so the text survives into the
        // saved state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
            if (trackTitleView == null) {
                return;
            }
        }
        trackTitleView.setText(text);
    }

    /**
     * Play and pause are shown one at a time: pause while playing, play otherwise.
     */
    private void updatePlayButtons(boolean showPlaying) {
        // The playing look is used only when the service is playing this playlist.
        showPlaying = showPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Show the current track, time and buttons from the service's state.
    private void updatePlaybackState() {
        // Updates only while the service is playing this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is reloaded from the service only after trackTitleView has been
                // cleared (by onStop or playTrack), so newer text set by broadcasts is not
                // overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the progress loop when playing and the time view exists. Each call posts
                // one more update.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks up the seek bar if needed and resets it and the time text to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The request code gives the kind of sound, and the row comes from permissionTrackIndex saved
     * before the request. Denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE_SET:
            // Only the first result is checked, since each request asks for the single storage
            // permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Select the ringtone now.
                setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND_SET:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Select the notification sound now.
                setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case PERMISSION_REQUEST_CODE_ALARM_SOUND_SET:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Select the alarm sound now.
                setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared for every code, including codes passed to the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is no older than maxAge; the
     * outcome arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.melvilia.dupahit.Radio81559.PlaylistManager.action.LOAD", null, this, Radio81559_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81559_playlist.json");
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static slot, then sends the SAVE
     * request for the same JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melvilia.dupahit.Radio81559.PlaylistManager.action.SAVE", null, this, Radio81559_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81559_playlist.json");
        // The playlist is set before the intent is started.
        Radio81559_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to fill a new, empty playlist from the four resource arrays. The intent
     * uses the application context.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melvilia.dupahit.Radio81559.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81559_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio81559/radio_playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist p = builder.build();
        // The empty playlist with this screen's name, shuffle mode and owner becomes the manager's
        // current playlist before the request is sent.
        Radio81559_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81559_track_files);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81559_track_titles);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81559_track_descriptions);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81559_track_types);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81559_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save again.
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Shuffle mode comes from the local playlist, else from the service, else defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Hands a newly loaded playlist to the service, keeping the current track
    // and playback state when it is the same playlist.
    private void setPlaylistLink(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            // Without a service playlist, the new list is handed over as it is, with no index or
            // state copied.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the playlists are compared.
                Playlist.prepare();
                // When the service already holds a list equal to the local one, the index search
                // is skipped and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that does not match the new one belongs elsewhere and is
                    // left untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if the new list has the same item
                    // at that index. Otherwise the service's current item is looked up by item,
                    // then by URI. Example: service at index 3 on item X, new list has X at 5, so
                    // indexOf gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is set only if it is valid, so -1 from a failed search leaves the
                    // new list's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list show the same playing or paused state as the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            // This hands over the new list and, when it is not already the same object, replaces
            // the service's old one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as context and as both listeners;
     * later calls only swap the playlist. It then restores the scroll and may autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81559));
        } else {
            adapter.setPlaylist(playlist);
        }

        // Update scroll position.
        restoreListPosition();

        // If we have autoplay info, autoplay the selected track.
        // Otherwise if we should autoplay the first track, do it now.
        if (playlist != null && audioService != null) {
            // Playback starts only if the service is stopped, or is paused and holds a
            // different playlist. This avoids restarting a track the service is already playing
            // from this playlist. autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                // Same rule as the service connection: play only if the service is stopped, or is
                // paused on a different playlist.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not allowed.
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, the flag is already false and the method ends.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Stores the request, then asks for storage permission, with a rationale dialog first when
     * Android suggests one. When the permission is already held, the sound is set now and the
     * request is cleared.
     */
    private void requestStoragePermission(int code, int position) {
        permissionRequestCode = code;
        permissionTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // Requests with the stored code, which
                                    // onRequestPermissionsResult maps back to the kind of sound.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User pressed OK, so request the permission.
                                        ActivityCompat.requestPermissions(Radio81559.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel the permission request.
                                        // Clear the permission request state.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel the permission request.
                                // Clear the permission request state.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // Direct request; the answer comes back in onRequestPermissionsResult with this
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Permission already granted, so set the sound now.
            switch (code) {
                // Permission already held, so each code maps straight to its RingtoneManager type.
                case PERMISSION_REQUEST_CODE_RINGTONE_SET:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;

                case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND_SET:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

                case PERMISSION_REQUEST_CODE_ALARM_SOUND_SET:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;

                default:
                break;
            }
            // Done at once, so the pending request is cleared.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Stores the request and explains why write-settings access is needed. OK opens the system
     * screen, and cancel clears the request.
     */
    private void requestWriteSettingsPermission(int code, int position) {
        permissionRequestCode = code;
        permissionTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app.
                                intent.setData(Uri.parse("package:com.melvilia.dupahit"));
                                // The outcome is only known on return, in onActivityResult.
                                startActivityForResult(intent, REQUEST_CODE_APP_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel the permission request.
                                // Clear the permission request state.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the permission request.
                        // Clear the permission request state.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    // Result of the MANAGE_WRITE_SETTINGS request.
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // On return from the settings screen, access now granted continues to the storage step
        // with the saved request; refusal clears it.
        if (requestCode == REQUEST_CODE_APP_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must still be set, or there is nothing to continue.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    // Now we can go on to the storage permission.
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        // Every result, including this one, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog calls cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Write-settings access is checked at runtime from API 23; before that it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means the device has no
     * phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row with an item, not a live
     * stream, and telephony for ringtones. Each failure shows its own toast; on success,
     * SetRingtoneService receives the item, folder and type.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // Invalid positions give a null item and the could-not-get-item toast.
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are still allowed without telephony; only
                // ringtones are refused.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service does the work and reports back through the broadcasts
                // SetRingtoneReceiver listens for.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

            case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

            // Any other type throws; every caller passes one of the three handled types.
            default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity's
     * private preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.melvilia.dupahit.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Marks that an instance is being retained; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // UI-related code for the options menu.
    // Without a menu item yet, remember to start once the menu is created.
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the animation; refreshAnimating is
        // cleared because nothing is left pending.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending flag, so a later
     * onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Builds the share line for an item. Example: title "Song", album "A", year "1999" gives "Song
     * (A, 1999)", a web link appends its URI, and the result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            // Without a title, the non-empty URI is used alone.
            if (title != null && title.length() > 0) {
                s = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Extra parts go in parentheses, separated by commas, in the order album, artist,
                // year, skipping empty ones.
                if (showAlbum || showArtist || showYear) {
                    s += " (";
                    if (showAlbum) {
                        s += album;
                        if (showArtist) {
                            s += ", " + artist;
                        }
                        if (showYear) {
                            s += ", " + year;
                        }
                    } else if (showArtist) {
                        s += artist;
                        if (showYear) {
                            s += ", " + year;
                        }
                    } else if (showYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (item.isWebLink()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                // A null item or one without title and URI yields listening_to wrapping an empty
                // string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        String string = getString(R.string.listening_to, s);
        return string;
    }

    void showTrackInfo(final AudioItem item, final StationInfo info) {
        // This task is done.
        infoTask = null;
        // The lookup is marked finished at once; the UI work is posted to the handler.
        pendingItem = null;
        if (handler != null) {
            // Removes the progress dialog, fills the trackInfo fields and opens the info dialog.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // Lines are separated with the platform line separator.
                    String property = System.getProperty("line.separator");
                    String p2 = property;

                    // Station details are shown only for info that is non-null and not the
                    // StationInfo.empty() instance; the comparison is by reference.
                    if (info != null && info != StationInfo.empty()) {
                        // Format the fields of info we want to show so we can be fancy
                        // instead of just dumping the raw values into the text views.
                        if (info.getSongTitle().length() > 0) {
                            // The current song goes under the item title after a blank line.
                            // Example: "Station", a blank line, then "Song".
                            trackInfoTitle = item.title + p2 + p2 + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; zero reads as offline.
                        String trackInfo = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackInfo += p2;
                        trackInfo += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfo += p2;
                        trackInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfo += p2;
                        trackInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfo += p2;
                        trackInfo += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = trackInfo;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Blank artist, album and year hide those sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription  = item.description;
                    // A new dialog opens at the top, not at a previous scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills the dialog from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    // True if the URL is not the one last recorded as having bad HTML.
    private boolean hasChangedHtml(String html) {
        // A null URL also returns false.
        return html != null && !html.equals(lastBadHtml);
    }

    private void applyToolbarColor(int swatchColor) {
        // -1 takes the text colour of the toolbar theme; if the theme attribute does not resolve,
        // the previous normalColor stays.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                normalColor = swatchColor;
            }
        } else {
            normalColor = swatchColor;
        }

        // Color for accented text displays, but not coloring the entire background.
        accentColor = normalColor;
        // The accent colour derives from the toolbar theme, with normalColor as the default value
        // passed in.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, and the title and time texts take
        // the same colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts the time display blinking; the BlinkTimer does the repeated toggling.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping leaves the time visible, so it is not stuck hidden mid-blink.
     */
    private void stopTitleBlink() {
        // Without a time view the timer is not stopped.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row clicks play the clicked track.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Brings the cache service's item states in line with the playlist,
    // the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity must be set before execute; the task reads its fields from the
         * background thread.
         */
        Radio81559 activity;

        /**
         * Makes one pass over the playlist and returns whether any cache entry changed. With a
         * service it also aligns the playing states; without one it only checks the downloaded
         * flags.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both network checks are read once per pass.
                boolean storageReady = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Playing states are updated only when the service holds this playlist;
                    // otherwise the empty item serves as the current item, so no entry counts as
                    // current.
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            // Only items with a cache entry have their flags checked.
                            if (activity.cacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // An entry marked downloaded loses the flag when storage is not
                                // ready or the file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in the DOWNLOADED state without the flag gets the
                                    // flag back if its file exists, or is reset to NONE otherwise.
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the item is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    // Playing or streaming entries that are not the service's
                                    // current item are marked STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. It is left unchanged
                            // while the player is neither playing nor paused.
                            if (playingThis && isCurrent) {
                                // The current item's new state is applied after the entry checks
                                // above.
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A player that is neither playing nor paused skips the
                                    // current item.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                // Each update of the current item counts as a change, so the list
                                // is redrawn after the pass.
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked, with the same
                    // rules as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A downloaded entry whose file is present is left as it is.
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    // Entries without the flag matter only if their state says
                                    // DOWNLOADED.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is boxed as the task result that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // The list is redrawn only when the pass was not cancelled and changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
