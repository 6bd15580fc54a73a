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
 * Acts as the click listener for the play, pause and stop buttons and as the adapter's item-click
 * and context-menu listener, so row taps, long presses and control buttons all land in this class.
 * Most fields can be null at any moment, because the audio service connects asynchronously and
 * views are looked up lazily, so nearly every path checks audioService, playlist or the view
 * before using it.
 */
public class Radio264210 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached for the given theme name.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private LocalBroadcastManager localBroadcast;
    /**
     * Set true when the system retains a non-configuration instance and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Filled from the binder in onServiceConnected and nulled in onDestroy; every use is guarded
     * by a null check because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service connects; while it is null, cache actions
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation of cache entries; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * The activity's own playlist. It may be replaced by the service's instance when the two
     * match, and from then on index and state changes made by the service are visible here as
     * well.
     */
    private Playlist playlist;
    private CacheBinding cacheSession;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Created once and reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Holds -1 until onCreate asks StationNames.getDefaultIndex for a value; share actions pass it
     * to StationNames.getName to build their fallback text.
     */
    int themeColor = -1;
    /**
     * Action type (1 ringtone, 2 notification, 3 alarm, matching the context menu groups) kept
     * while a permission dialog or the system settings screen is open; -1 means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index the pending action applies to, -1 when nothing is pending; both pending
     * fields are always set and cleared together.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Inflated content of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position from it.
     */
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * The track* strings hold the text for dialog 2 and are saved in the instance state, so the
     * dialog can be rebuilt after recreation without running the lookup again.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched; non-null only while a lookup is in flight, which is
     * why it is saved in state and, on restore, marks track info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by isNotLastBadHtml to skip the live-stream metadata fetch for
     * that uri. Restored from state; volatile, so a write on one thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True when Playlist.isExpandable says the resource playlist needs the manager service; it
     * decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Requests one auto-play of the first track once both playlist and service are ready; consumed
     * by whichever of refreshAdapter or onServiceConnected sees both first.
     */
    private boolean autoPlayPending;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued and cleared only together with the unbind in onStop, so onStart
     * and playTrack do not bind again while a connection is still on its way.
     */
    private boolean bindPending = false;
    /**
     * The three system-sound flags and shareEnabled gate both the context menu entries and the
     * handling of a chosen entry, so a disabled action is refused even if its menu id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item; null while the menu is not built yet, or when refreshNeeded is false
     * and the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run once the menu item exists; saved in state so
     * the spinner survives rotation.
     */
    private boolean refreshSpinning;
    /**
     * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is true.
     */
    private boolean refreshNeeded;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True while dialog 2 is up and cleared by its OK button or cancel; saved so the dialog
     * contents survive recreation.
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Phase of the pause blink: the next tick shows the time view when true and hides it when
     * false.
     */
    private boolean titleVisible = false;
    private boolean shareOptionEnabled = true;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, which is the main thread; UI work from lookup results goes through
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; stays -1 when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes priority
     * over autoPlayPending and is reset once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding. Besides storing the service, the connect callback
     * reconciles the two playlists and performs any pending auto-play, since the service may be
     * the last piece to become available.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is read from the binder's serviceRef, so the null checks that
            // follow also cover an empty reference.
            Radio264210.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio264210.this.serviceBound = true;
            Radio264210.this.updateNowPlaying();
            // A service already paused on this playlist restarts the blinking time display that a
            // Paused broadcast would otherwise start.
            if (Radio264210.this.audioService != null && Radio264210.this.isServicePlaylist()
                    && Radio264210.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio264210.this.startBlinking();
            }

            // Reconciliation needs both sides; a playlist that is not loaded yet is reconciled
            // later by the playlist receiver through syncWithService.
            if (Radio264210.this.playlist != null && Radio264210.this.audioService != null) {
                Playlist servicePlaylist = Radio264210.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same playlist, its instance is adopted
                    // and pushed into the adapter, so the list shows the service's current index
                    // and states.
                    if (Radio264210.this.playlist.matches(servicePlaylist)) {
                        Radio264210.this.playlist = servicePlaylist;
                        Radio264210.this.audioService.playerType = 3;
                        Radio264210.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio264210.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio264210.this.audioService.setPlaylist(Radio264210.this.playlist);
                    Radio264210.this.audioService.playerType = 3;
                    Radio264210.this.audioService.setAutoStart(false);
                }

                // Playback is started only when the service is stopped, or paused while holding
                // some other playlist. For example, paused on this same playlist gives false, so
                // reopening the screen leaves the paused track alone.
                boolean startPlayback = Radio264210.this.audioService.isStopped()
                        || (Radio264210.this.audioService.isPaused() && !Radio264210.this.playlist.matches(Radio264210.this.audioService.getPlaylist()));
                // An explicit track from the intent wins over the first-track auto-play; both
                // flags are cleared whether or not playback started, so auto-play is attempted at
                // most once per launch.
                if (Radio264210.this.autoPlayTrack >= 0) {
                    if (startPlayback) Radio264210.this.playTrack(Radio264210.this.autoPlayTrack);
                    Radio264210.this.autoPlayTrack = -1;
                    Radio264210.this.autoPlayPending = false;
                } else if (Radio264210.this.autoPlayPending) {
                    if (startPlayback) Radio264210.this.playTrack(0);
                    Radio264210.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            Radio264210.this.serviceBound = false;
        }
    };
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio264210.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio264210.this.cacheBound = true;
            // The shared audio_cache.dat is selected before the per-activity file name is handed
            // to mergeAndDeleteCache, so the second call runs with the shared file already
            // selected.
            Radio264210.this.audioCacheService.switchToFile("audio_cache.dat");
            Radio264210.this.audioCacheService.mergeAndDeleteCache("Radio264210_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio264210.this.cacheBound = false;
            Radio264210.this.cacheSession = null;
        }
    };
    // Toggles the elapsed-time view to make it blink while paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio264210.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE, so the hidden phase keeps
                // the view's space and the control strip does not shift while blinking.
                if (Radio264210.this.titleVisible) {
                    view = Radio264210.this.timeCurrentView;
                    visibility = 0;
                } else {
                    view = Radio264210.this.timeCurrentView;
                    visibility = 4;
                }

                view.setVisibility(visibility);
                Radio264210.this.titleVisible = !Radio264210.this.titleVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time, then re-posts itself one second later only while the
     * service is playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio264210.this.audioService != null) {
                if (Radio264210.this.seekBar != null) {
                    int position = Radio264210.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position to show, which is displayed
                    // as 0:00.
                    if (position != -1) {
                        Radio264210.this.seekBar.setProgress(position);
                        Radio264210.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio264210.this.seekBar.setProgress(position);
                        Radio264210.this.setTimeText("0:00");
                    }

                    if (Radio264210.this.audioService.isPlaying()) {
                        // The next tick is posted on the seek bar; the return skips the text-only
                        // branch below.
                        Radio264210.this.seekBar.postDelayed(Radio264210.this.progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the elapsed time is refreshed, and the next tick is
                // posted on the time view instead.
                int position = Radio264210.this.audioService.getPosition();
                if (position != -1) {
                    Radio264210.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio264210.this.setTimeText("0:00");
                }

                if (Radio264210.this.audioService.isPlaying()) {
                    Radio264210.this.timeCurrentView.postDelayed(Radio264210.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for an item. With title "Song", artist "A" and year "1999" the middle
     * part becomes "Song (A, 1999)", and a web link adds a space and its uri. With no title the
     * uri alone is used, a null item leaves the middle empty, and the result is always wrapped in
     * the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album or year is
                // present, joined with ", " in that order; e.g. album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Web-link items get their uri appended so the shared text carries the link.
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Records the pending action, then either asks for WRITE_EXTERNAL_STORAGE or, when it is
     * already granted, sets the sound at once. The action type doubles as the permission request
     * code, which onRequestPermissionsResult maps back to a sound type.
     */
    private void requestStoragePermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        // A result other than 0 (PackageManager.PERMISSION_GRANTED) means the permission is not
        // held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a rationale should be shown, a confirm dialog explains the
            // need first and the request is sent only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one; any other outcome
                            // drops the pending action just like Cancel does.
                            case -2:
                                Radio264210.this.pendingPermissionType = -1;
                                Radio264210.this.pendingPermissionTrack = -1;
                                break;
                            case -1:
                                // The stored type is the request code, so the result handler knows
                                // which sound to set.
                                ActivityCompat.requestPermissions(Radio264210.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio264210.this.pendingPermissionType);
                                break;
                            default:
                                Radio264210.this.pendingPermissionType = -1;
                                Radio264210.this.pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio264210.this.pendingPermissionType = -1;
                        Radio264210.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Already granted: action types 1, 2 and 3 become ringtone types 1, 2 and 4
            // (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM), and the pending
            // values are cleared straight away.
            switch (type) {
                case 1:
                    this.setAsRingtone(track, 1);
                    break;
                case 2:
                    this.setAsRingtone(track, 2);
                    break;
                case 3:
                    this.setAsRingtone(track, 4);
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Radio264210_playlist.json with maxAgeMillis as the
     * maximum age; the receiver registered in onStart handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melvilia.dupahit.Radio264210.PlaylistManager.action.LOAD", null, this, Radio264210_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio264210_playlist.json");
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a lookup and shows its result: the task fields are cleared at once, while the view work
     * is posted to the handler so it runs on the main thread, first removing progress dialog 3.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio264210.this.removeDialog(3);
                    String shoutcastText = "";
                    // Station details are built only for a real result; StationInfo.empty() is
                    // compared by identity, so only that exact instance counts as no data.
                    if (info != null && info != StationInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The song title goes under the item title after a blank line: title,
                            // separator, separator, song title.
                            Radio264210.this.trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Radio264210.this.trackTitle = item.title;
                        }

                        // A non-zero status reads as online; status, listener counts, peak,
                        // maximum and bitrate each take one line of trackShoutcast.
                        String status = Radio264210.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = Radio264210.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        String peakListeners = Radio264210.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        String maxListeners = Radio264210.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        String bitrate = Radio264210.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        shoutcastText = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                    } else {
                        Radio264210.this.trackTitle = item.title;
                    }

                    Radio264210.this.trackShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this result.
                    Radio264210.this.trackArtist = "";
                    Radio264210.this.trackAlbum = "";
                    Radio264210.this.trackYear = "";
                    Radio264210.this.trackDescription = item.description;
                    // A fresh result starts at the top; only a restored state brings back a
                    // non-zero scroll.
                    Radio264210.this.trackInfoScrollY = 0;
                    Radio264210.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog views.
                    Radio264210.this.showDialog(2);
                    Radio264210.this.isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, stores its enum name
     * under PLAYLIST_MODE in the shared audio preferences, and shows message only when it is
     * non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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

        SharedPreferences preferences = this.getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except that the service is told through setRepeatMode and
     * the key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers dismissal by back press or outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button replaces the play button only while playing and while the service holds
     * this playlist; otherwise play is shown. Visibility 8 is View.GONE, so only one of the two
     * takes up space.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && this.isServicePlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the path
     * the service reports for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml; while lastBadHtml is null, any non-null
     * uri passes.
     */
    private boolean isNotLastBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * After a confirmation, sends the user to the system write-settings screen for this package;
     * onActivityResult with request code 50 continues the flow using the stored pending values.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio264210.this.pendingPermissionType = -1;
                        Radio264210.this.pendingPermissionTrack = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: scheme narrows the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.melvilia.dupahit"));
                        Radio264210.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio264210.this.pendingPermissionType = -1;
                        Radio264210.this.pendingPermissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio264210.this.pendingPermissionType = -1;
                Radio264210.this.pendingPermissionTrack = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; with a service but no service
        // playlist, the new one is simply handed over below.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this activity's playlist, index matching is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A non-matching playlist in the service means it is busy with something else;
                    // returning here leaves the service untouched and does not hand the new
                    // playlist over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is tried first; if the new playlist has a different
                    // item there, the current item is searched by identity and then by uri.
                    // Example: a track inserted at position 0 moves the playing item from 2 to 3,
                    // and indexOf finds 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 from a failed search fails isValidIndex, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so rows drawn from the new playlist agree
                // with what is playing.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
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

    /**
     * Colors the control strip from color, or from the toolbar theme's text color when color is
     * -1. If -1 is passed and the theme attribute resolves to 0, primaryColor keeps its previous
     * value.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (style != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // The accent starts equal to the primary color and is replaced by the themed accent
        // whenever the toolbar theme resolves.
        this.accentColor = this.primaryColor;
        int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (style != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, style), this.primaryColor);
        }

        // SRC_IN keeps each icon's shape and paints it entirely in primaryColor.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has a phone; the first failure
     * shows a toast. Only when all pass is SetRingtoneService started with the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(track)) {
                    item = this.playlist.getItem(track);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Marks index as current, then hands the playlist to the service and starts its play action
     * with that index. Nothing is sent when the adapter has no item at index or the service is not
     * connected yet.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updateNowPlaying look it up again and write the
            // new track's title, because it only sets the title when this field is null.
            this.trackTitleView = null;
            // Without a binding, binding with the same intent lets onServiceConnected refresh the
            // display once the connection arrives.
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so it is kept for saving even when the view is
     * absent.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps a ringtone type to a display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, 3 included, throws IllegalArgumentException, so callers convert action type 3
     * to 4 first, as requestStoragePermission and onRequestPermissionsResult do.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case 1:
                nameRes = R.string.ringtone;
                break;
            case 2:
                nameRes = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                nameRes = R.string.alarm_sound;
        }

        return this.getString(nameRes);
    }

    /**
     * Lowercases the screen type and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from resources: an empty shell with name, shuffle mode,
     * repeat OFF and owner class is stored as the manager's loaded playlist, and the intent names
     * the four string arrays and asks for a save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melvilia.dupahit.Radio264210.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264210_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio264210/radio_playlist_18";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The shell is placed in the manager's static slot before startService, so it is already
        // there when the intent is sent.
        Radio264210_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264210_track_files);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264210_track_titles);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264210_track_descriptions);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264210_track_types);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio264210_playlist.json");
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * saved scroll position, then consumes any pending auto-play when the service is connected.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio264210));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused while holding some
                // other playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With nothing to auto-play the method ends here; autoPlayPending is already
                // false.
                if (!this.autoPlayPending) {
                    return;
                }

                boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(0);
                }
            }

            // Reached from both branches, so the first-track auto-play cannot fire after an
            // explicit track has been handled.
            this.autoPlayPending = false;
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; this one file holds both the shuffle and the repeat setting.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.melvilia.dupahit.AudioActivity", 0);
    }

    /**
     * Shuffle mode is taken from this activity's playlist first, then from the service, and is
     * SEQUENTIAL when neither exists.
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
     * Scrolls to the listIndex saved by saveListPosition in this activity's private preferences,
     * defaulting to the top row (0).
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * Stops the blink and forces the time view back to visible (0), so stopping mid-blink never
     * leaves it hidden.
     */
    private void stopBlinking() {
        if (this.titleBlinker != null && this.timeCurrentView != null) {
            this.titleBlinker.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    /**
     * Central gate for service-driven UI: true only when both sides exist and the service's
     * playlist matches this one. Buttons and receivers use it to ignore a service that is busy
     * with another playlist.
     */
    private boolean isServicePlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * An absent TelephonyManager counts as having a phone; type 0 is
     * TelephonyManager.PHONE_TYPE_NONE.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets refreshSpinning
     * so onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshAnimation() {
        boolean spinLater;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            spinLater = false;
        } else {
            spinLater = true;
        }

        this.refreshSpinning = spinLater;
    }

    /**
     * Collapses the action view if present and clears the deferred flag, so a later menu rebuild
     * does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    private void startBlinking() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Refreshes title, elapsed time and buttons from the service, but only while it holds this
     * playlist. The title is written only when the cached view is null, so once shown it is
     * changed by broadcasts rather than by this method.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isServicePlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the one-second progressUpdater loop while the service is playing.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to write it to
     * Radio264210_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melvilia.dupahit.Radio264210.PlaylistManager.action.SAVE", null, this, Radio264210_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio264210_playlist.json");
        Radio264210_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            this.playTrack(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries whose group id names the action and whose item id is the track index, which is
     * how onContextItemSelected recovers both. Group 6 is track info, 1 ringtone (phone devices
     * only), 2 notification, 3 alarm and 4 share; an invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an existing item; a null item gives the menu a
                // generic title instead.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio264210_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The shared static helper is asked with the theme name "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant is now present,
     * the stored action goes on to the storage step; if not, the pending action is dropped. Every
     * result is then passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must still be set, since a dialog cancel in between resets
                // them to -1.
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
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

    /**
     * Control strip handler. Play, pause and stop go through service intents; previous and next
     * use the service only while it holds this playlist and otherwise just move the local index
     * and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The playlist is handed over on every play, so a service holding another
                    // playlist switches to this one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    // The playlist's current index is sent as the track; with no playlist, track
                    // 0.
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isServicePlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    // Without the service only the local index moves and the list redraws; no
                    // audio starts.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isServicePlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes based on getPlaylistMode, with a toast naming the
                // new state.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist or a null mode
                // counts as OFF, so the first tap turns on single-track repeat.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context entry by its group id, with the item id as the track index. Handled
     * groups return true; item id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // trackInfoItem is set before showDialog(3), because onPrepareDialog for that dialog reads
        // it to start the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.trackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }

        // System-sound groups need two grants in sequence, write settings first and storage
        // second; without write settings the settings screen is shown and onActivityResult resumes
        // the flow.
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Row shares describe the selected item; if the text comes back empty,
                            // the station name from StationNames is used instead.
                            String text = this.buildListeningText(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, StationNames.getName(this, this.themeColor));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Download then play: builds a PendingIntent that plays this track index through
            // AudioService with the playlist id, the manager's action prefix, the title and a
            // PendingIntent that reloads the playlist file, and hands it to the download as its
            // autoplay intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Only downloadable, non-live items qualify; anything else falls through to
                    // break, and the selection still counts as handled.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Taken before the nested load PendingIntent gets its own code, so the
                        // play and load intents never share a request code.
                        int requestId = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", Radio264210_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melvilia.dupahit.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio264210_PlaylistManager.buildLoadIntent(this, "Radio264210_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes. With
                        // flags 0, a PendingIntent whose intent differs only in extras from an
                        // existing one resolves to that existing one, so a later download would
                        // start playback with an earlier track's index and title.
                        playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPending = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (playPending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service gets the job directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the same PendingIntent starts AudioCacheService.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.uri, false, true, playPending);
                        } else {
                            Intent downloadIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", playPending);
                            this.startService(downloadIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            // Plain download: same eligibility rule as above, AUTOPLAY false and no play intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(item.uri);
                            break;
                        }

                        Intent downloadIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent route for it here.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups simply play the track at the item index.
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track that is current in a service holding this
            // playlist; for any other row they do nothing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Resets the item's stored playback progress to 0. If it is the service's current
            // track, playback is stopped first; when it is not current and no cache service is
            // bound, nothing changes. The list is redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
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
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent to AudioCacheService.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            break;
                        }

                        Intent deleteIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up in a fixed order: control strip, buttons, list, restored state, launch extras,
     * playlist source, volume stream, ads and colors. The playlist is either built here from
     * resources or requested from the manager and filled in later by PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio264210_activity_title);
        // The controls are inflated from a ViewStub; if inflation yields null, the stub is hidden
        // (8 is View.GONE).
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the stub does not assign a new id to the inflated layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(8);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout on updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a lookup was running at save time, so track info counts
            // as pending.
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTrackTitle puts the text back in the view at once instead of
            // waiting for a broadcast.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play applies only to a fresh launch that did not come from the notification; after
        // a rotation savedInstanceState is non-null, so playback is not restarted.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // With no manager load running, an expandable playlist is loaded with a maximum age of
        // 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 while track info is shown or pending; a
        // fixed playlist is built from the four string arrays right here.
        if (!Radio264210_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264210_track_types, R.array.Radio264210_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Radio264210/radio_playlist_18";
                Playlist.PlaylistBuilder filled = expander.fromResources(this, R.array.Radio264210_track_files, R.array.Radio264210_track_titles, R.array.Radio264210_track_descriptions, R.array.Radio264210_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = this.getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = this.getClass().getName();
                this.playlist = filled.build();
                this.refreshAdapter();
            }
        } else {
            // A load is already running: only a fresh launch recomputes the expandable flag, and
            // the spinner resumes if the manager is expanding.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264210_track_types, R.array.Radio264210_track_files);
            }
            if (Radio264210_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change music volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies others.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog during a lookup; as managed
     * dialogs, onPrepareDialog runs for them on every showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK or cancel stops a recreated activity from
                        // treating the dialog as still open.
                        Radio264210.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio264210.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup, clears its state and
                        // removeDialog discards the managed instance.
                        if (Radio264210.this.trackInfoTask != null) {
                            Radio264210.this.trackInfoTask.cancel(true);
                            Radio264210.this.trackInfoTask = null;
                            Radio264210.this.trackInfoItem = null;
                            Radio264210.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) when enabled. The
     * refresh item is kept only for expandable playlists, and a spin deferred by
     * startRefreshAnimation begins now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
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

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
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
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the lookup item and the service reference; the binding
     * itself is released in onStop.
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

    /**
     * handled stays false for unknown ids and for the two shuffle items, which therefore also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding so refreshAdapter can restore it when
            // the rebuilt playlist arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text unless it is the no_track text, adding the
            // uri for web links; without a service track it describes the playlist's current item,
            // and empty text becomes the station name.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isWebLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, StationNames.getName(this, this.themeColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Scroll position and playback summary are written each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2 it fills each section (title, artist, album, year, station stats, description),
     * showing a section's heading, line and text when its string is non-empty and hiding all three
     * (8, View.GONE) otherwise. For dialog 3 it starts the lookup that suits trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty title still gets a visible placeholder text.
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        title = this.trackTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio264210.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the lookup by item kind: live streams use StreamMetadataTask, assets
            // AssetInfoTask, other uris StreamInfoTask. Each task is kept in trackInfoTask so a
            // cancel or onDestroy can stop it.
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network fetch and shows
                    // the dialog with empty station info.
                    if (this.isNotLastBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        Radio264210$15 callback = new Radio264210$15(this, item);
                        StreamMetadataTask liveTask = new StreamMetadataTask(callback);
                        this.trackInfoTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, StationInfo.empty());
                    return;
                }

                this.trackInfoItem = item;
                TrackInfoListener callback = new Radio264210$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;

                    try {
                        String path = item.uri;
                        // Assets are opened relative to the playlist folder when one is set, e.g.
                        // folder "music" and uri "a.mp3" give "music/a.mp3".
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        AssetFileDescriptor descriptor = this.getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{descriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio264210$17(this, item));
                        }
                    }

                    return;
                }

                StreamInfoTask urlTask = new StreamInfoTask(callback);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            if (this.handler != null) {
                this.handler.post(new Radio264210$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the action type from requestStoragePermission; a first result of 0
     * (PERMISSION_GRANTED) sets the sound, with type 3 mapped to alarm type 4. The pending values
     * are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Only expandable playlists are refreshed when the user comes back: an EXPANDED status
     * rebuilds from resources again, and a SAVED status reloads the file with a one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264210_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The scroll offset is read from the live dialog view
     * only while it is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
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

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Each start rebinds to AudioService unless bound or a bind is pending, registers each of the
     * three local receivers not already registered, and refreshes the now-playing display. The
     * bind intent carries the START action and player type 3.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.melvilia.dupahit.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            // The audio receiver covers the service's state, now-playing text, position, track
            // change and error broadcasts.
            IntentFilter filter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvilia.dupahit.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // The playlist receiver covers the manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateNowPlaying();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels cache
     * sync, unbinds, unregisters each receiver and drops cached views so the next start looks them
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio264210_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            // bindPending is cleared only here, together with the unbind.
            this.bindPending = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling the cached title view makes the next updateNowPlaying write the title again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatchColor of -1 leaves the control strip's background as it is, yet the text color is
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Applies the manager's results. For a loaded or expanded playlist it replaces the field,
     * keeps the current shuffle choice with repeat OFF, syncs with the service and refreshes the
     * list; a load that found nothing starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: true when a service exists and either
                // holds no playlist or holds one matching the current field. A service holding a
                // non-matching playlist gives false, so the new playlist is not pushed to it.
                boolean handToService = true;
                if (Radio264210.this.audioService == null
                        || Radio264210.this.audioService.getPlaylist() != null && !Radio264210.this.audioService.getPlaylist().matches(Radio264210.this.playlist)) {
                    handToService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the old playlist's shuffle choice carries over
                // to the loaded one.
                Playlist.ShuffleMode shuffleMode = Radio264210.this.getPlaylistMode();
                Playlist loaded = Radio264210_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Radio264210.this.playlist = loaded;
                    Radio264210.this.playlist.repeatMode = repeatMode;
                    Radio264210.this.playlist.shuffleMode = shuffleMode;
                    // Syncing first lets the adapter draw the service's current index, then the
                    // adopted playlist is written back to the file.
                    Radio264210.this.syncWithService(Radio264210.this.playlist);
                    Radio264210.this.refreshAdapter();
                    Radio264210.this.savePlaylist();
                    if (handToService) {
                        Radio264210.this.audioService.setPlaylist(Radio264210.this.playlist);
                        Radio264210.this.audioService.playerType = 3;
                    }

                    Radio264210.this.updateNowPlaying();
                    // Restarts the blink when the service is paused on this playlist.
                    if (Radio264210.this.audioService != null && Radio264210.this.isServicePlaylist()
                            && Radio264210.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio264210.this.startBlinking();
                    }
                }
            } else if ("com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing loaded, the playlist is rebuilt from resources.
                Radio264210.this.expandPlaylist();
            } else if ("com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = true;
                if (Radio264210.this.audioService == null
                        || Radio264210.this.audioService.getPlaylist() != null && !Radio264210.this.audioService.getPlaylist().matches(Radio264210.this.playlist)) {
                    handToService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio264210.this.getPlaylistMode();
                Playlist expanded = Radio264210_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    Radio264210.this.playlist = expanded;
                    Radio264210.this.playlist.repeatMode = repeatMode;
                    Radio264210.this.playlist.shuffleMode = shuffleMode;
                    Radio264210.this.syncWithService(Radio264210.this.playlist);
                    Radio264210.this.refreshAdapter();
                    if (handToService) {
                        Radio264210.this.audioService.setPlaylist(Radio264210.this.playlist);
                        Radio264210.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Radio264210.this.stopRefreshAnimation();
            } else if (!"com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.melvilia.dupahit.Radio264210.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio264210.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the control strip, ignoring all of them unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio264210.this.isServicePlaylist()) {
                return;
            }

            if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
                intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws for null
                // or unknown strings.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button early, stops blinking and zeroes the
                    // progress so the previous track's time does not linger.
                    case Preparing:
                        if (Radio264210.this.audioService != null) {
                            Radio264210.this.setTrackTitle(Radio264210.this.audioService.getNowPlayingText());
                        }

                        Radio264210.this.updatePlayButtons(true);
                        Radio264210.this.stopBlinking();
                        if (Radio264210.this.seekBar != null) {
                            Radio264210.this.seekBar.setProgress(0);
                        }

                        Radio264210.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio264210.this.resetProgress();
                        Radio264210.this.updatePlayButtons(false);
                        Radio264210.this.stopBlinking();
                        // The title is cleared on stop unless it already shows the no_track text.
                        if (Radio264210.this.statusText != null && !Radio264210.this.statusText.equals(Radio264210.this.getString(R.string.no_track))) {
                            Radio264210.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio264210.this.updateNowPlaying();
                        Radio264210.this.updatePlayButtons(true);
                        Radio264210.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts the blink; progressUpdater stops
                    // itself because the service no longer reports playing.
                    case Paused:
                        Radio264210.this.updatePlayButtons(false);
                        Radio264210.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = Radio264210.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio264210.this.seekBar != null) {
                    int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    Radio264210.this.seekBar.setProgress(position);
                    Radio264210.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    Radio264210.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Radio264210.this.audioService != null && Radio264210.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio264210.this.statusText != null && !Radio264210.this.statusText.equals(Radio264210.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio264210.this.getString(R.string.no_track);
                }

                Radio264210.this.setTrackTitle(text);
            } else if (!"com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action) && "com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio264210.this.setTrackTitle(errorMessage);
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
            if (!"com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Source of the playlist and both services; the task reads them from its background
         * thread.
         */
        Radio264210 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isServicePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // Outside the service's playlist the current item is AudioItem.empty() and
                    // isServicePlaylist is false, so the current-track branch below is skipped for
                    // every row.
                    AudioItem current = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop also stops as soon as the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (this.activity.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag whose file is gone, or whose cache storage is
                                // unavailable, is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the track is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state
                            // continue leaves the entry as it is.
                            if (isServicePlaylist && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only downloaded flags and DOWNLOADED states are
                    // reconciled; continue skips entries that need no change, so changed is set
                    // only after an actual update.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
