/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. Broadcasts from the service, from SetRingtoneService and from
 * Radio81555_PlaylistManager arrive through LocalBroadcastManager and update the controls and the
 * list. When the track resources are expandable, the playlist is loaded, expanded and saved by the
 * playlist manager, and the results come back as broadcasts. Otherwise the playlist is built
 * straight from the resource arrays. The service binding and the receivers are set up in onStart
 * and torn down in onStop, so the UI only follows the service while the activity is started.
 * Context menus offer track info, sharing and setting a track as a sound, and the sound actions
 * pass through a write-settings step and then a storage-permission step.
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
 * Registers as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. For that reason updateTrackList passes this activity to PlaylistAdapter
 * three times.
 */
public class Radio81555 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Context menu group for the track info action. In onContextItemSelected the group id picks the
   * action, and the menu item id carries the playlist index it acts on.
   */
  final int
    TRACK_INFO_CONTEXT_MENU_GROUP = 6;
  /**
   * Groups handled by onContextItemSelected. In each group the menu item id is the playlist index
   * the action applies to, so group ids and item ids must never be swapped when menu items are
   * added.
   */
  final int
    SHARE_CONTEXT_MENU_GROUP = 4,
    PLAY_AFTER_DOWNLOAD_CONTEXT_MENU_GROUP = 11,
    DOWNLOAD_CONTEXT_MENU_GROUP = 12,
    STOP_DOWNLOAD_CONTEXT_MENU_GROUP = 13,
    CHOOSE_PLAY_CONTEXT_MENU_GROUP = 14,
    TOGGLE_PLAY_CONTEXT_MENU_GROUP = 15,
    TOGGLE_PAUSE_CONTEXT_MENU_GROUP = 16,
    TOGGLE_STOP_CONTEXT_MENU_GROUP = 17,
    DELETE_FROM_PLAYLIST_CONTEXT_MENU_GROUP = 18,
    DELETE_DOWNLOADED_FILE_CONTEXT_MENU_GROUP = 19;

  /**
   * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
   * onActivityResult matches it to resume the pending sound request.
   */
  private static final int
    STUDIO_REQUEST_CODE = 50;
  /**
   * These three codes serve as context menu group ids (see onCreateItemContextMenu), as runtime
   * permission request codes and as the values held in pendingRequestCode. onContextItemSelected
   * and onRequestPermissionsResult both switch on them, so they must stay distinct from every
   * other group id in this class (4, 6 and 11 to 19).
   */
  private static final int
    RINGTONE_REQUEST_CODE = 1,
    NOTIFICATION_SOUND_REQUEST_CODE = 2,
    ALARM_SOUND_REQUEST_CODE = 3;

  /**
   * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The progress dialog is
   * shown first, and its preparation starts the fetch whose result then shows the info dialog.
   */
  private static final int
    DIALOG_TRACK_INFO=2, DIALOG_GETTING_TRACK_INFO=3;

  /**
   * File name that the playlist manager uses for load, save and expand, and for the reload intent
   * built in the play-after-download path. All of these must name the same file to see the same
   * saved playlist.
   */
  private static final String
    PLAYLIST_FILENAME = "Radio81555_playlist.json";

  /**
   * Name given to every playlist this activity builds, both from resources in onCreate and as the
   * template in expandPlaylist.
   */
  private static final String PLAYLIST_ID = "Radio81555/radio_playlist_20";

  private static boolean sFirstRun = true;

  /**
   * Static helper shared by all instances. isParentReachable asks it with the "material" key.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  /**
   * The three receivers are created and registered in onStart, then unregistered and set to null
   * in onStop. A non-null field therefore means the receiver is registered at that moment.
   */
  private Radio81555.AudioServiceReceiver audioServiceReceiver;
  private Radio81555.SetRingtoneReceiver setRingtoneReceiver;
  private Radio81555.PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Cancelled and cleared in onStop, so a running sync cannot outlive the started state.
   */
  private Radio81555.CacheSyncTask cacheSyncTask;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Set in onServiceConnected from the binder's reference and cleared in onDestroy. It can be null
   * at any time before binding completes, so every use checks it first.
   */
  private AudioService audioService;
  /**
   * Set by cacheServiceConnection. Several context actions fall back to startService intents to
   * AudioCacheService while it is null.
   */
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  /**
   * The activity's playlist. It can be replaced by the service's own instance when the two match
   * (onServiceConnected), or by the manager's current playlist after a load or an expand.
   */
  private Playlist playlist;

  private CacheBinding playlistLoader;
  /**
   * Last text put into the track title. It is saved with instance state and compared against the
   * no_track string by the service receiver.
   */
  private String statusText;

  /**
   * trackInfoView is inflated each time the info dialog is created. The trackInfo* strings are
   * filled by fillTrackInfo, saved in onSaveInstanceState, restored in onCreate, and read by
   * onPrepareDialog to populate the dialog.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched. It is set before the progress dialog is shown, and cleared
   * when a result arrives, on cancel, on failure and in onDestroy. It is saved across recreation,
   * and a restored value forces a fresh playlist load.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared by hasNewHtml with a live stream's uri. When they are equal, the metadata fetch is
   * skipped and empty station info is shown instead.
   */
  volatile String lastBadHtml;

  /**
   * playlistExpandable decides between manager-driven loading and building from resources.
   * autoPlayOnStart is a one-shot flag consumed by onServiceConnected or updateTrackList.
   * retaining is set during retention and reset in onPause.
   */
  private boolean playlistExpandable, autoPlayOnStart, retaining;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshMenuItem;
  /**
   * startProgressWhenReady records a refresh animation that was asked for before the refresh menu
   * item existed. needRefreshAction decides whether the refresh item stays in the menu at all.
   */
  private boolean startProgressWhenReady, needRefreshAction;

  boolean showingTrackInfo;
  /**
   * The value -1 means no request is pending. pendingRingtoneType actually carries the playlist
   * item index: the context menu passes the item id, and setAsRingtone takes that value as its
   * itemIndex argument.
   */
  private int pendingRequestCode=-1, pendingRingtoneType=-1;

  /**
   * Set in onCreate from StationNames.getDefaultIndex when still -1. The share paths pass it to
   * StationNames.getName for their fallback text.
   */
  int currentThemeColor = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both colors are replaced by applyToolbarColors, which onCreate calls at its end with -1.
   */
  private int primaryColor = -536870913, accentColor = -536870913;
  /**
   * serviceBinding stays true from the bindService call in onStart until onStop. That keeps
   * onStart from starting a second bind while the first is still in flight.
   */
  private boolean serviceBound = false, serviceBinding = false;
  private boolean ringtoneAllowed = false, notificationSoundAllowed = false, alarmSoundAllowed = false;
  private boolean shareAllowed = true, showShareMenu = true;

  /**
   * Flipped on every blink tick, so the time text alternates between visible and invisible.
   */
  private boolean timeTextToggle = false;
  private final Handler handler = new Handler();

  private int displayRotation = -1;

  private SeekBar seekBar;
  private TextView currentTimeView, trackTitleView;
  private ImageButton playButton, pauseButton, stopButton;

  /**
   * Taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. Whichever of
   * onServiceConnected or updateTrackList reaches it first uses it and resets it to -1.
   */
  private int autoPlayTrackIndex = -1;

  private int toolbarColor;

  /**
   * Builds share text as title and then bracketed details. For example, title "Song", artist "A",
   * no album and year "1999" give "Song (A, 1999)", and title alone gives "Song". Web links append
   * the uri after a space. The result is always passed through the listening_to format.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String text = "";

    if (audioItem != null)
    {
      String title = audioItem.title;

      if (title != null && title.length() > 0)
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // The details are comma-joined in the fixed order artist, album, year, and only the ones
        // present are included. The brackets are added only when at least one of them exists.
        if (hasArtist || hasAlbum || hasYear)
        {
          text = title + " (";

          if (hasArtist)
          {
            text += artist;
            if (hasAlbum)
              text += ", " + album;
            if (hasYear)
              text += ", " + year;
          }
          else if (hasAlbum)
          {
            text += album;
            if (hasYear)
              text += ", " + year;
          }
          else if (hasYear)
          {
            text += year;
          }

          text += ")";
        }
        else
          text = title;

        if (audioItem.isWebLink())
        {
          if (text.length() > 0)
            text += " ";

          text += audioItem.uri;
        }
      }
      else
      {
        String url = audioItem.uri;

        if (url != null && url.length() > 0)
          text = audioItem.uri;
      }
    }

    return getString(R.string.listening_to, text);
  }

  @Override
  public void onItemClick(int itemIndex)
  {
    // Negative indexes, such as -1 from a row with no adapter position, are ignored.
    if (itemIndex >= 0)
    {
      playTrackAt(itemIndex);

      String eventName = getEventName();
      String activityName = getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex)
  {
    // Only valid indexes get a menu. Each action is added only when its allow flag is set, and the
    // ringtone action also needs a phone radio, because setAsRingtone refuses ringtones without
    // one.
    if (playlist != null && playlist.isValidIndex(itemIndex))
    {
      AudioItem audioItem = playlist.getItem(itemIndex);

      if (audioItem != null)
      {
        contextMenu.setHeaderTitle(audioItem.title);
        contextMenu.add(TRACK_INFO_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneAllowed && hasPhoneService())
        contextMenu.add(RINGTONE_REQUEST_CODE, itemIndex, 0, R.string.audio_context_menu_ringtone);

      if (notificationSoundAllowed)
        contextMenu.add(NOTIFICATION_SOUND_REQUEST_CODE, itemIndex, 0, R.string.audio_context_menu_notification_sound);

      if (alarmSoundAllowed)
        contextMenu.add(ALARM_SOUND_REQUEST_CODE, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

      if (shareAllowed)
        contextMenu.add(SHARE_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio81555_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  /**
   * Named preference file holding PLAYLIST_MODE and REPEAT_MODE. It is kept apart from the
   * per-activity getPreferences file that stores the list position and player state.
   */
  private SharedPreferences getAppPreferences()
  {
    final String PREFS_NAME = "com.melvilia.dupahit.AudioActivity";
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Resolution order: the activity's playlist first, then the service's mode, and SEQUENTIAL when
   * neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;

    if (shuffleMode == null)
    {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Writes the mode to the activity's playlist and also to the service's playlist, because they
   * may be separate objects. It then persists the enum name and shows a toast only when a message
   * is given. The options-menu paths pass null to stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
      playlist.shuffleMode = shuffleMode;

    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = shuffleMode;

    SharedPreferences sharedPreferences = getAppPreferences();

    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();

      if (editor != null)
      {
        // Stored as the enum constant name, so renaming a ShuffleMode constant breaks reading back
        // old values.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Repeat mode goes to the service through its setter and to the activity's playlist directly,
   * then is persisted as REPEAT_MODE like the shuffle mode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    if (playlist != null)
      playlist.repeatMode = repeatMode;

    SharedPreferences sharedPreferences = getAppPreferences();

    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Scrolls the list to the saved listIndex, or to 0 when none was saved. updateTrackList calls it
   * after every adapter change.
   */
  private void restoreListScroll()
  {
    SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

    if (sharedPreferences != null)
    {
      int listIndex = sharedPreferences.getInt("listIndex", 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Saves the first fully visible row. That position is -1 when no row is fully visible, for
   * example a single row taller than the list, and is then stored as 0. The playlist's player
   * state and current index are stored alongside. Called from onPause and before a refresh.
   */
  private void saveListState()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == -1)
        index = 0;

      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

      if (sharedPreferences != null)
      {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (editor != null)
        {
          editor.putInt("listIndex", index);

          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * A lightMutedColor of -1 leaves the controls bar background unchanged. mutedColor is forwarded,
   * where -1 makes applyToolbarColors fall back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int lightMutedColor, int mutedColor)
  {
    if (lightMutedColor != -1)
    {
      this.toolbarColor = lightMutedColor;

      LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (linearLayout != null)
        linearLayout.setBackgroundColor(toolbarColor);
    }

    applyToolbarColors(mutedColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * primaryColor comes from the argument, or from the toolbar theme's text color when the argument
   * is -1. If that theme attribute cannot be resolved, primaryColor keeps its previous value.
   * accentColor is derived from the theme using primaryColor, and the play, pause and stop icons
   * plus the title and time texts are tinted with primaryColor.
   */
  private void applyToolbarColors(int color)
  {
    // -1 means: take the foreground color from the toolbar theme
    if (color == -1)
    {
      int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

      if (themeResId != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        primaryColor = color;
      }
    }
    else
      primaryColor = color;

    accentColor = primaryColor;

    int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

    if (themeResId != 0)
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);

    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(primaryColor);

    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setTextColor(primaryColor);

    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null)
      stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Compares playlists only and does not look at playback state. It is true whenever the service
   * is bound and holds a playlist that matches this one, even if that playlist is stopped.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Before API 23 there is no write-settings permission, so the answer is always true there.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      result = Settings.System.canWrite(this);

    return result;
  }

  /**
   * Maps RingtoneManager types to user-facing labels. Any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    int resourceId;

    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    return getString(resourceId);
  }

  /**
   * Stores the request as pending and asks for confirmation. OK opens the system write-settings
   * screen for this package with STUDIO_REQUEST_CODE, and onActivityResult then continues the
   * request. Cancel, which shares this listener, or dismissing the dialog clears the pending
   * request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI names this app, so the settings screen opens directly on its entry.
            intent.setData(Uri.parse("package:com.melvilia.dupahit"));
            startActivityForResult(intent, STUDIO_REQUEST_CODE);
            break;
          default:
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialogInterface) {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * Second step of setting a sound: it checks storage write permission. If granted, it dispatches
   * at once; for example, ringtone on item 4 gives setSoundWithPermission(1, 4) and then
   * setAsRingtone(4, TYPE_RINGTONE). Otherwise it shows a rationale or requests directly, and
   * onRequestPermissionsResult finishes using the pending fields. The ringtoneType parameter holds
   * the item index.
   */
  private void setSoundWithPermission(int requestCode, int ringtoneType)
  {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;

    int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (result != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Radio81555.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialogInterface, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // Reads pendingRequestCode at click time, so the permission result comes back
                // under the same code that onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(Radio81555.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialogInterface)
          {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      }
      else
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
    else
    {
      switch (requestCode)
      {
        case RINGTONE_REQUEST_CODE:
          setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_SOUND_REQUEST_CODE:
          setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_SOUND_REQUEST_CODE:
          setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
      }

      // The request is finished, so the pending state is cleared and a later settings result
      // cannot replay it.
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Reports true unless a TelephonyManager exists and reports PHONE_TYPE_NONE. A device without
   * the telephony service therefore counts as having one.
   */
  private boolean hasPhoneService()
  {
    boolean hasService = true;

    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
      hasService = false;

    return hasService;
  }

  /**
   * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
   * for ringtones a phone radio. Each failure shows its own toast. On success SetRingtoneService
   * gets the item, the playlist folder and the type, and its outcome is broadcast to
   * SetRingtoneReceiver.
   */
  private void setAsRingtone(int itemIndex, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem audioItem = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);

        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
    {
      String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument. The cancel
   * listener covers back presses and outside touches.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Reuses one Toast instance, so repeated shuffle or repeat toggles replace the visible text
   * instead of queueing separate toasts.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The settings screen gives no useful result code, so canWriteSettings is checked again. If
   * write access is now granted, a still-pending request continues to the storage-permission step;
   * otherwise the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == STUDIO_REQUEST_CODE)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1)
          setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
      }
      else
      {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  // UI Events

  @Override
  public void onClick(View view)
  {
    // Dispatches on the clicked view's id. Play, pause and stop act only when the service is
    // bound, while prev and next can also move the local cursor without a service.
    if (view != null)
    {
      int id = view.getId();

      // Hands this playlist to the service before the play intent, so TRACK_INDEX refers to this
      // list. It uses the current index, or 0 without a playlist.
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
          startService(intent);

          String eventName = getEventName();
          String activityName = getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // When the service is on another playlist, or unbound, only the local cursor moves and the
        // list is redrawn. Playback is left as it is.
        if (isCurrentPlaylistPlaying())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isCurrentPlaylistPlaying())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing playlist or
        // mode counts as OFF, so the first tap turns on ONE_TRACK.
        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

        switch (repeatMode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;
    int id = item.getItemId();

    // An item id of -1 carries no index, so the item falls through to the superclass. Every
    // matched group reports the item as handled, even when its guards let nothing happen.
    if (id != -1)
    {
      int groupId = item.getGroupId();
      Intent intent;

      switch (groupId)
      {
        // Only records the item and shows the progress dialog. onPrepareDialog for that dialog
        // starts the actual fetch.
        case TRACK_INFO_CONTEXT_MENU_GROUP:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null)
            {
              gettingTrackInfoItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }

          handled = true;
          break;
        // Sound actions first need write-settings access, then storage permission. The item id
        // travels as the ringtoneType argument and ends up as setAsRingtone's item index.
        case RINGTONE_REQUEST_CODE:
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
              setSoundWithPermission(RINGTONE_REQUEST_CODE, id);
            else
              requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, id);
          }

          handled = true;
          break;
        case NOTIFICATION_SOUND_REQUEST_CODE:
          if (notificationSoundAllowed)
          {
            if (canWriteSettings())
              setSoundWithPermission(NOTIFICATION_SOUND_REQUEST_CODE, id);
            else
              requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, id);
          }

          handled = true;
          break;
        case ALARM_SOUND_REQUEST_CODE:
          if (alarmSoundAllowed)
          {
            if (canWriteSettings())
              setSoundWithPermission(ALARM_SOUND_REQUEST_CODE, id);
            else
              requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, id);
          }

          handled = true;
          break;
        // Builds a text/plain share from the item. An empty text is replaced by the station name
        // from StationNames.
        case SHARE_CONTEXT_MENU_GROUP:
          if (shareAllowed)
          {
            intent = null;

            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(id);

              if (audioItem != null)
              {
                String text;

                text = buildNowPlayingText(audioItem);
                if (text.length() == 0)
                  text = getString(R.string.listening_to, StationNames.getName(this, currentThemeColor));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            if (intent != null)
              startActivity(intent);
          }

          handled = true;
          break;
        // Queues a download that plays the item when it finishes. The pending intent carries the
        // playlist id, the manager prefix and a second pending intent that reloads the saved
        // playlist file, so playback can resume without this activity. A fresh RequestCodes id for
        // each PendingIntent keeps them from replacing one another.
        case PLAY_AFTER_DOWNLOAD_CONTEXT_MENU_GROUP:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(id);

            // Only downloadable items that are not live streams can be queued. The autoplay
            // request code is taken before the reload intent's code, so the two PendingIntents
            // never share a code.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
              int autoPlayRequestCode = RequestCodes.next();

              Playlist currentPlaylist = playlist;
              String title = audioItem.title;

              Intent autoPlayIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this, AudioService.class);
              autoPlayIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", id);
              autoPlayIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);

              if (currentPlaylist != null)
                autoPlayIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", currentPlaylist.id);
              autoPlayIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", Radio81555_PlaylistManager.getActionPrefix());

              if (title != null && !title.isEmpty())
                autoPlayIntent.putExtra("com.melvilia.dupahit.extra.TITLE", title);

              Intent playlistLoadIntent = Radio81555_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
              autoPlayIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

              PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);

              if (pendingIntent != null)
              {
                // With a bound cache service the download is queued directly. Otherwise an
                // explicit DOWNLOAD intent carries the uri, the autoplay flag and the pending
                // intent.
                if (cacheService != null)
                {
                  cacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                }
                else
                {
                  intent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                  intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", pendingIntent);

                  startService(intent);
                }

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
              }
              else
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }

          handled = true;
          break;
        case DOWNLOAD_CONTEXT_MENU_GROUP:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
              // Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false asks
              // AudioCacheService to fetch the file without playing it.
              if (cacheService == null)
              {
                intent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);

                startService(intent);
              }
              else
                cacheService.startDownload(audioItem.uri);
            }
          }

          handled = true;
          break;
        case STOP_DOWNLOAD_CONTEXT_MENU_GROUP:
          // Cancelling needs a bound cache service; there is no intent fallback here.
          if (playlist != null && cacheService != null)
          {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null)
              cacheService.cancelDownload(audioItem.uri);
          }

          handled = true;
          break;
        case CHOOSE_PLAY_CONTEXT_MENU_GROUP:
        case TOGGLE_PLAY_CONTEXT_MENU_GROUP:
        {
          playTrackAt(id);

          String eventName = getEventName();
          String activityName = getActivityTitleForAnalytics();

          handled = true;
          break;
        }
        case TOGGLE_PAUSE_CONTEXT_MENU_GROUP:
          if (audioService != null)
          {
            // Acts only when the target index is the current track of the service's playlist, so
            // pausing from another row's menu does nothing.
            if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
            {
              audioService.playerType = 3;
              audioService.setAutoStart(false);

              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }

          handled = true;
          break;
        case TOGGLE_STOP_CONTEXT_MENU_GROUP:
          if (audioService != null)
          {
            if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
            {
              audioService.playerType = 3;
              audioService.setAutoStart(false);

              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }

          handled = true;
          break;
        case DELETE_FROM_PLAYLIST_CONTEXT_MENU_GROUP:
          // Stops playback when the item is the service's current track, and resets its cached
          // progress to 0 when the cache service is bound. The list is redrawn only if one of
          // these happened. The item itself is not removed from the playlist here.
          if (audioService != null && playlist != null)
          {
            boolean changed = false;

            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
            {
              audioService.playerType = 3;
              audioService.setAutoStart(false);

              audioService.stopPlayback();

              if (cacheService != null)
                cacheService.setItemProgress(playlist.getItemUri(id), 0);

              changed = true;
            }
            else if (cacheService != null)
            {
              cacheService.setItemProgress(playlist.getItemUri(id), 0);
              changed = true;
            }

            if (changed)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }

          handled = true;
          break;
        case DELETE_DOWNLOADED_FILE_CONTEXT_MENU_GROUP:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null)
            {
              // Without a bound cache service, a DELETE intent to AudioCacheService removes the
              // cached file; otherwise the service deletes it directly.
              if (cacheService == null)
              {
                intent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);

                startService(intent);
              }
              else
              {
                cacheService.deleteCachedFile(audioItem.uri);
              }
            }
          }

          handled = true;
          break;
        default:
          // Unknown groups return the superclass result directly instead of the handled flag.
          return super.onContextItemSelected(item);
      }
    }

    return (handled || super.onContextItemSelected(item));
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    // The info dialog inflates a fresh trackInfoView each time it is created, and both ways of
    // closing it clear showingTrackInfo. Cancelling the progress dialog cancels the fetch and
    // removes the dialog, so the next show recreates it and onPrepareDialog starts a new fetch.
    switch (id)
    {
      case DIALOG_TRACK_INFO:

        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };

        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog;

        progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface arg0)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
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
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Shows share as a toolbar action with its icon when enabled, and removes the item otherwise.
    if (showShareMenu)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    // The refresh item stays only for expandable playlists. A refresh animation requested before
    // the menu existed starts now that the item is known.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshAnimation();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Order matters: the controls stub is inflated before the buttons are looked up, and the list
    // is set up before any playlist path calls updateTrackList.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio81555_activity_title);

    ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

    if (controls != null)
    {
      // Replaces the stub with radio_controls. If inflation gives nothing, the stub is hidden so
      // no empty space remains.
      controls.setLayoutResource(R.layout.radio_controls);
      controls.setInflatedId(View.NO_ID);
      View inflated = controls.inflate();

      if (inflated == null)
        controls.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    if (stopButton == null)
      stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (currentThemeColor == -1)
      currentThemeColor = StationNames.getDefaultIndex(this);

    boolean wasShowingTrackInfo;

    // Restores the track info and status state written by onSaveInstanceState; the keys must match
    // there exactly.
    if (savedInstanceState != null)
    {
      wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = wasShowingTrackInfo;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

      // A fetch in progress when the activity was destroyed counts as showing info, which makes
      // the playlist load below ignore any saved copy.
      if (gettingTrackInfoItem != null)
        wasShowingTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
      wasShowingTrackInfo = false;

    // Autoplay happens only on a fresh start that did not come from a notification. For example, a
    // first launch gives true, a launch from a notification gives false, and a recreation gives
    // false.
    boolean startPlayback = (savedInstanceState == null);
    boolean isAutoPlay = false;

    Intent intent = getIntent();

    if (intent != null)
    {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      isAutoPlay = intent.getBooleanExtra("fromNotification", false);
    }

    isAutoPlay = (startPlayback && !isAutoPlay);

    autoPlayOnStart = isAutoPlay;

    // If the manager is already loading or expanding, no new request is sent, and the result
    // arrives through PlaylistManagerReceiver. Otherwise expandable playlists are loaded from
    // file, and the rest are built from resources right away.
    if (!Radio81555_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio81555_track_types, R.array.Radio81555_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;

        // A saved playlist up to a day old is reused unless track info was being shown
        long maxAgeMillis = (!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);

        loadPlaylist(maxAgeMillis);
      }
      else
      {
        // The resource-built playlist gets repeat OFF and the current shuffle mode, and records
        // this class as owner. updateTrackList then shows it and may start autoplay.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID;

        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio81555_track_files, R.array.Radio81555_track_titles, R.array.Radio81555_track_descriptions, R.array.Radio81555_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();

        updateTrackList();
      }
    }
    else
    {
      // On a fresh start the expandable flags are recomputed. The spinner starts only while an
      // expand is running, not for a plain load.
      if (savedInstanceState == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio81555_track_types, R.array.Radio81555_track_files);

      if (Radio81555_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // Makes the hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
      displayRotation = display.getRotation();

    // The -1 argument makes the controls take their colors from the toolbar theme until a swatch
    // arrives.
    applyToolbarColors(-1);
  }

  private void setTrackTitle(String title)
  {
    // statusText is updated even when the view is missing, so the text survives into instance
    // state.
    statusText = title;

    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  private void setCurrentTimeText(String time)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  /**
   * Acts only when the service holds a matching playlist. The title is refreshed only while
   * trackTitleView is unset, which onStop and playTrackAt arrange. While playing, progressUpdater
   * is posted to run after one second.
   */
  private void updateNowPlayingUi()
  {
    if (audioService != null && isCurrentPlaylistPlaying())
    {
      int position;

      if (audioService.hasTrack())
      {
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());

        position = audioService.getPosition();
        // A position of -1 means none is known and shows as "0:00"; otherwise it goes through
        // TimeFormatter.
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

        if (audioService.isPlaying() && currentTimeView != null)
          currentTimeView.postDelayed(progressUpdater, 1000);
      }
      else
        setCurrentTimeText("0:00");

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Playing on another playlist is shown as not playing here. Exactly one of play and pause is
   * visible whenever both buttons exist.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    if (isPlaying && !isCurrentPlaylistPlaying())
      isPlaying = false;

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (isPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (isPlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // After returning to the activity, the manager's status decides the next step. An expand that
    // finished while away is redone, since its broadcast may have been missed while unregistered.
    // A saved playlist is reloaded if under 86400000 ms (24 hours) old.
    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus status = Radio81555_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // A pending fetch item is saved so that onCreate can force a fresh load after recreation.
    if (gettingTrackInfoItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is captured only while the info dialog is showing. onPrepareDialog
    // restores it after layout.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null)
      {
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
  public Object onRetainCustomNonConfigurationInstance()
  {
    retaining = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    // For each detail field, the heading, rule and text are shown when the value is non-empty and
    // hidden otherwise. The title falls back to track_has_no_title.
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

          if (textView != null)
            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistText != null)
              artistText.setVisibility(View.GONE);
          }

          // Album
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumText != null)
            {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumText != null)
              albumText.setVisibility(View.GONE);
          }

          // Year
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearText != null)
            {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearText != null)
              yearText.setVisibility(View.GONE);
          }

          // Shoutcast
          View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView statsView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (statsView != null)
            {
              statsView.setText(trackInfoShoutcast);
              statsView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (statsView != null)
              statsView.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);

            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

              // The scroll is posted so it runs after the dialog lays out its text. Scrolling
              // earlier would be clamped to the not-yet-measured height.
              if (scrollView != null)
              {
                scrollView.post(new Runnable()
                {
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null)
              descriptionText.setVisibility(View.GONE);
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        // Picks the fetch by item type: an asset goes to AssetInfoTask, another non-live item goes
        // to StreamInfoTask, and a live stream goes to StreamMetadataTask unless its uri equals
        // lastBadHtml. Each task is kept in trackInfoTask so a cancel or onDestroy can stop it.
        final AudioItem audioItem = gettingTrackInfoItem;

        if (audioItem != null)
        {
          if (!audioItem.type.isLiveStream())
          {
            gettingTrackInfoItem = audioItem;

            TrackInfoListener listener = new Radio81555$16(this, audioItem);

            if (audioItem.isAsset())
            {
              AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;

              try
              {
                String url = audioItem.uri;
                String assetName;
                String folder = (playlist != null ? playlist.folder : null);

                // Assets live under the playlist folder when it has one. For example, folder
                // "music" and uri "a.mp3" give "music/a.mp3".
                if (folder != null && !"".equals(folder))
                  assetName = folder + "/" + url;
                else
                  assetName = url;

                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);

                task.execute(assetFileDescriptor);
              }
              catch (IOException e)
              {
                e.printStackTrace();

                trackInfoTask = null;
                gettingTrackInfoItem = null;

                if (handler != null)
                {
                  handler.post(new Radio81555$17(this, audioItem));
                }
              }
            }
            else
            {
              StreamInfoTask task = new StreamInfoTask(listener);
              trackInfoTask = task;

              task.execute(audioItem.uri);
            }
          }
          else
          {
            if (hasNewHtml(audioItem.uri))
            {
              gettingTrackInfoItem = audioItem;

              StreamMetadataTask task = new StreamMetadataTask(new Radio81555$15(this, audioItem));
              trackInfoTask = task;

              task.execute(audioItem.uri);
            }
            else
            {
              showTrackInfo(audioItem, StationInfo.empty());
            }
          }
        }
        else if (handler != null)
        {
          // No pending item means there is nothing to look up.
          handler.post(new Radio81555$18(this));
        }

        break;
    }
  }

  /**
   * True for any non-null uri that differs from the last uri recorded as bad.
   */
  private boolean hasNewHtml(String url)
  {
    return (url != null && !url.equals(lastBadHtml));
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // Cancels any running info fetch so its listener cannot show dialogs on a destroyed activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    gettingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    Playlist.ShuffleMode shuffleMode;
    String value;

    // Refresh saves the list position and starts an expand. The repeat items act only with a
    // playlist, and the shuffle items leave handled false, so the superclass also sees them.
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        handled = true;
        break;
      case R.id.refresh:
        saveListState();
        expandPlaylist();

        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();

        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      // Prefers the service's now-playing text unless it is the no_track placeholder, and appends
      // a web link's uri. Otherwise it uses the playlist's current item, and finally the station
      // name.
      case R.id.share:
        value = "";

        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();

          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            value = getString(R.string.listening_to, title);

          AudioItem audioItem = audioService.getCurrentItem();

          if (audioItem != null && audioItem.isWebLink())
          {
            if (value.length() > 0)
              value += " ";
            value += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          value = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (value.length() == 0)
          value = getString(R.string.listening_to, StationNames.getName(this, currentThemeColor));

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, value);
        startActivity(sendIntent);

        handled = true;
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;

        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      default:
        break;
    }

    return (handled || super.onOptionsItemSelected(item));
  }

  @Override
  public void onPause()
  {
    // The list position is saved on every pause, so restoreListScroll can return to it when the
    // list is next shown.
    super.onPause();

    saveListState();
    retaining = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Finishes a storage-permission request. pendingRingtoneType holds the item index here. A
    // denial does nothing further, and the pending state is cleared in every case.
    switch (requestCode)
    {
      case RINGTONE_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        break;
      case NOTIFICATION_SOUND_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case ALARM_SOUND_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Saves an expandable playlist on stop, unless the manager is already saving or expanding one.
    if (playlistExpandable && !Radio81555_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds and unregisters everything set up in onStart. Cached views are cleared so the next
    // start looks them up again and refreshes the title.
    if (serviceBound)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Reads the player type preference on every start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds with a START intent. The connection callback then reconciles playlists and may
    // autoplay.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.melvilia.dupahit.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
      filter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
      filter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
      filter.addAction("com.melvilia.dupahit.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      audioServiceReceiver = new Radio81555.AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      setRingtoneReceiver = new Radio81555.SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    // Does nothing until the service is bound; onServiceConnected calls it again once it is.
    updateNowPlayingUi();
  }

  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    // Runs after each bind. It updates the controls, resumes blinking for a paused matching
    // playlist, and reconciles this playlist with the service's. It then consumes any pending
    // autoplay.
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The binder only exposes the service through serviceRef, which can return null. Later
      // uses check audioService for null for that reason.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      updateNowPlayingUi();

      if (audioService != null)
      {
        if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
          startTimeBlink();
      }

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();

        // A service with no playlist or an empty one simply takes this one, without starting
        // playback.
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);

          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        else if (playlist.matches(servicePlaylist))
        {
          playlist = servicePlaylist;

          audioService.playerType = 3;
          audioService.setAutoStart(false);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
        }

        // Autoplay starts only if the service is stopped, or paused on another playlist. For
        // example, paused on this same list leaves playback alone, while the pending flags are
        // still cleared.
        boolean startPlayback = audioService.isStopped()
                || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
        if (autoPlayTrackIndex >= 0)
        {
          if (startPlayback) playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayOnStart = false;
        }
        else if (autoPlayOnStart)
        {
          if (startPlayback) playTrackAt(0);
          autoPlayOnStart = false;
        }
      }
    }

    public void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    // The cache file name is set before mergeAndDeleteCache runs with this activity's own state file.
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // Switches to the shared cache file, then folds this activity's own cache file into it.
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      cacheService.switchToFile("audio_cache.dat");
      cacheService.mergeAndDeleteCache("Radio81555_cache.dat");
    }

    public void onServiceDisconnected(ComponentName className)
    {
      cacheServiceBound = false;
      // Losing the cache service also drops playlistLoader.
      playlistLoader = null;
    }
  };

  private void playTrackAt(int itemIndex)
  {
    // The current index is set before the service gets the playlist, so the service and the list
    // agree on which row is playing.
    if (playlist != null)
      playlist.setCurrentIndex(itemIndex);

    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = (playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(itemIndex) : null);

    if (audioItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);

      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", itemIndex);
      startService(intent);

      trackTitleView = null;

      // An unbound service is bound with the same play intent. Otherwise the controls refresh
      // right away, and clearing trackTitleView makes that refresh reload the title.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else
        updateNowPlayingUi();
    }
  }

  /**
   * Carries the service's position over to a newly loaded playlist. It tries the service's current
   * index first, then the same item by identity, then by uri. For example, if the service plays
   * item X at index 2 but the new list has X at 5, index 5 is chosen. Finally the playlist is
   * handed to the service.
   */
  private void syncPlaylistWithService(Playlist playlist)
  {
    if (audioService != null && playlist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null)
      {
        Playlist.prepare();

        // If the service holds a playlist that is not this activity's field and matches does not
        // match either, the method returns here. A foreign playlist is then never replaced by this
        // one.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.matches(playlist))
            return;

          int index = servicePlaylist.getCurrentIndex();

          if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();

            if (item != null)
            {
              index = playlist.indexOf(item);

              if (index == -1)
                index = playlist.indexOfUri(item.uri);
            }
            else
              index = -1;
          }

          if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        }

        // The service's playback state is copied so the list can mark the playing row.
        playlist.playerState = audioService.getState();
      }

      // The service gets this playlist even when it held none before.
      audioService.setPlaylist(playlist);

      audioService.playerType = 3;
    }
  }

  /**
   * With no refresh menu item yet, only startProgressWhenReady is set, and onCreateOptionsMenu
   * starts the animation later.
   */
  private void startRefreshAnimation()
  {
    boolean needProgressOnStart = false;

    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    else
      needProgressOnStart = true;

    startProgressWhenReady = needProgressOnStart;
  }

  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

    startProgressWhenReady = false;
  }

  /**
   * True only when the cache service is bound and the file at its cache path exists.
   */
  private boolean isCachedOnDisk(String filePath)
  {
    boolean isCachedOnDisk = false;

    if (cacheService != null && filePath != null && filePath.length() > 0)
    {
      String pathName = cacheService.getCachedFilePath(filePath);
      File file = new File(pathName);
      isCachedOnDisk = file.exists();
    }

    return isCachedOnDisk;
  }

  /**
   * Creates the adapter the first time and swaps the playlist afterwards, then restores the
   * scroll. With a service and a playlist it consumes a pending explicit index, or the start-up
   * autoplay, under the same stopped-or-paused-elsewhere rule as onServiceConnected.
   */
  private void updateTrackList()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81555));
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    restoreListScroll();

    if (playlist != null && audioService != null)
    {
      boolean startPlaying = false;

      if (autoPlayTrackIndex >= 0)
      {
        boolean performAutoPlay = playlist.matches(audioService.getPlaylist());

        // Playback starts only while the service is stopped, or is paused on some other
        // playlist. The explicit index is used up either way.
        startPlaying = (audioService.isStopped() || (audioService.isPaused() && !performAutoPlay));
        if (startPlaying)
          playTrackAt(autoPlayTrackIndex);

        autoPlayTrackIndex = -1;
      }
      else if (autoPlayOnStart)
      {
        boolean performAutoPlay = playlist.matches(audioService.getPlaylist());
        startPlaying = (audioService.isStopped() || (audioService.isPaused() && !performAutoPlay));
        if (startPlaying)
          playTrackAt(0);
      }
      else
        return;

      // Reached only after one of the autoplay branches, so the start-up flag is consumed once
      // either way.
      autoPlayOnStart = false;
    }
  }

  /**
   * Listeners may call this from a background task, so the UI work is posted to the handler. That
   * handler was created when the activity was, on the main thread. The progress dialog is removed
   * before the info dialog is shown.
   */
  void showTrackInfo(final AudioItem audioItem, final StationInfo audioTrackInfo)
  {
    trackInfoTask = null;
    gettingTrackInfoItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(audioItem, audioTrackInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * With empty station info only the item title is shown. Otherwise the song title is appended
   * after two line separators, and the station block lists status, listeners, peak, maximum and
   * bitrate, one per line. A non-zero status reads as online.
   */
  private void fillTrackInfo(AudioItem audioItem, StationInfo audioTrackInfo)
  {
    if (audioTrackInfo == null || audioTrackInfo == StationInfo.empty())
    {
      trackInfoTitle = audioItem.title;
      trackInfoShoutcast = "";
    }
    else
    {
      String linefeed = System.getProperty("line.separator");

      String description = audioTrackInfo.getSongTitle();

      trackInfoTitle = audioItem.title;

      if (description.length() > 0)
        trackInfoTitle += linefeed + linefeed + description;

      trackInfoShoutcast = "";
      trackInfoShoutcast += getString(audioTrackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linefeed;
      trackInfoShoutcast += getString(R.string.metadata_current_listeners, audioTrackInfo.currentListeners, audioTrackInfo.uniqueListeners) + linefeed;
      trackInfoShoutcast += getString(R.string.metadata_peak_listeners, audioTrackInfo.peakListeners) + linefeed;
      trackInfoShoutcast += getString(R.string.metadata_max_listeners, audioTrackInfo.maxListeners) + linefeed;
      trackInfoShoutcast += getString(R.string.metadata_bitrate, audioTrackInfo.bitrate);
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  private void startTimeBlink()
  {
    if (blinkTimer != null)
      blinkTimer.start();
  }

  /**
   * Stops blinking only when the time view is cached, and makes it visible again, since a stopped
   * blink may have left it hidden.
   */
  private void resetTimeBlink()
  {
    if (blinkTimer != null)
    {
      if (currentTimeView != null)
      {
        blinkTimer.stop();

        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void resetProgressDisplay()
  {
    // Looks up the seek bar if needed, resets it to 0 and shows "0:00".
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);

    setCurrentTimeText("0:00");
  }

  /**
   * Sets a template playlist on the manager before starting it, so the expanded result carries
   * this name, owner and modes. The intent passes the resource arrays and the file name and asks
   * for a save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.melvilia.dupahit.Radio81555.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81555_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = PLAYLIST_ID;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();

    Radio81555_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81555_track_files);
    intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81555_track_titles);
    intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81555_track_descriptions);
    intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81555_track_types);
    intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnimation();
  }

  /**
   * The manager loads the file only if it is younger than maxAgeMillis, where 0 forces a miss. It
   * answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.melvilia.dupahit.Radio81555.PlaylistManager.action.LOAD", null, this, Radio81555_PlaylistManager.class);
    intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.melvilia.dupahit.Radio81555.PlaylistManager.action.SAVE", null, this, Radio81555_PlaylistManager.class);
    intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    // The manager saves whatever playlist is set as current, so it is set before the service
    // starts.
    Radio81555_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  private static String getEventName()
  {
    // Produces "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Updates the seek bar when one is cached, otherwise only the time text. It reposts itself after
   * one second while the service is playing, so it stops on its own once playback ends.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      if (audioService != null)
      {
        int position;

        if (seekBar != null)
        {
          position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          position = audioService.getPosition();

          if (position != -1)
            setCurrentTimeText(TimeFormatter.format(position));
          else
            setCurrentTimeText("0:00");

          if (audioService.isPlaying())
          {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Each tick flips the time text's visibility. startTimeBlink and resetTimeBlink start and stop
   * the timer around pauses.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(timeTextToggle ? View.VISIBLE : View.INVISIBLE);

        timeTextToggle = !timeTextToggle;
      }
    }
  });

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Broadcasts are ignored unless the service's playlist matches this one. The STATE extra must
   * hold a PlaybackState constant name, since valueOf parses it.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (isCurrentPlaylistPlaying())
      {
        if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action))
        {
          String stateName = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
          int playerIndex = intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);

          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

          switch (playbackState)
          {
            // Stopped resets progress and buttons. The title is blanked only when it shows
            // something other than the no_track text.
            case Stopped:
              resetProgressDisplay();
              updatePlayPauseButtons(false);
              resetTimeBlink();

              String noTrack = getString(R.string.no_track);

              if (statusText == null || statusText.equals(noTrack))
                break;

              setTrackTitle("");
              break;

            case Paused:
              updatePlayPauseButtons(false);
              startTimeBlink();

              break;

            case Playing:
              updateNowPlayingUi();
              updatePlayPauseButtons(true);
              resetTimeBlink();
              break;

            // Preparing already shows the pause button and a zeroed position before audio starts.
            case Preparing:
              if (audioService != null)
                setTrackTitle(audioService.getNowPlayingText());

              updatePlayPauseButtons(true);

              resetTimeBlink();
              if (seekBar != null)
                seekBar.setProgress(0);

              setCurrentTimeText("0:00");

              break;

            default:
              break;
          }

          // Every state change redraws the list so row indicators follow the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);

            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);

            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingText = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");

          // Empty text becomes no_track. While stopped with a real title still shown, the new text
          // is blanked instead.
          if (nowPlayingText == null || nowPlayingText.length() == 0)
            nowPlayingText = getString(R.string.no_track);
          else if (audioService != null)
          {
            String noTrack = getString(R.string.no_track);
            if (audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(noTrack))
            nowPlayingText = "";
          }

          setTrackTitle(nowPlayingText);
        }
        else if ("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.melvilia.dupahit.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");

          if (errorMessage != null)
            setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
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

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // isSame is computed before the field is replaced, so it compares the service against the
        // old playlist. The loaded playlist gets repeat OFF and the current shuffle mode, is
        // synced with the service, shown, saved again, and handed to the service when isSame.
        boolean isSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist playlist = Radio81555_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
        {
          Radio81555.this.playlist = playlist;
          Radio81555.this.playlist.repeatMode = repeatMode;
          Radio81555.this.playlist.shuffleMode = shuffleMode;

          syncPlaylistWithService(Radio81555.this.playlist);
          updateTrackList();
          savePlaylist();

          if (isSame)
          {
            audioService.setPlaylist(Radio81555.this.playlist);

            audioService.playerType = 3;
          }

          updateNowPlayingUi();

          if (audioService != null)
          {
            if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
              startTimeBlink();
          }
        }
      }
      else if ("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A missing or stale saved playlist leads to a fresh expand.
        expandPlaylist();
      }
      else if ("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same as the loaded case without the extra save, since expanding was requested with
        // SAVE_AFTER_EXPANDING. The refresh spinner stops even if no playlist came back.
        boolean isSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist playlist = Radio81555_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
        {
          Radio81555.this.playlist = playlist;
          Radio81555.this.playlist.repeatMode = repeatMode;
          Radio81555.this.playlist.shuffleMode = shuffleMode;

          syncPlaylistWithService(Radio81555.this.playlist);
          updateTrackList();

          if (isSame)
          {
            audioService.setPlaylist(Radio81555.this.playlist);

            audioService.playerType = 3;
          }
        }

        stopRefreshAnimation();
      }
      else if ("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.melvilia.dupahit.Radio81555.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusValue = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");

        if (statusValue != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

          // Only an expand error stops the spinner; other errors leave the UI unchanged.
          switch (status)
          {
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
   * Reconciles cache entries with the files on disk, network availability and the service's
   * current track in the background. It returns whether anything changed, and onPostExecute then
   * redraws the list. The activity field must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask<Object, String, Object>
  {
    Radio81555 activity;

    @Override
    protected final Object doInBackground(Object... params)
    {
      boolean changed = false;

      if (activity.playlist != null && activity.cacheService != null)
      {
        boolean wifiAvailable = NetworkUtils.isCacheAvailable();
        boolean mobileAllowed = NetworkUtils.isDownloadAllowed();

        if (activity.audioService != null)
        {
          AudioItem currentItem;

          boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

          if (currentPlaylist)
            currentItem = activity.audioService.getCurrentItem();
          else
            currentItem = AudioItem.empty();

          int size = activity.playlist.size();

          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);

            if (audioItem != null)
            {
              String url = audioItem.uri;
              boolean currentMatch = audioItem.isSameAs(currentItem);

              if (activity.cacheService.hasCacheEntry(url))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                // The downloaded flag is cleared when the cache is unavailable or the file is
                // gone.
                if (cacheItem.downloaded)
                {
                  if (!wifiAvailable || !activity.isCachedOnDisk(cacheItem.fileName))
                  {
                    activity.cacheService.setItemDownloaded(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (!wifiAvailable || !activity.isCachedOnDisk(cacheItem.fileName))
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  else
                    activity.cacheService.setItemDownloaded(url, true);

                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;

                // Queued downloads start only when the download check allows it, and only for
                // downloadable non-live items.
                if (mobileAllowed && state == CacheItem.CacheState.QUEUED)
                {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    activity.cacheService.startDownload(audioItem.uri);
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !currentMatch))
                {
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current item's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED when paused. Otherwise the item is left as it is.
              if (currentPlaylist && currentMatch)
              {
                AudioCacheService service = activity.cacheService;
                CacheItem.CacheState state;

                if (activity.audioService.isPlaying())
                  state = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                else if (activity.audioService.isPaused())
                  state = CacheItem.CacheState.PAUSED;
                else
                  continue;

                service.setItemStatus(url, state);

                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the downloaded flags and DOWNLOADED states are reconciled;
          // playing states are untouched.
          int size = activity.playlist.size();

          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);

            if (audioItem != null)
            {
              String url = audioItem.uri;

              if (activity.cacheService.hasCacheEntry(url))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                if (cacheItem.downloaded)
                {
                  if (wifiAvailable && activity.isCachedOnDisk(cacheItem.fileName))
                    continue;

                  activity.cacheService.setItemDownloaded(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;

                  if (!wifiAvailable || !activity.isCachedOnDisk(cacheItem.fileName))
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  else
                    activity.cacheService.setItemDownloaded(url, true);
                }

                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }

      return changed;
    }

    @Override
    protected final void onPostExecute(Object arg0)
    {
      // doInBackground always returns a Boolean, so the cast is sound, and a cancelled task never
      // redraws.
      boolean changed = (Boolean)arg0;

      if (!isCancelled() && changed)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }
}
