/*
 * Shows a radio station list in a RecyclerView and drives playback through a bound AudioService,
 * while a per-screen playlist manager service loads, expands and saves the list as a json file,
 * all through intents. Results come back as local broadcasts: PlaylistManagerReceiver swaps in
 * each new playlist, AudioServiceReceiver updates the now-playing line, buttons and timer, and the
 * ServiceConnection hands playlists between the activity and the service. The playlist,
 * audioService and flag fields are shared by these paths; onStart binds and registers the
 * receivers, and onStop saves the list, unbinds and unregisters. Track info lookups run as
 * background tasks behind managed dialogs whose fields are saved across rotation. Ringtone actions
 * pass through write-settings and storage permission steps before a ringtone service is started.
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
 * Activity that handles clicks on its own control buttons and also serves as the adapter's
 * item-click and context-menu listener, which is why refreshAdapter passes this three times when
 * it builds the PlaylistAdapter.
 */
public class Radio82038 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio82038_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Whether we should show our own action bar background when in overlay mode.
     *
     * @return True if we should handle the action bar background.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get the class names of parent activities for this one.
     *
     * @return An array of parent activity class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource, so the navigation
        // hierarchy is changed by editing that resource rather than this method.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    } // isDetailActivity

    /**
     * Returns true if there's a parent to go back to for the "material" theme.
     */
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static parentChecker helper with the fixed theme key "material"; the
        // same helper instance is shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    } // isParentReachable

    private static String getAnalyticsEventName()
    {
        // Lower-casing the fixed type string gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    } // getAnalyticsEventName

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays. An
     * empty playlist built here carries the name, the shuffle mode from getPlaylistMode, repeat
     * OFF and the owner class. The result comes back as a PLAYLIST_EXPANDED broadcast, or as an
     * ERROR broadcast with status ERROR_EXPANDING, and both are handled in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        // The action string is prefixed with this activity's name, the same prefix used by the
        // broadcast actions that onStart registers for PlaylistManagerReceiver.
        Intent intent = new Intent("com.melvilia.dupahit.Radio82038.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio82038_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio82038/radio_playlist_24";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The playlist settings travel through this static setter rather than the intent extras,
        // so the setter has to run before startService below.
        Radio82038_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource ids are sent. These are the same four arrays that onCreate passes to
        // fromResources when the list cannot be expanded.
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio82038_track_files);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio82038_track_titles);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio82038_track_descriptions);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio82038_track_types);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio82038_playlist.json");
        // Asks for the expanded list to be written to the same json file that loadPlaylist reads
        // and savePlaylist writes.
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Starts the menu spinner now, or flags it for onCreateOptionsMenu when the menu is not
        // built yet. The spinner is stopped by PLAYLIST_EXPANDED, by an ERROR_EXPANDING broadcast,
        // or in onStop.
        this.startRefreshAnimation();
    } // expandPlaylist

    /**
     * Asks the manager to read the saved json playlist with a maximum age. onCreate passes
     * 86400000 ms (24 hours), or 0 when track info is being restored, and onRestart passes the
     * 24-hour value. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * the receiver call expandPlaylist.
     */
    private void loadPlaylist(long expandIntervalMillis)
    {
        Intent intent = new Intent("com.melvilia.dupahit.Radio82038.PlaylistManager.action.LOAD", null, this, Radio82038_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio82038_playlist.json");
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", expandIntervalMillis);
        this.startService(intent);
    } // loadPlaylist

    /**
     * Write the current playlist back to the json file.
     */
    private void savePlaylist()
    {
        // Publishes the activity's playlist through the manager's static slot before the SAVE
        // request starts. onStop calls this only when the manager is not already saving or
        // expanding, and PlaylistManagerReceiver calls it after each PLAYLIST_LOADED.
        Intent intent = new Intent("com.melvilia.dupahit.Radio82038.PlaylistManager.action.SAVE", null, this, Radio82038_PlaylistManager.class);
        intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio82038_playlist.json");
        Radio82038_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    } // savePlaylist

    /**
     * Save scroll position state.
     */
    private void saveScrollPosition()
    {
        // Nothing is saved until onCreate has created the layout manager.
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is RecyclerView's NO_POSITION, returned when no row is completely visible, for
            // example on an empty list.
            if (first == -1) {
                // If we can't get a valid position, save the first entry.
                first = 0;
            }
            // getPreferences is private to this activity class and separate from the named file
            // used by getAudioPreferences. The keys written here are listIndex, playerState and
            // currentTrack.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    // Player state and current index are stored only when a playlist exists.
                    // restoreScrollPosition reads back only listIndex.
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    } // saveScrollPosition

    /**
     * Try to restore scroll position state from an earlier instance.
     */
    private void restoreScrollPosition()
    {
        // Reads the index stored by saveScrollPosition and falls back to 0, the top row, when
        // nothing was saved yet.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                // Runs every time refreshAdapter installs a playlist. After a refresh from the
                // menu, which saves the position first, the rebuilt list therefore returns to the
                // same row.
                this.layoutManager.scrollToPosition(first);
            }
        }
    } // restoreScrollPosition

    /**
     * Initialize the list adapter.
     */
    private void refreshAdapter()
    {
        // Returns early when called before onCreate has set the recycler view.
        if (this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter, with this activity as context, item-click listener
        // and context-menu listener. Later calls reuse that adapter instance and only hand it the
        // new playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio82038));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        // Auto-play needs both the playlist and the bound service. refreshAdapter and
        // onServiceConnected each check for this, and the first one to see both consumes the
        // request by clearing the flags, so the other does not repeat it.
        if (this.playlist != null && this.audioService != null) {
            // An explicit track from the launching intent takes priority over the default
            // auto-play of track 0. Playback starts only if the service is stopped, or paused on a
            // different playlist. For example, a service paused on this same list stays paused at
            // its place.
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = this.playlist.matches(this.audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The explicit request is consumed even when playback was not started, so it is
                // tried only once.
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayPending) {
                boolean playlistMatches = this.playlist.matches(this.audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    this.playTrack(0);
                }
            }
            else {
                // Neither auto-play request is pending, so the flags are left as they are.
                return;
            }
            // Reached after either auto-play branch. It also clears the default request after an
            // explicit track was handled, so track 0 is not started later.
            this.autoPlayPending = false;
        }
    } // refreshAdapter

    /**
     * Get shared preferences for the audio activity.
     */
    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file that every component opening it by this name shares, unlike
        // getPreferences. It holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.melvilia.dupahit.AudioActivity", MODE_PRIVATE);
    } // getAudioPreferences

    /**
     * Get the current playlist shuffle mode.
     * @return The saved mode, or default if not found.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        // The mode comes from the activity's playlist first, then from the bound service, and
        // defaults to SEQUENTIAL when neither exists. The PLAYLIST_MODE value stored by
        // setShuffleMode is not read here.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    } // getPlaylistMode

    /**
     * Set current shuffling mode.
     *
     * @param mode The shuffle mode.
     * @param statusText Optional text to show. If null, nothing is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText)
    {
        // The mode is written to the activity's playlist and to the service's playlist. These can
        // be the same object after onServiceConnected adopts the service's list.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist pl = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, so renaming a ShuffleMode constant changes the stored text.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // onClick passes a message so a toggle is announced. The menu items pass null and stay
        // silent.
        if (statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }
    } // setShuffleMode

    /**
     * Set repeat mode to the specified value.
     *
     * @param mode The repeat mode.
     * @param statusText Optional text to show. If null, nothing is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
    {
        // Unlike the shuffle mode, the service gets the repeat mode through its own setter instead
        // of a direct playlist edit. The activity's playlist field is then updated, and onClick
        // reads it back to choose the next mode in the cycle.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved by enum name under REPEAT_MODE in the shared audio preferences.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }
    } // setRepeatMode

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are dropped here so they never reach playTrack and setCurrentIndex.
        if (position < 0) {
            return;
        }

        // Set current track and start playing it.
        this.playTrack(position);

        // For analytics
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();

    } // onItemClick

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here. On return, access is checked again with
        // canWriteSettings instead of reading resultCode. If showWriteSettingsDialog parked a
        // request, it continues into setMediaWithPermission with the stored code and position.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    this.setMediaWithPermission(this.pendingRequestCode, this.pendingRequestType);
                }
            }
            else {
                // Settings permission declined
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        // Forwarded in every case, so the base class sees all results, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    } // onBackPressed

    /**
     * Handle click events for the playlist controls.
     *
     * @param view The control that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        // Play, pause and stop act only through the bound service and do nothing until
        // onServiceConnected has set audioService.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {   // Start playback
            if (this.audioService != null) {
                // Play first gives the service this activity's playlist, then sends the play
                // action with the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(this.playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                this.startService(intent);
                // For analytics
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {   // Pause playback
            if (this.audioService != null) {
                // Pause and stop are startService intents built from the service's own action
                // getters and class. No track index or player type is attached.
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if (id == R.id.stop) {   // Stop playback
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if (id == R.id.prev) {   // Back to previous track
            // If this playlist is being played by the service, tell it to manage the playback and let the listener update the UI.
            if (this.isPlaylistActive()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            else if (this.playlist != null) {
                // When the service is playing another list, only the local cursor moves and the
                // list is redrawn. Nothing starts playing.
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {   // Advance to next track
            // If this playlist is being played by the service, tell it to manage the playback and let the listener update the UI.
            if (this.isPlaylistActive()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {   // Toggle shuffle mode
            // Toggles between two modes: any mode that getPlaylistMode reports other than
            // SEQUENTIAL switches back to SEQUENTIAL.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {   // Toggle repeat mode
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, based on the activity's
            // playlist. With no playlist the current mode counts as OFF, so the first press
            // selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
    } // onClick

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get broadcast manager for receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio82038_activity_title);

        View controlsView;
        // The controls area is a ViewStub that is replaced by the radio_controls layout. Passing
        // -1 as the inflated id leaves the inflated view with whatever id radio_controls gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            controlsView = stub.inflate();
            if (controlsView == null) {
                // Hide the empty controls area if the buttons could not be inflated.
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already held, and each gets this activity as
        // its click listener. onClick tells them apart by view id.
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
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip some layout passes.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // themeId stays -1 until it is first needed and then takes the default station index.
        // Share text later uses it to name the station.
        if (this.themeId == -1) {
            this.themeId = StationNames.getDefaultIndex(this);
        }
        boolean showTrackInfo = false;
        // Restores what onSaveInstanceState wrote. Every key here must match the key used there.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showTrackInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A track whose info was still loading at rotation comes back as pending. It sets
            // showTrackInfo to true, so the playlist below is loaded with age 0.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status line through setTrackTitle stores it in statusText again and
            // shows it at once.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // The saved key names differ from the field names: StartProgressWhenActionReady holds
            // refreshing, and NeedRefreshAction holds refreshable.
            this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no particular track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The default auto-play of track 0 is armed only on a fresh launch. A rotation restore or
        // a launch from the notification leaves the current playback alone.
        this.autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        // When the manager is idle there are two cases. Track sets that can be expanded load the
        // saved json playlist, and the others are built directly from the resource arrays. When
        // the manager is busy, only the flags and the spinner are set, and the playlist later
        // arrives through the receiver that onStart registers.
        if (!Radio82038_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio82038_track_types, R.array.Radio82038_track_files);
            if (this.playlistExpandable) {
                this.refreshable = true;
                // Skip the age check when restoring track info so the saved playlist is used.
                this.loadPlaylist(((!this.showingTrackInfo) && (!showTrackInfo)) ? 86400000L : 0L);
            }
            else {
                // A playlist that cannot be expanded is built synchronously here, with the same
                // name, repeat OFF and owner that expandPlaylist uses. refreshAdapter shows it at
                // once, and auto-play waits for the service connection.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Radio82038/radio_playlist_24";
                Playlist.PlaylistBuilder tracks = expander.fromResources(this, R.array.Radio82038_track_files, R.array.Radio82038_track_titles,
                        R.array.Radio82038_track_descriptions, R.array.Radio82038_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshAdapter();
            } // No expansion available
        }
        else {
            // Only a fresh start recomputes expandability. After rotation the restored
            // PlaylistIsExpandable and NeedRefreshAction values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio82038_track_types, R.array.Radio82038_track_files);
                this.refreshable = this.playlistExpandable;
            }
            // The spinner resumes only while an expansion is running. A load in progress shows
            // nothing.
            if (Radio82038_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add a banner ad if permitted.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Set default toolbar color.
        this.applyToolbarColor(-1);

    } // onCreate

    @Override
    public void onDestroy()
    {
        // cancel(true) interrupts a running info task and stops its completion callback from
        // running. The pending item and the service reference are dropped here, but the unbinding
        // itself happens in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    } // onDestroy

    /**
     * Update the controls background and colors to match the toolbar.
     *
     * @param barColor The toolbar color, or -1 if none.
     * @param swatchTextColor The text color to apply (ARGB).
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int swatchTextColor) {
        // -1 means there is no bar color. The controls background is then left alone, but the text
        // color is still applied below.
        if (barColor != -1) {
            this.toolbarColor = barColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // applyToolbarColor treats -1 as a request to derive the color from the theme.
        this.applyToolbarColor(swatchTextColor);
    } // onToolbarSwatchReady

    /**
     * Color the controls to match the current theme.
     *
     * @param toolbarTextColor The color to apply (ARGB), or -1 to derive it from the theme.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        // Get a contrasting text color if using the theme background.
        if (toolbarTextColor == -1) {
            // Resolves the toolbar_theme attribute. A result of 0 means the theme does not set it,
            // and accentColor then keeps its previous value.
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                this.accentColor = toolbarTextColor;
            }
        }
        else {
            this.accentColor = toolbarTextColor;
        }

        // textColor starts as the accent and is replaced by the themed accent when toolbar_theme
        // resolves. The button filters and texts below use accentColor, not textColor.
        this.textColor = this.accentColor;
        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), this.accentColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the color.
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    } // applyToolbarColor

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: the activity creates each dialog once by id through this method and
        // calls onPrepareDialog on every showDialog, until removeDialog discards the cached
        // dialog.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated info view is kept in trackInfoView. onPrepareDialog fills it, and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear showingTrackInfo, so
                                // onSaveInstanceState records the dialog as closed and
                                // onPrepareDialog stops filling it.
                                Radio82038.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio82038.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                // Indeterminate progress shown while an info task runs. The task itself is started
                // from onPrepareDialog.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling cancels the task and removes the dialog, so the next
                        // showDialog builds a new one and onPrepareDialog starts a new task. With
                        // no task running, the cancel only closes the dialog.
                        if (Radio82038.this.trackInfoTask != null) {
                            Radio82038.this.trackInfoTask.cancel(true);
                            Radio82038.this.trackInfoTask = null;
                            Radio82038.this.pendingTrackItem = null;
                            Radio82038.this.removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        } // switch

        return dialog;

    } // onCreateDialog

    @Override
    public void onDelayedAdLoad()
    {
        // Requests the banner into the same container that onCreate uses.
        super.onDelayedAdLoad();

        // Add a banner ad if permitted.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

    } // onDelayedAdLoad

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Make sure the share item is shown on the action bar.
        if (this.shareInMenu) {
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
            // When shareInMenu is false, the share item is removed from the menu completely.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list can be refreshed, because
        // startRefreshAnimation needs it. A spinner that was flagged before the menu existed
        // starts here.
        if (this.refreshable) {
            // Keep the refresh menu item so we can start or stop its progress animation as needed.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater, not the standard
        // overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);

    } // onPrepareOptionsMenu

    /**
     * Handle a selected options menu item.
     *
     * @param item The menu item that was selected.
     * @return True to consume the menu selection or false to allow normal menu processing to proceed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled is set only by cases that act. Any other item goes to the base class.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // On this screen goto_current_track only shows a toast that there is no current
                // track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list returns to
                // the same row when refreshAdapter restores it.
                this.saveScrollPosition();
                this.expandPlaylist();
                // For analytics
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // Share text is chosen in this order. First comes the service's now-playing title,
                // skipped if it equals the no_track text, followed by the current item's web link.
                // Otherwise the local playlist's current item is formatted with
                // buildNowPlayingText, and if the text is still empty the station name is used.
                // For example, a titled stream with a web link gives the formatted listening_to
                // text, a space and the item's uri.
                String trackDescription = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        trackDescription = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item3 = this.audioService.getCurrentItem();
                    if (item3 != null && item3.isWebLink()) {
                        if (trackDescription.length() > 0) {
                            trackDescription = trackDescription + " ";
                        }
                        trackDescription = trackDescription + item3.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackDescription = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = this.getString(R.string.listening_to, StationNames.getName(this, this.themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                this.startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle items act silently and leave handled false, so the base class also sees
            // them.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items act only when a playlist exists. Otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);

    } // onOptionsItemSelected

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onPause()
    {
        // saveScrollPosition runs on every pause, so listIndex holds the last visible row when the
        // screen comes back.
        super.onPause();

        // Save list scroll position.
        this.saveScrollPosition();

        // Cleared here and set to true in onRetainCustomNonConfigurationInstance.
        this.retainingConfig = false;

    } // onPause

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, so the info fields must be set before
        // showDialog(DIALOG_TRACK_INFO). showTrackInfo sets them before it shows the dialog.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are filled only while showingTrackInfo is true. showTrackInfo sets
                // the flag, and the dialog's OK and cancel clear it.
                if (this.showingTrackInfo) {
                    if (this.trackInfoView != null) {
                        TextView view = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                        if (view != null) {
                            // A missing or empty title shows the track_has_no_title string
                            // instead.
                            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                                view.setText(this.trackInfoTitle);
                            }
                            else {
                                view.setText(this.getString(R.string.track_has_no_title));
                            }
                        } // title text view found

                        View labelView;
                        View lineView;
                        TextView textView;

                        // Every optional field (artist, album, year, stream metadata and
                        // description) follows the same pattern. Its heading, divider line and
                        // text are all shown when the text is non-empty and all hidden otherwise.
                        // showTrackInfo sets artist, album and year to empty, so those rows stay
                        // hidden for the info it produces.
                        labelView = this.trackInfoView.findViewById(R.id.artist_heading);
                        lineView = this.trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                            if (labelView != null) {
                                labelView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(this.trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } // artist text exists
                        else {
                            if (labelView != null) {
                                labelView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } // artist text does not exist

                        labelView = this.trackInfoView.findViewById(R.id.album_heading);
                        lineView = this.trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                            if (labelView != null) {
                                labelView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(this.trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } // album text exists
                        else {
                            if (labelView != null) {
                                labelView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } // album text does not exist

                        labelView = this.trackInfoView.findViewById(R.id.year_heading);
                        lineView = this.trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                            if (labelView != null) {
                                labelView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(this.trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } // year text exists
                        else {
                            if (labelView != null) {
                                labelView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } // year text does not exist

                        labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                            if (labelView != null) {
                                labelView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(this.trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } // shoutcast text exists
                        else {
                            if (labelView != null) {
                                labelView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } // shoutcast text does not exist

                        labelView = this.trackInfoView.findViewById(R.id.description_heading);
                        lineView = this.trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                            if (labelView != null) {
                                labelView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(this.trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position.
                                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the current layout
                                    // pass, when the new text has a height to scroll within.
                                    // trackInfoScrollY is 0 for a new dialog and holds the saved
                                    // offset after a rotation.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, Radio82038.this.trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } // description text exists
                        else {
                            if (labelView != null) {
                                labelView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } // description text does not exist

                    } // info view exists
                } // showTrackInfo in main activity is true
                break;

            case DIALOG_GET_TRACK_INFO:
                // Starts the background lookup that fills the info dialog. Live streams go through
                // StreamMetadataTask, packaged assets through AssetInfoTask, and other files
                // through StreamInfoTask. Each task gets a listener built with this activity and
                // the item.
                if (this.pendingTrackItem != null) {
                    AudioItem item = this.pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        // A stream whose url equals lastBadHtml is not queried again and gets the
                        // empty info at once.
                        if (this.isTrackChanged(item.uri)) {
                            // If it's a new stream, try to get its info.
                            this.pendingTrackItem = item;
                            StreamMetadataListener receiver = new StreamMetadataListener(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(receiver);
                            this.trackInfoTask = task;
                            // The task reference is kept so that onDestroy and the progress
                            // dialog's cancel can stop it.
                            task.execute(new String[]{item.uri});
                        } // new stream
                        else {
                            // Same stream as last time without usable info: show the dialog without stream data.
                            this.showTrackInfo(item, StationInfo.empty());
                        } // same stream
                    } // type is live stream
                    else {
                        this.pendingTrackItem = item;
                        TrackInfoLoadListener receiver = new TrackInfoLoadListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(receiver);
                            this.trackInfoTask = task;
                            try {
                                String path = item.uri;
                                // An asset path is relative to the playlist's folder when one is
                                // set. For example, folder "radio" and uri "a.mp3" open
                                // "radio/a.mp3".
                                String folder = (this.playlist != null) ? this.playlist.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                // openFd throws an IOException for a missing asset, and also for
                                // an asset stored compressed in the package. Both cases land in
                                // the catch below.
                                AssetFileDescriptor fd = this.getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // The task and pending item are cleared so a rotation does not
                                // retry, and the title-only info dialog is posted to the UI thread.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new ItemInfoRunnable(this, item));
                                }
                            }

                        }
                        else {
                            // Items that are neither assets nor live streams are read from their
                            // uri by StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(receiver);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    } // type is not live stream
                } // pendingItem exists
                else {
                    // Hide progress and say so (need new UI thread call to allow dialog to open first).
                    if (this.handler != null) {
                        this.handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    } // onPrepareDialog

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // A granted storage permission resumes the request for the position saved in
        // pendingRequestType, and the request code selects the sound type. A denial or an empty
        // result does nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including codes passed to the base class,
        // so the next request starts clean.
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;

    } // onRequestPermissionsResult

    @Override
    protected void onRestart()
    {
        // Only playlists that can be expanded react on restart. AdManager is refreshed, and the
        // manager's last status chooses the action: EXPANDED expands again, SAVED reloads with the
        // 24-hour age limit, and any other status does nothing.
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Radio82038_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    } // onRestart

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState

    @Override
    public void onResume()
    {
        super.onResume();
    } // onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that state is being retained across a configuration change. onPause clears the
        // flag again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // These need to be set in case screen rotation happens before the track info arrives.
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        // lastBadHtml is saved so that after a rotation a stream already known to lack usable info
        // is not queried again.
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        // Remember whether track information is being shown during a rotate.
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // Get the scroll position, which may have moved after the dialog was first shown.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset goes into trackInfoScrollY as well as the bundle.
                // onPrepareDialog scrolls back to it when the dialog is rebuilt.
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        // onCreate restores these three flags under the same keys.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);

    } // onSaveInstanceState

    @Override
    public void onStart()
    {
        // Binds to AudioService only when it is not bound and no bind is in flight. bindRequested
        // prevents a second bind between this call and onServiceConnected. The START action and
        // the radio player type travel on the bind intent.
        super.onStart();

        // Read from the podcast preferences again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (! this.serviceBound && ! this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.melvilia.dupahit.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if it is not already held. onStop
        // unregisters and nulls all three, so every onStart and onStop pair registers each
        // receiver once.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.ERROR");

            // CATEGORY_DEFAULT is added to each filter so that broadcasts carrying that category
            // still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvilia.dupahit.Radio82038.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melvilia.dupahit.Radio82038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melvilia.dupahit.Radio82038.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melvilia.dupahit.Radio82038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melvilia.dupahit.Radio82038.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Refreshes the now-playing area if the service is already connected. On a first start it
        // returns at once, and onServiceConnected repeats the call.
        this.updateNowPlayingUi();

    } // onStart

    @Override
    public void onStop()
    {
        // Saves the playlist unless the manager is already saving or expanding. It then cancels
        // the cache sync task, unbinds from the service, and unregisters the receivers that
        // onStart registered.
        super.onStop();

        if (this.playlistExpandable && !Radio82038_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            // Both flags are reset so that the next onStart binds again.
            this.unbindService(this.playbackConnection);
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

        // The cached views are dropped, so setTrackTitle and the seek bar code look them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();

    } // onStop

    @Override
    protected void onUserLeaveHint()
    {
    } // onUserLeaveHint

    /**
     * Start the refresh animation for long-running operations.
     */
    private void startRefreshAnimation()
    {
        // With the menu item present, the action view expands now and the deferred flag is
        // cleared. Otherwise refreshing stays true until onCreateOptionsMenu starts the spinner,
        // and it is saved across rotation.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshing = false;
        }
        else {
            // If we don't have the action yet, set a flag so we can start it later in onCreateOptionsMenu.
            this.refreshing = true;
        }
    } // startRefreshAnimation

    /**
     * Stop the refresh animation.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshing = false;
    } // stopRefreshAnimation

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each added item stores the playlist position as its id and the action as its group id.
        // onContextItemSelected decodes both the same way.
        if (this.playlist == null) {
            return;
        }

        if (! this.playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = this.playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_INFO_TRACK, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices that report telephony. The notification and
        // alarm entries depend only on their own flags.
        if (this.ringtoneAllowed) {
            if (this.hasTelephony()) {
                menu.add(CONTEXT_SHARE_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (this.notificationAllowed) {
            menu.add(CONTEXT_SHARE_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(CONTEXT_SHARE_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            menu.add(CONTEXT_SHARE_ITEM, index, Menu.NONE, R.string.audio_context_menu_share);
        }

    } // onCreateItemContextMenu

    /**
     * Return true if this menu selection is handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean isHandled = false;

        // The item id carries the playlist position and the group id carries the action, as set in
        // onCreateItemContextMenu. An id of -1 goes straight to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {

            // Ringtone, notification and alarm go straight to the storage-permission step when
            // system settings can be written. Otherwise they first ask for write-settings access.
            // Both paths store the code and position in pendingRequestCode and pendingRequestType.
            case CONTEXT_SHARE_RINGTONE:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setMediaWithPermission(REQUEST_SET_RINGTONE, index);
                    }
                    else {
                        this.showWriteSettingsDialog(REQUEST_SET_RINGTONE, index);
                    }
                }
                isHandled = true;
                break;

            case CONTEXT_SHARE_NOTIFICATION:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setMediaWithPermission(REQUEST_SET_NOTIFICATION, index);
                    }
                    else {
                        this.showWriteSettingsDialog(REQUEST_SET_NOTIFICATION, index);
                    }
                }
                isHandled = true;
                break;

            case CONTEXT_SHARE_ALARM:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setMediaWithPermission(REQUEST_SET_ALARM, index);
                    }
                    else {
                        this.showWriteSettingsDialog(REQUEST_SET_ALARM, index);
                    }
                }
                isHandled = true;
                break;

            // Share builds its text from the chosen row and falls back to the station name when
            // the text is empty. A missing playlist or item shows a toast instead.
            case CONTEXT_SHARE_ITEM:
                if (this.shareAllowed) {
                    Intent intent = null;
                    String traffic = "";
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            traffic = this.buildNowPlayingText(audioItem);
                            if (traffic.length() == 0) {
                                traffic = this.getString(R.string.listening_to, StationNames.getName(this, this.themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, traffic);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                isHandled = true;
                break;

            case CONTEXT_INFO_TRACK: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // pendingTrackItem has to be set before showDialog, because
                        // onPrepareDialog reads it to start the lookup and posts an error when it
                        // is null.
                        this.pendingTrackItem = audioItem;
                        this.showDialog(DIALOG_GET_TRACK_INFO);
                    } // got track item from playlist
                } // playlist exists
                isHandled = true;
                break;
            }

            case CONTEXT_PLAY_ITEM:
            case CONTEXT_RESUME_ITEM: {
                this.playTrack(index);
                // For analytics
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }

            case CONTEXT_PAUSE_ITEM: {
                if (this.audioService != null && this.playlist != null) {
                    // Pause, stop and reset touch the service only when the chosen row is the
                    // current track of the playlist the service is playing.
                    boolean matches = (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index));
                    if (matches) {
                        this.audioService.playerType = PLAYER_TYPE_RADIO;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                isHandled = true;
                break;
            }

            case CONTEXT_STOP_ITEM: {
                if (this.audioService != null && this.playlist != null) {
                    boolean matches = (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index));
                    if (matches) {
                        this.audioService.playerType = PLAYER_TYPE_RADIO;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                isHandled = true;
                break;
            }

            case CONTEXT_RESET_POSITION: {
                if (this.audioService != null && this.playlist != null) {
                    boolean positionReset = false;
                    boolean isNowPlaying = (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index));
                    if (isNowPlaying) {
                        this.audioService.playerType = PLAYER_TYPE_RADIO;
                        this.audioService.setAutoStart(false);
                        // For the playing row, playback stops before the saved progress is set to
                        // 0. For any other row, only the cache progress is reset, and only when
                        // the cache service is connected.
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                        }
                        positionReset = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                isHandled = true;
                break;
            }

            case CONTEXT_DOWNLOAD_ITEM_TO_CACHE: {
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(index);
                    // Only downloadable, non-live items are fetched. With the cache service bound
                    // the call is direct. Otherwise a DOWNLOAD intent with autoplay off starts the
                    // cache service.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        Intent intent;
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item2.uri);
                        } else {
                            intent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                isHandled = true;
                break;
            }

            case CONTEXT_DOWNLOAD_AND_PLAY_ITEM: {
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Two separate request codes from RequestCodes are used, one for the play
                        // intent and one for the load intent. PendingIntents for the same
                        // component with equal intents and the same request code are treated as
                        // one. With flags 0, an existing one would be returned with its old
                        // extras.
                        int id = RequestCodes.next();
                        Playlist pl = this.playlist;
                        String name = item2.title;
                        // Play intent
                        Intent playIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                        if (pl != null) {
                            playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", Radio82038_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.melvilia.dupahit.extra.TITLE", name);
                        }

                        // Playlist manager intent to reload the playlist when updated.
                        Intent managerIntent = Radio82038_PlaylistManager.createLoadIntent(this, "Radio82038_playlist.json");
                        playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));

                        // Convert play intent to pending intent for auto play and pass it to the caching service.
                        PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else {
                            if (this.cacheService != null) {
                                // queueDownload receives the pending play intent, here with false
                                // and true as its second and third arguments. The fallback intent
                                // asks for autoplay with the same pending intent.
                                this.cacheService.queueDownload(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                                intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            // For analytics
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                }
                isHandled = true;
                break;
            }

            case CONTEXT_PIN_ITEM_IN_CACHE: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item2 = this.playlist.getItem(index);
                    if (item2 != null) {
                        this.cacheService.cancelDownload(item2.uri);
                    }
                }
                isHandled = true;
                break;
            }

            case CONTEXT_DELETE_ITEM_FROM_CACHE: {
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(index);
                    if (item2 != null) {
                        Intent intent;
                        // Delete goes directly to the bound cache service, or through a DELETE
                        // intent when the service is not bound.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item2.uri);
                        } else {
                            intent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", item2.uri);
                            this.startService(intent);
                        }
                    }
                }
                isHandled = true;
                break;
            }

            default:
                break;
        }

        return isHandled || super.onContextItemSelected(item);

    } // onContextItemSelected

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);

    } //setContentView

    /**
     * Indicate whether telephony is present (phone).
     *
     * @return False only if we can definitively determine that there is no telephony.
     */
    private boolean hasTelephony()
    {
        // Telephony is assumed unless the manager exists and reports PHONE_TYPE_NONE.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    } // hasTelephony

    /**
     * Return true if able to write settings.
     */
    private boolean canWriteSettings()
    {
        // From API 23, writing system settings is a special access the user grants on a settings
        // screen. Earlier versions grant it through the manifest, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    } // canWriteSettings

    /**
     * Start the process of saving the track as the chosen ringtone type with permission check.
     *
     * @param requestCode REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION or REQUEST_SET_ALARM.
     * @param position The position of the item in the playlist.
     */
    private void setMediaWithPermission(int requestCode, int position)
    {
        // The code and position are stored first, because the permission dialogs and
        // onRequestPermissionsResult finish the work later. With storage already granted, the
        // sound is set at once and the pending pair is cleared. Otherwise permission is requested,
        // with a rationale dialog first when the system reports one is due.
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio82038.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio82038.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling the rationale clears the pending
                                // request.
                                Radio82038.this.pendingRequestCode = -1;
                                Radio82038.this.pendingRequestType = -1;
                                break;
                        } // switch (which)
                    } // dialog.onClick(dialog, which)
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio82038.this.pendingRequestCode = -1;
                        Radio82038.this.pendingRequestType = -1;
                    } // dialog.onCancel(dialog)
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE: this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
                case REQUEST_SET_NOTIFICATION: this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case REQUEST_SET_ALARM: this.setAsRingtone(position, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    } // setMediaWithPermission

    /**
     * Ask for permission to change system settings, which is needed to set media files as ringtones.
     */
    private void showWriteSettingsDialog(int requestCode, int position)
    {
        // A positive answer opens the settings screen for this package with
        // REQUEST_WRITE_SETTINGS. onActivityResult then checks access again and resumes the stored
        // request.
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;

        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri is built from a fixed name, so it has to equal the app's
                        // application id for the settings screen to target this app.
                        intent.setData(Uri.parse("package:com.melvilia.dupahit"));
                        Radio82038.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio82038.this.pendingRequestCode = -1;
                        Radio82038.this.pendingRequestType = -1;
                        break;
                } // switch (which)
            } // dialog.onClick(dialog, which)
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio82038.this.pendingRequestCode = -1;
                Radio82038.this.pendingRequestType = -1;
            } // dialog.onCancel(dialog)
        });
    } // showWriteSettingsDialog

    /**
     * Present a dialog asking for a given permission.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, and callers switch on the button constant it receives.
        // The cancel listener covers a dialog closed without pressing either button.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    } // showPermissionDialog

    /**
     * Indicates whether external storage is mounted.
     * Required for writing a media file to the sdcard.
     *
     * @return True if media mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        // Compares the state with MEDIA_MOUNTED, so storage that is mounted read-only counts as
        // not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    } // isExternalStorageMounted

    /**
     * Set the chosen audio item as ringtone, notification or alarm sound through the ringtone service.
     *
     * @param position The position of the item in the playlist.
     * @param ringtoneType Value of RingtoneManager.TYPE_*
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        // Checks run in this order: mounted storage, a playlist, a valid position with an item,
        // not a live stream, and telephony for ringtones only. The first failing check shows a
        // toast naming the sound type. When all pass, the item, the playlist folder and the type
        // go to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
        if (! Radio82038.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else {

            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (! this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);

                } // validated ringtone conditions
            } // playlist exists
        } // external storage OK

    } // setAsRingtone

    /**
     * Localized human-readable version of ringtone type.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName = "";
        // Only the three types used in this class are mapped, and any other value throws
        // IllegalArgumentException. Every caller in this class passes one of the three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: typeName = this.getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: typeName = this.getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: typeName = this.getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Display track info when it becomes available.
     *
     * @param item The media item, which could be a radio url or a local file.
     * @param trackInfo The track info, which may be null or empty.
     */
    void showTrackInfo(final AudioItem item, final StationInfo trackInfo)
    {
        // Clear running flags.
        this.trackInfoTask = null;
        // The task and pending item are cleared on the calling thread, so a rotation does not
        // restart the lookup. The UI work is posted to the handler and replaces all six info
        // fields, which clears artist, album and year left from an earlier dialog.
        this.pendingTrackItem = null;

        // Use UI thread.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds it again and onPrepareDialog starts a new task.
                    Radio82038.this.removeDialog(DIALOG_GET_TRACK_INFO);

                    // Empty info is detected by identity with StationInfo.empty(), so only that
                    // shared instance, or null, counts as having no data.
                    if (trackInfo == null || trackInfo == StationInfo.empty()) {
                        Radio82038.this.trackInfoTitle = item.title;
                        Radio82038.this.trackInfoShoutcast = "";
                    }
                    else {
                        // Two separators leave a blank line between the item title and the song
                        // title. For example, item "Radio One" and song "Tune" give "Radio One",
                        // an empty line, then "Tune".
                        String nl = System.getProperty("line.separator");

                        // Set description
                        if (trackInfo.getSongTitle().length() > 0) {
                            Radio82038.this.trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
                        }
                        else {
                            Radio82038.this.trackInfoTitle = item.title;
                        }

                        // Set shoutcast metadata
                        String status = (trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        Radio82038.this.trackInfoShoutcast =
                                status + nl + currentListeners + nl + peakListeners + nl + maxListeners + nl + bitrate;
                    }

                    Radio82038.this.trackInfoArtist = "";
                    Radio82038.this.trackInfoAlbum = "";
                    Radio82038.this.trackInfoYear = "";
                    Radio82038.this.trackInfoDescription = item.description;

                    // New dialog starts at the top.
                    Radio82038.this.trackInfoScrollY = 0;

                    // Show track info.
                    Radio82038.this.showingTrackInfo = true;
                    Radio82038.this.showDialog(DIALOG_TRACK_INFO);

                    Radio82038.this.isTrackChanged(item.uri);
                }
            }); // Use UI thread.
        }
    } // showTrackInfo

    /**
     * Return true if the url does not match the last stream without usable info.
     *
     * @param url The current media url.
     */
    private boolean isTrackChanged(String url)
    {
        // A null url counts as unchanged, so a stream with a null uri is never queried. For
        // example, with lastBadHtml holding url A, A returns false and B returns true.
        return (url != null && !url.equals(this.lastBadHtml));
    } // isTrackChanged

    /**
     * Show a short toast message, reusing the same toast.
     */
    private void showToast(String message)
    {
        // One Toast instance is reused with its text replaced, so quick repeated toggles update
        // one message instead of queueing several toasts.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    } // showToast

    /**
     * Set the track title line.  Also used for connecting or error messages.
     */
    private void setTrackTitle(String message)
    {
        // statusText is updated even when the view is missing. onSaveInstanceState saves it, so
        // the line survives rotation.
        this.statusText = message;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(message);
        }
    } // setTrackTitle

    private void setTimeText(String message)
    {
        // The time view is looked up only once and then cached. onStop does not clear this cache.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(message);
        }
    } // setTimeText

    /**
     * Blinks the time display to show that playback is paused or waiting.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run shows or hides the time view and then flips blinkVisible, so visibility
        // alternates from one run to the next. Nothing happens while currentTimeView is unset.
        @Override
        public void run() {
            if (Radio82038.this.currentTimeView != null) {
                if (Radio82038.this.blinkVisible) {
                    Radio82038.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Radio82038.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio82038.this.blinkVisible = !Radio82038.this.blinkVisible;
            }
        }
    });

    /**
     * Start playing the track at the given index, but only if we have a valid playlist loaded.
     */
    private void playTrack(int index)
    {
        // Set current position.
        if (this.playlist != null) {
            // The index is stored on the playlist even when playback cannot start below.
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is fetched through the adapter, so playback needs refreshAdapter to have run
        // first. Without an adapter nothing is played.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            // Start the playlist playing, using the item at the specified index.
            audioService.setPlaylist(this.playlist);
            // The radio player type is set on the service object here, not sent in the intent, and
            // auto-start is switched off before the PLAY intent goes out.
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", index);
            this.startService(intent);
            // trackTitleView is dropped because updateNowPlayingUi writes the title only while
            // that view is null. This forces the title to refresh.
            this.trackTitleView = null;

            // Before the service is bound, the same play intent is used to bind. Once bound, the
            // UI is refreshed at once.
            if (! this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateNowPlayingUi();
            }
        }

    } // playTrack

    private void updateNowPlayingUi()
    {
        // Does nothing unless the service is bound and is playing this activity's playlist.
        if (this.audioService == null || ! this.isPlaylistActive()) {
            return;
        }

        if (this.audioService.hasTrack()) {
            if (this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            // A position of -1 is shown as 0:00.
            if (position != -1) {
                this.setTimeText(TimeFormatter.format(position));
            }
            else {
                this.setTimeText("0:00");
            }
            // While playing, progressUpdater is scheduled one second ahead and then keeps
            // rescheduling itself.
            if (this.audioService.isPlaying() && this.currentTimeView != null) {
                this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            this.setTimeText("0:00");
        }
        // Called even when there is no track, so the buttons always match the service's playing
        // state.
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    } // updateNowPlayingUi

    /**
     * Build the share text for a track based on title, artist, album and year,
     * with its path appended if it has an alternate name.
     *
     * @param track The track item.
     * @return The "listening to" text for this track.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        // Examples: title "Song" with artist "A", year "1999" and no album gives "Song (A, 1999)".
        // Album "B" alone gives "Song (B)". No details give "Song". A web link adds a space and
        // the uri. With no title, the uri alone is used. The result always goes through the
        // listening_to string, even when it is empty.
        String itemText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    itemText = title + " (";
                    if (hasArtist) {
                        itemText = itemText + artist;
                        if (hasAlbum) {
                            itemText = itemText + ", " + album;
                        }
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        itemText = itemText + album;
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemText = itemText + year;
                    }
                    itemText = itemText + ")";
                }
                else {
                    itemText = title;
                }
                if (track.isWebLink()) {
                    if (itemText.length() > 0) {
                        itemText = itemText + " ";
                    }
                    itemText = itemText + track.uri;
                }
            }
            else {
                String path = track.uri;
                if (path != null && path.length() > 0) {
                    itemText = track.uri;
                }
            }
        }
        String announce = this.getString(R.string.listening_to, itemText);
        return announce;
    } // buildNowPlayingText

    /**
     * Show either the play or the pause button depending on current state.
     *
     * @param isPlaying True if playing audio.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of play and pause is visible, and pause is shown only while this activity's
        // playlist is playing.
        boolean isPlayingCurrentPlaylist = isPlaying && this.isPlaylistActive();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons

    /**
     * Callback used to update the playing time indicator during playback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position on each run. With a seek bar it updates both the bar and
            // the time text, and otherwise only the text. It posts itself one second later while
            // the service reports playing, so the loop ends by itself when playback stops.
            if (Radio82038.this.audioService != null) {
                if (Radio82038.this.seekBar != null) {
                    int position = Radio82038.this.audioService.getPosition();
                    if (position != -1) {
                        Radio82038.this.seekBar.setProgress(position);
                        Radio82038.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio82038.this.seekBar.setProgress(position);
                        Radio82038.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio82038.this.seekBar.postDelayed(Radio82038.this.progressUpdater, 1000L);
                    }
                }
                else {
                    // Without a seek bar, just update the time text once a second while running.
                    int position = Radio82038.this.audioService.getPosition();
                    if (position != -1) {
                        Radio82038.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio82038.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio82038.this.currentTimeView.postDelayed(Radio82038.this.progressUpdater, 1000L);
                    }
                }
            }
        } // run()
    }; // progressUpdater

    /**
     * Only return true if the service is playing this activity's playlist.
     */
    private boolean isPlaylistActive()
    {

        // The service's playlist can be null, and matches decides whether it counts as the same
        // list.
        return ((this.audioService != null) && this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist()));

    }

    /**
     * Hand the given playlist to the audio service, keeping the current track position if the service
     * is playing the same list.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // When the service holds a different playlist object that matches the new one, the new
        // list's current index is aligned with the track being played. It tries the service's
        // index first, then the item's position by identity, then by uri. If the service list does
        // not match at all, the method returns without handing over the new list. The service's
        // playback state is copied onto the new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service is at index 3 but the reloaded list has moved
                    // that track to 5, areSame fails at 3 and indexOf finds 5.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = PLAYER_TYPE_RADIO;
        }
    } // updateServicePlaylist

    /**
     * Return true if the cached file for the given name exists.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachedFilePath(fileName)).exists();
    } // isCachedFilePresent

    /**
     * Handles the manager's result broadcasts. LOADED and EXPANDED both adopt the manager's static
     * current playlist, with repeat OFF and the current shuffle mode, pass it to the service and
     * redraw the list. LOADED also saves it back, and EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handle broadcasts from the playlist manager service.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melvilia.dupahit.Radio82038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and has no playlist or one matching the old list.
                // It is computed before the field is replaced.
                boolean isPlaying = (
                        (Radio82038.this.audioService != null) &&
                                ((Radio82038.this.audioService.getPlaylist() == null) ||
                                        (Radio82038.this.audioService.getPlaylist().matches(Radio82038.this.playlist))));

                // Repeat goes back to OFF on every reload, while shuffle keeps the mode of the
                // current playlist.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = Radio82038.this.getPlaylistMode();
                Playlist newPlaylist = Radio82038_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio82038.this.playlist = newPlaylist;
                    Radio82038.this.playlist.repeatMode = repeat;
                    Radio82038.this.playlist.shuffleMode = mode;

                    Radio82038.this.updateServicePlaylist(Radio82038.this.playlist);

                    Radio82038.this.refreshAdapter();

                    Radio82038.this.savePlaylist();

                    if (isPlaying) {
                        Radio82038.this.audioService.setPlaylist(Radio82038.this.playlist);
                        Radio82038.this.audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    Radio82038.this.updateNowPlayingUi();

                    if (Radio82038.this.audioService != null && Radio82038.this.isPlaylistActive()) {
                        if (Radio82038.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Radio82038.this.blinker != null) {
                                Radio82038.this.blinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.melvilia.dupahit.Radio82038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is rebuilt by expanding it.
                Radio82038.this.expandPlaylist();
            }
            else if ("com.melvilia.dupahit.Radio82038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlaying = (
                        (Radio82038.this.audioService != null) &&
                                ((Radio82038.this.audioService.getPlaylist() == null) ||
                                        (Radio82038.this.audioService.getPlaylist().matches(Radio82038.this.playlist))));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = Radio82038.this.getPlaylistMode();
                Playlist newPlaylist = Radio82038_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio82038.this.playlist = newPlaylist;
                    Radio82038.this.playlist.repeatMode = repeat;
                    Radio82038.this.playlist.shuffleMode = mode;

                    Radio82038.this.updateServicePlaylist(Radio82038.this.playlist);

                    Radio82038.this.refreshAdapter();

                    if (wasPlaying) {
                        Radio82038.this.audioService.setPlaylist(Radio82038.this.playlist);
                        Radio82038.this.audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                Radio82038.this.stopRefreshAnimation();
            }
            else if ("com.melvilia.dupahit.Radio82038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.melvilia.dupahit.Radio82038.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio82038.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    } // switch (status)
                } // statusName exists
            } // error

        } // onReceive

    } // PlaylistManagerReceiver

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Get messages from the audio player service when something happens.
         *
         * @param context The surrounding context.
         * @param intent  The current intent, received via the broadcast receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every service broadcast is ignored while the service is playing some other playlist.
            if (! Radio82038.this.isPlaylistActive()) {
                return;
            }

            if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
                intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the now-playing text and the pause button, starts the
                    // blinker and resets the time to 0:00.
                    case Preparing:
                        if (Radio82038.this.audioService != null) {
                            Radio82038.this.setTrackTitle(Radio82038.this.audioService.getNowPlayingText());
                        }
                        Radio82038.this.updatePlayPauseButtons(true);
                        if (Radio82038.this.blinker != null && Radio82038.this.currentTimeView != null) {
                            Radio82038.this.blinker.start();
                            Radio82038.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio82038.this.seekBar != null) {
                            Radio82038.this.seekBar.setProgress(0);
                        }
                        Radio82038.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and the time and shows play. It clears the
                        // status line unless the line already shows the no_track text.
                        if (Radio82038.this.seekBar == null) {
                            Radio82038.this.seekBar = (SeekBar) Radio82038.this.findViewById(R.id.seekbar);
                        }
                        if (Radio82038.this.seekBar != null) {
                            Radio82038.this.seekBar.setProgress(0);
                        }
                        Radio82038.this.setTimeText("0:00");
                        Radio82038.this.updatePlayPauseButtons(false);
                        if (Radio82038.this.blinker != null && Radio82038.this.currentTimeView != null) {
                            Radio82038.this.blinker.start();
                            Radio82038.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio82038.this.statusText != null && ! Radio82038.this.statusText.equals(Radio82038.this.getString(R.string.no_track))) {
                            // Clear the status when playback stops.
                            Radio82038.this.setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        Radio82038.this.updateNowPlayingUi();
                        Radio82038.this.updatePlayPauseButtons(true);
                        if (Radio82038.this.blinker != null && Radio82038.this.currentTimeView != null) {
                            Radio82038.this.blinker.start();
                            Radio82038.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // Paused shows play and stops the blinker.
                    case Paused:
                        Radio82038.this.updatePlayPauseButtons(false);
                        if (Radio82038.this.blinker != null) {
                            Radio82038.this.blinker.stop();
                        }
                        break;
                    default:
                        // do nothing
                        break;
                } // playbackState
                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = Radio82038.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // state changed
            else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio82038.this.seekBar != null) {
                    int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    Radio82038.this.seekBar.setProgress(position);
                    Radio82038.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    Radio82038.this.setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. While stopped, a non-empty text is
                // replaced by an empty line, unless the line already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio82038.this.getString(R.string.no_track);
                }
                else if (Radio82038.this.audioService != null && Radio82038.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Radio82038.this.statusText != null && ! Radio82038.this.statusText.equals(Radio82038.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                Radio82038.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio82038.this.setTrackTitle(errorMessage);
                }
            }
        } // onReceive
    } // AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        } // onReceive
    } // AudioCacheServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        } // onReceive
    } // SetRingtoneReceiver

    /**
     * Brings the cache state of the playlist items in line with the files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs off the UI thread over every playlist item and stops early when cancelled. It
         * brings the cache service's records in line with the files on disk and with the player.
         * The return value says whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = Radio82038.this.playlist;
            boolean changed = false;
            if (currentPlaylist != null && Radio82038.this.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (Radio82038.this.audioService != null) {
                    boolean active = Radio82038.this.playlist.matches(Radio82038.this.audioService.getPlaylist());
                    // When the service is playing another list, current is the empty item, so no
                    // track counts as current.
                    AudioItem current = active ? Radio82038.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Radio82038.this.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = Radio82038.this.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (Radio82038.this.cacheService.hasCacheEntry(path)) {
                                CacheItem cacheItem = Radio82038.this.cacheService.getCacheItem(path);
                                // An item marked downloaded whose file is missing, or whose
                                // storage is unavailable, loses the downloaded mark.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && Radio82038.this.isCachedFilePresent(cacheItem.fileName))) {
                                        Radio82038.this.cacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && Radio82038.this.isCachedFilePresent(cacheItem.fileName)) {
                                        Radio82038.this.cacheService.setItemDownloaded(path, true);
                                    }
                                    else {
                                        Radio82038.this.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when downloading is allowed and the
                                // item is a downloadable, non-live file.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        Radio82038.this.cacheService.startDownload(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    Radio82038.this.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (active && isCurrent) {
                                if (Radio82038.this.audioService.isPlaying()) {
                                    if (Radio82038.this.audioService.isStreaming()) {
                                        Radio82038.this.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        Radio82038.this.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (Radio82038.this.audioService.isPaused()) {
                                    Radio82038.this.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = Radio82038.this.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = Radio82038.this.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            if (Radio82038.this.cacheService.hasCacheEntry(path)) {
                                CacheItem cacheItem = Radio82038.this.cacheService.getCacheItem(path);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && Radio82038.this.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    Radio82038.this.cacheService.setItemDownloaded(path, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Radio82038.this.isCachedFilePresent(cacheItem.fileName)) {
                                        Radio82038.this.cacheService.setItemDownloaded(path, true);
                                    }
                                    else {
                                        Radio82038.this.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        } // doInBackground

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and some record changed.
            if (!isCancelled() && changed && Radio82038.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Radio82038.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } // onPostExecute
    } // CacheSyncTask

    /**
     * Reference to the bound audio service.
     */
    private AudioService audioService;

    /**
     * serviceBound is true only from onServiceConnected until onStop or a disconnect.
     * bindRequested covers the gap between bindService and the connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is a ServiceBinder, and its serviceRef holds the service.
            Radio82038.this.audioService =
                    (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio82038.this.serviceBound = true;

            Radio82038.this.updateNowPlayingUi();
            if (Radio82038.this.audioService != null && Radio82038.this.isPlaylistActive()) {
                if (Radio82038.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio82038.this.blinker != null) {
                        Radio82038.this.blinker.stop();
                    }
                }
            }

            // Give the service our playlist, or take over the service's playlist if it is the same list.
            if (Radio82038.this.playlist != null && Radio82038.this.audioService != null) {
                Playlist oldList = Radio82038.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's list. A
                // service playing a matching list keeps its own, and the activity and adapter
                // adopt that object, so both share one playlist and its current index.
                if (oldList == null || oldList.size() == 0) {
                    Radio82038.this.audioService.setPlaylist(Radio82038.this.playlist);
                    Radio82038.this.audioService.playerType = PLAYER_TYPE_RADIO;
                    Radio82038.this.audioService.setAutoStart(false);
                }
                else if (Radio82038.this.playlist.matches(oldList)) {
                    Radio82038.this.playlist = oldList;
                    Radio82038.this.audioService.playerType = PLAYER_TYPE_RADIO;
                    Radio82038.this.audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) Radio82038.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldList);
                    }
                }

                // Same rule as in refreshAdapter: start only when stopped, or when paused on
                // another list. Both flags are cleared so refreshAdapter does not start playback
                // again.
                boolean startPlayback = Radio82038.this.audioService.isStopped()
                        || (Radio82038.this.audioService.isPaused() && !Radio82038.this.playlist.matches(Radio82038.this.audioService.getPlaylist()));
                if (Radio82038.this.autoPlayTrack >= 0) {
                    if (startPlayback) Radio82038.this.playTrack(Radio82038.this.autoPlayTrack);
                    Radio82038.this.autoPlayTrack = -1;
                    Radio82038.this.autoPlayPending = false;
                }
                else if (Radio82038.this.autoPlayPending) {
                    if (startPlayback) Radio82038.this.playTrack(0);
                    Radio82038.this.autoPlayPending = false;
                }
            }
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag clears here. audioService keeps its reference.
            Radio82038.this.serviceBound = false;
        }
    }; // playbackConnection

    private int displayRotation = -1;
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            Radio82038.this.cacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio82038.this.cacheBound = true;

            // The cache service switches to the shared audio_cache.dat file and then merges in and
            // deletes this activity's own cache file.
            Radio82038.this.cacheService.switchToFile("audio_cache.dat");
            Radio82038.this.cacheService.mergeAndDeleteCache("Radio82038_cache.dat");
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Radio82038.this.cacheBound = false;
            Radio82038.this.pendingLoad = null;
        }
    };

    private CacheBinding pendingLoad;

    private static boolean isFirstLaunch = true;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private CacheSyncTask cacheSyncTask;

    /**
     * Object to check whether this activity is reachable from a "material" parent.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Manager for the local broadcast receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Playback controls.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Current status line text.  Used to restore previous state after screen rotation.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * Starting value, used until applyToolbarColor assigns a theme or swatch color.
     */
    private int accentColor = -0x20000001;
    private int textColor = -0x20000001;

    private Toast toast = null;

    /**
     * Overwritten from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Whether the refresh animation should run once the menu item is available.
     */
    private boolean refreshing;

    /**
     * Whether the options menu shows the refresh item.
     */
    private boolean refreshable;

    /**
     * Whether the playlist can be expanded by the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * These flags control both whether the context menu entries appear and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed   = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    private boolean retainingConfig;

    /**
     * Toggles the time display during blinking.
     */
    private boolean blinkVisible = false;

    /**
     * The current playlist.
     */
    private Playlist playlist;

    /**
     * Menu item for starting or stopping refresh animation.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Context menu groups.
     */
    private static final int CONTEXT_SHARE_RINGTONE              = 1;
    private static final int CONTEXT_SHARE_NOTIFICATION          = 2;
    private static final int CONTEXT_SHARE_ALARM                 = 3;
    private static final int CONTEXT_SHARE_ITEM                  = 4;
    private static final int CONTEXT_INFO_TRACK                  = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_ITEM      = 11;
    private static final int CONTEXT_DOWNLOAD_ITEM_TO_CACHE      = 12;
    private static final int CONTEXT_PIN_ITEM_IN_CACHE           = 13;
    private static final int CONTEXT_PLAY_ITEM                   = 14;
    private static final int CONTEXT_RESUME_ITEM                 = 15;
    private static final int CONTEXT_PAUSE_ITEM                  = 16;
    private static final int CONTEXT_STOP_ITEM                   = 17;
    private static final int CONTEXT_RESET_POSITION              = 18;
    private static final int CONTEXT_DELETE_ITEM_FROM_CACHE      = 19;

    /**
     * Permission request codes.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * The REQUEST_SET_* codes serve as permission request codes and as pendingRequestCode values.
     * REQUEST_WRITE_SETTINGS is the activity-result code for the settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sent as the PLAYER_TYPE extra and assigned to audioService.playerType whenever this screen
     * drives playback.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Ids of the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    int themeId = -1;

    /**
     * Track whose info is being loaded.  This is saved during rotation.
     */
    AudioItem pendingTrackItem;

    /**
     * Request code and playlist position of a pending ringtone request.
     */
    private int pendingRequestCode = -1;
    /**
     * pendingRequestType holds a playlist position, not a sound type. -1 in both fields means no
     * request is pending.
     */
    private int pendingRequestType = -1;

    /**
     * showTrackInfo fills these fields, onPrepareDialog reads them, and onSaveInstanceState saves
     * them so the dialog can be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Set by showTrackInfo, cleared by the dialog's OK and cancel, and saved across rotation.
     */
    boolean showingTrackInfo;

    /**
     * Url of the last stream that returned no usable info.
     */
    volatile String lastBadHtml;

    /**
     * Background task loading the info of the pending track.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();


} // Radio82038
