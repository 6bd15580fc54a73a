/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending intents to AudioService,
 * which is bound in onStart and unbound in onStop. AudioServiceReceiver turns the service's local
 * broadcasts into title, time, seek bar and button updates, but only while the service holds a
 * playlist matching this screen's. The playlist is built from string-array resources or, when
 * expandable, loaded, expanded and saved through Radio264209_PlaylistManager, whose results reach
 * PlaylistManagerReceiver. Since the service and the playlist can arrive in either order,
 * onServiceConnected and updateRecycler both consume the one-shot auto-play flags set in onCreate.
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
 * The activity is its own click listener for the play, pause and stop buttons (and prev, next,
 * shuffle and repeat ids in onClick), and receives row taps and row context menu requests from
 * PlaylistAdapter through the two adapter listener interfaces. Almost all state is kept in
 * instance fields that the lifecycle methods, the service connection and the broadcast receivers
 * read and write on the main thread; only CacheSyncTask reads them from a background thread.
 */
public class Radio264209 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /*************
     * Constants *
     *************/

    private static final int    REQUEST_WRITE_SETTINGS     = 50;
    /**
     * Dialog ids for the managed-dialog calls: showDialog picks one, onCreateDialog builds the
     * dialog for it once, and onPrepareDialog refills it before every show.
     */
    private static final int    TRACK_INFO_DIALOG          = 2;
    /**
     * Showing this id starts the lookup in onPrepareDialog for whatever pendingInfoItem holds, so
     * pendingInfoItem must be set before showDialog is called with it.
     */
    private static final int    TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Written into audioService.playerType and into PLAYER_TYPE intent extras to tag requests as
     * coming from this screen; it is used only as a player type, never passed to showDialog.
     */
    private static final int    ACTIVITY_PLAYER            = 3;
    /**
     * Maximum playlist age in milliseconds handed to loadPlaylistIfStale: 24 × 60 × 60 × 1000 =
     * 86,400,000, so a saved playlist older than a day is reloaded.
     */
    private static final long   ONE_DAY                    = 86400000L;
    /**
     * One file name shared by the load, save and expand requests and by the load intent built for
     * play-when-cached, so all of them read and write the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME          = "Radio264209_playlist.json";

    /*********************
     * ActivityHelper ID *
     *********************/

    // Used to check whether the parent activity is reachable.
    private static AndromoActivity.ActivityHelper ms_parentChecker = new AndromoActivity.ActivityHelper();

    /********************
     * Static variables *
     ********************/

    private static boolean ms_firstRun = true;
    /**
     * Background colour of the controls area, taken from the toolbar swatch in
     * onToolbarSwatchReady; stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    /*******************
     * Dialog Handling *
     *******************/

    // For loading track info
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the text shown by TRACK_INFO_DIALOG; showTrackInfo fills them and
     * onSaveInstanceState/onCreate carry them across recreation. An empty or null value hides that
     * section of the dialog in onPrepareDialog.
     */
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;
    int     trackInfoScrollY;

    /**
     * The running lookup for the info dialog; cancelled when the progress dialog is cancelled and
     * in onDestroy, and set back to null by showTrackInfo once a result is shown.
     */
    TrackInfoTask         infoTask;
    /**
     * Item whose info is being fetched. It is saved under "GettingTrackInfo", and a non-null value
     * after recreation makes onCreate treat the info dialog as showing, which sets the playlist
     * load interval to 0.
     */
    AudioItem             pendingInfoItem;
    /**
     * Compared by isNewHtml against a live stream's uri; when they are equal the metadata fetch is
     * skipped and empty station info is shown instead. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String       lastBadHtml;
    /**
     * Root view of the info dialog, created in onCreateDialog and reused by onPrepareDialog to
     * fill the fields and by onSaveInstanceState to read the scroll offset.
     */
    private View          trackInfoView;

    /******************
     * Instance State *
     ******************/

    private LocalBroadcastManager broadcastManager;

    /**
     * True when the track resources must be expanded by the playlist manager rather than read
     * directly; it enables the refresh action, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once both the playlist and the service are present; set in
     * onCreate for a fresh start that did not come from a notification, and cleared by whichever
     * of onServiceConnected or updateRecycler acts on it first.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true when the activity is retained across a configuration change and reset in onPause.
     */
    private boolean configChanging;
    /**
     * pendingRequestType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex remember a
     * sound request while a permission dialog or the settings screen is open; -1 in either means
     * nothing is pending. They are cleared after every permission result and on any refusal or
     * cancel.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over autoPlayOnStart and is reset to -1 after one attempt, whether or not
     * playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    /**
     * Index passed to StationNames.getName for the fallback share text; looked up once in onCreate
     * while it is still -1.
     */
    int defaultAccent = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu entry, or null when the menu has not been created yet or the entry was
     * removed because needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can expand the action view once the menu is built; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list. It may be replaced by the service's own instance
     * (onServiceConnected) or by the manager's current playlist (PlaylistManagerReceiver), and it
     * stays null until one of the load paths supplies it.
     */
    private Playlist playlist;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType       = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast                 = null;
    /**
     * Last text written to the title, kept even when the view is missing so it can be saved and
     * compared with the no_track string by the receiver.
     */
    private String statusText;

    /**************************
     * Initialization Control *
     **************************/

    private boolean serviceBound     = false;
    /**
     * Guards against a second bindService while a bind is still in flight: onStart and playTrackAt
     * set it before binding, and onStop clears it after unbinding so the next onStart binds again.
     */
    private boolean bindingStarted   = false;
    /**
     * Menu feature switches: they decide which context menu entries onCreateItemContextMenu adds
     * and whether onContextItemSelected acts on the matching group. With these initial values only
     * share appears, plus track info.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /*******************************
     * Audio Playback Management *
     *******************************/

    private AudioService         audioService;
    /**
     * Connects this screen to AudioService. On connect it refreshes the now-playing UI, reconciles
     * the service's playlist with this one and runs any pending auto-play; on disconnect it only
     * clears serviceBound.
     */
    private ServiceConnection    playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from a reference held by the binder; the later null checks cover
            // the case where that reference yields null.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            // If the service is paused on this playlist, the time text starts blinking at once
            // instead of waiting for the next STATE_CHANGED broadcast.
            if ((audioService != null) && (isPlaylistPlaying()) &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Playlist handoff: a service with no list receives this one; a service whose list
            // matches this one keeps its own instance and this screen adopts it, so both share one
            // current index and state. Otherwise the service keeps its different list and this
            // screen's list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist   serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = ACTIVITY_PLAYER;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = ACTIVITY_PLAYER;
                    audioService.setAutoStart(false);

                    // Give the adapter the service's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Starts playback only when the service is stopped, or paused on a different
                // playlist. For example, a service paused on this same playlist gives false, so
                // returning to the screen does not restart the paused track.
                boolean startPlayback = (audioService.isStopped() ||
                                         ((audioService.isPaused()) &&
                                          (!playlist.matches(audioService.getPlaylist()))));
                // autoPlayTrack wins over autoPlayOnStart; both flags are cleared after one
                // attempt, so auto-play is tried at most once per creation even when startPlayback
                // is false.
                if (autoPlayTrack >= 0) {
                    if (startPlayback) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (startPlayback) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Does nothing unless the service holds this screen's playlist. The title is rewritten only
     * when trackTitleView is null, which after onStop or playTrackAt forces a fresh read of the
     * now-playing text. A position of -1 shows "0:00", and while playing the progress updater is
     * scheduled one second later.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && (isPlaylistPlaying()) ) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String posText = (position != -1) ?
                                              TimeFormatter.format(position) :
                                              "0:00";
                setCurrentTimeText(posText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates statusText before touching the view, so the text is still saved when the layout has
     * no title view; the view is looked up lazily and cached.
     */
    private void setTrackTitle(String val) {
        statusText = val;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(val);
        }
    }

    private void setCurrentTimeText(String val) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(val);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when the service is playing and
     * its playlist matches this one, so playback of another list leaves the play button visible
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the service's local broadcasts; every action is ignored while the service's playlist
     * is not this screen's, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
                intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException for a missing STATE extra.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        // The blinker may have left the time INVISIBLE mid-blink, so stopping it
                        // is paired with forcing the view back to VISIBLE.
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up lazily because onStop clears the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Blanks the title when playback stops unless it already shows the
                        // no_track text, which stays visible.
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing starts the blink; the Playing, Stopped and Preparing cases stop
                        // it again.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // A new track is being prepared: take its title from the service, show pause
                    // at once, and reset the seek bar and time to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Force the list to update
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the same SEEK_POSITION extra (0 when absent); the seek bar
                // moves only when it has already been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String posText = TimeFormatter.format(position);
                    setCurrentTimeText(posText);
                }
                else {
                    int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    String posText = TimeFormatter.format(position);
                    setCurrentTimeText(posText);
                }
            }
            else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to no_track; otherwise, when the service is
                // stopped, the title is blanked the same way the Stopped case does, unless it
                // currently reads no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                         (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action)) {
                // no-op
            }
            else if ("com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a broadcast without the extra
                // changes nothing.
                String msg = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }


    /*****************************************
     * Audio Ringtone Management *
     *****************************************/

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives SetRingtoneService results; registered in onStart and unregistered in onStop, like
     * the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //no-op
            }
            else if ("com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action)) {
                //no-op
            }
        }
    }

    /**********************************
     * Audio Cache Management *
     **********************************/

    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask     cacheTask;
    private boolean           cacheBound;
    /**
     * Cleared together with cacheBound when the cache service disconnects.
     */
    private CacheBinding      pendingCacheRequest;
    /**
     * On each connection the cache service is switched to "audio_cache.dat" and then told to merge
     * and delete "Radio264209_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio264209_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /***************************
     * Audio Playback Controls *
     ***************************/


    private ImageButton playButton;
    /**
     * Views are cached after the first lookup; onStop clears trackTitleView and the seek bar so
     * they are fetched again and the title is rewritten on the next update.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Initial tint values; applyToolbarColors overwrites both from the theme or toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /*********************************
     * Seek bar and Blinker Handling *
     *********************************/

    private SeekBar seekBar;

    /**
     * Toggled on each blinker tick; the current value picks the visibility for that tick, so the
     * text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on that thread's looper, the main thread
     * for an activity; it defers dialog work out of the calling method.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and time text from the service position and reposts itself every 1000
     * ms only while the service reports playing, so the loop ends by itself after pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time text between visible and invisible, giving a blink while paused;
     * callers that stop it also set the text VISIBLE so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**************************
     * AndromoActivity Methods *
     **************************/

    @Override
    public String []
    getParentClassNamesArray()
    {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /********************
     * Activity Methods *
     ********************/

    @Override
    protected boolean
    isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean
    getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean
    isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean
    isParentReachable()
    {
        // The helper is static, so one checker serves every instance of this activity.
        return ms_parentChecker.isReachable(this, "material");
    }

    @Override
    protected String
    getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String
    getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264209_activity_title);
    }

    private static String
    getEventName()
    {
        // Lowercases "Radio", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void
    setContentView()
    {
        // audio_main must contain the music_controls stub and the recycler view that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    // Set up resources for activity
    @Override
    public void
    onCreate(Bundle savedInstanceState)
    {
        // This local shadows the field and only decides the playlist load interval below; the
        // field itself is set from the saved state.
        boolean showingTrackInfo = false;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264209_activity_title);

        // The stub is replaced by the radio_controls layout; -1 is View.NO_ID, so the inflated
        // root keeps whatever id radio_controls gives it, and a failed inflate hides the stub.
        ViewStub   stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // 2A. Add handler to play button so we can handle click by ourselves.
        if (playButton == null) {
            // Each button is looked up only if not cached yet and may be missing from the layout,
            // hence the null checks before attaching this activity as listener.
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // 2B. Add handler to pause button so we can handle click by ourselves.
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // 2C. Add handler to stop button so we can handle click by ourselves.
        if (stopButton == null) {
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // 9. Initialize RecyclerView as a single list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not change with its contents, letting RecyclerView skip full
        // re-layouts when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // 10. Restore instance state
        if (defaultAccent == -1) {
            // -1 marks "not yet chosen", so the default index is looked up only once.
            defaultAccent = StationNames.getDefaultIndex(this);
        }

        Intent   intent = getIntent();
        // Restores the state written by onSaveInstanceState, using the same keys; a pending info
        // item counts as a showing dialog for the interval choice below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable(
                                   "GettingTrackInfo");
            if (pendingInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

            String text = savedInstanceState.getString("StatusText");
            statusText = text;
            if (text != null) {
                setTrackTitle(text);
            }

            // Restores the refresh progress flags and expandability, so a recreated activity whose
            // manager is busy can skip recomputing them.
            startProgressWhenReady = savedInstanceState.getBoolean(
                                              "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                                             "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                                             "PlaylistIsExpandable");
        }

        // A notification launch or a recreation never auto-plays track 0; only a fresh, ordinary
        // launch sets autoPlayOnStart.
        boolean isFromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // 12. Set flag indicating we may want to auto-play the first track
        autoPlayOnStart = ((savedInstanceState == null) &&
                           (!isFromNotification));

        // 11. Load the playlist, if possible.  We only do this here if the
        //     PlaylistManager is not currently loading or expanding it.
        //     Otherwise, when the load is complete, a PLAYLIST_LOADED
        //     broadcast will be received in PlaylistManagerReceiver.
        if (!Radio264209_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist is only built or requested here when the manager is not already loading
            // or expanding; otherwise its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies
            // it later.
            playlistExpandable =
                Playlist.isExpandable(this,
                                             R.array.Radio264209_track_types,
                                             R.array.Radio264209_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A pending or showing info dialog forces a reload (interval 0); otherwise a saved
                // playlist up to one day old is reused. For example, recreation with
                // pendingInfoItem set gives 0, a plain launch gives 86,400,000.
                long interval = ((showingTrackInfo || (pendingInfoItem != null))) ?
                                    0  : ONE_DAY;
                loadPlaylistIfStale(interval);
            }
            else {
                // A non-expandable list is built synchronously from four parallel string arrays,
                // with repeat off and the current shuffle order.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio264209/radio_playlist_44";

                Playlist.PlaylistBuilder filled = builder.fromResources(this,
                                              R.array.Radio264209_track_files,
                                              R.array.Radio264209_track_titles,
                                              R.array.Radio264209_track_descriptions,
                                              R.array.Radio264209_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistOrder();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                // Usually the service is not connected yet at this point, so any auto-play is left
                // to onServiceConnected; updateRecycler only plays when the service is already
                // bound.
                updateRecycler();
            }
        }
        else {
            // While the manager is busy, expandability is computed only on a fresh start, since a
            // restored instance already has it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                                                 R.array.Radio264209_track_types,
                                                 R.array.Radio264209_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress when expansion is still running from an earlier instance.
            if (Radio264209_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the rotation of the display
        Display    display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Saved only when a default display exists; otherwise it stays -1.
            displayRotation = display.getRotation();
        }

        // -1 asks for the theme's default text colour.
        applyToolbarColors(-1);
    }

    // Perform cleanup before activity destruction
    @Override
    public void
    onDestroy()
    {
        // Stops any info lookup so its result is not delivered to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the list position and playlist state on every pause so updateRecycler can scroll
        // back to it.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on every start because the preference may change while the screen is stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if (!serviceBound && !bindingStarted) {
            // bindingStarted is set before bindService so a repeated onStart before the connection
            // arrives does not bind twice. BIND_AUTO_CREATE creates the service if it is not
            // running.
            bindingStarted = true;

            Intent startIntent  = new Intent("com.melvilia.dupahit.audio.action.START",
                                              null, this, AudioService.class);
            startIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE",
                                 ACTIVITY_PLAYER);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so registrations never stack.
        if (audioServiceReceiver == null) {
            IntentFilter   filter = new IntentFilter(
                                                "com.melvilia.dupahit.broadcast.STATE_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                                                "com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Registered for every manager result: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvilia.dupahit.Radio264209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvilia.dupahit.Radio264209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvilia.dupahit.Radio264209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvilia.dupahit.Radio264209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvilia.dupahit.Radio264209.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update play button states
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: a manager status of EXPANDED starts a new expansion,
        // SAVED reloads the file if it is older than a day, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264209_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(ONE_DAY);
            }
        }
    }

    // Save the playlist, unbind from the AudioService and unregister the receivers
    @Override
    public void onStop() {
        super.onStop();

        // Skips saving while the manager is already saving or expanding; expansion itself is
        // requested with SAVE_AFTER_EXPANDING.
        if (playlistExpandable) {
            if (!Radio264209_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A running cache sync is cancelled so it stops before the next track in its loop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only after a completed connection, then resets both flags so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        // Receivers are unregistered while stopped, so broadcasts sent while the screen is hidden
        // are not delivered here; onStart calls updateNowPlayingUi to catch up.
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

        // Clearing these forces fresh lookups, and a null trackTitleView makes updateNowPlayingUi
        // rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress; onCreate or a later expansion shows it again if needed.
        hideRefreshButton();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View   scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void
    onRestoreInstanceState(Bundle    savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour: the controls background is left alone, but the text colour is
        // still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void
    onUserLeaveHint()
    {
    }

    /******************
     * Toolbar Colors *
     ******************/

    private void applyToolbarColors(int textColor) {
        // A textColor of -1 takes the default text colour of the toolbar theme; if that theme
        // attribute resolves to 0, primaryColor keeps its previous value.
        if (textColor == -1) {
            // Get the defaults first
            int       theme            = ThemeUtils.resolveThemeAttr(this,
                                                      R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = textColor;
        }
        // secondaryColor starts as primaryColor and is replaced by the theme's accent only when
        // the toolbar theme resolves.
        secondaryColor = primaryColor;

        int       theme            = ThemeUtils.resolveThemeAttr(this,
                                                  R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor      = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme),
                                                               primaryColor);
        }

        ImageView   imageView;
        TextView    textView;

        // SRC_IN keeps only the icon's shape and paints it in primaryColor, so play, pause and
        // stop match the title and time text colour.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
        }
    }

    /********************
     * Option Menu Code *
     ********************/

    // Set up the option menu
    @Override
    public boolean
    onCreateOptionsMenu(
        Menu       menu    // IN/OUT: options menu
    )
    {
        // Share is pinned to the toolbar when enabled and removed otherwise; refresh is kept only
        // when needRefreshAction is set.
        MenuInflater   inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem   item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.melvilia.dupahit.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed is shown now that refreshMenuItem can
            // be expanded.
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Prepare the menu options for display
    @Override
    public boolean
    onPrepareOptionsMenu(Menu    menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    // Handle option menu choice
    @Override
    public boolean
    onOptionsItemSelected(
        MenuItem   item        // IN: user's menu choice
    )
    {
        // Items not marked handled here, including both shuffle entries, also go to the parent's
        // handler.
        boolean    wasHandled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expansion so updateRecycler can restore it
                // when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                wasHandled = true;
                break;

            case R.id.goto_current_track:
                // This entry always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track,
                                             Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;

            // The stop request goes through startService with the service's own stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                                       null, this, audioService.getClass());
                    startService(intent);
                }
                wasHandled = true;
                break;

            case R.id.share:
                // Share text comes from the service's current track when it has one, else from
                // this playlist's current item, else the station name. For a title "Song" on a web
                // link item, the text is listening_to formatted with "Song", a space, then the
                // item's uri.
                String text = "";
                if ((audioService != null) &&
                    (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if ((title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isWebLink())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text = text + item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text =
                        getString(R.string.listening_to,
                                  StationNames.getName(this, defaultAccent));
                }
                Intent    intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                wasHandled = true;
                break;

            // Repeat entries only count as handled when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                break;
        }

        if (!wasHandled) {
            wasHandled = super.onOptionsItemSelected(item);
        }

        return wasHandled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's view is inflated once per dialog; OK and cancel both clear
        // showingTrackInfo so a later recreation does not reopen it.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog builds a fresh one; nothing happens when no task is running.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show, so the cached dialog is refilled from the trackInfo fields each
        // time. Each of the artist, album, year, status and description sections shows its
        // heading, divider and text only for non-empty text and hides all three as GONE otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView title = (TextView)trackInfoView.findViewById(com.melvilia.dupahit.R.id.title_text);
                    if (title != null) {
                        // A missing or empty title shows track_has_no_title instead.
                        String text = trackInfoTitle;
                        if ((text == null) || (text.length() == 0)) {
                            text = getString(R.string.track_has_no_title);
                        }
                        title.setText(text);
                    }

                    View heading = trackInfoView.findViewById(com.melvilia.dupahit.R.id.artist_heading);
                    View line = trackInfoView.findViewById(com.melvilia.dupahit.R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(com.melvilia.dupahit.R.id.artist_text);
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
                    }
                    else {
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

                    heading = trackInfoView.findViewById(com.melvilia.dupahit.R.id.album_heading);
                    line = trackInfoView.findViewById(com.melvilia.dupahit.R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(com.melvilia.dupahit.R.id.album_text);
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
                    }
                    else {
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

                    heading = trackInfoView.findViewById(com.melvilia.dupahit.R.id.year_heading);
                    line = trackInfoView.findViewById(com.melvilia.dupahit.R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(com.melvilia.dupahit.R.id.year_text);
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
                    }
                    else {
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

                    heading = trackInfoView.findViewById(com.melvilia.dupahit.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.melvilia.dupahit.R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(com.melvilia.dupahit.R.id.shoutcast_text);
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
                    }
                    else {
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

                    heading = trackInfoView.findViewById(com.melvilia.dupahit.R.id.description_heading);
                    line = trackInfoView.findViewById(com.melvilia.dupahit.R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(com.melvilia.dupahit.R.id.description_text);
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

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout has no content height to move into.
                            final ScrollView   scrollView = (ScrollView)
                                                trackInfoView.findViewById(com.melvilia.dupahit.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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

            case TRACK_INFO_PROGRESS_DIALOG:
                // Picks the lookup for the pending item: live streams fetch station metadata
                // unless their uri equals lastBadHtml, bundled assets read the asset file, and
                // other items read the stream. Each result arrives through a callback holding the
                // item.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            // The callback object is built with this activity and the item, and
                            // the task is started with the item's uri as its only argument.
                            StreamMetadataTask metadataTask = new StreamMetadataTask(new Radio264209$15(this, item));
                            infoTask = metadataTask;
                            metadataTask.execute(new String[] { item.uri });
                        }
                        else {
                            // A stream already recorded in lastBadHtml is not fetched again; the
                            // dialog opens with empty station info.
                            showTrackInfo(item, StationInfo.empty());
                        }
                        break;
                    }
                    pendingInfoItem = item;
                    TrackInfoListener callback = new Radio264209$16(this, item);

                    // Asset paths are relative to the playlist folder when one is set: folder
                    // "music" and uri "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String   filename = item.uri;
                            String   prefix = (playlist != null) ? playlist.folder : null;
                            if ((prefix != null) && (!"".equals(prefix))) {
                                filename = prefix + "/" + filename;
                            }

                            AssetFileDescriptor  fd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e) {
                            // A missing asset clears the lookup state and posts a follow-up
                            // through the handler instead of reporting from inside
                            // onPrepareDialog.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                Runnable  runnable = new Radio264209$17(this, item);

                                handler.post(runnable);
                            }
                        }
                    }
                    else {
                        // Non-asset items are read from their uri in the background task.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
                else {
                    // Nothing to look up, for example when the dialog is recreated without a saved
                    // item. The progress dialog is removed, and the failure toasted, on a later
                    // message rather than from inside its own prepare call.
                    if (handler != null) {
                        Runnable  runnable = new Radio264209$18(this);
                        handler.post(runnable);
                    }
                }
                break;
        }
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler so it runs later
     * on the handler's thread rather than inside the caller.
     */
    void showTrackInfo(final AudioItem    item,
                               final StationInfo   info)
    {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            Runnable  runnable = new Runnable() {
                @Override
                public void
                run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    // Without station info the dialog shows only the item title and an empty
                    // status section.
                    if ((info == null) || (info == StationInfo.empty())) {
                        trackInfoTitle   = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String       lineSep = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after two line
                        // separators: item "Station A" and song "Tune" give "Station A", a blank
                        // line, then "Tune".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                              item.title + lineSep + lineSep + info.getSongTitle() :
                                              item.title;
                        // Any non-zero status is shown as online.
                        String text = (info.status != 0) ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline);
                        // The status block is the online/offline word followed by current, peak
                        // and maximum listener counts and the bitrate, one per line.
                        text += (lineSep + getString(R.string.metadata_current_listeners,
                                                     info.currentListeners, info.uniqueListeners) + lineSep +
                               getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                               getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                               getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = text;
                    }

                    // Artist, album and year are blanked so their sections are hidden; the scroll
                    // offset is reset to 0 for the newly opened dialog.
                    trackInfoArtist      = "";
                    trackInfoAlbum       = "";
                    trackInfoYear        = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY     = 0;
                    showingTrackInfo     = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    private boolean
    isNewHtml(
        String    doc
    )
    {
        // A null uri counts as not new, as does one equal to lastBadHtml.
        return ((doc != null) && (!doc.equals(lastBadHtml)));
    }

    private void
    showRefreshButton()
    {
        boolean startWhenReady = true;
        // With the menu built, the progress view is expanded now; otherwise startProgressWhenReady
        // defers it to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void
    hideRefreshButton()
    {
        // Also clears the deferred request so a later menu creation does not show progress.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /*******************************
     * Ad Loading Support Methods *
     *******************************/

    // Load the content ad once delayed ad loading happens
    @Override
    public void
    onDelayedAdLoad()
    {
        // The banner is loaded again into the same container once delayed ad loading happens.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**********************
     * AudioList Methods *
     **********************/

    // Respond to single click on a track item by starting that item, if possible
    @Override
    public void
    onItemClick(
            int    pos        // IN: index of clicked item in list
    )
    {
        // Ignore invalid positions
        if (pos < 0) {
            // Negative positions do not correspond to a row and are ignored.
            return;
        }
        playTrackAt(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Set up a context menu for the item that was clicked.
    @Override
    public void
    onCreateItemContextMenu(
        ContextMenu        menu,       // IN/OUT: context menu parameters
        int                pos         // IN: index of clicked item in list
    )
    {
        // Don't set up a context menu if this doesn't represent a valid track item
        if ((playlist != null) && (playlist.isValidIndex(pos))) {
            // The group id of each entry tells onContextItemSelected which action it is, and the
            // item id carries the list position. A position without an item gets the generic
            // header and no track info entry, but the other entries are still added.
            AudioItem      item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                                  pos,      // Use list position as context data
                                  0,
                                  R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony; notification and alarm entries depend
            // only on their flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1,
                                 pos,       // Use list position as context data
                                 0,
                                 R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2,
                                 pos,       // Use list position as context data
                                 0,
                                 R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3,
                                 pos,       // Use list position as context data
                                 0,
                                 R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4,
                         pos,       // Use list position as context data
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    // Respond to user's selection of an item from the context menu
    @Override
    public boolean
    onContextItemSelected(
        MenuItem    item        // IN: user's choice of menu item
    )
    {
        // The item id is the list position stored when the menu was built; -1 or an unknown group
        // goes to the parent.
        int       list_pos = item.getItemId();

        if (list_pos != -1) {
            switch (item.getGroupId()) {
                // Track info stores the item first because onPrepareDialog reads pendingInfoItem
                // to start the lookup.
                case 6:     // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(list_pos);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(list_pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Play when cached: only downloadable, non-live items. A pending play intent is
                // handed to the cache so playback starts once the download finishes, either
                // through the bound cache service or through a DOWNLOAD request when it is not
                // bound.
                case 11:    // Play when cached
                    if (playlist != null) {
                        AudioItem   audioItem = playlist.getItem(list_pos);
                        if ((audioItem != null) &&
                            (audioItem.isDownloadable()) &&
                            (!audioItem.type.isLiveStream())) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the play and load intents stay distinct.
                            int requestCode = RequestCodes.next();
                            Playlist   playList = playlist;
                            String     title = audioItem.title;
                            Intent     playIntent = new Intent(
                                                              "com.melvilia.dupahit.audio.action.PLAY",
                                                              null, this, AudioService.class);
                            playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", list_pos);
                            playIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE",
                                                ACTIVITY_PLAYER);

                            if (playList != null) {
                                playIntent.putExtra(
                                    "com.melvilia.dupahit.extra.PLAYLIST_ID", playList.id);
                            }

                            playIntent.putExtra(
                                "com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264209_PlaylistManager.getActionPrefix());

                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.melvilia.dupahit.extra.TITLE", title);
                            }

                            // The pending load intent lets the play request reload the saved
                            // playlist file before starting the track.
                            Intent     loadIntent =
                                                       Radio264209_PlaylistManager.createLoadIntent(
                                                                                             this, PLAYLIST_FILENAME);
                            playIntent.putExtra(
                                "com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                                                                  RequestCodes.next(),
                                                                                  loadIntent, 0));

                            // A null PendingIntent means playback cannot be scheduled, which is
                            // reported with a toast.
                            PendingIntent playPendingIntent = PendingIntent.getService(
                                                                           this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri, false,
                                                                                true, playPendingIntent);
                                }
                                else {
                                    Intent   intent = new Intent(
                                            "com.melvilia.dupahit.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.melvilia.dupahit.extra.FROM_URI",
                                                                audioItem.uri);
                                    intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.melvilia.dupahit.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download to cache, with no autoplay, through the bound cache service or through
                // a DOWNLOAD request when it is not bound.
                case 12:    // Download to cache
                    if (playlist != null) {
                        AudioItem   audioItem = playlist.getItem(list_pos);
                        if ((audioItem != null) &&
                            (audioItem.isDownloadable()) &&
                            (!audioItem.type.isLiveStream())) {
                            if (audioCacheService == null) {
                                Intent updateIntent = new Intent(
                                    "com.melvilia.dupahit.AudioCache.action.DOWNLOAD",
                                              null, getApplicationContext(), AudioCacheService.class);
                                updateIntent.putExtra(
                                    "com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                                updateIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY",
                                                              false);
                                startService(updateIntent);
                            }
                            else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancel needs the bound cache service; otherwise nothing happens.
                case 13:    // Cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem   audioItem = playlist.getItem(list_pos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                case 16:    // Pause
                    if ((audioService != null) && (playlist != null) &&
                        (playlist.matches(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(list_pos))) {
                        audioService.playerType = ACTIVITY_PLAYER;
                        audioService.setAutoStart(false);
                        Intent   intent = new Intent(audioService.getPauseAction(),
                                                         null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:    // Stop
                    if ((audioService != null) && (playlist != null) &&
                        (playlist.matches(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(list_pos))) {
                        audioService.playerType = ACTIVITY_PLAYER;
                        audioService.setAutoStart(false);
                        Intent   intent = new Intent(audioService.getStopAction(),
                                                         null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Reset stops playback when the row is the current track of the service's
                // playlist, then sets its saved progress to 0; the list redraws only when
                // something was changed.
                case 18:    // Reset item
                    if ((audioService != null) && (playlist != null)) {
                        boolean   playlistUpdated = false;
                        if ((playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(list_pos))) {
                            audioService.playerType = ACTIVITY_PLAYER;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(list_pos), 0);
                            }
                            playlistUpdated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(list_pos), 0);
                            playlistUpdated = true;
                        }
                        if (playlistUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deleting a cached file works through the bound cache service or, when not bound,
                // a DELETE request to it.
                case 19:    // Delete cached file
                    if (playlist != null) {
                        AudioItem   audioItem = playlist.getItem(list_pos);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent   intent = new Intent(
                                    "com.melvilia.dupahit.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvilia.dupahit.extra.FROM_URI",
                                                                audioItem.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Per-row share uses the row's item; a missing item or playlist is reported with a
                // toast and nothing is shared.
                case 4:     // Share
                    if (shareMenuEnabled) {
                        Intent   intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(list_pos);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text =
                                        getString(R.string.listening_to,
                                                  StationNames.getName(this, defaultAccent));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Setting a sound needs write-settings access first; when it is missing the user
                // is sent to the system screen and onActivityResult continues the request.
                case 1:     // Set as ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, list_pos);
                        }
                        else {
                            requestWriteSettingsPermission(1, list_pos);
                        }
                    }
                    break;

                case 2:     // Set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, list_pos);
                        }
                        else {
                            requestWriteSettingsPermission(2, list_pos);
                        }
                    }
                    break;

                case 3:     // Set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, list_pos);
                        }
                        else {
                            requestWriteSettingsPermission(3, list_pos);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every matched group reports the selection as handled, even when its preconditions
            // failed and nothing was done.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void
    onActivityResult(
        final int          requestCode,        // IN: code from startActivityForResult
        final int          resultCode,         // IN: status from called activity
        final Intent       data                // IN: data from called activity
    )
    {
        // Back from the system write-settings screen: the access is checked again, and if granted
        // the saved request continues to the storage permission step; otherwise the pending
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void
    onRequestPermissionsResult(
        final int          requestCode,        // IN: Request ID, from request call
        final String []    permissions,        // IN: Permissions requested
        final int []       grantResults        // IN: User responses, same order as permissions
    )
    {
        // The request code is the sound type, because setRingtoneWithPermission passes reqType as
        // the code, so codes 1 to 3 map to ringtone, notification and alarm. Only the first result
        // is checked since a single permission is requested.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after any result, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the order to this playlist and to the service's playlist, then persists it under
     * "PLAYLIST_MODE" with a synchronous commit. Menu callers pass null, so no toast is shown for
     * them.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = order;
        }

        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor   editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Same pattern as setPlaylistOrder for repeat mode, stored under "REPEAT_MODE"; the service
     * receives it through setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor   editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    // Show a message with confirm and cancel buttons.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm,
            DialogInterface.OnCancelListener onCancel) {
        // Both buttons call onConfirm, which tells them apart by the which argument; a back press
        // or outside tap goes to onCancel.
        new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onConfirm)
                        .setNegativeButton(android.R.string.cancel, onConfirm)
                        .setOnCancelListener(onCancel)
                        .create()
                        .show();
    }

    /**
     * Records the request, then checks storage permission. When it is missing, the rationale
     * dialog is shown if the system asks for one, otherwise the permission is requested at once
     * with reqType as the request code. When granted, the sound is set immediately and the pending
     * state cleared.
     */
    private void setRingtoneWithPermission(int reqType, int listPos) {
        pendingRequestType = reqType;
        pendingTrackIndex = listPos;

        if (ContextCompat.checkSelfPermission(this,
                                      Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                                         PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide a simple explanation.
                DialogInterface.OnClickListener onConfirm =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void
                    onClick(DialogInterface    dialog,
                            int                which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String []  permissions = {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                    };
                                ActivityCompat.requestPermissions(Radio264209.this, permissions,
                                                                             pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void
                    onCancel(DialogInterface   dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onConfirm, onCancel);
            }
            else {
                String []  permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions,
                                                             reqType);
            }
        }
        else {
            switch (reqType) {
                case 1:
                    setAsSound(listPos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(listPos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(listPos, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need first; confirming opens the system write-settings screen for this package
     * with REQUEST_WRITE_SETTINGS so onActivityResult picks up the result. Declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int reqType, int listPos) {
        pendingRequestType = reqType;
        pendingTrackIndex = listPos;

        // Provide a simple explanation.
        DialogInterface.OnClickListener onConfirm =
                new DialogInterface.OnClickListener() {
            @Override
            public void
            onClick(DialogInterface    dialog,
                    int                which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent     intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melvilia.dupahit"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel =
                new DialogInterface.OnCancelListener() {
            @Override
            public void
            onCancel(DialogInterface   dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                                onConfirm, onCancel);
    }

    /*********************
     * Support Functions *
     *********************/

    // Build the "listening to" text for the given track
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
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
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isWebLink() ?
                           ((title.length() > 0) ? title + " " : title) + item.uri :
                           title;
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * True when the service holds a playlist matching this one, whether or not audio is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) &&
                 (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * When no TelephonyManager is available the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager   manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) ||
               (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Setting a sound requires mounted external storage.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean
    canWriteSettings()
    {
        // Before API 23 (M) apps can write settings without asking, so only M and later call
        // Settings.System.canWrite.
        boolean    canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Saves the first fully visible row, using 0 when none is (NO_POSITION), plus the playlist's
     * player state and current index, into this activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int       firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {    // Yes, this is -1
                firstItem = 0;
            }

            SharedPreferences   prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor   editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * Scrolls back to the row saved by saveScrollPosition, or 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences   prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    private SharedPreferences
    getPlaylistPreferences()
    {
        // Shuffle and repeat modes live in a shared preferences file rather than this activity's
        // own preferences.
        return getSharedPreferences("com.melvilia.dupahit.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority: this playlist's order, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            }
            else if (audioService != null) {
                order = audioService.getShuffleMode();
            }
            else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Creates the adapter on the first call with this screen's row layout and only swaps the
     * playlist afterwards, then restores the scroll position. With the service bound, it runs the
     * same one-shot auto-play check as onServiceConnected; with no service the flags stay set for
     * the connection to use.
     */
    private void updateRecycler() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_radio264209);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean   playlistLoaded = playlist.matches(audioService.getPlaylist());
                boolean   startPlayback = (audioService.isStopped() ||
                                            ((audioService.isPaused()) && (!playlistLoaded)));

                if (startPlayback) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!autoPlayOnStart) {
                // No auto-play request: returns before autoPlayOnStart is touched.
                return;
            }
            else {
                boolean   playlistLoaded = playlist.matches(audioService.getPlaylist());
                boolean   startPlayback = (audioService.isStopped() ||
                                            ((audioService.isPaused()) && (!playlistLoaded)));
                if (startPlayback) {
                    playTrackAt(0);
                }
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Sets the current index, then plays only if the adapter has an item at that position and the
     * service is connected. The service gets this playlist and a play intent with the index;
     * nulling trackTitleView makes the next UI update reread the title.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem       item    = adapter != null ? (AudioItem)adapter.getItem(pos) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = ACTIVITY_PLAYER;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                                   null, this, audioService.getClass());
            intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", pos);
            startService(intent);

            trackTitleView = null;

            // If not bound yet, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index and item, not a live stream,
     * and, for ringtones, telephony. Each failure shows its own toast; success hands the item,
     * folder and type to SetRingtoneService.
     */
    private void setAsSound(int    listPos,
                            int    ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listPos)) {
                    item = playlist.getItem(listPos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) &&
                             (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM",
                                                    item);
                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER",
                                                    playlist.folder);
                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE",
                                                    ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                 Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void
    expandPlaylist()
    {
        // The manager receives a descriptor playlist through its static setter before the service
        // starts, together with the four resource array ids and the file name; it saves after
        // expanding and reports PLAYLIST_EXPANDED.
        Intent   intent = new Intent(
                                                   "com.melvilia.dupahit.Radio264209.PlaylistManager.action.EXPAND",
                                                   null, getApplicationContext(), Radio264209_PlaylistManager.class);
        Playlist.PlaylistBuilder
                             builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio264209/radio_playlist_44";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio264209_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
            "com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio264209_track_files);
        intent.putExtra(
            "com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio264209_track_titles);
        intent.putExtra(
            "com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio264209_track_descriptions);
        intent.putExtra(
            "com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio264209_track_types);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME",
                                             PLAYLIST_FILENAME);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshButton();
    }

    private void
    loadPlaylistIfStale(
        long                interval
    )
    {
        // Asks the manager to load the saved file if it is newer than interval milliseconds; the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
        // expansion.
        Intent   intent = new Intent(
                                              "com.melvilia.dupahit.Radio264209.PlaylistManager.action.LOAD",
                                              null, this, Radio264209_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME",
                                        PLAYLIST_FILENAME);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
        startService(intent);
    }

    @Override
    public void
    onBackPressed()
    {
        super.onBackPressed();
    }

    /**********************
     * Listener Methods *
     **********************/

    @Override
    public void
    onClick(
        View        view
    )
    {
        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist. Prev and next go to the service only while it holds this playlist; otherwise
        // the playlist moves locally and the list redraws.
        if (view == null) {
            return;
        }

        int       id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = ACTIVITY_PLAYER;

                Intent intent = new Intent(audioService.getPlayAction(),
                                                       null, this, audioService.getClass());
                int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", track);
                intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", ACTIVITY_PLAYER);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent   intent = new Intent(audioService.getPauseAction(),
                                                       null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent   intent = new Intent(audioService.getStopAction(),
                                                       null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent   intent = new Intent(audioService.getPreviousAction(),
                                                       null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent   intent = new Intent(audioService.getNextAction(),
                                                       null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                                 getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                                 getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from
            // OFF when there is no playlist.
            Playlist.RepeatMode r = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (r) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /*******************
     * Utility methods *
     *******************/

    private String getSoundTypeName(int    type) {
        // Only the three RingtoneManager types are valid; any other value throws
        // IllegalArgumentException.
        int       id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void
    showToast(
        String         message
    )
    {
        // Empty or null messages are ignored; the Toast is created once with empty text and then
        // only its text is replaced.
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

    // Hand the given playlist to the AudioService, keeping the service's current track
    private void syncServicePlaylist(Playlist list) {
        // Hands a freshly loaded list to the service while keeping the service's current track.
        // Unless the service's list already equals this playlist, a list that does not match the
        // service's is not handed over. The index is remapped when the old index is -1 or points
        // at a different item: first by item, then by uri. Service at index 2 on "b.mp3", new list
        // with "b.mp3" at 4, gives index 4.
        if ((audioService != null) && (list != null)) {
            Playlist   serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(list)) {
                        return;
                    }

                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) ||
                        (!AudioItem.areSame(list.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = list.indexOf(item);
                            if (index == -1) {
                                index = list.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }

                // The player state is copied so rows draw the service's state on the new list.
                list.playerState = audioService.getState();
            }

            audioService.setPlaylist(list);
            audioService.playerType = ACTIVITY_PLAYER;
        }
    }

    /**
     * Created and registered in onStart, unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * On LOADED or EXPANDED the manager's current playlist replaces this one with repeat OFF and
     * the current shuffle order, is synced to the service and shown. shouldPlay is computed before
     * the replacement: true when the service has no list or its list matches the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldPlay;
            Playlist.RepeatMode          repeatMode;
            Playlist.ShuffleMode         shuffleMode;
            Playlist                     list;

            final String  action = intent.getAction();

            if ("com.melvilia.dupahit.Radio264209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                shouldPlay = ((audioService != null) &&
                                  ((audioService.getPlaylist() == null) ||
                                   (audioService.getPlaylist().matches(playlist))));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistOrder();

                list = Radio264209_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateRecycler();
                    // A loaded playlist is saved straight away; after expansion the manager saves
                    // it because of SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // When shouldPlay is true the service receives the list even if
                    // syncServicePlaylist returned early.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = ACTIVITY_PLAYER;
                    }

                    updateNowPlayingUi();

                    if ((audioService != null) && (isPlaylistPlaying()) &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.melvilia.dupahit.Radio264209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.melvilia.dupahit.Radio264209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                shouldPlay = ((audioService != null) &&
                              ((audioService.getPlaylist() == null) ||
                               (audioService.getPlaylist().matches(playlist))));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistOrder();

                list = Radio264209_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateRecycler();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = ACTIVITY_PLAYER;
                    }
                }
                // Progress is hidden even when the manager had no current playlist to deliver.
                hideRefreshButton();
            }
            else if ("com.melvilia.dupahit.Radio264209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.melvilia.dupahit.Radio264209.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                                        "com.melvilia.dupahit.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING gets a response.
                    PlaylistStatus error = PlaylistStatus.valueOf(statusName);
                    switch (error) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static setter, so it is set before the SAVE request
     * starts.
     */
    private void
    savePlaylist()
    {
        Intent   intent = new Intent(
                                                   "com.melvilia.dupahit.Radio264209.PlaylistManager.action.SAVE",
                                                   null, this, Radio264209_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME",
                                             PLAYLIST_FILENAME);
        Radio264209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles cache entries with files on disk and with playback, returning whether anything
     * changed. activity must be set before execute because every access goes through it. The loop
     * checks isCancelled before each track.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264209    activity;

        @Override
        protected Object
        doInBackground(
            Object [] params
        )
        {
            boolean   changed = false;

            if ((activity.playlist == null) ||
                (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            else {
                // With caching disallowed, every isCached check below stays false, so downloaded
                // entries are marked not downloaded.
                boolean   allowCaching = NetworkUtils.isCacheAvailable();
                boolean   allowBackground = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean   playlistIsCurrent = (activity.playlist.matches(activity.audioService.getPlaylist()));
                    // When the service plays another list, the empty item stands in for the
                    // current one so no row matches it.
                    AudioItem current = (playlistIsCurrent) ?
                                                   activity.audioService.getCurrentItem() :
                                                   AudioItem.empty();

                    int          count = activity.playlist.size();
                    for (int track = 0; ((track < count) && (!isCancelled())); ++track) {
                        AudioItem  item = activity.playlist.getItem(track);
                        if (item == null) {
                            continue;
                        }

                        String   source = item.uri;
                        boolean   isCurrent = (item.isSameAs(current));
                        if (activity.audioCacheService.hasCacheEntry(source)) {
                            CacheItem entry = activity.audioCacheService.getCacheItem(source);
                            // A downloaded flag whose file is gone, or whose file name is empty,
                            // is cleared. An entry in DOWNLOADED state without the flag gets the
                            // flag if its file exists, otherwise its state resets to NONE.
                            if (entry.downloaded) {
                                boolean   isCached = false;
                                if (allowCaching) {
                                    if ((activity.audioCacheService != null) &&
                                        (entry.fileName != null) && (entry.fileName.length() > 0)) {
                                        File   file = new File(
                                                          activity.audioCacheService.getCachedFilePath(
                                                                                                            entry.fileName));
                                        isCached = file.exists();
                                    }
                                }
                                if (!isCached) {
                                    activity.audioCacheService.setItemDownloaded(source, false);
                                    changed = true;
                                }
                            }
                            else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean   isCached = false;
                                if (allowCaching) {
                                    if ((activity.audioCacheService != null) &&
                                        (entry.fileName != null) && (entry.fileName.length() > 0)) {
                                        File   file = new File(
                                                          activity.audioCacheService.getCachedFilePath(
                                                                                                            entry.fileName));
                                        isCached = file.exists();
                                    }
                                }
                                if (isCached) {
                                    activity.audioCacheService.setItemDownloaded(source, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(source,
                                                                                         CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState   status = entry.state;
                            // Queued downloads start only when background downloads are allowed
                            // and the item is downloadable and not live; any PLAYING or STREAMING
                            // entry other than the current track becomes STOPPED.
                            if ((allowBackground) && (status == CacheItem.CacheState.QUEUED)) {
                                if ((item.isDownloadable()) &&
                                	(!item.type.isLiveStream())) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING) ||
                                     (status == CacheItem.CacheState.STREAMING)) {
                                if ((!playlistIsCurrent) || (!isCurrent)) {
                                    activity.audioCacheService.setItemStatus(source,
                                                                                         CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if ((playlistIsCurrent) && (isCurrent)) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(source,
                                                                                         CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(source,
                                                                                         CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(source,
                                                                                     CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // playlist != null && audioCacheService != null && audioService == null;
                    int          count = activity.playlist.size();
                    // Without the audio service only the file checks run; playback states are left
                    // as they are.
                    for (int track = 0; ((track < count) && (!isCancelled())); ++track) {
                        AudioItem  item = activity.playlist.getItem(track);
                        if (item == null) {
                            continue;
                        }

                        String   source = item.uri;
                        if (activity.audioCacheService.hasCacheEntry(source)) {
                            CacheItem entry = activity.audioCacheService.getCacheItem(source);
                            if (entry.downloaded) {
                                boolean   isCached = false;
                                if (allowCaching) {
                                    if ((activity.audioCacheService != null) &&
                                        (entry.fileName != null) && (entry.fileName.length() > 0)) {
                                        File   file = new File(
                                                          activity.audioCacheService.getCachedFilePath(
                                                                                                            entry.fileName));
                                        isCached = file.exists();
                                    }
                                }
                                if (!isCached) {
                                    activity.audioCacheService.setItemDownloaded(source, false);
                                    changed = true;
                                }
                            }
                            else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean   isCached = false;
                                if (allowCaching) {
                                    if ((activity.audioCacheService != null) &&
                                            (entry.fileName != null) && (entry.fileName.length() > 0)) {
                                        File   file = new File(
                                                activity.audioCacheService.getCachedFilePath(
                                                        entry.fileName));
                                        isCached = file.exists();
                                    }
                                }
                                if (isCached) {
                                    activity.audioCacheService.setItemDownloaded(source, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(source,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void
        onPostExecute(
                      Object      result
        )
        {
            // The background step always returns a Boolean, so the cast holds; the list redraws
            // only for a change and an uncancelled task.
            boolean changed = (Boolean)result;

            if ((!isCancelled()) && (changed)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void
        onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
