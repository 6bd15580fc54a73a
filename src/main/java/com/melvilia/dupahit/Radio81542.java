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

import com.melvilia.dupahit.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

public class Radio81542 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
   PlaylistAdapter.ContextMenuListener
{
   /**
    * Obtained in onCreate; onStart registers all three receivers on it and onStop unregisters
    * them, so it must be set before the first onStart.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Set to true when the framework asks for a retained non-configuration instance and reset in
    * onPause; nothing else in this class reads it.
    */
   private boolean configChanging;

   /**
    * True when the resource arrays describe a playlist that the manager service must expand. When
    * true, onCreate loads it, onStop saves it and onRestart checks the manager's status. The value
    * is kept in the instance bundle across recreation.
    */
   private boolean playlistExpandable;
   /**
    * True only on a fresh creation that was not started from the notification. It asks for track 0
    * to start once the service is bound and stopped. It is cleared after the first attempt, so
    * auto-play happens at most once per creation.
    */
   private boolean autoPlayOnStart;
   /**
    * Index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
    * priority over autoPlayOnStart and is reset to -1 once it has been used.
    */
   private int autoPlayTrack = -1;
   /**
    * Last text passed to setTrackTitle. It is saved in the bundle and written back to the title
    * view in onCreate, so the status line survives rotation.
    */
   private String statusText;
   /**
    * Decides whether the options menu keeps its refresh item. It is only true for expandable
    * playlists, since only those can be expanded again.
    */
   private boolean needRefreshAction;
   /**
    * Remembers a request to start the refresh animation made before the menu item existed.
    * onCreateOptionsMenu replays it once the item is available.
    */
   private boolean startProgressWhenReady;
   /**
    * True while the track-info dialog is up; the dialog's OK and cancel handlers clear it.
    * onPrepareDialog fills the dialog only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * Content view of the track-info dialog. It is inflated once in onCreateDialog and looked up on
    * every prepare and save.
    */
   private View trackInfoView;
   /**
    * The trackInfo* strings are written by showTrackInfo and read by onPrepareDialog; a null or
    * empty value hides that section of the dialog. All of them go into the bundle so a recreated
    * dialog shows the same text.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose details are being fetched. The context menu sets it before the progress dialog is
    * shown, and onPrepareDialog reads it to start the task. It is parcelled into the bundle so
    * that a fetch interrupted by recreation is known in onCreate.
    */
   AudioItem pendingItem;
   /**
    * Task currently fetching track details. It is cancelled when the progress dialog is cancelled
    * and in onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Vertical scroll of the info dialog's description. It is captured in onSaveInstanceState and
    * reapplied after layout in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Stream address compared against by isNewHtml. A live stream equal to it skips the metadata
    * fetch, and the info dialog then shows only the title and description. It is volatile because
    * it can be read off the main thread, and it is kept in the bundle.
    */
   volatile String lastBadHtml;

   /**
    * Set only from onToolbarSwatchReady when a swatch colour arrives, and used as the background
    * of the controls layout.
    */
   private int swatchColor;
   /**
    * tintColor and accentColor start from the same fixed value until applyThemeColor replaces them
    * from the toolbar theme or from a supplied theme colour.
    */
   private int tintColor = -536870913;
   private int accentColor = -536870913;

   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * serviceBound becomes true in onServiceConnected. bindRequested becomes true as soon as
    * bindService is called, so a second bind is not issued while the first is still pending.
    * onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * The list and its layout manager are created in onCreate. The adapter is attached later by
    * refreshPlaylistView once a playlist exists.
    */
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   /**
    * The playlist shown in the list. It can be replaced by the instance held by the service, or by
    * one loaded or expanded by the manager.
    */
   private Playlist playlist;
   private TextView titleView;
   private TextView currentTimeView;
   private SeekBar seekBar;
   /**
    * Bound AudioService, or null before it connects and after onDestroy. Most playback actions do
    * nothing while it is null.
    */
   private AudioService audioService;
   /**
    * Set only through cacheConnection. While it is null, cache actions fall back to sending
    * intents to AudioCacheService.
    */
   private AudioCacheService cacheService;
   private CacheBinding cacheSession;
   private boolean cacheBound;
   /**
    * Refresh item of the options menu, kept only when needRefreshAction is true; the refresh
    * animation expands or collapses it.
    */
   private MenuItem refreshMenuItem;
   /**
    * Request code and list position of a ringtone-type action that is waiting on a dialog or
    * permission result. Both fields are reset to NO_PENDING_REQUEST (-1) when the flow ends in any
    * way.
    */
   private int pendingPermissionRequest = Request.Permission.NO_PENDING_REQUEST;
   private int pendingItemIndex = Request.Permission.NO_PENDING_REQUEST;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * Set in the static initialiser; parentChecker is shared by all instances and answers
    * isParentReachable.
    */
   private static boolean initialized;
   private static AndromoActivity.ActivityHelper parentChecker;
   /**
    * Single Toast reused by showToast, so quick repeated messages replace each other instead of
    * queueing.
    */
   private Toast toast = null;

   /**
    * These flags gate the context-menu entries and their handling. Ringtone, notification and
    * alarm start false, so groups 1 to 3 are neither added nor acted on unless these are changed;
    * share starts true.
    */
   private boolean canSetRingtone = false;
   private boolean canSetNotification = false;
   private boolean canSetAlarm = false;
   private boolean canShare = true;
   private boolean showShareMenu = true;
   /**
    * Cache reconciliation task; onStop cancels it if it is running.
    */
   private CacheSyncTask cacheSyncTask;

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Current phase of the time-view blink, flipped on every blinkTimer tick.
    */
   private boolean blinkVisible = false;
   /**
    * Station index used for the fallback share text. It is filled from
    * StationNames.getDefaultIndex in onCreate when still -1.
    */
   int stationId = -1;
   /**
    * Created with the activity, so runnables posted to it run on the thread that built the
    * activity. showTrackInfo relies on this to touch dialogs.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation captured at creation; -1 until read.
    */
   private int displayRotation = -1;

   static
   {
      initialized = true;
      parentChecker = new AndromoActivity.ActivityHelper();
   }

   /**
    * Builds the analytics event name by lower-casing the activity type, so "Radio" becomes
    * "radio_event".
    */
   private static String getEventName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
    * Wi-Fi-only device, reports false. This hides the ringtone menu entry and blocks setting a
    * ringtone.
    */
   private boolean hasTelephony()
   {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Below API 23 the write-settings permission is granted at install, so the check is skipped.
    * From API 23 on, Settings.System.canWrite decides.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * True only while the service is bound and its playlist matches this activity's playlist. The
    * broadcast receiver and the UI refresh use it to ignore playback of other playlists.
    */
   private boolean isPlayingThisPlaylist()
   {
      if(audioService != null && playlist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         return playlist.matches(servicePlaylist);
      }
      return false;
   }

   /**
    * Maps the cache entry's file name to a full path through the cache service and checks that the
    * file exists. It returns false for a null or empty name and whenever the cache service is not
    * bound.
    */
   private boolean isCachedFileAvailable(String path)
   {
      return cacheService != null && path != null && path.length() > 0
         && new File(cacheService.getCachedFilePath(path)).exists();
   }

   /**
    * Writes to this activity's private preferences the first fully visible row (0 when none is
    * fully visible), plus the player state and current index when a playlist exists. commit()
    * writes synchronously, so the values are on disk before onPause returns or before a refresh
    * replaces the list.
    */
   private void saveListState()
   {
      if(layoutManager != null)
      {
         int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(visibleIndex == RecyclerView.NO_POSITION) visibleIndex = 0;
         SharedPreferences settings = getPreferences(MODE_PRIVATE);
         if(settings != null)
         {
            SharedPreferences.Editor e = settings.edit();
            if(e != null)
            {
               e.putInt("listIndex", visibleIndex);
               if(playlist != null)
               {
                  e.putString("playerState", playlist.playerState.name());
                  e.putInt("currentTrack", playlist.getCurrentIndex());
               }
               e.commit();
            }
         }
      }
   }

   /**
    * Scrolls to the row saved by saveListState, or to row 0 if none was saved. It runs every time
    * the adapter's playlist is set or replaced.
    */
   private void restoreScrollPosition()
   {
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if(settings != null)
      {
         int listIndex = settings.getInt("listIndex", 0);
         if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
      }
   }

   /**
    * Preference file shared under the AudioActivity name. Shuffle and repeat choices are persisted
    * here rather than in this activity's private preferences.
    */
   private SharedPreferences getAudioPreferences()
   {
      return getSharedPreferences("com.melvilia.dupahit.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Prefers the activity's own playlist, then the service's shuffle mode, and falls back to
    * SEQUENTIAL when neither exists.
    */
   private Playlist.ShuffleMode getPlaybackOrder()
   {
      Playlist.ShuffleMode shuffleMode = null;
      if(shuffleMode == null)
      {
         if(playlist != null) shuffleMode = playlist.shuffleMode;
         else if(audioService != null) shuffleMode = audioService.getShuffleMode();
         else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Builds an empty playlist with this activity's name, shuffle order and owner, and places it in
    * the manager's static slot. It then sends the EXPAND intent with the resource array ids, file
    * name and save-after-expanding flag. The result comes back as a PLAYLIST_EXPANDED or ERROR
    * broadcast, and both of those stop the refresh animation started at the end.
    */
   private void expandPlaylist()
   {
      Intent serviceIntent = new Intent("com.melvilia.dupahit.Radio81542.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Radio81542_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Radio81542/radio_playlist_4";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getPlaybackOrder();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();
      Playlist loadedPlaylist = builder.build();
      // The static slot must be filled before startService so the manager finds this skeleton when
      // it handles the intent.
      Radio81542_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
      serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81542_track_files);
      serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81542_track_titles);
      serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Radio81542_track_descriptions);
      serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Radio81542_track_types);
      serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81542_playlist.json");
      // Asks the manager to write the expanded list to the JSON file itself, which is why the
      // EXPANDED handler does not call savePlaylist.
      serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(serviceIntent);
      startRefreshAnimation();
   }

   /**
    * Hands the current playlist to the manager through the same static slot and asks it to write
    * the JSON file. It is called from onStop and after every successful load.
    */
   private void savePlaylist()
   {
      Intent serviceIntent = new Intent("com.melvilia.dupahit.Radio81542.PlaylistManager.action.SAVE", null, this,
         Radio81542_PlaylistManager.class);
      serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81542_playlist.json");
      Radio81542_PlaylistManager.setLoadedPlaylist(playlist);
      startService(serviceIntent);
   }

   /**
    * Asks the manager to load the saved JSON file with a maximum age in milliseconds. Its answer
    * is PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which starts an
    * expansion.
    */
   private void loadPlaylistIfStale(long lifeMilliseconds)
   {
      Intent serviceIntent = new Intent("com.melvilia.dupahit.Radio81542.PlaylistManager.action.LOAD", null, this,
         Radio81542_PlaylistManager.class);
      serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81542_playlist.json");
      serviceIntent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", lifeMilliseconds);
      startService(serviceIntent);
   }

   // Carries the playback position of the service's playlist over to a freshly loaded copy of it.
   private void syncServicePlaylist(Playlist loadedPlaylist)
   {
      // Does nothing unless the service is bound and a playlist was loaded. When the service holds
      // no playlist, the loaded one is still handed over with no position carried across.
      if(audioService != null && loadedPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if(servicePlaylist != null)
         {
            Playlist.prepare();
            // When the service already holds a playlist equal to the activity's current one, the
            // index search is skipped and only the player state is copied.
            if(!servicePlaylist.isEqualTo(playlist))
            {
               // A service playlist that is not the same list as the loaded one belongs to
               // something else, so it is left alone and the service is not touched.
               if(!servicePlaylist.matches(loadedPlaylist)) return;
               // Keeps the service's index when the loaded list has the same item there. Otherwise
               // it searches by item and then by uri. Example: the service is on index 2, but item
               // 2 of the reloaded list differs and the playing item now sits at 5, so index
               // becomes 5. If no match is found, index stays -1 and isValidIndex leaves the
               // loaded list's position unchanged.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if(currentItem != null)
                  {
                     index = loadedPlaylist.indexOf(currentItem);
                     if(index == -1) index = loadedPlaylist.indexOfUri(currentItem.uri);
                  }
                  else
                  {
                     index = -1;
                  }
               }
               if(loadedPlaylist.isValidIndex(index)) loadedPlaylist.setCurrentIndex(index);
            }
            // Copies the service's playback state so the list shows the same playing or paused
            // mark as before the reload.
            loadedPlaylist.playerState = audioService.getState();
         }
         // The service switches to the freshly loaded object, so later position changes are seen
         // by both the list and the service.
         audioService.setPlaylist(loadedPlaylist);
         audioService.playerType = 3;
      }
   }

   @Override
   public void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if(position < 0) return;
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Moves the playlist cursor first, then reads the item from the adapter and returns quietly if
    * there is none. Playback starts only while the service is bound: the service gets this
    * playlist and a play intent carrying the index.
    */
   private void playTrackAt(final int position)
   {
      if(playlist != null) playlist.setCurrentIndex(position);
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(position) : null;
      if(audioItem == null) return;
      if(audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", position);
         startService(intent);
         // Dropping the cached title view makes updateNowPlayingUi look it up again and write the
         // new track's title, because that method only sets the title when the view reference is
         // null.
         titleView = null;
         // When the service is not bound yet, binding with the same intent makes
         // onServiceConnected refresh the UI later. Otherwise the UI is refreshed right away.
         if(!serviceBound)
         {
            bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
         }
         else
         {
            updateNowPlayingUi();
         }
      }
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // The group id chosen for each entry encodes the action and the item id encodes the list
      // position; onContextItemSelected decodes both. Invalid positions get no menu.
      if(playlist == null || !playlist.isValidIndex(position)) return;

      AudioItem audioItem = playlist.getItem(position);
      if(audioItem != null)
      {
         menu.setHeaderTitle(audioItem.title);
         // The track-info entry is offered only when the item exists; otherwise the header falls
         // back to a generic title.
         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone needs both the flag and a phone radio. Notification, alarm and share depend only
      // on their flags.
      if(canSetRingtone && hasTelephony())
      {
         menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if(canSetNotification)
      {
         menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if(canSetAlarm)
      {
         menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if(canShare)
      {
         menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      // The item id carries the list position. NO_POSITION (-1) is passed to the base class,
      // because it cannot belong to the per-row entries built above.
      int position = menuItem.getItemId();
      if(position == RecyclerView.NO_POSITION) return super.onContextItemSelected(menuItem);

      switch(menuItem.getGroupId())
      {
         // Groups 1 to 3 share one chain: re-check the flag, then ensure write-settings access
         // (via the system screen if missing), then storage permission, then set the sound.
         case 1:
            if(canSetRingtone)
            {
               if(canWriteSettings())
               {
                  checkStoragePermissionThenSet(Request.Permission.SET_RINGTONE_FROM_CONTEXT_MENU, position);
               }
               else
               {
                  requestWriteSettingsPermission(Request.Permission.SET_RINGTONE_FROM_CONTEXT_MENU, position);
               }
            }
            break;
         case 2:
            if(canSetNotification)
            {
               if(canWriteSettings())
               {
                  checkStoragePermissionThenSet(Request.Permission.SET_NOTIFICATION_SOUND_FROM_CONTEXT_MENU, position);
               }
               else
               {
                  requestWriteSettingsPermission(Request.Permission.SET_NOTIFICATION_SOUND_FROM_CONTEXT_MENU, position);
               }
            }
            break;
         case 3:
            if(canSetAlarm)
            {
               if(canWriteSettings())
               {
                  checkStoragePermissionThenSet(Request.Permission.SET_ALARM_SOUND_FROM_CONTEXT_MENU, position);
               }
               else
               {
                  requestWriteSettingsPermission(Request.Permission.SET_ALARM_SOUND_FROM_CONTEXT_MENU, position);
               }
            }
            break;
         // Share text comes from the selected item's title, artist, album, year and web link,
         // falling back to "listening to" plus the station name.
         case 4:
            if(canShare)
            {
               Intent share = null;
               if(playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if(audioItem != null)
                  {
                     String listeningTo = buildNowPlayingText(audioItem);
                     if(listeningTo.length() == 0)
                     {
                        String stationName = StationNames.getName(this, stationId);
                        listeningTo = getString(R.string.listening_to, stationName);
                     }
                     share = new Intent(Intent.ACTION_SEND);
                     share.setType("text/plain");
                     share.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
               if(share != null) startActivity(share);
            }
            break;
         // Only records the item and shows the progress dialog; onPrepareDialog starts the actual
         // fetch for pendingItem.
         case 6:
         {
            if(playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if(audioItem != null)
               {
                  pendingItem = audioItem;
                  showDialog(CustomDialog.DIALOG_GET_AUDIO_INFO);
               }
            }
            break;
         }
         // Download-then-play for a downloadable, non-live item. The cache service is given a
         // PendingIntent that plays this index in this playlist when the download finishes. The
         // intent also carries a second PendingIntent that reloads the playlist file through the
         // manager, and each PendingIntent gets its own request code from RequestCodes.next().
         case 11:
         {
            if(playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  int requestCode = RequestCodes.next();
                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this,
                     AudioService.class);
                  playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                  if(currentPlaylist != null)
                  {
                     playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX",
                     Radio81542_PlaylistManager.getActionPrefix());
                  if(title != null && !title.isEmpty())
                  {
                     playIntent.putExtra("com.melvilia.dupahit.extra.TITLE", title);
                  }
                  Intent loadIntent = Radio81542_PlaylistManager.buildLoadIntent(this, "Radio81542_playlist.json");
                  playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if(autoplayIntent != null)
                  {
                     // A bound cache service queues the download directly. Otherwise a DOWNLOAD
                     // intent carries the same uri and autoplay PendingIntent to the service.
                     if(cacheService != null)
                     {
                        cacheService.queueDownload(audioItem.uri, false, true, autoplayIntent);
                     }
                     else
                     {
                        Intent downloadIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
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
         }
         // Plain download with no autoplay, through the bound service or through a DOWNLOAD intent
         // with AUTOPLAY false.
         case 12:
         {
            if(playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  if(cacheService == null)
                  {
                     Intent downloadIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
                  else
                  {
                     cacheService.startDownload(audioItem.uri);
                  }
               }
            }
            break;
         }
         // Cancelling needs the bound cache service; without it the entry does nothing.
         case 13:
         {
            if(playlist != null && cacheService != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if(audioItem != null) cacheService.cancelDownload(audioItem.uri);
            }
            break;
         }
         case 14:
         case 15:
         {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         }
         // Pause and stop act only when the service is playing this playlist and the row is its
         // current item, so acting on another row cannot interrupt playback.
         case 16:
         {
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
               && playlist.isCurrentIndex(position))
            {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
         }
         case 17:
         {
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
               && playlist.isCurrentIndex(position))
            {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         }
         // Resets saved progress to 0. For the row now playing, playback is stopped first; for any
         // other row, the reset needs the cache service. The list is redrawn only when something
         // changed.
         case 18:
         {
            if(audioService != null && playlist != null)
            {
               boolean itemChanged = false;
               if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  audioService.stopPlayback();
                  if(cacheService != null) cacheService.setItemProgress(playlist.getItemUri(position), 0);
                  itemChanged = true;
               }
               else if(cacheService != null)
               {
                  cacheService.setItemProgress(playlist.getItemUri(position), 0);
                  itemChanged = true;
               }
               if(itemChanged)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Deletes the cached copy of the item, through the bound cache service or through a
         // DELETE intent.
         case 19:
         {
            if(playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if(audioItem != null)
               {
                  if(cacheService == null)
                  {
                     Intent deleteIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                     startService(deleteIntent);
                  }
                  else
                  {
                     cacheService.deleteCachedFile(audioItem.uri);
                  }
               }
            }
            break;
         }
         default:
         {
            return super.onContextItemSelected(menuItem);
         }
      }

      // Every group handled above counts as consumed, even when its guard did nothing.
      return true;
   }

   /**
    * Checks in order: external storage mounted, playlist present, item present, not a live stream,
    * and a phone radio when the type is ringtone. Each failure shows a toast and returns. The
    * actual work is done by SetRingtoneService from the item, the playlist folder and the
    * RingtoneManager type.
    */
   private void setRingtoneForTrack(int position, int type)
   {
      if(!isExternalStorageMounted())
      {
         String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         return;
      }

      if(playlist == null)
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem item = null;
      if(playlist.isValidIndex(position)) item = playlist.getItem(position);

      if(item == null)
      {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if(item.type.isLiveStream())
      {
         String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         return;
      }

      if(!hasTelephony())
      {
         if(type == RingtoneManager.TYPE_RINGTONE)
         {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
         }
      }

      Intent start = new Intent(this, SetRingtoneService.class);
      start.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", item);
      start.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      start.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", type);
      startService(start);
   }

   /**
    * Maps the three RingtoneManager types to their display names. Any other value throws, and the
    * callers shown here only pass those three.
    */
   private String getSoundTypeName(int soundType)
   {
      int resId;
      switch(soundType)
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return getString(resId);
   }

   /**
    * Records the request before checking, so an asynchronous permission result can find the
    * position. When storage access is already granted, the sound is set right away and the pending
    * state is cleared. Otherwise a rationale dialog or a direct request follows, using the action
    * code as the permission request code so onRequestPermissionsResult can route it back.
    */
   private void checkStoragePermissionThenSet(int requestCode, int position)
   {
      pendingPermissionRequest = requestCode;
      pendingItemIndex = position;
      if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
         PackageManager.PERMISSION_GRANTED)
      {
         switch(requestCode)
         {
            case Request.Permission.SET_RINGTONE_FROM_CONTEXT_MENU:
               setRingtoneForTrack(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case Request.Permission.SET_NOTIFICATION_SOUND_FROM_CONTEXT_MENU:
               setRingtoneForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case Request.Permission.SET_ALARM_SOUND_FROM_CONTEXT_MENU:
               setRingtoneForTrack(position, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingPermissionRequest = Request.Permission.NO_PENDING_REQUEST;
         pendingItemIndex = Request.Permission.NO_PENDING_REQUEST;
      }
      else
      {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch(which)
                     {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                           pendingPermissionRequest = Request.Permission.NO_PENDING_REQUEST;
                           pendingItemIndex = Request.Permission.NO_PENDING_REQUEST;
                           return;
                        }
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // Uses the recorded field, which holds the same code as this call's
                           // requestCode, as the permission request code.
                           ActivityCompat.requestPermissions(Radio81542.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingPermissionRequest);
                           return;
                        }
                     }
                     // Reached only for a button other than OK or Cancel, and ends the flow.
                     pendingPermissionRequest = Request.Permission.NO_PENDING_REQUEST;
                     pendingItemIndex = Request.Permission.NO_PENDING_REQUEST;
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingPermissionRequest = Request.Permission.NO_PENDING_REQUEST;
                     pendingItemIndex = Request.Permission.NO_PENDING_REQUEST;
                  }
               });
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      }
   }

   /**
    * Records the pending action, then asks the user to open the system write-settings screen. Only
    * OK leaves the request pending; the answer arrives in onActivityResult under WRITE_SETTINGS.
    */
   private void requestWriteSettingsPermission(int requestCode, int position)
   {
      pendingPermissionRequest = requestCode;
      pendingItemIndex = position;
      String message = getString(R.string.write_settings_permission_request);
      showConfirmDialog(message,
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch(which)
               {
                  case DialogInterface.BUTTON_NEGATIVE:
                  {
                     pendingPermissionRequest = Request.Permission.NO_PENDING_REQUEST;
                     pendingItemIndex = Request.Permission.NO_PENDING_REQUEST;
                     return;
                  }
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package: uri makes the settings screen open on this app's own entry.
                     settingsIntent.setData(Uri.parse("package:com.melvilia.dupahit"));
                     startActivityForResult(settingsIntent, Request.ActivityResult.WRITE_SETTINGS);
                     return;
                  }
                  default:
                  {
                     pendingPermissionRequest = Request.Permission.NO_PENDING_REQUEST;
                     pendingItemIndex = Request.Permission.NO_PENDING_REQUEST;
                     return;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingPermissionRequest = Request.Permission.NO_PENDING_REQUEST;
               pendingItemIndex = Request.Permission.NO_PENDING_REQUEST;
            }
         });
   }

   /**
    * On return from the write-settings screen, the check is repeated. If access is now granted and
    * an action is pending, the chain continues to the storage-permission step. If it is still
    * denied, the pending action is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if(requestCode == Request.ActivityResult.WRITE_SETTINGS)
      {
         if(canWriteSettings())
         {
            if(pendingPermissionRequest != Request.Permission.NO_PENDING_REQUEST
               && pendingItemIndex != Request.Permission.NO_PENDING_REQUEST)
            {
               checkStoragePermissionThenSet(pendingPermissionRequest, pendingItemIndex);
            }
         }
         else
         {
            pendingPermissionRequest = Request.Permission.NO_PENDING_REQUEST;
            pendingItemIndex = Request.Permission.NO_PENDING_REQUEST;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * grantResults can be empty when the request is interrupted, so only a non-empty array whose
    * first entry is granted sets the sound. The pending state is cleared afterwards for every
    * code, including the ones passed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch(requestCode)
      {
         case Request.Permission.SET_RINGTONE_FROM_CONTEXT_MENU:
         {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneForTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case Request.Permission.SET_NOTIFICATION_SOUND_FROM_CONTEXT_MENU:
         {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneForTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case Request.Permission.SET_ALARM_SOUND_FROM_CONTEXT_MENU:
         {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneForTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingPermissionRequest = Request.Permission.NO_PENDING_REQUEST;
      pendingItemIndex = Request.Permission.NO_PENDING_REQUEST;
   }

   /**
    * The same click listener serves both buttons, and it tells them apart by the `which` argument.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener cancelListener)
   {
      android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, onClickListener)
         .setNegativeButton(android.R.string.cancel, onClickListener)
         .setOnCancelListener(cancelListener)
         .create();
      dialog.show();
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Parent activity class names come from a string-array resource that is read on each call.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Analytics title is the localised activity title.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      String activityTitle = getString(R.string.Radio81542_activity_title);
      return activityTitle;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      String activityType = "Radio";
      return activityType;
   }

   /**
    * Order matters: the controls stub must be inflated before its buttons are looked up, and the
    * list must exist before any playlist is shown. The saved bundle is restored before choosing
    * how to obtain the playlist, because showingTrackInfo and pendingItem affect the load age.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      Intent intent;

      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio81542_activity_title);
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if(stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         // With NO_ID the inflated controls keep the id given in their own layout instead of
         // taking the stub's id.
         stub.setInflatedId(View.NO_ID);
         final View v = stub.inflate();
         if(v == null) stub.setVisibility(View.GONE);
      }

      // These lookups run after the stub is inflated, so ids inside radio_controls can be found;
      // the null checks tolerate layouts without a button.
      if(playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if(playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if(pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      if(stopButton == null)
      {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if(stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if(stationId == -1) stationId = StationNames.getDefaultIndex(this);

      boolean gettingTrackInfo = false;

      if(savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean(BundleKey.SHOWING_TRACK_INFO);
         lastBadHtml = savedInstanceState.getString(BundleKey.LAST_BAD7_HTML);
         pendingItem = (AudioItem)savedInstanceState.getParcelable(BundleKey.GETTING_TRACK_INFO);
         // A restored pendingItem means a details fetch was running when the activity was
         // destroyed.
         gettingTrackInfo = pendingItem != null;
         trackInfoTitle = savedInstanceState.getString(BundleKey.TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(BundleKey.TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(BundleKey.TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(BundleKey.TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(BundleKey.TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(BundleKey.TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(BundleKey.TRACK_INFO_SCROLL_Y, 0);
         statusText = savedInstanceState.getString(BundleKey.STATUS_TEXT);
         // Puts the restored status text back into the title view right away.
         if(statusText != null) setTrackTitle(statusText);
         startProgressWhenReady = savedInstanceState.getBoolean(BundleKey.START_PROGRESS_WHEN_ACTION_READY);
         needRefreshAction = savedInstanceState.getBoolean(BundleKey.NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(BundleKey.PLAYLIST_IS_EXPANDABLE);
      }
      intent = getIntent();
      boolean autoPlayOnCreate = false;
      if(intent != null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         autoPlayOnCreate = intent.getBooleanExtra("fromNotification", false);
      }
      // Examples: a first launch gives true; a rotation, where the bundle is present, gives false;
      // a tap on the notification gives false.
      autoPlayOnStart = savedInstanceState == null && !autoPlayOnCreate;
      // When the manager is not already loading or expanding, this activity starts the work
      // itself. Otherwise it only restores the flags and resumes the refresh animation.
      if(!Radio81542_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio81542_track_types, R.array.Radio81542_track_files);
         if(playlistExpandable)
         {
            needRefreshAction = true;
            // Passes a maximum age of 0 while track info is shown or being fetched, and one day
            // otherwise: 24 × 60 × 60 × 1000 = 86,400,000 ms.
            long lifeMilliseconds = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000L;
            loadPlaylistIfStale(lifeMilliseconds);
         }
         else
         {
            // A non-expandable playlist is built synchronously from the four resource arrays and
            // shown at once, with no manager round-trip.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Radio81542/radio_playlist_4";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio81542_track_files,
               R.array.Radio81542_track_titles, R.array.Radio81542_track_descriptions, R.array.Radio81542_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaybackOrder();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.ownerClassName = getClass().getName();
            playlist = resourceBuilder.build();
            refreshPlaylistView();
         }
      }
      else
      {
         // On a fresh start the expandability is computed here. After recreation, the bundle has
         // already supplied both flags.
         if(savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio81542_track_types, R.array.Radio81542_track_files);
            needRefreshAction = playlistExpandable;
         }
         if(Radio81542_PlaylistManager.isExpanding(this)) startRefreshAnimation();
      }
      // Makes the hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, adLayout);

      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display d = wm.getDefaultDisplay();
      if(d != null)
         displayRotation = d.getRotation();
      // -1 asks applyThemeColor to derive the tint from the toolbar theme.
      applyThemeColor(-1);
   }

   /**
    * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
    * scroll. While the service is bound, it applies the one-time auto-play. For example, with
    * AutoPlayTrack 3 and a stopped service, track 3 starts. With the service paused on this same
    * playlist nothing starts, so the user's pause is kept.
    */
   private void refreshPlaylistView()
   {
      if(recyclerView == null)
         return;

      if(recyclerView.getAdapter() == null)
      {
         PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81542);
         recyclerView.setAdapter(playlistAdapter);
      }
      else
      {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
         if(playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
      }
      restoreScrollPosition();
      if(playlist != null)
      {
         if(audioService != null)
         {
            if(autoPlayTrack >= 0)
            {
               boolean servicePlaylistIsSameAsActivityPlaylist = playlist.matches(audioService.getPlaylist());
               boolean canStartTrack = audioService.isStopped() ||
                  (audioService.isPaused() && !servicePlaylistIsSameAsActivityPlaylist);
               if(canStartTrack) playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
            }
            else
            {
               // Without a requested track, auto-play runs only on a fresh start, and it returns
               // before clearing the flag.
               if(!autoPlayOnStart) return;
               boolean servicePlaylistIsSameAsActivityPlaylist = playlist.matches(audioService.getPlaylist());
               boolean canStartTrack = audioService.isStopped() ||
                  (audioService.isPaused() && !servicePlaylistIsSameAsActivityPlaylist);
               if(canStartTrack) playTrackAt(0);
            }
            autoPlayOnStart = false;
         }
      }
   }

   /**
    * Managed dialogs are created once per id and reused until removeDialog. The progress dialog's
    * cancel handler cancels the running task, forgets the item and removes the dialog, so the next
    * request builds a fresh one.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch(id)
      {
         case CustomDialog.DIALOG_SHOW_AUDIO_INFO:
         {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog dialog2 = new android.support.v7.app.AlertDialog.Builder(this)
               .setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int id)
                     {
                        showingTrackInfo = false;
                     }
                  })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  })
               .create();

            dialog = dialog2;
            break;
         }
         case CustomDialog.DIALOG_GET_AUDIO_INFO:
         {
            ProgressDialog dialog2 = new ProgressDialog(this);
            dialog = dialog2;
            dialog2.setMessage(getString(R.string.getting_track_info));
            dialog2.setIndeterminate(true);
            dialog2.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if(trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingItem = null;
                     removeDialog(CustomDialog.DIALOG_GET_AUDIO_INFO);
                  }
               }
            });
            break;
         }
         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }
      return dialog;
   }

   /**
    * Runs every time showDialog is called for an id. The info dialog is refilled from the
    * trackInfo* fields each time, and the progress dialog starts a new fetch each time.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch(id)
      {
         case CustomDialog.DIALOG_SHOW_AUDIO_INFO:
         {
            if(!showingTrackInfo) return;
            if(trackInfoView == null) return;

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleText != null)
            {
               String title;
               if(trackInfoTitle != null && trackInfoTitle.length() > 0)
               {
                  title = trackInfoTitle;
               }
               else
               {
                  title = getString(R.string.track_has_no_title);
               }
               titleText.setText(title);
            }

            View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, stream status and description sections each have a heading,
            // a divider and a text view. A section is shown only when its string is non-empty and
            // is otherwise fully hidden.
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if(artistTitle != null) artistTitle.setVisibility(View.VISIBLE);
               if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
               if(artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(artistTitle != null) artistTitle.setVisibility(View.GONE);
               if(artistLine != null) artistLine.setVisibility(View.GONE);
               if(artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumTitle = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if(albumTitle != null) albumTitle.setVisibility(View.VISIBLE);
               if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
               if(albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(albumTitle != null) albumTitle.setVisibility(View.GONE);
               if(albumLine != null) albumLine.setVisibility(View.GONE);
               if(albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearTitle = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if(yearTitle != null) yearTitle.setVisibility(View.VISIBLE);
               if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
               if(yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(yearTitle != null) yearTitle.setVisibility(View.GONE);
               if(yearLine != null) yearLine.setVisibility(View.GONE);
               if(yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if(shoutcastTitle != null) shoutcastTitle.setVisibility(View.VISIBLE);
               if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
               if(shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(shoutcastTitle != null) shoutcastTitle.setVisibility(View.GONE);
               if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
               if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if(descriptionTitle != null) descriptionTitle.setVisibility(View.VISIBLE);
               if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
               if(descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null)
                  {
                     // Posting waits until the new text has been laid out, so scrolling to the
                     // saved offset is not clamped by an empty view.
                     scrollView.post(new Runnable()
                     {
                        @Override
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
               if(descriptionTitle != null) descriptionTitle.setVisibility(View.GONE);
               if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
               if(descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
            break;
         }
         case CustomDialog.DIALOG_GET_AUDIO_INFO:
         {
            final AudioItem currentItem = pendingItem;
            // Without an item there is nothing to fetch, so Radio81542ErrorRunnable is posted to
            // the handler instead.
            if(currentItem == null)
            {
               if(handler != null)
               {
                  handler.post(new Radio81542ErrorRunnable(this));
               }
               return;
            }

            // For live streams, metadata is fetched only when the stream address differs from
            // lastBadHtml. Otherwise an empty StationInfo is shown at once, which gives just the
            // title and description.
            if(currentItem.type.isLiveStream())
            {
               boolean connected = isNewHtml(currentItem.uri);
               if(connected)
               {
                  pendingItem = currentItem;
                  StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Radio81542DownloadListener(this, currentItem));
                  trackInfoTask = streamMetadataTask;
                  streamMetadataTask.execute(new String[] { currentItem.uri });
                  return;
               }
               StationInfo info = StationInfo.empty();
               showTrackInfo(currentItem, info);
               return;
            }
            pendingItem = currentItem;
            TrackInfoListener callback = new Radio81542TrackInfoListener(this, currentItem);
            // Assets are opened as file descriptors, prefixed with the playlist folder when one is
            // set: folder "audio" and uri "a.mp3" open "audio/a.mp3". Other items go to
            // StreamInfoTask by uri. Both report to a listener that carries the same item.
            if(currentItem.isAsset())
            {
               AssetInfoTask assetTask = new AssetInfoTask(callback);
               trackInfoTask = assetTask;
               try
               {
                  String path = currentItem.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  if(folder != null && !"".equals(folder)) path = folder + "/" + path;
                  AssetFileDescriptor afd = getAssets().openFd(path);
                  assetTask.execute(new AssetFileDescriptor[] { afd });
               }
               catch (IOException e)
               {
                  // If the asset cannot be opened, no task runs. The task and item are cleared and
                  // the progress dialog gives way to the item's title and description, so the user
                  // is not left waiting on a spinner.
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingItem = null;
                  if(handler != null)
                  {
                     handler.post(new Radio81542InfoRunnable(this, currentItem));
                  }
               }
            }
            else
            {
               StreamInfoTask lookupTask = new StreamInfoTask(callback);
               trackInfoTask = lookupTask;
               lookupTask.execute(new String[] { currentItem.uri });
            }
            break;
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      boolean handled = false;
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);
      MenuItem share = null;
      if(showShareMenu)
      {
         // With sharing on, the share item is always shown in the action bar with the share icon.
         // With sharing off, it is removed from the menu.
         share = menu.findItem(R.id.share);
         if(share != null)
         {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if(share != null)
         {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when the list can be expanded again. A refresh requested
      // earlier, while the menu was not built, starts its animation now.
      if(needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(startProgressWhenReady) startRefreshAnimation();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The menu is passed to the base class's three-argument overload with the inflater and
      // false.
      handled = super.onCreateOptionsMenu(menuInflater, menu, false);

      return handled;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      boolean handled = false;

      handled = super.onPrepareOptionsMenu(menu);

      return handled;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Unhandled items, and the shuffle items that deliberately leave handled false, fall through
      // to the base class.
      boolean handled = false;
      switch(item.getItemId())
      {
         case R.id.goto_current_track:
         {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }
         case R.id.share:
         {
            handled = true;
            String listeningTo = "";
            // Prefers the service's now-playing text unless it is the placeholder "no track", and
            // appends the uri for web links. Without a service track, it uses the playlist's
            // current item, and finally the station name.
            if(audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  listeningTo = getString(R.string.listening_to, title);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if(audioItem != null && audioItem.isWebLink())
               {
                  if(listeningTo.length() > 0) listeningTo += " ";
                  listeningTo += audioItem.uri;
               }
            }
            else if(playlist != null)
            {
               int position = playlist.getCurrentIndex();
               if(position != -1) listeningTo = buildNowPlayingText(playlist.getCurrentItem());
            }
            if(listeningTo.length() == 0)
            {
               String stationName = StationNames.getName(this, stationId);
               listeningTo = getString(R.string.listening_to, stationName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            break;
         }
         // Saving the list state first lets refreshPlaylistView scroll back to the same row once
         // the expanded playlist arrives.
         case R.id.refresh:
            handled = true;
            {
               saveListState();
               expandPlaylist();
               getEventName();
               getActivityTitleForAnalytics();
            }
            break;
         case R.id.shuffle_mode_on:
         {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            String message = null;
            // The menu path passes a null message, so the mode changes silently; the indicator
            // button passes a text that is shown as a toast.
            setPlaylistMode(shuffleMode, message);
            handled = false;
            break;
         }
         case R.id.shuffle_mode_off:
         {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            String message = null;
            setPlaylistMode(shuffleMode, message);
            handled = false;
            break;
         }
         // Repeat entries count as handled only when a playlist exists; otherwise the base class
         // gets them.
         case R.id.repeat_mode_all:
            if(playlist != null)
            {
               handled = true;
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               String message = null;
               setRepeatMode(repeatMode, message);
            }
            break;
         case R.id.repeat_mode_off:
            if(playlist != null)
            {
               handled = true;
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
               String message = null;
               setRepeatMode(repeatMode, message);
            }
            break;
         case R.id.repeat_mode_single:
            if(playlist != null)
            {
               handled = true;
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
               String message = null;
               setRepeatMode(repeatMode, message);
            }
            break;
         case R.id.stop:
            handled = true;
            if(audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            break;
         default:
         {
            break;
         }
      }
      if(!handled) handled = super.onOptionsItemSelected(item);
      return handled;
   }

   /**
    * Applies the mode to the activity's playlist and to the service's playlist, which may be the
    * same object, and persists the enum name in the shared audio preferences. A toast is shown
    * only for a non-empty message.
    */
   private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
   {
      if(playlist != null) playlist.shuffleMode = playlistMode;
      Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
      if(serviceList != null) serviceList.shuffleMode = playlistMode;
      SharedPreferences settings = getAudioPreferences();
      if(settings != null)
      {
         SharedPreferences.Editor e = settings.edit();
         if(e != null)
         {
            e.putString(PrefKey.PLAYLIST_MODE, playlistMode.name());
            e.commit();
         }
      }
      if(message != null && message.length() > 0) showToast(message);
   }

   /**
    * Goes through the service's setter rather than its playlist field, then updates the local
    * playlist and persists the enum name.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if(audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if(playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences settings = getAudioPreferences();
      if(settings != null)
      {
         SharedPreferences.Editor e = settings.edit();
         if(e != null)
         {
            e.putString(PrefKey.REPEAT_MODE, repeatMode.name());
            e.commit();
         }
      }
      if(message != null && message.length() > 0) showToast(message);
   }

   private void showToast(String message)
   {
      if(message == null || message.length() == 0) return;
      if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if(toast != null)
      {
         toast.setText(message);
         toast.show();
      }
   }

   /**
    * Expanding the refresh item's action view displays its progress indicator. When the menu is
    * not built yet, the flag makes onCreateOptionsMenu start it later.
    */
   private void startRefreshAnimation()
   {
      if(refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   private void stopRefreshAnimation()
   {
      if(refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // Cleared even when no item exists, so a stale request is not replayed on the next menu
      // build.
      startProgressWhenReady = false;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // pendingItem is written only when set, so onCreate reads null and knows no fetch was
      // running.
      if(pendingItem != null) outState.putParcelable(BundleKey.GETTING_TRACK_INFO, pendingItem);
      outState.putString(BundleKey.LAST_BAD7_HTML, lastBadHtml);
      outState.putBoolean(BundleKey.SHOWING_TRACK_INFO, showingTrackInfo);
      // The dialog's scroll offset is read only while it is showing; otherwise the last stored
      // offset is written.
      if(showingTrackInfo)
      {
         if(trackInfoView != null)
         {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
               trackInfoScrollY = scrollView.getScrollY();
               outState.putInt(BundleKey.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
         }
      }
      outState.putString(BundleKey.TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(BundleKey.TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(BundleKey.TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(BundleKey.TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(BundleKey.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(BundleKey.TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(BundleKey.START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
      outState.putBoolean(BundleKey.NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(BundleKey.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(BundleKey.STATUS_TEXT, statusText);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, adLayout);
   }

   @Override
   public void onDestroy()
   {
      // Cancels an outstanding details fetch and drops the service reference, so late callbacks do
      // not find a live task or service through these fields.
      if(trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Persists the scroll row and playback position each time the activity leaves the
      // foreground.
      saveListState();
      configChanging = false;
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onStart()
   {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      // Binds with the START action and player type 3. bindRequested prevents a second bind before
      // onServiceConnected arrives.
      if(!serviceBound && !bindRequested)
      {
         bindRequested = true;
         Intent intent = new Intent("com.melvilia.dupahit.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
         bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      // Each receiver is created and registered only when null, and onStop nulls it after
      // unregistering, so every start registers each receiver exactly once.
      if(audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.melvilia.dupahit.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if(audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
      if(ringtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
      if(playlistReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter(
            "com.melvilia.dupahit.Radio81542.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.melvilia.dupahit.Radio81542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.melvilia.dupahit.Radio81542.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.melvilia.dupahit.Radio81542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.melvilia.dupahit.Radio81542.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
      // Does nothing until the service is bound; onServiceConnected repeats it.
      updateNowPlayingUi();
   }

   @Override
   public void onStop()
   {
      super.onStop();
      // Saves an expandable playlist unless the manager is already saving or expanding, which
      // avoids queueing a second write.
      if(playlistExpandable && !Radio81542_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }
      if(cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Unbinding clears both flags, so the next onStart binds again.
      if(serviceBound)
      {
         unbindService(audioConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if(audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if(ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if(playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Dropping these view references makes the title and seek bar be looked up again after the
      // next start.
      titleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int themeColor)
   {
      // -1 means no swatch colour was extracted; the controls background is then left as it is.
      if(swatchColor != -1)
      {
         this.swatchColor = swatchColor;
         LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
         if(controlsLayout != null) controlsLayout.setBackgroundColor(this.swatchColor);
      }
      applyThemeColor(themeColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // On return to an expandable list, ads are refreshed and the manager's last status decides
      // the next step: EXPANDED starts a new expansion, and SAVED reloads the file if it is older
      // than one day (86,400,000 ms).
      if(playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus playlistStatus = Radio81542_PlaylistManager.readStatus(this);
         if(playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if(playlistStatus == PlaylistStatus.SAVED)
         {
            long lifeMilliseconds = 24 * 60 * 60 * 1000L;
            loadPlaylistIfStale(lifeMilliseconds);
         }
      }
   }

   /**
    * With -1 the tint is the text colour of the toolbar theme; any other value is used as given.
    * The accent is derived from the same theme with the tint as fallback. SRC_IN keeps each icon's
    * shape but replaces its colour with the tint.
    */
   private void applyThemeColor(int themeColor)
   {
      if(themeColor == -1)
      {
         int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0)
         {
            tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      }
      else
      {
         tintColor = themeColor;
      }
      accentColor = tintColor;
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0)
      {
         accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
      }
      ImageView icon;
      icon = (ImageView)findViewById(R.id.play);
      if(icon != null)
      {
         icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      icon = (ImageView)findViewById(R.id.pause);
      if(icon != null)
      {
         icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView)findViewById(R.id.track_title);
      if(trackTitle != null)
      {
         trackTitle.setTextColor(tintColor);
      }
      TextView currentTime = (TextView)findViewById(R.id.time_current);
      if(currentTime != null)
      {
         currentTime.setTextColor(tintColor);
      }
      icon = (ImageView)findViewById(R.id.stop);
      if(icon != null)
      {
         icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Builds "title (artist, album, year)" from whichever parts are non-empty. For example, title
    * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A web link appends its
    * uri; with no title the uri alone is used. The result is always wrapped in the listening_to
    * string.
    */
   private String buildNowPlayingText(AudioItem audioItem)
   {
      String text = "";
      if(audioItem != null)
      {
         String title = audioItem.title;
         if(title != null && title.length() > 0)
         {
            text = title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear)
            {
               text += " (";
               if(hasArtist)
               {
                  text += artist;
                  if(hasAlbum)
                  {
                     text += ", " + album;
                  }
                  if(hasYear)
                  {
                     text += ", " + year;
                  }
               }
               else
               {
                  if(hasAlbum)
                  {
                     text += album;
                     if(hasYear)
                     {
                        text += ", " + year;
                     }
                  }
                  else
                  {
                     if(hasYear)
                     {
                        text += year;
                     }
                  }
               }
               text += ")";
            }
            if(audioItem.isWebLink())
            {
               if(text.length() > 0) text += " ";
               text += audioItem.uri;
            }
         }
         else
         {
            String uri = audioItem.uri;
            if(uri != null && uri.length() > 0)
            {
               text = audioItem.uri;
            }
         }
      }
      return getString(R.string.listening_to, text);
   }

   /**
    * True for any non-null address other than lastBadHtml; live-stream metadata is fetched only in
    * that case.
    */
   private boolean isNewHtml(String html)
   {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Callable from a task callback. The task and item are cleared at once, and the dialog changes
    * are posted to the handler. The progress dialog is removed before the info dialog is shown.
    */
   void showTrackInfo(AudioItem audioItem, StationInfo info)
   {
      trackInfoTask = null;
      pendingItem = null;
      if(handler != null)
      {
         final AudioItem item = audioItem;
         final StationInfo stationInfo = info;
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(CustomDialog.DIALOG_GET_AUDIO_INFO);
               String shoutcast;
               // The empty StationInfo is detected by identity with StationInfo.empty(), and then
               // only the item title is used.
               if(stationInfo == null || stationInfo == StationInfo.empty())
               {
                  trackInfoTitle = item.title;
                  shoutcast = "";
               }
               else
               {
                  String NL = System.getProperty("line.separator");
                  // A song title from the station is added under the item title after a blank
                  // line. The status block then lists, one per line, online or offline (any
                  // non-zero status counts as online), current and unique listeners, peak, maximum
                  // and bitrate.
                  trackInfoTitle = stationInfo.getSongTitle().length() > 0
                     ? item.title + NL + NL + stationInfo.getSongTitle()
                     : item.title;
                  shoutcast = getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL
                     + getString(R.string.metadata_current_listeners, Integer.valueOf(stationInfo.currentListeners),
                        Integer.valueOf(stationInfo.uniqueListeners)) + NL
                     + getString(R.string.metadata_peak_listeners, Integer.valueOf(stationInfo.peakListeners)) + NL
                     + getString(R.string.metadata_max_listeners, Integer.valueOf(stationInfo.maxListeners)) + NL
                     + getString(R.string.metadata_bitrate, Integer.valueOf(stationInfo.bitrate));
               }
               trackInfoShoutcast = shoutcast;
               // Artist, album and year are blanked so those sections stay hidden for stations.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(CustomDialog.DIALOG_SHOW_AUDIO_INFO);
               isNewHtml(item.uri);
            }
         });
      }
   }

   @Override
   public void onClick(View view)
   {
      if(view == null) return;
      int id = view.getId();
      // Play hands the activity's playlist to the service and starts at its current index, or at 0
      // when there is no playlist.
      if(id == R.id.play)
      {
         if(audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if(id == R.id.pause)
      {
         if(audioService != null)
         {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
         }
      }
      else if(id == R.id.stop)
      {
         if(audioService != null)
         {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
         }
      }
      else if(id == R.id.prev)
      {
         // Previous and next go through the service only while it plays this playlist. Otherwise
         // only the local cursor moves and the list is redrawn, with no playback started.
         if(isPlayingThisPlaylist())
         {
            Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(prevIntent);
         }
         else
         {
            if(playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if(id == R.id.next)
      {
         if(isPlayingThisPlaylist())
         {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(nextIntent);
         }
         else
         {
            if(playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if(id == R.id.indicator_shuffle)
      {
         // Toggles between SEQUENTIAL and SHUFFLE based on the effective order, and confirms the
         // change with a toast.
         Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
         if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
         {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            String message = getString(R.string.audio_shuffle_is_on);
            setPlaylistMode(shuffleMode, message);
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            String message = getString(R.string.audio_shuffle_is_off);
            setPlaylistMode(shuffleMode, message);
         }
      }
      else if(id == R.id.indicator_repeat)
      {
         // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing playlist or a null mode
         // as OFF.
         Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
            : Playlist.RepeatMode.OFF;
         switch(repeatMode)
         {
            case OFF:
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               String message = getString(R.string.repeating_current_song);
               setRepeatMode(repeatMode, message);
               break;
            case ONE_TRACK:
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               message = getString(R.string.repeating_all_songs);
               setRepeatMode(repeatMode, message);
               break;
            case ALL_TRACKS:
               repeatMode = Playlist.RepeatMode.OFF;
               message = getString(R.string.repeat_is_off);
               setRepeatMode(repeatMode, message);
               break;
            default:
               break;
         }
      }
   }

   /**
    * Acts only while the service plays this playlist. The title is written only when the view
    * reference has been reset. A position of -1 shows "0:00". While playing, it schedules
    * progressUpdater one second later.
    */
   private void updateNowPlayingUi()
   {
      if(audioService != null)
      {
         if(isPlayingThisPlaylist())
         {
            if(audioService.hasTrack())
            {
               if(titleView == null)
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int currentTime = audioService.getPosition();
               String timeText = currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00";
               setCurrentTime(timeText);
               boolean isPlaying = audioService.isPlaying();
               if(isPlaying && currentTimeView != null)
               {
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               setCurrentTime("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
         }
      }
   }

   /**
    * The time view is looked up lazily and cached; a layout without it is ignored.
    */
   private void setCurrentTime(String text)
   {
      if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
      if(currentTimeView != null) currentTimeView.setText(text);
   }

   /**
    * Shows exactly one of play and pause. Pause is visible only while playing this playlist, so
    * playback of another list shows the play button.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean nowPlaying = isPlaying && isPlayingThisPlaylist();
      if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
      {
         if(nowPlaying) playButton.setVisibility(View.GONE);
         else playButton.setVisibility(View.VISIBLE);
      }
      if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
      {
         if(nowPlaying) pauseButton.setVisibility(View.VISIBLE);
         else pauseButton.setVisibility(View.GONE);
      }
   }

   private void setTrackTitle(String title)
   {
      // statusText is stored even when no title view exists, so the text still reaches the bundle.
      statusText = title;
      if(titleView == null) titleView = (TextView)findViewById(R.id.track_title);
      if(titleView != null) titleView.setText(title);
   }

   /**
    * Background pass that reconciles cache records with the files on disk and with the service's
    * playback state, through its activity field. It returns whether any record changed, and
    * onPostExecute redraws the list in that case.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      Radio81542 activity;

      @Override
      protected final Boolean doInBackground(Void[] params)
      {
         boolean itemChanged = false;

         if(activity.playlist != null && activity.cacheService != null)
         {
            boolean allow_caching = NetworkUtils.isCacheAvailable();
            boolean download = NetworkUtils.isDownloadAllowed();
            if(activity.audioService != null)
            {
               boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               // When the service plays another playlist, an empty item serves as the current
               // item, so no row counts as current.
               AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int playlistSize = activity.playlist.size();
               for(int itemIndex = 0; itemIndex < playlistSize; itemIndex++)
               {
                  // Cancellation is checked once per item, and the changes made so far are
                  // returned.
                  if(isCancelled()) return itemChanged;
                  AudioItem item = activity.playlist.getItem(itemIndex);
                  if(item == null) continue;
                  String uri = item.uri;
                  boolean isCurrentItem = item.isSameAs(currentItem);
                  if(activity.cacheService.hasCacheEntry(uri))
                  {
                     CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                     // A downloaded entry is marked not downloaded when caching is not allowed or
                     // its file is gone.
                     if(cacheItem.downloaded)
                     {
                        boolean wasDeletedExternally = !(allow_caching && activity.isCachedFileAvailable(cacheItem.fileName));
                        if(wasDeletedExternally)
                        {
                           activity.cacheService.setItemDownloaded(uri, false);
                           itemChanged = true;
                        }
                     }
                     else if(cacheItem.state == CacheState.DOWNLOADED)
                     {
                        boolean wasInstalledExternally = allow_caching && activity.isCachedFileAvailable(cacheItem.fileName);
                        if(wasInstalledExternally)
                        {
                           activity.cacheService.setItemDownloaded(uri, true);
                        }
                        else
                        {
                           activity.cacheService.setItemStatus(uri, CacheState.NONE);
                        }
                        itemChanged = true;
                     }
                     CacheState cacheState = cacheItem.state;
                     // Queued items start downloading only when the network allows downloads and
                     // the item is a downloadable, non-live track.
                     if(download && cacheState == CacheState.QUEUED)
                     {
                        if(item.isDownloadable() && !item.type.isLiveStream())
                        {
                           activity.cacheService.startDownload(item.uri);
                        }
                     }
                     else if(cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                     {
                        // A PLAYING or STREAMING mark on any item other than the service's current
                        // one is stale and becomes STOPPED.
                        if(!playingThisPlaylist || !isCurrentItem)
                        {
                           activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
                           itemChanged = true;
                        }
                     }
                  }
                  // The current item takes its state from the service: STREAMING or PLAYING while
                  // playing, PAUSED while paused.
                  if(playingThisPlaylist && isCurrentItem)
                  {
                     if(activity.audioService.isPlaying())
                     {
                        CacheState state = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                        activity.cacheService.setItemStatus(uri, state);
                        itemChanged = true;
                     }
                     else if(activity.audioService.isPaused())
                     {
                        activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
                        itemChanged = true;
                     }
                  }
               }
            }
            else
            {
               // Without a bound service, only the file checks are done; playback marks are left
               // as they are.
               int playlistSize = activity.playlist.size();
               for(int itemIndex = 0; itemIndex < playlistSize; itemIndex++)
               {
                  if(isCancelled()) return itemChanged;
                  AudioItem item = activity.playlist.getItem(itemIndex);
                  if(item == null) continue;
                  String uri = item.uri;
                  if(activity.cacheService.hasCacheEntry(uri))
                  {
                     CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                     if(cacheItem.downloaded)
                     {
                        boolean found = allow_caching && activity.isCachedFileAvailable(cacheItem.fileName);
                        if(!found)
                        {
                           activity.cacheService.setItemDownloaded(uri, false);
                           itemChanged = true;
                        }
                     }
                     else
                     {
                        CacheState cacheState = cacheItem.state;
                        if(cacheState == CacheState.DOWNLOADED)
                        {
                           boolean installedCacheAvailable = allow_caching && activity.isCachedFileAvailable(cacheItem.fileName);
                           if(installedCacheAvailable)
                           {
                              activity.cacheService.setItemDownloaded(uri, true);
                           }
                           else
                           {
                              activity.cacheService.setItemStatus(uri, CacheState.NONE);
                           }
                           itemChanged = true;
                        }
                     }
                  }
               }
            }
         }
         else if(activity.playlist != null)
         {
            AudioCacheService service = activity.cacheService;
         }

         return itemChanged;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Boolean itemChanged)
      {
         // After cancellation the list is not touched, even if records were already changed.
         if(!isCancelled())
         {
            if(itemChanged && activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if(adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * Reschedules itself every second while the service is playing. It posts through the seek bar
    * when there is one and otherwise through the time view. A position of -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if(audioService != null)
         {
            if(seekBar != null)
            {
               int progress = audioService.getPosition();
               if(progress != -1)
               {
                  seekBar.setProgress(progress);
                  String timeText = TimeFormatter.format(progress);
                  setCurrentTime(timeText);
               }
               else
               {
                  seekBar.setProgress(progress);
                  setCurrentTime("0:00");
               }
               if(audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               int position = audioService.getPosition();
               if(position != -1)
               {
                  String timeText = TimeFormatter.format(position);
                  setCurrentTime(timeText);
               }
               else setCurrentTime("0:00");
               if(audioService.isPlaying())
               {
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder exposes the service through a reference whose get() may return null, so the
         // checks below test audioService.
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true;
         updateNowPlayingUi();
         // A paused service playing this playlist stops the time blink, so the display stays
         // still.
         if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
         {
            if(blinkTimer != null) blinkTimer.stop();
         }

         // If the service has no playlist, it gets the activity's. If it holds a matching one, the
         // activity adopts the service's object and the adapter switches to it, so both share one
         // cursor.
         if(playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoStart(false);
            }
            else if(playlist.matches(servicePlaylist))
            {
               playlist = servicePlaylist;
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
               if(playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
            }
            // Same auto-play rule as refreshPlaylistView. Example: the service is paused on
            // another playlist, so canStartTrack is true and the requested track replaces it.
            boolean canStartTrack = audioService.isStopped() ||
               (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
            if(autoPlayTrack >= 0)
            {
               if(canStartTrack) playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayOnStart = false;
            }
            else
            {
               if(autoPlayOnStart)
               {
                  if(canStartTrack) playTrackAt(0);
                  autoPlayOnStart = false;
               }
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         // Only the flag is cleared; audioService keeps its last reference.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         // On connection the cache switches to the shared file audio_cache.dat and merges in this
         // activity's own cache file.
         cacheService = (AudioCacheService)binder.serviceRef.get();
         cacheBound = true;
         cacheService.switchToFile("audio_cache.dat");
         cacheService.mergeAndDeleteCache("Radio81542_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         cacheBound = false;
         cacheSession = null;
      }
   };

   /**
    * Each tick flips the time view between visible and invisible. The receiver starts the timer on
    * Stopped, Playing and Preparing and stops it on Paused.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(
      new Runnable()
      {
         @Override
         public void run()
         {
            if(currentTimeView != null)
            {
               int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
               currentTimeView.setVisibility(visibility);
               blinkVisible = !blinkVisible;
            }
         }
      });

   /**
    * Keys used in onSaveInstanceState and read back in onCreate.
    */
   private static class BundleKey
   {
      private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
      private static final String LAST_BAD7_HTML = "LastBad7Html";
      private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
      private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
      private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
      private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
      private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
      private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
      private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
      private static final String TRACK_INFO_YEAR = "TrackInfoYear";
      private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
      private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
      private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
      private static final String STATUS_TEXT = "StatusText";
   }

   /**
    * Permission codes 1 to 3 double as the runtime permission request codes; -1 means nothing is
    * pending. WRITE_SETTINGS identifies the settings-screen result.
    */
   private static class Request
   {
      private static class ActivityResult
      {
         private static final int WRITE_SETTINGS = 50;
      }

      private static class Permission
      {
         private static final int NO_PENDING_REQUEST = -1;
         private static final int SET_RINGTONE_FROM_CONTEXT_MENU = 1;
         private static final int SET_NOTIFICATION_SOUND_FROM_CONTEXT_MENU = 2;
         private static final int SET_ALARM_SOUND_FROM_CONTEXT_MENU = 3;
      }
   }

   /**
    * Ids for showDialog, onCreateDialog and onPrepareDialog.
    */
   private static class CustomDialog
   {
      private static final int DIALOG_SHOW_AUDIO_INFO = 2;
      private static final int DIALOG_GET_AUDIO_INFO = 3;
   }

   /**
    * Keys in the shared audio preferences where shuffle and repeat modes are stored by enum name.
    */
   private static class PrefKey
   {
      private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
      private static final String REPEAT_MODE = "REPEAT_MODE";
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // Broadcasts are ignored unless the service is playing this activity's playlist.
         if(!isPlayingThisPlaylist()) return;
         if("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
            intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);
            // The state arrives as the enum constant's name and is converted back with valueOf.
            AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
            switch(playerState)
            {
               case Stopped:
               {
                  if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if(seekBar != null) seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  if(blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.start();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // Stopping clears the title unless it already shows the "no track" placeholder.
                  if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               }
               case Playing:
               {
                  updateNowPlayingUi();
                  updatePlayPauseButtons(true);
                  if(blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.start();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               }
               case Paused:
               {
                  updatePlayPauseButtons(false);
                  if(blinkTimer != null) blinkTimer.stop();
                  break;
               }
               case Preparing:
               {
                  if(audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if(blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.start();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if(seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               }
               default:
                  break;
            }
            // Every state change redraws the list so row marks follow playback.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action))
         {
            // A position change moves the seek bar when present and always updates the time text.
            if(seekBar != null)
            {
               int progress = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
               seekBar.setProgress(progress);
               String timeText = TimeFormatter.format(progress);
               setCurrentTime(timeText);
            }
            else
            {
               int seekPosition = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
               String timeText = TimeFormatter.format(seekPosition);
               setCurrentTime(timeText);
            }
         }
         else if("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the "no track" placeholder. While the service is stopped, real
            // text is blanked unless the title already shows the placeholder.
            if(text == null || text.length() == 0) text = getString(R.string.no_track);
            else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
            {
               if(statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  text = "";
               }
            }
            setTrackTitle(text);
         }
         else if("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if("com.melvilia.dupahit.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
            // A playback error message replaces the title.
            if(errorMessage != null) setTrackTitle(errorMessage);
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if("com.melvilia.dupahit.Radio81542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Before the playlist is replaced, decides whether the service should receive it. That
            // requires a bound service whose playlist is null or matches the old list, so another
            // playlist in play is not disturbed.
            boolean updateServicePlaylist = true;
            if(audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
            {
               updateServicePlaylist = false;
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            Playlist loadedPlaylist = Radio81542_PlaylistManager.getLoadedPlaylist();
            if(loadedPlaylist != null)
            {
               // The loaded list gets repeat OFF and the current shuffle order. It is then synced
               // with the service, shown and saved back.
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               savePlaylist();
               if(updateServicePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updateNowPlayingUi();
               // After reload, a paused service on this playlist stops the blink, as on
               // connection.
               if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if(blinkTimer != null) blinkTimer.stop();
               }
            }
         }
         else if("com.melvilia.dupahit.Radio81542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved file exists, so the list is built by expansion instead.
            expandPlaylist();
         }
         else if("com.melvilia.dupahit.Radio81542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same handover as a load, but without saving, because the expand request already
            // asked the manager to save. The refresh animation stops whether or not a list
            // arrived.
            boolean updateServicePlaylist = true;
            if(audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
            {
               updateServicePlaylist = false;
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            Playlist loadedPlaylist = Radio81542_PlaylistManager.getLoadedPlaylist();
            if(loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               if(updateServicePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            stopRefreshAnimation();
         }
         else if("com.melvilia.dupahit.Radio81542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if("com.melvilia.dupahit.Radio81542.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusName = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
            if(statusName != null)
            {
               // The status is sent by enum name. Only a failed expansion needs handling here: it
               // ends the refresh animation.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status)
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

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if("com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

}
