/*
 * Activity that shows a radio playlist in a RecyclerView and drives playback through a bound
 * AudioService, sending commands as intents and getting state back as local broadcasts. The
 * playlist is either built straight from string-array resources or, when expandable, loaded,
 * expanded and saved as a JSON file by the playlist manager service, whose broadcasts replace the
 * list and sync it with whatever the service is already playing. onStart binds to the service and
 * registers the three receivers, and onStop unbinds, unregisters and saves the list; pending
 * auto-play runs once both the playlist and the connection exist. Row context menus offer track
 * info dialogs, sharing, downloads, and setting a track as ringtone, notification or alarm sound.
 * That last one goes through a write-settings step and then a storage permission step, and the
 * action and position are kept in fields between the steps.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio81556 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids of the managed dialogs passed to showDialog and removeDialog. This one is the finished
     * track info sheet; the next one is the progress dialog shown while that info is being
     * fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Last text written to the track title. It is saved under StatusText, and it is compared with
     * the no_track string to decide whether a stop or a new now-playing text should blank the
     * title.
     */
    private String statusText;
    /**
     * Value passed to StationNames for the station name used in share texts. -1 means not chosen
     * yet, and onCreate then takes StationNames' default index.
     */
    int appNameResId = -1;

    /**
     * Action code and playlist position of a sound request that is waiting on a permission answer.
     * Both go back to -1 when the request is applied, refused or cancelled. onActivityResult
     * resumes the flow only while both differ from -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so each new message replaces the text of the same
     * toast object.
     */
    private Toast toast = null;

    /**
     * Tint applied to the play, pause and stop icons and to the title and time texts.
     * applyToolbarColors replaces it with the given colour or the toolbar theme's text colour.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Background colour of the music controls bar, set by onToolbarSwatchReady whenever a swatch
     * other than 0xffffffff arrives.
     */
    private int toolbarSwatch;
    private int toolbarAccentColor = 0xdfffffff;

    /**
     * Connected service, taken from the binder in playerConnection. While it is null, the play,
     * pause, stop and share paths that need it do nothing or use fallbacks.
     */
    private AudioService audioService;
    /**
     * Assigned only in cacheConnection.onServiceConnected. While it is null, the download, delete
     * and download-and-play actions start AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    // listens for messages from the AudioService
    private AudioServiceReceiver audioReceiver;
    // listens for messages from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart and unregistered in onStop, like the two receivers above. A null field
     * means it is not currently registered, which keeps onStart from registering it twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // delivers local broadcasts from the services to the receivers
    private LocalBroadcastManager localBroadcast;

    /**
     * Background pass over the cache entries. onStop cancels and clears it so it stops walking the
     * playlist.
     */
    private CacheSyncTask cacheSyncTask;

    // track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved while the dialog shows and
     * reapplied after the description text is set in onPrepareDialog, so a recreated sheet opens
     * at the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. Only the title is always displayed; a null or empty
     * artist, album, year, station or description hides that row together with its heading and
     * separator.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched. It is saved under GettingTrackInfo; when it is
     * restored non-null, onCreate requests the playlist with max age 0. showTrackInfo and the
     * cancel handler clear it.
     */
    AudioItem pendingItem;
    /**
     * Task fetching metadata for pendingItem. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri compared by hasNewBadHtml. When it equals a live stream's uri, the metadata
     * request is skipped and only the item's own title and description are shown. It is saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * List shown by the adapter. The playlist manager broadcasts may replace the whole object, and
     * so may the service's own playlist when a connected service already plays a matching list.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable says the resource tracks need the playlist manager. Such a
     * list is then loaded from, expanded into and saved to the JSON file, and onRestart re-checks
     * its status.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. The first track then starts
     * once the service is connected and idle, after which the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    // set to true while track info dialog is showing
    boolean showingTrackInfo;

    // the RecyclerView associated with the list
    protected RecyclerView recycler;
    // handles the scrolling programmatically if required
    protected LinearLayoutManager layoutManager;

    // is the activity bound to the audio service
    private boolean serviceBound = false;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;

    // set once binding to the service has been requested
    private boolean bindRequested = false;

    /**
     * Flags that decide which context menu entries are offered. onContextItemSelected checks the
     * same flags again before acting on ringtone, notification, alarm and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean showShareAction = true;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheBinding;

    // controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Visibility that the next blink tick applies to the elapsed time; it flips on every tick.
     */
    private boolean blinkState = false;

    // blinking elapsed time when paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Runs on each BlinkTimer tick and alternates the elapsed time between visible and
        // invisible. The timer is started on Paused and stopped on Playing, Preparing and Stopped,
        // and each of those also forces the time visible again.
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // posts track info updates to the UI thread
    private final Handler handler = new Handler();

    // used to load a new playlist
    private MenuItem refreshItem;

    // start the refresh button animation when it's ready
    private boolean startProgressPending;

    // request display of refresh button when playlist manager is done with the playlist?
    private boolean needRefreshAction;

    // what is the rotation of the display?
    private int displayRotation = -1;

    // track to auto-play after the service is bound to the activity
    private int autoPlayTrack = -1;

    // context menu groups
    private static final int ACTION_SET_RINGTONE = 1;
    /**
     * The item id of each context menu entry carries the playlist position. These group ids tell
     * onContextItemSelected which action the user picked.
     */
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_ALARM_SOUND = 3;
    private static final int ACTION_SHARE = 4;
    private static final int ACTION_GET_TRACK_INFO = 6;
    private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_DOWNLOAD = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_PLAY_TRACK = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_RESET = 18;
    private static final int ACTION_DELETE = 19;

    private static boolean initialized = true;

    // used to check if the parent activity is available
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Lower-cases the activity type and appends _event, which gives radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the listening_to text for an item: the title, followed by any non-empty artist, album
     * and year in parentheses, comma separated. For example, title Song, artist A, no album and
     * year 1999 give Song (A, 1999). An item without a title falls back to its uri alone, and a
     * null item formats an empty string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String sTrack = item.title;

            if (sTrack != null && sTrack.length() > 0)
            {
                String text1 = item.artist;
                String text2 = item.album;
                String text3 = item.year;

                boolean hasText1 = (text1 != null && text1.length() > 0);
                boolean hasText2 = (text2 != null && text2.length() > 0);
                boolean hasText3 = (text3 != null && text3.length() > 0);

                if (hasText1 || hasText2 || hasText3)
                {
                    // Only the non-empty parts are joined, so no stray commas appear. Album and
                    // year alone give (Album, 1999), and a year alone gives (1999).
                    sTrack += " (";
                    if (hasText1)
                    {
                        sTrack += text1;
                        if (hasText2)
                        {
                            sTrack += ", " + text2;
                        }
                        if (hasText3)
                        {
                            sTrack += ", " + text3;
                        }
                    }
                    else if (hasText2)
                    {
                        sTrack += text2;
                        if (hasText3)
                        {
                            sTrack += ", " + text3;
                        }
                    }
                    else if (hasText3)
                    {
                        sTrack += text3;
                    }
                    sTrack += ")";
                }

                text = sTrack;

                // Web links also get their uri appended after a single space.
                if (item.isWebLink())
                {
                    if (text.length() > 0) text += ' ';
                    text += item.uri;
                }
            }
            else
            {
                String sUri = item.uri;
                if (sUri != null && sUri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the action and position, then asks for WRITE_EXTERNAL_STORAGE. The request goes
     * through an explanation dialog first when the platform says a rationale is due. If the
     * permission is already held, the ringtone, notification or alarm sound is applied at once.
     * onRequestPermissionsResult reads the stored pair when the answer arrives.
     */
    private void requestWriteStoragePermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // show an explanation to the user
                // after the user sees the explanation, try again to request the permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both dialog buttons share this listener. Only OK requests the
                        // permission, and it passes the stored action as the request code so the
                        // answer maps back to the right sound type. Any other button forgets the
                        // pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio81556.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showPermissionDialog(message, pl, cl);
            }
            else
            {
                // no explanation needed; request the permission
                // the result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Permission is already held, so the request code picks the sound type. Any other code
            // does nothing here but still clears the pending pair.
            switch (requestCode)
            {
                case ACTION_SET_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_SET_ALARM_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode= -1;
            pendingTrackPosition = -1;
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indices are ignored, so nothing is played or reported for them.
        if (index >= 0)
        {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the action as its group and the position as its id, which
        // onContextItemSelected decodes. Without a playlist or for an invalid position, no entries
        // are added. Track info needs an existing item, and the ringtone entry also needs
        // telephony.
        if (playlist == null) return;

        if (playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(ACTION_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
                menu.add(ACTION_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(ACTION_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(ACTION_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be different objects. It then stores the mode name under PLAYLIST_MODE in the named
     * preferences file. A toast appears only for a non-empty message, so menu items pass null and
     * the indicator passes text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        // save shuffle mode to preferences
        SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference file synchronously before returning.
				editor.commit();
			}
		}

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Same pattern for the repeat mode, except that the service is told through setRepeatMode
     * rather than through its playlist field. The mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // save repeat mode to preferences
        SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio81556_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activity class names, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static ActivityHelper with the key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Both buttons get the same listener, so callers tell OK from Cancel by the which argument.
     * Dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener pl,
                                      DialogInterface.OnCancelListener cl)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, pl)
            .setNegativeButton(android.R.string.cancel, pl)
            .setOnCancelListener(cl)
            .create()
            .show();
    }

    /**
     * Expands the refresh item's action view when the menu item already exists. Before the options
     * menu has been built, it only records startProgressPending so onCreateOptionsMenu can expand
     * the item later.
     */
    private void showRefreshButton()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the action view and drops any pending expand, so a later menu build will not
     * expand it again.
     */
    private void hideRefreshButton()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write-settings screen opened with request code 50 by
        // requestWriteSettingsPermission. If settings can now be written, the stored action moves
        // on to the storage permission step; otherwise the pending request is dropped. The call to
        // super always follows.
        if (requestCode == 50) // WRITE_SETTINGS
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1)
                    requestWriteStoragePermission(pendingRequestCode, pendingTrackPosition);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setElapsedTime(String elapsed)
    {
        // The view lives in the inflated controls and the field is cleared in onStop, so it is
        // looked up again when needed. If the view is missing, the text is simply not shown.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(elapsed);
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Saves the list scroll position and the play state to the activity preferences.
     */
    private void saveListState()
    {
        int firstVisiblePosition;

        if (layoutManager != null)
        {
            // -1 means no row is completely visible, which happens for an empty list or a row
            // taller than the view. Position 0 is stored instead.
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }

            // getPreferences uses a file private to this activity class, unlike getPrefs, which
            // uses the named AudioActivity file.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null)
                    {
                        // Player state and current index are written only when a playlist exists;
                        // listIndex is always written.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores the list scroll position from the activity preferences.
     */
    private void restoreListScroll()
    {
        // Scrolls back to the stored first row, defaulting to 0. Without a layout manager it does
        // nothing.
        int firstVisiblePosition = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            firstVisiblePosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisiblePosition);
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is kept in statusText even when no view is found, so it is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }

    }

    /**
     * Marks the position as current in the activity playlist, hands the playlist to the service
     * and starts the service's play action with the index in TRACK_INDEX. Nothing is sent when the
     * adapter yields no item or the service is not connected. If the binding is not in place yet,
     * bindService is requested with the same intent; otherwise the now-playing display updates at
     * once.
     */
    private void playTrack(int position)
    {
        PlaylistAdapter ra = null;

        // set selected index that is highlighted
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        ra = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (ra != null) ? (AudioItem) ra.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // Player type 3 is the value this activity hands to the service on every play, stop,
            // pause and bind.
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", position);
            startService(intent);

            // updateNowPlaying rewrites the title only while this field is null. Clearing it makes
            // the next update, here or after binding, show the new track's text.
            trackTitleView = null; // in case bind is needed
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types handled.
     */
    private String getSoundTypeName(int type)
    {
        int resId = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the item exists, the
     * item is not a live stream, and that a ringtone has telephony. The first failed check shows a
     * long toast. Otherwise it starts SetRingtoneService with the item, the playlist folder and
     * the type, and the answer returns as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneFromItem(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true if the service is playing this activity's playlist, false if not.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService == null || playlist == null) return false;

        // Whether the lists count as the same is decided by Playlist.matches, not by object
        // identity.
        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * Shows the pause button while the current playlist is playing, the play button otherwise.
     *
     * @param trackPlaying Indicates whether a track is playing.
     */
    private void updatePlayPauseButtons(boolean trackPlaying)
    {
        // A playing service counts as playing here only when it plays this playlist. While another
        // playlist plays, this screen shows the play button.
        if (trackPlaying)
            trackPlaying = isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (trackPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (trackPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Handles the toolbar actions; any id left with bResult false goes to the base class. The
     * shuffle items leave bResult false, so the base class also sees them after the mode has been
     * set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bResult = false;
        Intent serviceIntent;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bResult = true;
            }
            break;

            case R.id.refresh:
            {
                // Scroll and play state are saved before expansion replaces the list, so
                // refreshList can scroll back to the same row.
                saveListState();

                // kick off playlist expansion
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                bResult = true;
            }
            break;

            case R.id.share:
            {
                String textToShare = "";
                Intent i;
                String sTrack = "";

                // Share text is chosen in this order: the service's now-playing text when it has a
                // track, then a label built from the playlist's current item, then the station
                // name.
                if (audioService != null && audioService.hasTrack())
                {
                    sTrack = audioService.getNowPlayingText();
                    // The no_track placeholder counts as empty, so it is never shared as a title.
                    if (sTrack != null && sTrack.length() > 0 && !sTrack.equals(getString(R.string.no_track)))
                    {
                        sTrack = getString(R.string.listening_to, sTrack);
                    }
                    else
                    {
                        sTrack = "";
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isWebLink())
                    {
                        // A web link's uri follows the text after one space, or stands alone when
                        // there is no text.
                        if (sTrack.length() > 0) sTrack += ' ';

                        sTrack += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    sTrack = buildTrackLabel(playlist.getCurrentItem());
                }

                // For example, with nothing playing and no current item, the text is listening_to
                // formatted with the station name from StationNames.
                if (sTrack.length() == 0)
                {
                    String text1 = StationNames.getName(this, appNameResId);

                    sTrack = getString(R.string.listening_to, text1);
                }
                textToShare = sTrack;

                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                bResult = true;
                i.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                startActivity(i);
            }
            break;

            case R.id.stop:
            {
                // Stop is sent whichever playlist the service is playing.
                if (audioService != null)
                {
                    serviceIntent = new Intent(audioService.getStopAction(), null,
                                                                  this, audioService.getClass());
                    startService(serviceIntent);
                }
                bResult = true;
            }
            break;

            // bResult stays false for both shuffle items, so super.onOptionsItemSelected runs as
            // well.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items are handled only when a playlist exists; without one, they go to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bResult = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bResult = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bResult = true;
                }
                break;
        }

        if (!bResult)
        {
            bResult = super.onOptionsItemSelected(item);
        }

        return bResult;
    }

    /**
     * Dispatches on the group id set by onCreateItemContextMenu. Every handled group returns true
     * even when its own checks make it do nothing, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent shareIntent = null;
        int id = item.getItemId();
        // Context menu items carry the track position as their id and the action as their group.
        // See onCreateItemContextMenu.
        if (id == AdapterView.INVALID_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        int action = item.getGroupId();
        switch (action)
        {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // matching fetch for it.
            case ACTION_GET_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            case ACTION_SET_RINGTONE:
                // Each sound type first needs write-settings access, which canWriteSettings treats
                // as always granted below API 23, and then the storage permission. Each step
                // stores the action and position so the next step can continue.
                if (ringtoneAllowed)
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(ACTION_SET_RINGTONE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ACTION_SET_RINGTONE, id);
                    }
                break;

            case ACTION_SET_NOTIFICATION_SOUND:
                if (notificationAllowed)
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(ACTION_SET_NOTIFICATION_SOUND, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ACTION_SET_NOTIFICATION_SOUND, id);
                    }
                break;

            case ACTION_SET_ALARM_SOUND:
                if (alarmAllowed)
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(ACTION_SET_ALARM_SOUND, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ACTION_SET_ALARM_SOUND, id);
                    }
                break;

            // The text is the item's label, or the station name when that label comes back empty.
            // A missing item or playlist shows an error toast instead of sharing.
            case ACTION_SHARE:
                if (shareAllowed)
                {
                    String text = "";

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            text = buildTrackLabel(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case ACTION_PLAY:
            // Both play groups start the track at the menu's position.
            case ACTION_PLAY_TRACK:
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case ACTION_STOP:
                // Stop and pause act only when the service plays this playlist and the menu's
                // track is its current one; otherwise nothing is sent.
                if (audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case ACTION_PAUSE:
                if (audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Rewinds a track. For the service's current track, playback stops and the cached
            // progress is set to 0; for any other track, only the cached progress is zeroed. The
            // list redraws whenever a branch acted.
            case ACTION_RESET:
                if (audioService != null && playlist != null)
                {
                    boolean doIt = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (doIt)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        // when rewinding audio, reset the cached progress as well
                        if (cacheService != null)
                        {
                            String sFileName = playlist.getItemUri(id);
                            cacheService.setItemProgress(sFileName, 0);
                            doIt = true;
                        }
                    }
                    else if (cacheService != null)
                    {
                        String sFileName = playlist.getItemUri(id);
                        cacheService.setItemProgress(sFileName, 0);
                        doIt = true;
                    }

                    if (doIt)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file through the bound cache service. When that service is not
            // bound, a DELETE intent is sent to AudioCacheService instead.
            case ACTION_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Only downloadable items that are not live streams qualify. A PendingIntent is built
            // that plays this track from this playlist once its download completes, together with
            // a nested PendingIntent that reloads the playlist JSON. The download is then queued
            // on the bound cache service, or requested with a DOWNLOAD intent that carries the
            // autoplay intent.
            case ACTION_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.
                        // PendingIntents that differ only in extras would otherwise resolve to the
                        // same one.
                        int requestCode = RequestCodes.next();

                        Playlist pl = playlist;
                        String sTitle = audioItem.title;

                        Intent serviceIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY",
                                                          null, this, AudioService.class);
                        serviceIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", id);
                        serviceIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);

                        if (pl != null)
                            serviceIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", pl.id);

                        serviceIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", Radio81556_PlaylistManager.getPrefix());

                        if (sTitle != null && !sTitle.isEmpty())
                        {
                            serviceIntent.putExtra("com.melvilia.dupahit.extra.TITLE", sTitle);
                        }

                        // The load intent is built with the playlist manager's factory for the
                        // same JSON file used by loadPlaylist and savePlaylist.
                        Intent loadIntent = Radio81556_PlaylistManager.createLoadIntent(this, "Radio81556_playlist.json");

                        // always load the auto playlist
                        PendingIntent loadPI = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT", loadPI);

                        PendingIntent pi = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pi != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(audioItem.uri, false, true, pi);
                            } else
                            {
                                Intent cacheIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", pi);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without playback, alongside whatever the player is doing, under the same
            // downloadable and not-live-stream rule.
            case ACTION_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // download concurrent with media player
                        if (cacheService != null)
                        {
                            cacheService.startDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case ACTION_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it, nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Runs each time a managed dialog is shown. For the info sheet, it copies the stored texts
     * into the inflated views and hides each empty row. For the progress dialog, it starts the
     * fetch that fits the item: stream metadata for live streams, asset info for packaged files,
     * and stream info for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                // Nothing is filled when the sheet has already been closed or its view was never
                // inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;
                    String text = null;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            text = trackInfoTitle;
                        }
                        else
                        {
                            // The title row is always visible, with a placeholder when the title
                            // is empty.
                            text = getString(R.string.track_has_no_title);
                        }

                        tv.setText(text);
                    }

                    View sep;
                    // The artist, album, year, station and description blocks below all follow one
                    // rule: a non-empty text shows the heading, separator and text, and an empty
                    // one hides all three.
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    text = trackInfoArtist;
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    sep = trackInfoView.findViewById(R.id.artist_line);
                    if (text != null && text.length() > 0)
                    {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(text);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null) v.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    text = trackInfoAlbum;
                    v = trackInfoView.findViewById(R.id.album_heading);
                    sep = trackInfoView.findViewById(R.id.album_line);
                    if (text != null && text.length() > 0)
                    {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(text);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null) v.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    text = trackInfoYear;
                    v = trackInfoView.findViewById(R.id.year_heading);
                    sep = trackInfoView.findViewById(R.id.year_line);
                    if (text != null && text.length() > 0)
                    {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(text);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null) v.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    text = trackInfoShoutcast;
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sep = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (text != null && text.length() > 0)
                    {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(text);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null) v.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    text = trackInfoDescription;
                    v = trackInfoView.findViewById(R.id.description_heading);
                    sep = trackInfoView.findViewById(R.id.description_line);
                    if (text != null && text.length() > 0)
                    {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(text);
                            tv.setVisibility(View.VISIBLE);
                            // Posting defers the scroll until after the new description has been
                            // laid out, so trackInfoScrollY can reach the stored offset.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                            {
                                sv.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (v != null) v.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                if (pendingItem != null)
                {
                    if (pendingItem.type.isLiveStream())
                    {
                        // A uri equal to lastBadHtml skips the network request and shows only the
                        // item's title and description, with empty station info.
                        if (hasNewBadHtml(pendingItem.uri))
                        {
                            final AudioItem audioItem = pendingItem;

                            pendingItem = audioItem;
                            StreamMetadataTask task = new StreamMetadataTask(new Radio81556DownloadListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else
                        {
                            // just show track info from audioItem
                            showTrackInfo(pendingItem, StationInfo.empty());
                        }
                    }
                    else
                    {
                        final AudioItem audioItem = pendingItem;

                        pendingItem = audioItem;
                        TrackInfoListener cb = new Radio81556TrackInfoListener(this, audioItem);
                        // Packaged assets are opened through the asset manager, prefixed by the
                        // playlist folder when it is non-empty. For example, folder music and uri
                        // a.mp3 give music/a.mp3.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(cb);
                            trackInfoTask = task;
                            try
                            {
                                String filePath = audioItem.uri;
                                String dir = playlist != null ? playlist.folder : null;

                                if (dir != null && !"".equals(dir))
                                    filePath = dir + '/' + filePath;

                                AssetFileDescriptor afd = getAssets().openFd(filePath);

                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Radio81556TrackInfoFallback(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(cb);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // Without a pending item, an error toast runnable is posted instead of
                    // starting a fetch.
                    if (handler != null)
                    {
                        handler.post(new Radio81556ErrorToast(this));
                    }
                }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. It only compares and changes no
     * state.
     */
    private boolean hasNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds each managed dialog on first use. The activity keeps that instance and only re-runs
     * onPrepareDialog until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                {
                    LayoutInflater factory = LayoutInflater.from(this);
                    // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                    // sheet's views.
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dlg, int which)
                            {
                                // OK and cancel both clear the flag, so a later save no longer
                                // records the sheet as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlg)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                }
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling stops the running fetch, forgets the item and removes the
                            // dialog, so the next request builds a fresh progress dialog.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills in the track info fields from the item and station info, then shows the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final StationInfo streamInfo)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    String temp;
                    // StationInfo.empty() is compared by identity and marks that no metadata was
                    // fetched.
                    if (streamInfo != null && streamInfo != StationInfo.empty())
                    {
                        String nl = System.getProperty("line.separator");

                        // A live song title is placed under the item title after a blank line.
                        // Without one, only the item title is used.
                        if (streamInfo.getSongTitle().length() > 0)
                        {
                            temp = item.title + nl + nl;
                            temp += streamInfo.getSongTitle();
                        }
                        else
                        {
                            temp = item.title;
                        }
                        trackInfoTitle = temp;

                        // A status of zero reads as offline and anything else as online. Current
                        // and unique listeners, peak, maximum and bitrate follow, one per line.
                        temp = getString((streamInfo.status != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                        temp = temp + nl + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        temp = temp + nl + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        temp = temp + nl + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        temp = temp + nl + getString(R.string.metadata_bitrate, streamInfo.bitrate);

                        trackInfoShoutcast = temp;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Album, artist and year are cleared here, so those rows stay hidden for this
                    // sheet.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new sheet opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Inflates the menu and either pins share as an always-visible icon or removes it. The refresh
     * item is kept only while needRefreshAction is set. A refresh expand requested before the menu
     * existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            // share is always shown as an action
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            // don't show a disabled action
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshButton();
        }
        else
        {
            // Clearing refreshItem makes any later showRefreshButton call defer through
            // startProgressPending.
            refreshItem = null;
            // don't show a disabled action
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean bResult = super.onPrepareOptionsMenu(menu);
        return bResult;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A swatch of 0xffffffff leaves the controls bar background unchanged. The accent colour then
     * goes to applyToolbarColors, which resolves 0xffffffff from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor)
    {
        if (swatch != 0xffffffff)
        {
            toolbarSwatch = swatch;

            LinearLayout cl = (LinearLayout) findViewById(R.id.music_controls);
            if (cl != null)
                cl.setBackgroundColor(toolbarSwatch);
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Works out toolbarColor: the given colour, or the toolbar theme's text colour when 0xffffffff
     * is passed. It then derives toolbarAccentColor from the theme and tints play, pause, stop,
     * the title and the elapsed time with toolbarColor.
     */
    private void applyToolbarColors(int actionBarColor)
    {
        // If the theme attribute does not resolve here, toolbarColor keeps its previous value.
        if (actionBarColor == 0xffffffff)
        {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                actionBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColor = actionBarColor;
            }
        }
        else
        {
            toolbarColor = actionBarColor;
        }

        toolbarAccentColor = toolbarColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            actionBarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);

            toolbarAccentColor = actionBarColor;
        }

        ImageView iv = null;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = null;

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(toolbarColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(toolbarColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null)
        {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    public void onDelayedAdLoad()
    {
        // The base class runs first, then the banner is loaded into the content ad layout.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores the dialog and title state, and then either asks the
     * playlist manager for the list, builds the list directly from resources, or waits for a load
     * that is already running. Playback itself starts only after onStart's bind completes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81556_activity_title);

        // Local copies of the restored dialog state; they choose the playlist max age below.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // setContentView stuff
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            // Inflates the radio controls into the stub. NO_ID leaves the inflated root with the
            // id from its own layout.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null)
            {
                // don't show empty container
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // get a reference to the controls

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list gets its layout manager here; refreshList attaches the adapter once a playlist
        // exists.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = StationNames.getDefaultIndex(this);
        }

        // Reads back exactly the keys that onSaveInstanceState writes; missing keys give null,
        // false or 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // getting track info
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                .getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Shows the title text the activity had before it was recreated.
            if (statusText != null)
                setTrackTitle(statusText);

            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-plays the first track only on a fresh start that was not opened from a
        // notification. A recreated activity or a notification launch leaves playback as it is.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the playlist manager is already loading, its result arrives as a broadcast. Otherwise
        // this branch decides how to get the list.
        if (!Radio81556_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio81556_track_types, R.array.Radio81556_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A restored dialog passes max age 0. Otherwise a saved playlist up to 24 hours
                // old, 24 × 60 × 60 × 1000 = 86,400,000 ms, is acceptable.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ?
                        0 : (24 * 60 * 60 * 1000); // max playlist age: 24 hours
                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable tracks become the playlist directly from the string arrays,
                // without a round trip to the service, and are shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio81556/radio_playlist_22";
                builder = builder.fromResources(this,
                    R.array.Radio81556_track_files, R.array.Radio81556_track_titles,
                    R.array.Radio81556_track_descriptions, R.array.Radio81556_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start during a load, expandability is recomputed because there is no
            // saved flag to restore.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio81556_track_types, R.array.Radio81556_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio81556_PlaylistManager.isExpanding(this))
            {
                showRefreshButton();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // start loading ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // 0xffffffff makes applyToolbarColors take its colours from the toolbar theme.
        applyToolbarColors(0xffffffff);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a pending track info fetch and drops the service reference. Unbinding has
        // already happened in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Hands the manager a playlist built with only a name, source, modes and owner through its
     * static current playlist. It then sends EXPAND with the resource array ids and the JSON
     * filename, asking for a save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR,
     * and the refresh action is expanded meanwhile.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent(
            "com.melvilia.dupahit.Radio81556.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio81556_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio81556/radio_playlist_22";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio81556_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio81556_track_files);
        serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio81556_track_titles);
        serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio81556_track_descriptions);
        serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio81556_track_types);
        serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME",
            "Radio81556_playlist.json");
        serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        showRefreshButton();
    }

    /**
     * Asks the manager to load the JSON playlist if it is no older than maxAge milliseconds. A
     * PLAYLIST_NOT_LOADED answer makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.melvilia.dupahit.Radio81556.PlaylistManager.action.LOAD", null,
            this, Radio81556_PlaylistManager.class);
        loadIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME",
            "Radio81556_playlist.json");
        loadIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.melvilia.dupahit.Radio81556.PlaylistManager.action.SAVE", null,
            this, Radio81556_PlaylistManager.class);
        saveIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME",
            "Radio81556_playlist.json");
        // The list is handed over through the manager's static current playlist before SAVE is
        // sent, so the service writes this object.
        Radio81556_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, then restores
     * the scroll and handles pending auto-play when a service is connected. Auto-play starts only
     * if the service is stopped, or paused on another playlist. autoPlayTrack is cleared either
     * way.
     */
    private void refreshList()
    {
        if (recycler == null) return;

        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this, this, // ClickListener
                this, // ContextMenuListener
                playlist, R.layout.audio_list_row_radio81556));
        }
        else
        {
            PlaylistAdapter ra = (PlaylistAdapter) recycler.getAdapter();
            if (ra != null)
            {
                ra.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (this.playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing is pending, so it returns without touching autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Copies the service's playback status into the given playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist pl)
    {
        if (audioService != null && pl != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // copy over current status
                if (!current.isEqualTo(playlist))
                {
                    if (!current.matches(pl))
                    {
                        // A service playing an unrelated list is left alone and does not receive
                        // pl.
                        return;
                    }

                    int index = current.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(
                            pl.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = pl.indexOf(item);
                            if (index == -1)
                                index = pl.indexOfUri(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (pl.isValidIndex(index))
                        pl.setCurrentIndex(index);
                }

                // The service's player state is copied whenever the service has a playlist.
                pl.playerState = audioService.getState();
            }

            // From here the service plays from pl, including when it had no playlist before.
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents. Prev and next go
     * to the service only when it plays this playlist; otherwise they just move the highlighted
     * entry. The shuffle and repeat indicators cycle their modes and show a toast.
     */
    @Override
    public void onClick(View v)
    {
        Intent serviceIntent = null;

        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                        // Plays from the playlist's current index, or from 0 when there is no
                        // playlist.
                        int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist())
                    {
                        serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                    // getPlaylistMode reports.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a
                    // playlist, the current mode is treated as OFF, so the next mode is ONE_TRACK.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onPause()
    {

        // The base class pause runs before the list state is saved, so a restart scrolls back to
        // the same row.
        retainingInstance = false;
        super.onPause();
        saveListState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is read from the live view and
     * written only while the sheet shows; otherwise the key is absent and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View sv = null;
        if (showingTrackInfo && trackInfoView != null)
        {
            sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once, guarded by both flags, and registers the three local receivers
     * that are not yet registered. The binding result arrives in playerConnection.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.melvilia.dupahit.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melvilia.dupahit.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.melvilia.dupahit.Radio81556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melvilia.dupahit.Radio81556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melvilia.dupahit.Radio81556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melvilia.dupahit.Radio81556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melvilia.dupahit.Radio81556.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
        }

        // Refreshes the controls now in case the service is already connected; without a service
        // playing this list, updateNowPlaying does nothing.
        updateNowPlaying();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless a save is already running, cancels
     * the sync task, unbinds, and unregisters the receivers. The cached views are cleared so the
     * next session looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio81556_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    /**
     * Receives messages from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melvilia.dupahit.Radio81556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isPlaying is taken before playlist is replaced, because afterwards matches
                // would compare the service with the new list. A service that has no playlist yet
                // also counts as playing this one.
                boolean isPlaying = (audioService != null &&
                                     (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Each load resets repeat to OFF. The shuffle mode comes from the old playlist or
                // the service, and it is read before playlist is replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                shuffleMode = getPlaylistMode();

                Playlist loaded = Radio81556_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync copies the service's current index and state into the new list
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The loaded list is written straight back to the JSON file.
                    savePlaylist();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Restarts the time blink if this list is the one paused in the service.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("com.melvilia.dupahit.Radio81556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file exists, so the list is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.melvilia.dupahit.Radio81556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as for a load, without saving here, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean isPlaying = (audioService != null &&
                                     (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                shuffleMode = getPlaylistMode();

                Playlist loaded = Radio81556_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh indicator is hidden even when no playlist came back.
                hideRefreshButton();
            }
            else if ("com.melvilia.dupahit.Radio81556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.melvilia.dupahit.Radio81556.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String sStatus = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
                if (sStatus != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives messages from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives playback messages from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored unless the service plays this activity's playlist, so playback of
         * another list never changes these controls. STATE_CHANGED updates the buttons, blink and
         * progress, POSITION_CHANGED updates the time, and NOW_PLAYING_TEXT_CHANGED and ERROR
         * update the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action))
            {
                String sState = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
                intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);

                switch (state)
                {
                    case Playing:
                        // Playing refreshes the title and time, shows the pause button and stops
                        // the blink with the time left visible.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused keeps the time where it is and makes it blink.
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    // A track is starting: the title comes from the service, the pause button
                    // shows, and the time and seek bar reset to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setElapsedTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up lazily because onStop clears it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setElapsedTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A real title is blanked on stop; the no_track placeholder is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows reflect playback.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches format the position as the time text; only the first also moves
                // the seek bar.
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setElapsedTime(TimeFormatter.format(progress));
                }
                else
                {
                    int progress = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
                    setElapsedTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String status = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. A stopped service with a real title
                // showing gets an empty title instead, as in the Stopped case.
                if (status == null || status.length() == 0)
                    status = getString(R.string.no_track);
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    {
                        status = "";
                    }
                }
                setTrackTitle(status);
            }
            else if ("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.melvilia.dupahit.broadcast.ERROR".equals(action))
            {
                String sMessage = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one leaves the title as
                // it is.
                if (sMessage != null)
                {
                    setTrackTitle(sMessage);
                }
            }
        }
    }

    /**
     * Receives messages from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both actions are accepted, but neither does anything.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Brings the cache entries of the playlist's tracks in line with the files on disk and the playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services are read. It must be set before execute, because
         * doInBackground dereferences it immediately.
         */
        Radio81556 activity;

        @Override
        protected final void onCancelled()
        {

        }

        /**
         * Walks every playlist item on the background thread and corrects its cache entry. A
         * downloaded flag is cleared when the cache is unavailable or the file is gone, and a
         * DOWNLOADED state is confirmed or reset to NONE by the same test. Queued items start
         * downloading when allowed, and PLAYING or STREAMING marks become STOPPED unless the item
         * is the service's current one. Returns true if any status was written.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean isPlaying = false;
            boolean synced = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean doWifi = NetworkUtils.isCacheAvailable();
                boolean isConnected = NetworkUtils.isDownloadAllowed();
                AudioItem nowPlaying = null;

                synced = false;

                if (activity.audioService != null)
                {
                    isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // now-playing item.
                    if (isPlaying)
                        nowPlaying = activity.audioService.getCurrentItem();
                    else
                        nowPlaying = AudioItem.empty();

                    int nTracks = activity.playlist.size();
                    // isCancelled is checked on every step, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < nTracks && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String sDestFileName = item.uri;
                            boolean currentlyPlaying = item.isSameAs(nowPlaying);

                            if (activity.cacheService.hasCacheEntry(sDestFileName))
                            {
                                CacheItem ci = activity.cacheService.getCacheItem(sDestFileName);
                                if (ci.downloaded)
                                {
                                    // only reset if the file was deleted outside of the app
                                    boolean autoSave = (doWifi && activity.cacheService != null && ci.fileName != null && !ci.fileName.isEmpty());
                                    if (autoSave)
                                    {
                                        File f = new File(activity.cacheService.getCachedFilePath(ci.fileName));
                                        if (!f.exists()) autoSave = false;
                                    }
                                    if (!autoSave)
                                    {
                                        activity.cacheService.setItemDownloaded(sDestFileName, false);
                                        synced = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // check if download is valid
                                    CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                    // Without cache availability or a file name, the DOWNLOADED
                                    // mark is reset to NONE. Otherwise the file's presence decides
                                    // between confirming it as downloaded and resetting it.
                                    if (!doWifi || activity.cacheService == null || ci.fileName == null || ci.fileName.isEmpty())
                                    {
                                        activity.cacheService.setItemStatus(sDestFileName, newState);
                                        synced = true;
                                    }
                                    else
                                    {
                                        File f = new File(activity.cacheService.getCachedFilePath(ci.fileName));
                                        if (f.exists())
                                        {
                                            activity.cacheService.setItemDownloaded(sDestFileName, true);
                                            synced = true;
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(sDestFileName, newState);
                                            synced = true;
                                        }
                                    }
                                }

                                CacheItem.CacheState newState = ci.state;
                                // Queued entries start downloading only when NetworkUtils allows
                                // downloads, and never for live streams or non-downloadable items.
                                if (isConnected && newState == CacheItem.CacheState.QUEUED)
                                {
                                    // start downloading queued item
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.startDownload(item.uri);
                                }
                                else if ((newState == CacheItem.CacheState.PLAYING ||
                                        newState == CacheItem.CacheState.STREAMING))
                                {
                                    // not the playing track any more
                                    if (!isPlaying || !currentlyPlaying)
                                    {
                                        activity.cacheService.setItemStatus(sDestFileName, CacheItem.CacheState.STOPPED);
                                        synced = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while it is paused; any other state writes nothing.
                            if (isPlaying && currentlyPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(sDestFileName, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(sDestFileName, CacheItem.CacheState.PLAYING);
                                    synced = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(sDestFileName, CacheItem.CacheState.PAUSED);
                                    synced = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // no audio service
                    int nTracks = activity.playlist.size();
                    // Without a service, only the downloaded and DOWNLOADED checks run; playback
                    // marks are left untouched.
                    for (int i = 0; i < nTracks && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String sDestFileName = item.uri;
                        if (activity.cacheService.hasCacheEntry(sDestFileName))
                        {
                            CacheItem ci = activity.cacheService.getCacheItem(sDestFileName);
                            if (ci.downloaded)
                            {
                                boolean autoSave = (doWifi && activity.cacheService != null && ci.fileName != null && !ci.fileName.isEmpty());
                                if (autoSave)
                                {
                                    File f = new File(activity.cacheService.getCachedFilePath(ci.fileName));
                                    if (!f.exists()) autoSave = false;
                                }
                                if (!autoSave)
                                {
                                    activity.cacheService.setItemDownloaded(sDestFileName, false);
                                    synced = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // check if download is valid
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                boolean autoSaved = (doWifi && activity.cacheService != null && ci.fileName != null && !ci.fileName.isEmpty());

                                if (autoSaved)
                                {
                                    File f = new File(activity.cacheService.getCachedFilePath(ci.fileName));
                                    if (!f.exists()) autoSaved = false;
                                }
                                if (!autoSaved)
                                {
                                    activity.cacheService.setItemStatus(sDestFileName, newState);
                                    synced = true;
                                }
                                else
                                {
                                    activity.cacheService.setItemDownloaded(sDestFileName, true);
                                    synced = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                if (activity.cacheService != null)
                {
                }
            }
            return synced;
        }

        /**
         * Runs on the main thread and redraws only when the task was not cancelled and something
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean synced = (Boolean) result;

            if (!isCancelled() && synced && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the connection to the AudioService that controls audio playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the binder's reference, marks the binding and restores the
        // controls. It then reconciles the playlists: an empty service receives this playlist, and
        // a service already on a matching list becomes the source and replaces the activity's
        // playlist object. Pending auto-play starts only when the service is stopped or paused on
        // another list, and the auto-play markers are then cleared.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // if the activity was killed, we need to restore the current status
            updateNowPlaying();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist counts as a cold service.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // sync cold service with playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist)) // hot service
                {
                    // copy over current status
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Auto-play never interrupts a track that is playing, or one paused on this list.
                boolean startPlayback = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (startPlayback) playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (startPlayback) playTrack(0);

                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // the connection to the service was lost
            serviceBound = false;
        }
    };

    /**
     * Handles connection to the AudioCacheService service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Points the cache service at audio_cache.dat, then passes Radio81556_cache.dat to
            // mergeAndDeleteCache.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio81556_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // the connection to the service was lost
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Acts only when the service plays this playlist. It sets the title if the view reference was
     * cleared and shows the position as text, or 0:00 when the position is -1 or there is no
     * track. While playing it schedules progressUpdater one second later, and it always sets the
     * play and pause buttons.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String sTime;
                if (position != -1)
                    sTime = TimeFormatter.format(position);
                else
                    sTime = "0:00";
                setElapsedTime(sTime);

                // progress bar
                if (audioService.isPlaying())
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
            {
                setElapsedTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing, and stops once it is not.
     * Without a seek bar it updates only the time text. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                int position = audioService.getPosition();
                String sTime;
                if (position != -1)
                    sTime = TimeFormatter.format(position);
                else
                    sTime = "0:00";
                setElapsedTime(sTime);
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
            {
                int elapsedTime = audioService.getPosition();

                if (elapsedTime != -1)
                {
                    seekBar.setProgress(elapsedTime);
                    setElapsedTime(TimeFormatter.format(elapsedTime));
                }
                else
                {
                    seekBar.setProgress(elapsedTime);
                    setElapsedTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Determines whether the external storage is mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, including a read-only mount, counts as not mounted.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Determines whether the device has a telephony radio.
     */
    private boolean hasTelephony()
    {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // none.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            result = true;
        return result;
    }

    /**
     * Determines whether the system settings can be set
     */
    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime write-settings grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Stores the pending action and position and explains the need. On OK, it opens the system
     * screen that manages write settings for this package, with request code 50, and
     * onActivityResult continues from there. Refusal or cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melvilia.dupahit"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };

        showPermissionDialog(message, pl, cl);
    }

    /**
     * Sets the pending ringtone, notification or alarm sound once the storage permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case ACTION_SET_RINGTONE:
                // Only the first result is checked, matching the single permission that was
                // requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ACTION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ACTION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared for every request code, including codes passed on to the
        // base class.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * For expandable lists, refreshes ads and brings the list up to date from the manager's stored
     * status. EXPANDED expands again and SAVED reloads with a 24-hour limit; any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio81556_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000); // max age 24 hours
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Named preferences file that holds the shuffle and repeat mode names written by
        // setPlaylistMode and setRepeatMode.
        return getSharedPreferences("com.melvilia.dupahit.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode from the activity's playlist, else from the service, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }
}
