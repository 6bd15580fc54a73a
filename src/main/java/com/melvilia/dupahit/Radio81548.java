/*
 * Shows one radio playlist in a list with play, pause and stop controls, drives a bound
 * AudioService with start-service intents, and mirrors that service's state from local broadcasts.
 * The playlist is built straight from resource arrays, or, when it is expandable, comes from
 * Radio81548_PlaylistManager. That manager loads or expands it and hands it back through a static
 * slot plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. onStart binds the service and
 * registers three receivers, and onStop undoes both, so the controls follow playback only while
 * the activity is visible. The one-time auto-start runs in whichever of refreshList and
 * onServiceConnected first finds both a playlist and a service. Context-menu entries open a
 * track-info dialog fed by background metadata tasks, share a track, set it as a sound through a
 * permission chain, or drive the cache service.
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
 * Acts as the click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so every UI entry point lands in this class.
 */
public class Radio81548 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean sVerbose = true;
	
    /**
     * Starts at -1 and is replaced in onCreate by StationNames.getDefaultIndex; the share paths
     * pass it to StationNames.getName to build fallback text when no track text is available.
     */
    int themeColor = -1;

    /**
     * Connection for the playback service: it stores the service, refreshes the controls, and then
     * reconciles the activity's playlist with whatever the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference read from the binder can still come back null, which is why each later
            // step checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handover, so it only paints state if the service was
            // already playing a playlist that matches this one.
            syncPlaybackUi();

            // Resumes the blinking elapsed-time display for a paused session on this playlist, the
            // same as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist but is told not to auto-start,
                // so binding alone never begins playback.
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

                // Auto-start happens once, after both the playlist and the service exist. A track
                // index from the launch intent wins over the plain start at track 0. refreshList
                // consumes the same flags when it runs first. As in refreshList, playback starts
                // only when the service is stopped, or paused on another playlist.
                boolean startPlayback = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (startPlayback) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (startPlayback) playTrackAt(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only clears the bound flag; the audioService field keeps its value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Connection for the cache service; nothing in this class binds it, so audioCacheService stays
     * null unless it is set elsewhere, and each cache action below has a start-service fallback
     * for that case.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            // Points the service at the shared audio_cache.dat before asking it to merge in and
            // remove Radio81548_cache.dat.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio81548_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it. Because the flag starts false, the first
     * tick hides the elapsed time, the second shows it, and so on; Stopped, Preparing and Playing
     * stop the timer and force the view back to VISIBLE.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible; 
            }
        }
    });

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shown by the adapter and, once the service holds a matching playlist, the same instance the
     * service plays from, so index changes on either side are seen by both.
     */
    private Playlist playlist;
    private CacheBinding cacheCallback; 
    private View trackInfoView; 

    /**
     * Track-info dialog texts: fillTrackInfo fills them, onPrepareDialog for dialog 2 renders
     * them, and the instance-state bundle carries them across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, 
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live-stream item's uri by isNewBadHtml; when they are equal, the metadata
     * fetch is skipped and empty station info is shown instead. It is saved and restored under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing, so it can be
     * saved in the bundle and compared with the no_track string when deciding whether to clear the
     * title.
     */
    private String statusText;
    private int toolbarSwatchColor;

    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Carries a sound request across the asynchronous permission steps. The type is 1 for
     * ringtone, 2 for notification or 3 for alarm, or -1 when nothing is pending; the index is the
     * track chosen in the context menu.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Together these stop onStart from binding twice: pending is set when bindService is called,
     * and bound is set once the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Context-menu feature switches. Nothing in this class changes them, so with these values the
     * ringtone, notification and alarm entries are never added and only track info and share
     * appear.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is forced into the toolbar as an icon; otherwise it is removed
     * from the options menu.
     */
    private boolean shareAsAction = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Whether the playlist must come from the playlist manager rather than straight from
     * resources; it is restored from the bundle and checked in onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; it is cleared by
     * whichever of refreshList and onServiceConnected starts playback first.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so the runnables that showTrackInfo and
     * onPrepareDialog post to it run on the UI thread and can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    boolean showingTrackInfo;

    private LocalBroadcastManager localBroadcastManager;

    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none. When set, it
     * takes precedence over the plain start at track 0.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled between items so it can stop
     * early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Only exists after onCreateOptionsMenu has run, so startProgressWhenReady records a spinner
     * request made before that point, and needRefreshAction decides whether the refresh item is
     * kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * One shared instance for every activity of this class, used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Binds the audio service and registers the three local receivers each time the activity
     * becomes visible; onStop tears down the same things.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindService is asynchronous, so serviceBindPending is set at once to keep a second
        // onStart before onServiceConnected from binding again; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.melvilia.dupahit.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop nulls each receiver after unregistering it, so these null checks register each
        // receiver exactly once per visible period.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager action names are built from Radio81548_PlaylistManager.getPrefix(), the same
            // prefix used for the LOAD, SAVE and EXPAND requests sent to it.
            IntentFilter filter = new IntentFilter(Radio81548_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(Radio81548_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(Radio81548_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(Radio81548_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(Radio81548_PlaylistManager.getPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Repaints at once for the case where the service connection is still live from an earlier
        // start.
        syncPlaybackUi();
    }

    /**
     * Undoes onStart: saves the expandable playlist, cancels the cache pass, unbinds, unregisters
     * the receivers and drops cached view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skips the save while the manager is already saving or expanding, so its own in-flight
        // write is not doubled; a non-expandable playlist is never saved.
        if (playlistExpandable && !Radio81548_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only after a connection was delivered. A bind still pending leaves
        // serviceBindPending as it is, so the next onStart will not call bindService again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

       if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these forces a fresh findViewById later. syncPlaybackUi treats a null
        // trackTitleView as the cue to reload the title text from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81548_activity_title);
    }

    /**
     * Builds the fixed string radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Scrolls to the row index that saveScrollPosition stored under listIndex in this activity's
     * private preferences, or to 0 when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs == null) {
            return;
        }

        int scrollPosition = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(scrollPosition);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index,
     * using commit so the write finishes before the method returns.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0 so
        // restoreScrollPosition always gets a valid start.
        if (scrollPosition == RecyclerView.NO_POSITION) {
            scrollPosition = 0;
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", scrollPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat choices written by applyShuffleMode
     * and applyRepeatMode.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.melvilia.dupahit.AudioActivity", 0);
    }

    /**
     * Takes the activity playlist's mode first, then the service's, and falls back to SEQUENTIAL
     * when neither exists, so callers never get null from the last branch.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

        return (shuffleMode);
    }

    /**
     * True only when the service exists and its playlist matches this activity's; every playback
     * broadcast and the prev and next buttons are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        return (Settings.System.canWrite(this)); /* API 23 */
    }

    /**
     * A missing TelephonyManager is treated as having telephony; a device reporting
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, hides the ringtone entry and is refused
     * ringtones in setTrackAsSound.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return (true);
        }
        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

   /**
    * Second step of the sound chain, after the write-settings check. The pending type and index
    * are stored first because the permission answer arrives later in onRequestPermissionsResult.
    * The type (1, 2 or 3) also serves as the request code, so that callback can pick the sound
    * type from requestCode alone.
    */
   private void requestStorageAndSetSound(int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingPermissionType as the request code,
                                    // which is the same value passed in as permissionType.
                                    ActivityCompat.requestPermissions(Radio81548.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        permissionType);
            }
        } else {
            // Permission has already been granted
            switch (permissionType) {
                // These three codes match the context-menu group ids for ringtone, notification
                // sound and alarm sound.
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Once the sound has been applied directly, the pending values are cleared so a later
            // permission or settings callback cannot repeat it.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step on API 23 and later when the app may not write system settings. After the user
     * confirms, the system write-settings screen opens for this package with request code 50, and
     * onActivityResult then continues with the stored type and index.
     */
    private void requestWriteSettingsAndSetSound(int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melvilia.dupahit"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                cancelListener);
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or, when the menu does not
     * exist yet, records the request so onCreateOptionsMenu can start the spinner.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True for any non-null string that differs from lastBadHtml. It only compares and never
     * updates lastBadHtml itself.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Reuses one Toast object, so quick repeated toggles replace the shown text instead of queuing
     * a new toast for each.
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
     * Builds the text inside the listening_to format. For a title Song, artist A, no album and
     * year 1999 it yields Song (A, 1999); a web link then appends a space and the uri; an item
     * with no title uses the bare uri; a null item passes an empty string to the format.
     */
    private String formatNowPlaying(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;

                trackTitle = itemTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += itemArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += itemAlbum;
                        if (hasYear) {
                            trackTitle += ", " + itemYear;
                        }
                    } else {
                        if (hasYear) {
                            trackTitle += itemYear;
                        }
                    }

                    trackTitle += ")";
                }

                if (item.isWebLink()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            }
        }

        String nowPlaying = getString(R.string.listening_to, trackTitle);

        return nowPlaying;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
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
     * Records statusText before looking up the view, so the text survives for the bundle even when
     * the title view is not available.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist's current index first, then asks the adapter for the row. When the
     * adapter has no item at that index it returns without contacting the service, but the index
     * has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The PLAY action comes from the service itself and carries the chosen index in the
            // TRACK_INDEX extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes syncPlaybackUi reload the now-playing text from
            // the service.
            trackTitleView = null; 
            // When no connection is live, binding makes onServiceConnected repaint the controls;
            // otherwise they are repainted straight away.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index, a track that is not
     * a live stream, and telephony when a ringtone is wanted. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type; each
     * failed check shows its own toast.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; setTrackAsSound only passes those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * The playlist travels through the manager's static setLastPlaylist slot, not through the
     * intent, which carries only the file name that startPlaylistLoad later reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(Radio81548_PlaylistManager.getPrefix() + "action.SAVE", null,
                this, Radio81548_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81548_playlist.json");
        Radio81548_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts an empty playlist shell with name, source, modes and owner into the manager's static
     * slot, then sends the four resource-array ids so the manager can fill in tracks.
     * SAVE_AFTER_EXPANDING asks it to write the result, and the spinner started here is stopped on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Radio81548_PlaylistManager.getPrefix() + "action.EXPAND", null,
                getApplicationContext(), Radio81548_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio81548/radio_playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio81548_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81548_track_files);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81548_track_titles);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81548_track_descriptions);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81548_track_types);

        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81548_playlist.json");
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. When the service is already bound it also consumes the one-time auto-start,
     * which is the counterpart of the block in onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio81548);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on some other
                // playlist. A pause on this playlist is left alone, so reopening the screen does
                // not override the user's pause.
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playlistIsPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playlistIsPlaying)) {
                    playTrackAt(0);
                }
                autoStartPending = false;
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs right after callers assign playlist = newPlaylist, so the comparison below is in
        // effect between the service's playlist and the new one. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated playlist is not touched, and the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's old index is trusted only if the new playlist holds the
                    // service's current item at that same index. Otherwise it searches by item,
                    // then by uri; for example, a track that moved from index 2 to 4 in a reloaded
                    // list is found at 4.
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(oldIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldIndex = newPlaylist.indexOf(audioItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Copies the service's playback state so the list rows show what the service is
                // actually doing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but ignores them all unless the service's
     * playlist matches this activity's, so another screen's playback never moves these widgets.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");

                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant;
                // anything else throws from here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Resets the seek bar and time to 0:00 and shows Play. It stops the blink and
                    // forces the time visible, because the blink may have left it hidden. The
                    // title is cleared unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Shows the service's now-playing text and the Pause button before any audio
                    // arrives, and resets the position display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);     

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // syncPlaybackUi starts the one-second progress loop along with repainting
                    // title and time.
                    case Playing:
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);
                       if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // Redraws every row so the per-row playing or paused indicators follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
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
                String errorMessage = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's load, expand, save and error results and installs a new playlist into
     * the activity, the list and, where appropriate, the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((Radio81548_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // Worked out before playlist is replaced, so it compares the service with the
                // playlist shown until now. It is true when the service has no playlist or already
                // plays the old one, which makes it safe to hand the service the new one.
                boolean servicePlaying = (audioService != null) && 
                        ((audioService.getPlaylist() == null) || 
                        audioService.getPlaylist().matches(playlist));
                // A loaded playlist always gets repeat OFF. Its shuffle mode comes from
                // getShuffleMode, which still reads the old playlist because the new one is not
                // assigned yet.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio81548_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // refreshList may start the pending auto-start; it runs after
                    // syncServicePlaylist so a playing service has already been given the new
                    // list.
                    refreshList();
                    // Writes the just-loaded playlist back through the manager.
                    savePlaylist(); 
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist); 
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ((Radio81548_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // When no saved playlist could be loaded, the list is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ((Radio81548_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same steps as PLAYLIST_LOADED except for the explicit save, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean servicePlaying = (audioService != null) && 
                        ((audioService.getPlaylist() == null) || 
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio81548_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if ((Radio81548_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if ((Radio81548_PlaylistManager.getPrefix() + "broadcast.ERROR").equals(action)) {
                String managerError = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");

                if (managerError != null) {
                    // valueOf needs the STATUS extra to be a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect, ending the spinner that expandPlaylist
                    // started.
                    PlaylistStatus status = PlaylistStatus.valueOf(managerError);
                    switch (status) {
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

    /**
     * Background pass that brings cache records in line with the files on disk and with playback.
     * It reads everything through its activity field and returns whether any record changed, so
     * onPostExecute can redraw the list once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio81548 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheReadAllowed = NetworkUtils.isCacheAvailable();
                boolean cacheDownloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service is on another playlist, playingItem is AudioItem.empty(),
                    // so no row in this list counts as the current item.
                    boolean servicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemKey = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(playingItem);

                            if (activity.audioCacheService.hasCacheEntry(itemKey)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(itemKey);
                                // A record marked downloaded whose file is missing, or whose file
                                // cannot be read because cache reads are not allowed, loses its
                                // downloaded flag.
                                if (item.downloaded) {
                                    boolean exists = cacheReadAllowed && (activity.audioCacheService != null) && 
                                            (item.fileName != null) && (item.fileName.length() > 0) && 
                                            new File(activity.audioCacheService
                                            .getCachedFilePath(item.fileName))
                                            .exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(itemKey, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheReadAllowed && (activity.audioCacheService != null) && 
                                            (item.fileName != null) && (item.fileName.length() > 0) && 
                                            new File(activity.audioCacheService
                                            .getCachedFilePath(item.fileName))
                                            .exists();
                                    if (exists) {
                                        activity.audioCacheService.setItemDownloaded(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Uses the state as read from item before the updates above, so a
                                // record just reset to NONE can still be handled as QUEUED or
                                // PLAYING here.
                                CacheItem.CacheState state = item.state;
                                // Queued items are downloaded only when downloads are allowed, and
                                // never for live streams or items that are not downloadable.
                                if (cacheDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!servicePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (servicePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemKey,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemKey,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the file checks run; continue skips the changed flag
                    // for records that were already consistent.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemKey = audioItem.uri;
                            if (activity.audioCacheService.hasCacheEntry(itemKey)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(itemKey);
                                if (item.downloaded) {
                                    boolean exists = cacheReadAllowed && (activity.audioCacheService != null) && 
                                            (item.fileName != null) && (item.fileName.length() > 0) && 
                                            new File(activity.audioCacheService
                                            .getCachedFilePath(item.fileName))
                                            .exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(itemKey, false);
                                    } else {
                                        continue;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheReadAllowed && (activity.audioCacheService != null) && 
                                            (item.fileName != null) && (item.fileName.length() > 0) && 
                                            new File(activity.audioCacheService
                                            .getCachedFilePath(item.fileName))
                                            .exists();
                                    if (exists) {
                                        activity.audioCacheService.setItemDownloaded(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true; 
                            }
                        }
                    }
                }
            }

            return (changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled run changes nothing; otherwise the autoboxed Boolean from doInBackground
            // decides whether the whole list is redrawn.
            if (!isCancelled()) {
                Boolean changed = (Boolean) result;
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the row position and its group id the action: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 marks entries that did not come from a playlist row, and those go to the
     * superclass. Otherwise the group id picks the action and the item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the metadata
                        // fetch for trackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneMenuEnabled) {
                    // Write-settings is checked first; the storage permission step runs after it,
                    // either directly or when onActivityResult comes back with request code 50.
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, trackIndex);
                    } else {
                        requestWriteSettingsAndSetSound(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, trackIndex);
                    } else {
                        requestWriteSettingsAndSetSound(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, trackIndex);
                    } else {
                        requestWriteSettingsAndSetSound(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = formatNowPlaying(audioItem);
                            // Fallback share text naming the station, used when the formatted
                            // track text is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Queues a download and plays the track once it finishes. The completion action is a
            // PendingIntent to PLAY this index, carrying the playlist id and a nested
            // PendingIntent that reloads the saved playlist file. Each PendingIntent gets its own
            // RequestCodes.next() code, since intents that differ only in extras would otherwise
            // resolve to the same PendingIntent.
            case 11:
                // Download the track into the cache and play it when done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio81548_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melvilia.dupahit.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio81548_PlaylistManager.createLoadIntent(this, "Radio81548_playlist.json");
                        playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without autoplay, through the bound cache service when there is one,
            // otherwise through a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track, so a menu on another row cannot interrupt playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the track's stored progress to 0. If that track is the one playing, playback
            // is stopped first; the list is redrawn only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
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
            // Deletes the cached file for the track, through the bound service or a DELETE
            // start-service intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every handled group reports true even when
                // its guards let nothing happen.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSetSound. If
     * the permission is now held and a request is still pending, it continues to the storage step;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSetSound(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestStorageAndSetSound. A denial or an
     * empty result array sets nothing, and the pending values are cleared in every case, including
     * codes for the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() { return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores dialog and status state, decides on auto-start, and
     * then either builds the playlist from resources or asks the manager to load or expand it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81548_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep their own ids, so the play, pause and stop
            // lookups below find them.
            controls.setInflatedId(-1); 
            View layoutView = controls.inflate();
            if (layoutView == null) {
                controls.setVisibility(View.GONE);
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
        
        // The layout must contain this RecyclerView; the very next call dereferences it, and
        // playTrackAt and the receivers assume it is set.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        // True when the track-info dialog was showing or a fetch was in flight when the activity
        // was saved; in either case the playlist load below passes a max age of 0 instead of a
        // day.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-start is only for a first creation, never for a rotation, and not when opened from
        // the playback notification.
        autoStartPending = savedInstanceState == null &&
                !fromNotification;

        // While the manager is already loading or expanding, no new request is sent; its result
        // arrives through PlaylistManagerReceiver.
        if (!Radio81548_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio81548_track_types,
                    R.array.Radio81548_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed as the MAX_AGE_MILLISECS extra of the load
                // request.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, so refreshList can also consume the auto-start when the
                // service is already bound.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio81548/radio_playlist_6";
                builder = builder.fromResources(this,
                        R.array.Radio81548_track_files,
                        R.array.Radio81548_track_titles,
                        R.array.Radio81548_track_descriptions,
                        R.array.Radio81548_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                Playlist newPlaylist = builder.build();
                playlist = newPlaylist;

                refreshList();
            }
        } else {
            // On recreation the expandable flags came from the bundle; only a fresh start
            // recomputes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio81548_track_types,
                        R.array.Radio81548_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio81548_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dpy = wm.getDefaultDisplay();
        if (dpy != null) {
            displayRotation = dpy.getRotation();
        } 
        // -1 makes applyToolbarColors derive the colors from the toolbar theme until a swatch
        // color arrives.
        applyToolbarColors(-1);
    }

    /**
     * Saves track-info and spinner state for onCreate to restore. trackInfoItem is only non-null
     * while a fetch is in flight, because showTrackInfo clears it, so its presence tells onCreate
     * that a fetch was interrupted.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view so the description reopens where the
        // user left it.
        if (showingTrackInfo && trackInfoView != null) {
            // grab the dynamic view from the dialog that is being retained by the platform
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Coming back to an expandable list refreshes ads and follows the manager's stored status:
     * EXPANDED triggers a new expansion, SAVED a load with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio81548_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Stays true from here until the next onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any metadata fetch with interruption and drops the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * A sourceColor of -1 means no source color, leaving the controls background as it was; the
     * swatch color is always passed on.
     */
    @Override
    protected void onToolbarSwatchReady(int sourceColor, int swatchColor) {
        if (sourceColor != -1) {
            toolbarSwatchColor = sourceColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(swatchColor);
    }

    /**
     * -1 means no swatch, so the primary color becomes the toolbar theme's text color; if that
     * theme attribute does not resolve, primaryColor keeps its previous value. SRC_IN tints
     * replace the icon color while keeping its shape.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }

        accentColor = primaryColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows share as a toolbar icon or removes it, and keeps refresh only when the playlist can be
     * refreshed; a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options menu actions. The shuffle entries leave handled false, so after applying the mode
     * the item still passes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Saves the scroll position before asking the manager to rebuild the list from
            // resources.
            case R.id.refresh:
                saveScrollPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Share prefers the service's now-playing text unless it is no_track, then appends a
            // web link's uri. Without a service track it uses the playlist's current item, and as
            // a last resort the station name.
            case R.id.share: {
                String lastTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        lastTrack = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (lastTrack.length() > 0) {
                            lastTrack += " ";
                        }
                        lastTrack += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    lastTrack = formatNowPlaying(playlist.getCurrentItem());
                }

                /*
                 * If we don't have a playlist item, provide something rather than nothing.
                 */
                if (lastTrack.length() == 0) {
                    lastTrack = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, lastTrack);
    
                startActivity(intent);

                handled = true;
                break;
            }
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Persists the scroll position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Dialog 2 is the track-info dialog built around trackInfoView, which is kept so
     * onPrepareDialog and onSaveInstanceState can reach its views; OK or cancel clears
     * showingTrackInfo. Dialog 3 is the progress shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes dialog 3,
                        // so the next request builds a fresh one.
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
     * For dialog 2, each section's heading, divider and text are shown together when its text is
     * non-empty and hidden together otherwise. After fillTrackInfo, artist, album and year are
     * empty strings, so those three sections are hidden. For dialog 3 it starts the right metadata
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTrackInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTrackInfo != null) {
                    shoutcastTrackInfo.setText(trackInfoShoutcast);
                    shoutcastTrackInfo.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTrackInfo != null) {
                    shoutcastTrackInfo.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);

                    // Scrolling is posted so it runs after the new description has been laid out;
                    // scrolling earlier would be clamped against the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }

            }

        } else if (id == 3) {
            // Live streams fetch station metadata unless their uri equals lastBadHtml, in which
            // case they show empty info at once. Assets are read from the APK, and any other item
            // through StreamInfoTask on its uri.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;

                        StreamMetadataTask task = new StreamMetadataTask(new Radio81548$15(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StationInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener receiver = new Radio81548$16(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // A playlist folder is prefixed to the asset name; for example, folder
                            // audio and uri a.mp3 open audio/a.mp3.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                            task.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio81548$17(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio81548$18(this));
                }
            }
        }
    }

    /**
     * May be called from a metadata task's callback. The fetch state is cleared at once, and the
     * dialog swap is posted to the main-thread handler, where the progress dialog is removed, the
     * texts are filled and dialog 2 opens at scroll 0.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        trackInfoTask = null; 
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                Radio81548 activity;
                StationInfo trackInfo;
                AudioItem audioItem;

                {
                    activity = Radio81548.this;
                    trackInfo = info;
                    audioItem = item;
                }

                @Override
                public final void run() {
                    activity.removeDialog(3); 
                    activity.fillTrackInfo(audioItem, trackInfo);
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2); 
                    activity.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * StationInfo.empty() is compared by reference. For real info the title gets the song after a
     * blank line, for example Station, a blank line, then Tune; the listener, peak, max and
     * bitrate lines form the station section. Otherwise only the item's title is used.
     */
    private void fillTrackInfo(AudioItem audioItem, StationInfo trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != StationInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + newline + newline + trackInfo.getSongTitle()
                    : audioItem.title;
            shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Sets the mode on both the activity's and the service's playlists, since they can be separate
     * objects, and persists it under PLAYLIST_MODE; the toast shows only for non-empty text.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPreferences3();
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
     * Same pattern as applyShuffleMode, but the service gets the mode through setRepeatMode and
     * the key is REPEAT_MODE.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPreferences3();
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
     * Repaints only when the service is playing this playlist. The title is reloaded only when
     * trackTitleView is null, a position of -1 shows 0:00, and a playing service starts the
     * one-second progress loop.
     */
    private void syncPlaybackUi() {
        if (audioService == null) {
            return;
        }

        if (isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of Play and Pause. Pause appears only when the caller reports playing and
     * the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the seek bar and time text from the service, then reposts itself after 1000 ms for
     * as long as the service reports playing. It posts on the seek bar when there is one and on
     * the time view otherwise, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Handles the control buttons. Play hands the service this playlist and sends PLAY with the
     * current index, or 0 without a playlist. Prev and next go to the service only when it plays
     * this playlist; otherwise they move the local index and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", index);
                    intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                break;
            case R.id.prev:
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

                break;
            case R.id.next:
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

                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the manager to read the same file that savePlaylist and expandPlaylist write, passing
     * the max age through as an extra. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void startPlaylistLoad(long loadDelay) {
        Intent intent = new Intent(Radio81548_PlaylistManager.getPrefix() + "action.LOAD", null,
                this, Radio81548_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81548_playlist.json");
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", loadDelay);
        startService(intent);
    }
}
