/*
 * Plays a fixed set of radio tracks through a bound AudioService and shows them as a list in a
 * RecyclerView, with play, pause and stop controls, a track title and a time readout. onCreate
 * either builds the playlist directly from string-array resources or asks
 * Radio81560_PlaylistManager to load or expand it. The manager answers with local broadcasts, and
 * PlaylistManagerReceiver turns each answer into the shared playlist field and hands it to the
 * service. onStart binds the service and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so those two methods must stay paired. AudioServiceReceiver copies
 * player state onto the controls, while context-menu actions set ringtones, share, manage cached
 * downloads or open a track-info dialog fed by background lookup tasks.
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
 * Acts as its own click, row-click and row-context-menu listener, so the PlaylistAdapter built in
 * refreshPlaylistView receives this activity three times. Most state lives in fields that
 * lifecycle callbacks, the two service connections and the broadcast receivers all read and write
 * on the main thread.
 */
public class Radio81560 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_LOADING is shown first and starts a lookup task, and the lookup result later opens
     * DIALOG_TRACK_INFO through showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING = 3;

    private static boolean firstLaunch = true;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * about the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists yet. It is saved
     * across recreation, and AudioServiceReceiver compares it with R.string.no_track to decide
     * whether to blank the title once playback stops.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private View trackInfoView;
    /**
     * Set by showTrackInfo just before showDialog and cleared by the dialog's OK and cancel
     * handlers; onPrepareDialog fills the track-info view only while this is true, and the flag
     * survives recreation through the saved-state bundle.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info description; read from the dialog at save time and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These five strings are the dialog's contents. showTrackInfo writes them, onPrepareDialog
     * reads them, and an empty or null value hides that section's heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_LOADING), read when
     * that dialog is prepared, and cleared by showTrackInfo, by the loading dialog's cancel, by an
     * asset open failure and in onDestroy. Being non-null at save time tells onCreate that a
     * lookup was running.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, kept so the loading dialog's cancel and onDestroy can call cancel(true)
     * on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live stream's URI; when they are equal, the next track-info
     * request skips the network lookup. Declared volatile, so a write made on another thread is
     * seen by the main thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them. It decides between
     * loading and building in onCreate, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. refreshPlaylistView or
     * onServiceConnected consumes it once, playing track 0 when the player is free.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the menu exists or when refresh was removed;
     * startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    private int toolbarColor;
    /**
     * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it once the item is found; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Starts at -1 and is replaced in onCreate by StationNames.getDefaultIndex; the share actions
     * pass it to StationNames.getName for their fallback text.
     */
    int playlistTheme = -1;
    /**
     * Playlist this screen shows and edits. It may be replaced by the manager's playlist in
     * PlaylistManagerReceiver, or by the service's own instance in onServiceConnected, after which
     * both refer to one object.
     */
    private Playlist playlist;
    private CacheBinding cacheHelper;
    /**
     * Filled by cacheConnection when the cache service connects; while it is null, cache actions
     * fall back to start intents for AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheTask;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, between onStart
     * and onStop; the null checks stop a second registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * A ringtone request (1 ringtone, 2 notification, 3 alarm) and its track, carried across the
     * permission dialog and the settings screen round-trip; -1 in either field means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType whichPlayer = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast: its text is replaced and it is shown again, instead of a
     * new Toast being created on each call.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    /**
     * Default foreground colors until applyThemeColors replaces them from the toolbar theme or the
     * swatch title color.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBinding is set as soon as bindService is requested, so a repeated onStart before the
     * connection arrives does not bind twice; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature flags: each one gates both adding its context-menu entry and acting on that entry,
     * so ringtone, notification and alarm entries stay absent while they are false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
     */
    private boolean shareActionEnabled = true;

    /**
     * Lower-cases "Radio" and appends "_event", so it returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81560_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A web-link item then gets a space and its URI appended. With no
     * title, the URI alone is used. The result is then inserted into R.string.listening_to.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;
                boolean yearHasContent = audioItem.year != null && audioItem.year.length() > 0;
                boolean artistHasContent = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean albumHasContent = audioItem.album != null && audioItem.album.length() > 0;

                nowPlaying = title;

                // Parentheses are added only when at least one of artist, album or year has text;
                // the parts follow the order artist, album, year, separated by ", ".
                if (artistHasContent || albumHasContent|| yearHasContent) {
                    nowPlaying += " (";

                    if (artistHasContent) {
                        nowPlaying += artist;

                        if (albumHasContent) {
                            nowPlaying += ", " + album;
                        }

                        if (yearHasContent) {
                            nowPlaying += ", " + year;
                        }
                    } else if (albumHasContent) {
                        nowPlaying += album;

                        if (yearHasContent) {
                            nowPlaying += ", " + year;
                        }
                    } else if (yearHasContent) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // Web-link items also show their address, so the shared text carries a link
                // alongside the title.
                if (audioItem.isWebLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }
            } else { // Use url instead
                String url = audioItem.uri;

                // A null or empty URI leaves nowPlaying as "" here, and that empty value still
                // goes through the listening_to format below.
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing
     * is now allowed and a request is pending, the flow continues to the storage-permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of setting a sound. The pending fields are stored first, so the asynchronous
     * rationale dialog and onRequestPermissionsResult can find the request. Once the storage
     * permission is held, request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the values
     * getRingtoneTypeLabel accepts.
     */
    private void requestRingtonePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending request code is reused as the permission request
                                    // code, so onRequestPermissionsResult receives 1, 2 or 3 and
                                    // can map it to a ringtone type.
                                    ActivityCompat.requestPermissions(Radio81560.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Close menu
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // PERMISSION_GRANTED
            switch (requestCode) {
            // Request code 3 (alarm) is passed on as type 4; passing 3 through unchanged would
            // make getRingtoneTypeLabel throw.
            case 1: // Ringtone
                setRingtoneFromTrack(trackIndex, 1);
                break;

            case 2: // Notification
                setRingtoneFromTrack(trackIndex, 2);
                break;

            case 3: // Alarm
                setRingtoneFromTrack(trackIndex, 4);
                break;
            }

            // Cleared here because no dialog or callback follows on the granted path.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Inflates the options menu, then either pins share to the toolbar with its own icon or
     * removes it. The refresh item is kept only when needRefreshAction is set, and a refresh
     * animation requested before the menu existed is started now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // refreshItem is captured here; it is the field that startRefreshAnimation and
        // stopRefreshAnimation work on later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their label strings. Any other value, such as the request
     * code 3, throws IllegalArgumentException, so callers must pass a type that has already been
     * mapped.
     */
    private String getRingtoneTypeLabel(int type) {
        int strId;
      
        switch (type) {
        case 1:
            strId = R.string.ringtone;
            break;
      
        case 2:
            strId = R.string.notification_sound;
            break;

        case 4:
            strId = R.string.alarm_sound;
            break;
      
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(strId);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        boolean needRefresh;

        if (refreshItem != null) {
            needRefresh = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            needRefresh = true;
        }

        startProgressWhenReady = needRefresh;
    }

    /**
     * Collapses the action view when the item exists, and clears the deferred flag so a later menu
     * creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to load "Radio81560_playlist.json", passing the largest
     * accepted age in milliseconds. Callers pass 86400000 (24 hours) or 0. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melvilia.dupahit.Radio81560.PlaylistManager.action.LOAD", null, this, Radio81560_PlaylistManager.class);

        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81560_playlist.json");
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent); 
    }

    /**
     * Publishes a playlist holding only name, source, current shuffle mode, repeat OFF and owner
     * class as the manager's current playlist, then starts EXPAND with the four track resource
     * arrays and a request to save afterwards. The refresh animation runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melvilia.dupahit.Radio81560.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81560_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Radio81560/radio_playlist_30";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio81560_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81560_track_files);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81560_track_titles);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81560_track_descriptions);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81560_track_types);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81560_playlist.json");
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * scrolls back to the saved row. Auto-play runs here and again in onServiceConnected, so
     * whichever of playlist load and service binding finishes last starts it. Both paths clear the
     * flags, so auto-play happens at most once.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81560));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isServicePlaylist = playlist.matches(servicePlaylist);
                // True when the service is stopped, or paused on a different playlist. A paused
                // track of this same playlist is left alone rather than restarted.
                final boolean playerActive = audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist);

                if (playerActive) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isServicePlaylist = playlist.matches(servicePlaylist);
                final boolean playerActive = audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist);

                if (playerActive) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, using 0 when no
     * row is fully visible, plus the player state and current index. It returns early without a
     * layout manager, preferences or editor, and commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", position);

        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * Only listIndex is read back here, defaulting to row 0; the player state and current track
     * written beside it are not restored by this method.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        final int position = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
        }
    }

    /**
     * A named preferences file, separate from the per-activity one used for the list position; it
     * holds the PLAYLIST_MODE and REPEAT_MODE values written below.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.melvilia.dupahit.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when the service is bound and its playlist matches this screen's playlist. This
     * gates the service receiver, syncPlayerState and how prev and next are routed.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Shows pause and hides play only while this playlist is the one playing. When another
     * playlist plays, play stays visible. Buttons are looked up lazily, because the fields may be
     * null before onCreate wires them.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the mode to the local playlist and to the service's playlist, which may be the same
     * object after onServiceConnected. It persists the mode by name and shows a toast only for
     * non-empty text; menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, the local playlist directly, and the mode is
     * persisted by name in the audio preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the player type, binds AudioService unless already bound or binding, and registers the
     * three receivers with the LocalBroadcastManager from onCreate. The closing syncPlayerState
     * does nothing until the service connects, and onServiceConnected repeats it then.
     */
    @Override
    public void onStart() {
        super.onStart();

        whichPlayer = PodcastPreferences.getPlayerType(this);

        // Initialize audio stream player if needed
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.melvilia.dupahit.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service when needed; audioService is filled later in
            // playerConnection.onServiceConnected, not here.
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlayerState();
    }

    /**
     * Saves the playlist only when it is expandable and the manager is not already saving or
     * expanding. It cancels the cache task, unbinds and unregisters everything onStart set up, and
     * drops cached view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio81560_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // The title view and seek bar are looked up again on next use, by setTrackTitle and the
        // Stopped branch of the service receiver.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Places the playlist in the manager's static current-playlist slot and then starts SAVE for
     * the same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.melvilia.dupahit.Radio81560.PlaylistManager.action.SAVE", null,
                this, Radio81560_PlaylistManager.class);
        saveIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81560_playlist.json");
        Radio81560_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the text in statusText even when the view is missing, so it can be saved and
     * reapplied after recreation.
     */
    private void setTrackTitle(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Brings the title, time text and buttons in line with the service, and returns at once unless
     * the service plays this playlist. The title is set only while trackTitleView is null, which
     * is why playTrack clears that field. A position of -1 is shown as "0:00". While playing, the
     * one-second progress ticks are started.
     */
    private void syncPlayerState() {
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        final boolean isTrackActive = audioService.hasTrack();

        if (isTrackActive) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            final String text;

            final int newPosition = audioService.getPosition();

            if (newPosition != -1) {
                text = TimeFormatter.format(newPosition);
            } else {
               text = "0:00";
            }

            setTimeText(text);

            boolean isPlaying = audioService.isPlaying();

            if (isPlaying) {
                // The tick is scheduled on the time view, so no ticks start if setTimeText could
                // not find that view.
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }

        boolean isPlaying = audioService.isPlaying();
        updatePlayButtons(isPlaying);
    }

    /**
     * prev and next go to the service as actions when it plays this playlist; otherwise they only
     * move the local current index and redraw the list. play hands the playlist to the service and
     * plays the current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Radio81560.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Radio81560.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is used throughout this screen, both on the service field and
                    // in the intent extras.
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                break;

            case R.id.indicator_shuffle: {
                // Two-state toggle: SEQUENTIAL turns into SHUFFLE, and any other mode turns into
                // SEQUENTIAL.
                final Playlist.ShuffleMode playMode = getPlaybackMode();

                if (playMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    final String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
            }
        }
    }
  
    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index even when the service is missing, then reads the item through the
     * adapter and gives up if there is no item or no service. It turns off auto-start, starts
     * playback at the index, and either binds with the same intent when unbound or syncs the
     * controls straight away. recyclerView must already exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        // Auto-start is turned off whenever a track is picked from this screen.
        audioService.setAutoStart(false);

        final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", index);
        startService(playIntent);

        trackTitleView = null; // force new look-up of track title TextView
  
        final boolean isConnected = serviceBound;

        if (!isConnected) {
            serviceBinding = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlayerState();
        }
    }

    /**
     * Runs once a second while the service reports playing: it reads the position, updates the
     * seek bar when one is cached and always updates the time text, then reschedules itself. Once
     * playback stops it stops rescheduling, so the loop ends without an explicit removal.
     */
    private Runnable progressRunnable = new Runnable() {
        
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    final boolean isTrackActive = newPosition != -1;

                    if (isTrackActive) {
                        seekBar.setProgress(newPosition);
                        setTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();

                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    final int newPosition = audioService.getPosition();
                    final boolean isTrackActive = newPosition != -1;

                    if (isTrackActive) {
                        setTimeText(TimeFormatter.format(newPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();

                    if (isPlaying) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Showing track information

    private void showToast(String text) {
        // Null or empty text shows nothing, so callers can pass an optional message unchanged.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused, while onPrepareDialog runs on every
     * showDialog. The loading dialog's cancel stops the lookup and calls removeDialog, so the next
     * request builds a fresh dialog; it does nothing when no task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;

        switch (id) {
        case DIALOG_LOADING:
            ProgressDialog progress = new ProgressDialog(this);
            d = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);

            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_LOADING);
                    }
                }
              });

            break;

        case DIALOG_TRACK_INFO:
            // The inflated view is kept in a field, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a dismissed dialog is not
                                // filled or restored again after recreation.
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

        default:
            d = super.onCreateDialog(id);
        }

        return d;
    }

    /**
     * For the track-info dialog it fills five sections from the trackInfo fields. For the loading
     * dialog it starts the lookup for pendingTrackItem: live streams get a metadata task unless
     * their URI equals lastBadHtml, assets get an asset task on a file descriptor, and other items
     * get a stream-info task on their URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Filled only while showingTrackInfo is set; after recreation that flag and the text
            // fields come from the saved bundle.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View heading;
                View line;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title is replaced with R.string.track_has_no_title
                    // instead of being hidden like the other sections.
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
    
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, shoutcast and description each follow the same rule: with
                // text, the heading, rule and text are shown; without it, all three are set to
                // GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
    
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
    
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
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

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }

            break;

        case DIALOG_LOADING:
            final AudioItem item = pendingTrackItem;
    
            if (item != null) {
                if (item.type.isLiveStream()) {
                    final AudioItem shoutcastItem = item;

                    // A live stream whose URI equals lastBadHtml is shown without a network
                    // lookup, using StationInfo.empty().
                    if (isNewHtml(item.uri)) {
                        // Kept set while the metadata task runs, so a save during the lookup
                        // records the item and onCreate knows a lookup was pending.
                        pendingTrackItem = shoutcastItem;

                        // We got a live stream
                        StreamMetadataTask task = new StreamMetadataTask(new Radio81560$15(this, shoutcastItem));

                        // Stored so that the loading dialog's cancel and onDestroy can stop the
                        // task; the return skips the file and URL branches below.
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    } else {
                        // Opens the info dialog with StationInfo.empty(), so the status and
                        // listener lines are left out.
                        showTrackInfo(shoutcastItem, StationInfo.empty());
                        return;
                    }
                }

                pendingTrackItem = item;

                final TrackInfoListener listener = new Radio81560$16(this, item);

                // Regular file
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
      
                    try {
                        String assetPath = item.uri;
                        // The playlist folder is prefixed when present: folder "audio" and URI
                        // "a.mp3" open "audio/a.mp3"; a null or empty folder opens the URI alone.
                        final String assetFolder = playlist != null ? playlist.folder : null;

                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetPath = assetFolder + "/" + assetPath;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
    
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Radio81560$17(this, item));
                        }

                        return;
                    }
                } else {
                    // URL
                    StreamInfoTask task = new StreamInfoTask(listener);
                    // Non-asset files are looked up by URI with the same listener that asset
                    // lookups use.
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio81560$18(this));
                }
            }

            break;
        }
    }

    /**
     * Null never counts as new, so a live stream with a null URI goes straight to showTrackInfo
     * with StationInfo.empty(); any other URI is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then posts the UI work to the handler, which belongs to the
     * thread that created the activity, so task listeners can call it from any thread. Inside, the
     * fields are set before showDialog, because onPrepareDialog reads them and showingTrackInfo.
     */
    void showTrackInfo(AudioItem item, StationInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            final AudioItem trackItem = item;
            final StationInfo info = trackInfo;
    
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING);
                    String shoutcastWithName;
                    final String newline = System.getProperty("line.separator");

                    // empty() is a shared instance compared by identity. It means the lookup
                    // returned nothing, and the listener and bitrate lines are left out.
                    if (info != null && info != StationInfo.empty()) {
                        String location = "";

                        // A non-zero status means online; zero means offline.
                        if (info.status != 0) {
                            location += getString(R.string.metadata_status_online);
                        } else {
                            location += getString(R.string.metadata_status_offline);
                        }

                        // A station song title is appended after two line separators, so "Station"
                        // with song "Song" becomes "Station", a blank line, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        location += newline;
                        // After the status line come four lines: current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, each built from a format
                        // string.
                        location += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);

                        location += newline;
                        location += getString(R.string.metadata_peak_listeners, info.peakListeners);

                        location += newline;
                        location += getString(R.string.metadata_max_listeners, info.maxListeners);

                        location += newline;
                        location += getString(R.string.metadata_bitrate, info.bitrate);

                        shoutcastWithName = location;
                    } else {
                        trackInfoTitle = trackItem.title;
                        shoutcastWithName = "";
                    }

                    trackInfoShoutcast = shoutcastWithName;
                    // Artist, album and year are emptied so their sections are hidden; only the
                    // description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // Reset so a newly opened dialog starts at the top rather than at an earlier
                    // item's saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by its which argument;
     * dismissing the dialog any other way reaches cancelListener instead.
     */
    private void showPermissionRationale(String text, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise it checks
     * whether the file exists at the path the service maps it to.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    // Moves the service onto the refreshed playlist, keeping the currently playing track selected
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist yet,
        // the new one is handed over without any index matching.
        if (audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                // The index search is skipped when the service playlist is equal to the local one.
                // When the service is on an unrelated playlist it returns early and the service
                // keeps its own playlist.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int track = oldPlaylist.getCurrentIndex();

                    // The old index is kept only if the new list has the service's current item at
                    // that index. Otherwise the item is found by identity and then by URI.
                    // Example: a track playing at old index 3 is found at 4 after one item is
                    // inserted at the top.
                    if (track == -1 || !AudioItem.areSame(newPlaylist.getItem(track), audioService.getCurrentItem())) {
                        final AudioItem active = audioService.getCurrentItem();

                        if (active != null) {
                            track = newPlaylist.indexOf(active);

                            if (track == -1) {
                                track = newPlaylist.indexOfUri(active.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // The service's playback state is copied onto the new playlist whenever the
                // service had a playlist, so rows can show the state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service from the binder's serviceRef, then points it at "audio_cache.dat"
            // and merges "Radio81560_cache.dat" into it, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio81560_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheHelper are cleared here; cacheService keeps its last
            // reference.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /*
     * Receiver class to handle broadcast messages.
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED adopts the manager's playlist with repeat OFF and the current shuffle mode, moves
         * the service onto it, redraws, saves, syncs the controls and restarts blinking for a
         * paused track. needUpdateService is computed before the playlist field is replaced, so
         * matches compares the service's playlist with the previous local one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ("com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
                final boolean needUpdateService = audioService != null && (activePlaylist == null ||
                        activePlaylist.matches(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist field is replaced, so the previous playlist's shuffle
                // choice carries over to the refreshed one.
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                final Playlist refreshedPlaylist = Radio81560_PlaylistManager.getCurrentPlaylist();

                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    savePlaylist();
                    if (needUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
	                    if (blinker != null) {
	            	        blinker.start();
	                    }
                    }
                }
            } else if ("com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist file that could not be loaded is rebuilt from the track resources;
                // the expanded result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, but with no savePlaylist, because the expand request
                // already set SAVE_AFTER_EXPANDING, and with no sync or blinker step; the refresh
                // animation stops even when no playlist arrived.
                final Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
                final boolean needUpdateService = audioService != null && (activePlaylist == null ||
	                        activePlaylist.matches(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                final Playlist refreshedPlaylist = Radio81560_PlaylistManager.getCurrentPlaylist();

                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    if (needUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                stopRefreshAnimation();
            } else if ("com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.melvilia.dupahit.Radio81560.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING leads to any action, stopping
                    // the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED parses the
     * state name with valueOf and updates the title, buttons, blinking and progress for each
     * state, then redraws the list so the rows follow. POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED
     * and ERROR update the time or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A snapshot of the field at receipt; the Stopped branch looks the seek bar up again
            // when this copy is null.
            final SeekBar seekbar = seekBar;
            AudioService.PlaybackState state;
            String stateString;
            int progress;
            String newText;
        
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {
                stateString = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
                intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayButtons(true);

                    if (blinker != null && timeCurrentView != null) {
	                    blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if (seekbar != null) {
                        seekbar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;

                case Playing:
                    // Always update any player information if the status changed to Playing
                    syncPlayerState();
                    updatePlayButtons(true);

                    if (blinker != null && timeCurrentView != null) {
	                    blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    updatePlayButtons(false);

                    if (blinker == null) {
                        break;
	                }

                    // Starts the time-view blinking that the BlinkTimer runnable performs;
                    // Preparing, Playing and Stopped stop it and make the time visible again.
                    blinker.start();
                    break;

                case Stopped:
                    if (seekbar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    updatePlayButtons(false);
                    
                    if (blinker != null && timeCurrentView != null) {
	                    blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
	                }
    
                    // A title already showing R.string.no_track is kept; any other text is blanked
                    // when playback stops.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
	                adapter.notifyDataSetChanged();
                }
            } else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekbar != null) {
                    // The position comes from the SEEK_POSITION extra, defaults to 0, and is
                    // formatted by TimeFormatter for the time text.
                    progress = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    seekbar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    progress = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTrackTitle = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");

                // Missing or empty text becomes R.string.no_track. If the player has already
                // stopped and the title shows something else, the title is blanked instead of
                // showing new text.
                if (newTrackTitle == null || newTrackTitle.length() == 0) {
                    newTrackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Don't show new text if the player's already stopped
                    state = audioService.getState();
    
                    if (state == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        newTrackTitle = "";
                    }
                }

                setTrackTitle(newTrackTitle);
            } else if ("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
                newText = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");

                // A null error message leaves the current title as it is.
                if (newText != null) {
                    setTrackTitle(newText);
                }
            }
        }
    }

    /**
     * The menu item id holds the track position and the group id holds the action, as set in
     * onCreateItemContextMenu. The group numbers here must stay in step with the ones added
     * there.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();

        // Items with id -1 carry no track position and go straight to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();

        switch (group) {
        // The ringtone, notification and alarm groups first check WRITE_SETTINGS. With it they
        // move on to the storage-permission step; without it they open the settings screen, and
        // onActivityResult resumes the flow from there.
        case 1: // Set ringtone
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;

        case 2: // Set notification sound
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;

        case 3: // Set alarm sound
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;

        case 4: // Share
            // Builds the row's text with formatNowPlaying and starts ACTION_SEND with it as plain
            // text; a missing item or playlist shows an error toast and sends nothing.
            if (shareAllowed) {
                Intent sendIntent = null;

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        String nowPlaying = formatNowPlaying(audioItem);

                        if (nowPlaying.length() == 0) {
                            // Fall back to the station name
                            nowPlaying = getString(R.string.listening_to, StationNames.getName(this, playlistTheme));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
    
                if (sendIntent != null) {
        		    startActivity(sendIntent);
                }
            }

            break;
        case 6: // Track metadata
	        if (playlist != null) {
                final AudioItem item1 = playlist.getItem(position);

                if (item1 != null) {
                    // The item is stored before showDialog, because onPrepareDialog for
                    // DIALOG_LOADING reads pendingTrackItem to start the lookup.
                    pendingTrackItem = item1;
                    showDialog(DIALOG_LOADING);
                }
            }

            break;
        case 11: // Download file and play it when cached
            if (playlist != null) {
                final AudioItem item1 = playlist.getItem(position);

                if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                    // Two separate ids from RequestCodes keep the autoplay and load PendingIntents
                    // from matching and replacing each other, or an earlier download's intents.
                    final int requestCode = RequestCodes.next();
  	                final String name = item1.title;
                    // The play intent carries the track index, player type, playlist id, manager
                    // action prefix, an optional title and a PendingIntent that reloads the
                    // playlist file. The whole bundle becomes the autoplay PendingIntent handed to
                    // the cache download.
                    final Intent playIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);

                    if (playlist != null) {
                        playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", playlist.id);
                    }

                    playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", Radio81560_PlaylistManager.getActionPrefix());
	                if (name != null && !name.isEmpty()) {
                        playIntent.putExtra("com.melvilia.dupahit.extra.TITLE", name);
	                }

                    final Intent loadIntent = Radio81560_PlaylistManager.createLoadIntent(this, "Radio81560_playlist.json");
                    playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

	                if (autoPlayIntent != null) {
                        // A bound cache service queues the download directly; otherwise a DOWNLOAD
                        // start intent carries the URI, AUTOPLAY true and the same PendingIntent.
                        if (cacheService != null) {
                            final String fromUri = item1.uri;
                            cacheService.queueDownload(fromUri, false, true, autoPlayIntent);
                        } else {
                            final Intent cacheIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
	                } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }

            break;

        case 12: // Cache file
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);

	            // Live streams and items that are not downloadable are skipped; downloads from
	            // this entry do not autoplay.
	            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                    if (cacheService != null) {
                        final String fromUri = audioItem.uri;
                        cacheService.startDownload(fromUri);
                    } else {
                        final Intent cacheIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
	            }
            }

            break;
        case 13: // Cancel cache file download
            // Cancelling needs a bound cache service; unlike download and delete, it has no
            // start-intent fallback.
            if (playlist != null && cacheService != null) {
                final AudioItem audioItem = playlist.getItem(position);

	            if (audioItem != null) {
                    final String fromUri = audioItem.uri;
                    cacheService.cancelDownload(fromUri);
	            }
            }

            break;
        case 14:
        case 15: // Play now
	        playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 16: // Pause
            if (audioService != null && playlist != null) {
                // Pause and stop act only when the service is on this playlist and this row is its
                // current track; otherwise the selection has no effect.
                boolean playingThis = playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);

                if (playingThis) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent playIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }
            }

            break;

        case 17: // Stop
            if (audioService != null && playlist != null) {
                boolean playingThis = playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);

                if (playingThis) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent playIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }
            }

            break;

        case 18: // Reset playback position
            if (audioService != null && playlist != null) {
                boolean playingThis = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    boolean changed = false;

	            // Resetting the row being played stops playback first; in both branches the item's
	            // progress is set back to 0 when the cache service is bound, and the list is
	            // redrawn only if something changed.
	            if (playingThis) {
                    audioService.playerType = 3;
	                audioService.setAutoStart(false);
	                audioService.stopPlayback(); // reset playback position to start

                    if (cacheService != null) {
                    	// Mark item as inactive and reset file position
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                    }

                    changed = true;
	            } else if (cacheService != null) {
                    // Mark item as inactive and reset file position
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
        case 19: // Delete cached file
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    // Deletes through the bound cache service, or through a DELETE start intent
                    // carrying the URI when it is not bound.
                    if (cacheService != null) {
                        final String fromUri = audioItem.uri;
                        cacheService.deleteCachedFile(fromUri);
                    } else {
                        final Intent cacheIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
    
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }
  
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id is the action handled in
        // onContextItemSelected. An invalid position or a missing playlist adds nothing, and the
        // track-info entry needs a non-null item.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
       	    menu.setHeaderTitle(audioItem.title);
	        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry additionally requires hasTelephony; notification, alarm and share
        // entries depend only on their flags.
        if (ringtoneAllowed &&
                hasTelephony()) {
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

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A null telephony manager counts as having telephony; only PHONE_TYPE_NONE returns false.
        if (telephony == null) {
            return true;
        }

        int type = telephony.getPhoneType();

        return type != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS is checked at runtime from API 23 (M) on; before that it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Stores the pending request and shows a rationale. OK opens the manage-write-settings screen
     * for this package with request code 50, and onActivityResult picks the flow up again there;
     * Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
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
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Close menu
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Expects type 1, 2 or 4. The checks run in order: storage mounted, playlist present, valid
     * index and item, not a live stream, and telephony for type 1. Each failure shows a toast and
     * stops. On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        AudioItem selectedItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                selectedItem = playlist.getItem(trackIndex);
            }

            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    final String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
                    final Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                if (!hasTelephony()) {
                    if (ringtoneType == 1) {
                        String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                }

                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Shows R.string.no_current_track; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListPosition can return
                // to it when the expanded playlist is redrawn.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                final Playlist.ShuffleMode shuffleMode1 = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode1, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode1 = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode1, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode2, null);
                    handled = true;
                }

                break;

            case R.id.share:
                String nowPlaying = "";

                // Prefers the service's now-playing text, skipping R.string.no_track, and appends
                // the URI for web links. Without a service track it formats the local current
                // item. If the text is still empty it uses the station name, so "Song" becomes
                // listening_to with "Song".
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !(title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isWebLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.uri;
	                }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    // Fall back to the station name
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, playlistTheme));
                }
    
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
    
	    	    startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // Toggles the time display on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it. Starting from false, the first tick
        // hides the time, the second shows it, and so on.
        @Override
        public void run() {
            if (timeCurrentView != null) {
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
     * Read and flipped only by the blinker runnable; the time view becomes visible again when
     * Preparing, Playing or Stopped stops the blinker.
     */
    private boolean blinkVisible = false;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlayerState();

            // Turn on blinking cursor when service is started and it's paused
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
	            if (blinker != null) {
                	blinker.start();
	            }
            }

            if (playlist != null && audioService != null) {
                final Playlist oldPlaylist = audioService.getPlaylist();

	            // When the service already holds a non-empty matching playlist, its object
	            // replaces the local one, so both share the same current index and modes. An empty
	            // or missing service playlist is replaced by this screen's playlist instead.
	            if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.matches(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
	            } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
	            }

                // Auto-play
                boolean startPlayback = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayIndex >= 0) {
                	// Play selected track
                    if (startPlayback) playTrack(autoPlayIndex);
            	    autoPlayIndex = -1;
                    autoPlayPending = false;
	            } else if (autoPlayPending) {
                    if (startPlayback) playTrack(0);
                    autoPlayPending = false;
                }
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Returns the local playlist's shuffle mode, otherwise the service's, otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode playMode = null;

        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
    		} else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playMode;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending item is written only when non-null, so onCreate reads back null and sees
        // that no lookup was requested. The key strings must match the ones onCreate reads,
        // "LastBad7Html" included.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog at save time, and only while the
            // dialog is showing.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

        // The refresh flags are saved so that a recreated screen keeps the refresh item and any
        // running animation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private int autoPlayIndex = -1;
    /**
     * new Handler() binds to the looper of the thread that creates the activity, so runnables
     * posted from lookup listeners run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onDestroy() {
        // Stops any running lookup and drops the service reference, so no late result reaches a
        // destroyed activity through these fields.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved each time the screen leaves the foreground, so
        // restoreListPosition can scroll back later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Handle lifecycle events
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is obtained first, because onStart registers every receiver with
        // it. Then the controls are inflated and wired, saved state is restored, auto-play is
        // decided, and the playlist is loaded, expanded or built before volume, ad and theme
        // setup.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81560_activity_title);

        // Connect the Play, Pause, Stop and other buttons
        int buttonsLayoutId = R.layout.radio_controls;

        ViewStub buttonsStub = (ViewStub) findViewById(R.id.music_controls);
        if (buttonsStub != null) {
            buttonsStub.setLayoutResource(buttonsLayoutId);
            // NO_ID makes the inflated root keep the id from the radio_controls layout instead of
            // taking one from the stub.
            buttonsStub.setInflatedId(View.NO_ID);
            View inflated = buttonsStub.inflate();

            if (inflated == null) {
                buttonsStub.setVisibility(View.GONE);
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
        if (playlistTheme == -1) {
            playlistTheme = StationNames.getDefaultIndex(this);
        }

        boolean istrackinforequested = false;
        final boolean isRecreating = savedInstanceState != null;
        boolean isFromNotification = false;

        // Detect status restored on startup
        if (isRecreating) {
           // The track-info state, lookup item and lastBadHtml come back from the bundle, so
           // onPrepareDialog can rebuild the dialogs the system re-shows.
           showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

           lastBadHtml = savedInstanceState.getString("LastBad7Html");

           pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
           istrackinforequested = pendingTrackItem != null;

           trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
           trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
           trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
           trackInfoYear = savedInstanceState.getString("TrackInfoYear");
           trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
           trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
           trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

           statusText = savedInstanceState.getString("StatusText");
           if (statusText != null) {
               // Reapplies the saved title before the service connects, so the title is not empty
               // after rotation.
               setTrackTitle(statusText);
           }

           startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
           needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
           playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra names a track to play once the playlist and service are both
            // ready; -1 means none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation and notification launches do not auto-play, so a rotation or reopening from
        // the notification does not restart playback.
        autoPlayPending = !isRecreating && !isFromNotification;

        // Load or expand playlist
        if (!Radio81560_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio81560_track_types, R.array.Radio81560_track_files);

            if (playlistExpandable) {
			    needRefreshAction = true; // Show refresh
                final boolean cacheList = !(showingTrackInfo || istrackinforequested);
                // With the info dialog showing or a lookup pending, the load passes an age limit
                // of 0 ms instead of 86400000 ms (24 hours).
                final long maxAge = cacheList ? 86400000L : 0L;
    			loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays with repeat OFF, and shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio81560/radio_playlist_30";

                final Playlist.PlaylistBuilder tracks = builder.fromResources(this, R.array.Radio81560_track_files,
                        R.array.Radio81560_track_titles, R.array.Radio81560_track_descriptions,
                        R.array.Radio81560_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaybackMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

			    refreshPlaylistView();
            }
        } else {
            // A fresh start computes the flags here; a recreated one already restored them from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio81560_track_types, R.array.Radio81560_track_files);
			    needRefreshAction = playlistExpandable;
            }

            // Show refresh animation if expanding playlist
            if (Radio81560_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the device's current orientation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The current rotation is recorded only when a display is returned.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the foreground color from the toolbar theme.
        applyThemeColors(-1); // set to default theme on startup
    }

    private int displayRotation = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission request codes 1, 2 and 3 map to ringtone types 1, 2 and 4 for
        // pendingTrackIndex. A denial does nothing, and the pending request is cleared in every
        // case, unknown codes included after the base class handles them.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtoneFromTrack(pendingTrackIndex, 1);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtoneFromTrack(pendingTrackIndex, 2);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtoneFromTrack(pendingTrackIndex, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status expands again, SAVED loads
        // with a 24-hour age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio81560_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }
  
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // A color of -1 leaves the controls background unchanged; the title color is still passed
        // on, where -1 means using the theme's text color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    /**
     * With -1, the text color comes from the toolbar theme when that attribute resolves; otherwise
     * primaryColor keeps its previous value. The play, pause and stop icons are tinted with
     * SRC_IN, and the title and time text are colored to match.
     */
    private void applyThemeColors(int color) {
        // Calculate foreground colors
        if (color == -1) {
            int color2 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (color2 != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, color2));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        accentColor = primaryColor;
        int color3 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (color3 != 0) {
            // The accent color defaults to the primary color and is replaced only when the toolbar
            // theme attribute resolves to a non-zero value.
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, color3), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        Radio81560 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and returns whether any cache entry changed. With a
            // bound player service it also records the active item's playback state; without one
            // it only reconciles the downloaded flags with the files on disk.
            Playlist current = activity.playlist;
            boolean changed = false;

            if (current != null && activity.cacheService != null) {
                // When the cache is unavailable, every cached file is treated as missing, so
                // entries marked downloaded are reset.
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, activeItem is AudioItem.empty(),
                    // and since isServicePlaylist is false no item is treated as active below.
                    AudioItem activeItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isActive = audioItem.isSameAs(activeItem);

                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A downloaded flag whose file is gone is cleared. A DOWNLOADED
                                // state without the flag gets the flag when the file exists, and
                                // is reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading only when auto-download is
                                // allowed and the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isActive)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isServicePlaylist && isActive) {
                                CacheItem.CacheState newState;

                                // The active item becomes STREAMING or PLAYING while playing, or
                                // PAUSED when paused; in any other state continue leaves its entry
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // Consistent entries are skipped with continue, so changed becomes
                                // true only for entries whose flag or state was corrected.
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. The list is redrawn only when the
            // task was not cancelled, something changed and the RecyclerView exists.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
