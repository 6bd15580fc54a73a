/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives a bound
 * AudioService by sending it start intents. The service reports back through local broadcasts,
 * which AudioServiceReceiver turns into button, title, time and seek bar updates. The playlist is
 * either built in onCreate from resource arrays or loaded and expanded by
 * Radio82034_PlaylistManager, whose broadcasts PlaylistManagerReceiver uses to swap in the new
 * playlist. The playlist field is shared state: after the service connects it may be the same
 * object the service plays, and isPlaybackActive decides whether the service's state belongs to
 * this screen. onStart binds the service and registers the receivers, and onStop saves, unbinds
 * and unregisters, so the receivers only run between the two.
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
 * The activity is its own click handler for every view id that onClick recognises. PlaylistAdapter
 * calls onItemClick when a row is tapped and onCreateItemContextMenu when a row is long pressed.
 * In both cases the adapter passes the row position, and these handlers use it directly as the
 * playlist index.
 */
public class Radio82034 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
   PlaylistAdapter.ContextMenuListener
{
   //**********************************************************************************************
   // Nested classes
   //**********************************************************************************************

   // Brings the cache state of every playlist item in line with the files on disk and the player.
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      /**
       * The activity whose playlist, cache service, audio service and list this task reads. Every
       * step of doInBackground dereferences it, so it has to be assigned before execute. Those
       * reads happen on the background thread while the activity keeps using the same fields on
       * the UI thread.
       */
      Radio82034 activity;

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected Boolean doInBackground(Void... params)
      {
         // Set to true whenever any cache entry is changed, so onPostExecute redraws the list only
         // when something actually moved. It stays false when the playlist or the cache service is
         // missing.
         boolean bResult = false;

         if ( (activity.playlist != null) && (activity.cacheService != null) )
         {
            // isCacheAvailable decides whether a cached file may count as present at all. When it
            // is false, every entry flagged as downloaded is unflagged below, even though its file
            // is still on disk. isDownloadAllowed only gates restarting QUEUED downloads.
            boolean bDownloadsAllowed = NetworkUtils.isCacheAvailable();
            boolean bSyncQueueFlags = NetworkUtils.isDownloadAllowed();

            if (activity.audioService != null)
            {
               // If our playlist is not the one the service is playing, compare against an empty
               // item so that no track counts as the current one.
               boolean bActiveTracks = activity.playlist.matches(activity.audioService.getPlaylist());
               AudioItem currentItem = (bActiveTracks
                  ? activity.audioService.getCurrentItem() : AudioItem.empty());

               int nPlaylistLength = activity.playlist.size();
               // isCancelled is checked before each item, so the cancel(true) issued in onStop
               // stops the sweep between items rather than after the whole playlist.
               for (int i = 0; (i < nPlaylistLength) && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String fileName = audioItem.uri;
                     boolean bCurrentItem = audioItem.isSameAs(currentItem);

                     // If the service includes this track in its cache
                     if (activity.cacheService.hasCacheEntry(fileName))
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                        // The downloaded flag and the file are reconciled both ways. If the entry
                        // is flagged but its file was deleted, the flag is cleared. If it is
                        // unflagged, in state DOWNLOADED, and the file is present, the flag is
                        // set. If it is unflagged, in state DOWNLOADED, and the file is gone, the
                        // state falls back to NONE. A flagged entry whose file exists is left
                        // alone and does not set bResult.
                        if (cacheItem.downloaded)
                        {
                           if (!(bDownloadsAllowed && activity.cachedFileExists(cacheItem.fileName)))
                           {
                              // Downloads are disallowed or the file has been deleted.
                              activity.cacheService.setItemDownloaded(fileName, false);
                              bResult = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (bDownloadsAllowed && activity.cachedFileExists(cacheItem.fileName))
                           {
                              activity.cacheService.setItemDownloaded(fileName, true);
                           }
                           else
                           {
                              activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                           }
                           bResult = true;
                        }

                        // A QUEUED entry has its download restarted only when downloads are
                        // allowed and the item is a downloadable track that is not a live stream.
                        // An entry marked PLAYING or STREAMING that is not the service's current
                        // track of this playlist is set to STOPPED, so at most the current track
                        // keeps a playing state.
                        CacheItem.CacheState eCacheState = cacheItem.state;
                        if (bSyncQueueFlags && (eCacheState == CacheItem.CacheState.QUEUED))
                        {
                           if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                           {
                              activity.cacheService.startDownload(audioItem.uri);
                           }
                        }
                        else if ( ( (eCacheState == CacheItem.CacheState.PLAYING) ||
                           (eCacheState == CacheItem.CacheState.STREAMING) ) &&
                           (!bActiveTracks || !bCurrentItem) )
                        {
                           // The track is no longer the one being played.
                           activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                           bResult = true;
                        }
                     }

                     // Mirror the player's state on the current track.
                     if (bActiveTracks && bCurrentItem)
                     {
                        // This runs even when the cache has no entry for the track. If the service
                        // is neither playing nor paused, the continue leaves the entry and bResult
                        // untouched. Otherwise the state becomes STREAMING or PLAYING according to
                        // isStreaming, or PAUSED.
                        CacheItem.CacheState eCacheState;
                        if (activity.audioService.isPlaying())
                        {
                           eCacheState = activity.audioService.isStreaming() ?
                              CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           eCacheState = CacheItem.CacheState.PAUSED;
                        }
                        else
                        {
                           continue;
                        }
                        activity.cacheService.setItemStatus(fileName, eCacheState);
                        bResult = true;
                     }
                  }
               }
            }
            // No audio service
            else
            {
               // Without an audio service, only the downloaded flag and the DOWNLOADED state are
               // reconciled, by the same rules as above; queued downloads and playing states are
               // not touched. Each continue skips an entry that is already consistent, so bResult
               // becomes true only for entries that were changed.
               int nPlaylistLength = activity.playlist.size();
               for (int i = 0; (i < nPlaylistLength) && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String fileName = audioItem.uri;

                     // If the service includes this track in its cache
                     if (activity.cacheService.hasCacheEntry(fileName))
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                        if (cacheItem.downloaded)
                        {
                           if (bDownloadsAllowed && activity.cachedFileExists(cacheItem.fileName))
                           {
                              continue;
                           }
                           activity.cacheService.setItemDownloaded(fileName, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }
                           if (bDownloadsAllowed && activity.cachedFileExists(cacheItem.fileName))
                           {
                              activity.cacheService.setItemDownloaded(fileName, true);
                           }
                           else
                           {
                              activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                           }
                        }
                        bResult = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService cacheService = activity.cacheService;
         }
         return bResult;
      }

      @Override
      protected void onPostExecute(Boolean bResult)
      {
         // Runs on the UI thread. Nothing is redrawn after a cancel or when no entry changed.
         // notifyDataSetChanged redraws every row because the task does not record which items
         // changed.
         if (!isCancelled() && bResult && (activity.recyclerView != null))
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Receives the playlist manager's local broadcasts registered in onStart. A loaded or expanded
    * playlist replaces the activity's playlist. A failed load falls back to expanding the built-in
    * playlist. An expansion error stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // If the data file was loaded
         if ("com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.PLAYLIST_LOADED"
            .equals(action))
         {
            // Only hand the loaded playlist to the service if it isn't playing another playlist.
            boolean bReplaceServicePlaylist = true;
            // Computed against the old playlist, before it is replaced below. The service gets the
            // new playlist only when it exists and either has no playlist or holds one matching
            // ours; a service busy with another playlist keeps that playlist.
            if ( (audioService == null) ||
               ( (audioService.getPlaylist() != null) &&
               !audioService.getPlaylist().matches(playlist) ) )
            {
               bReplaceServicePlaylist = false;
            }
            // Repeat is always reset to OFF on reload. Shuffle is carried over through
            // getShuffleMode, which still reads the old playlist because the field has not been
            // replaced yet.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist currentPlaylist = Radio82034_PlaylistManager.getCurrentPlaylist();
            // If the manager has no current playlist, the old playlist, the list and the service
            // are all left untouched.
            if (currentPlaylist != null)
            {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Order matters here. handlePlaylisteUpdate first moves the service's current track
               // onto the new list. refreshTrackList then rebinds the adapter and starts any
               // pending auto-play. Finally savePlaylist hands the same object back to the manager
               // to be written.
               handlePlaylisteUpdate(playlist);
               refreshTrackList();
               savePlaylist();

               if (bReplaceServicePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updatePlaybackUi();
               // updatePlaybackUi does not start the blink, so a paused session needs it restarted
               // here after the reload.
               if ( (audioService != null) && isPlaybackActive() &&
                  (audioService.getState() == AudioService.PlaybackState.Paused) )
               {
                  startBlinking();
               }
            }
            return;
         }

         // If the data file could not be loaded
         if ("com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action))
         {
            // With no saved file to load, the playlist is rebuilt from the resource arrays.
            // expandPlaylist also shows the refresh spinner, which the PLAYLIST_EXPANDED branch
            // hides again.
            expandPlaylist();
            return;
         }

         // If the built-in playlist was expanded
         if ("com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action))
         {
            // Same replacement rules as the loaded branch, with two differences: nothing is saved
            // here, because expandPlaylist asks the manager to save after expanding, and no blink
            // is restarted. The spinner is hidden even when the manager returns no playlist.
            boolean bReplaceServicePlaylist = true;
            if ( (audioService == null) ||
               ( (audioService.getPlaylist() != null) &&
               !audioService.getPlaylist().matches(playlist) ) )
            {
               bReplaceServicePlaylist = false;
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist currentPlaylist = Radio82034_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               handlePlaylisteUpdate(playlist);
               refreshTrackList();

               if (bReplaceServicePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // Hide the "busy" spinner in the action bar, if present.
            hideRefreshAction();
            return;
         }

         // Only the ERROR action reaches this block. A missing status extra is skipped. A status
         // extra that is not the name of a PlaylistStatus constant makes valueOf throw
         // IllegalArgumentException.
         if (!"com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.PLAYLIST_SAVED"
            .equals(action) &&
            "com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // Find the extra that tells us what operation failed
            String statusString = intent.getStringExtra(
               "com.melvilia.dupahit.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
                  // If we can't expand the built-in playlist
                  case ERROR_EXPANDING:
                     // Apart from this case, the spinner started by expandPlaylist is only hidden
                     // on PLAYLIST_EXPANDED or in onStop.
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Updates the controls, time and title from the audio service's local broadcasts. Each
    * broadcast is dropped when the service is not playing this activity's playlist, so another
    * playlist's playback never changes these views.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isPlaybackActive())
         {
            return;
         }

         // If the playback state of the audio service's player changed
         if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action))
         {
            // The service has to send one of the PlaybackState names. A missing state extra makes
            // valueOf throw NullPointerException, and an unknown name makes it throw
            // IllegalArgumentException.
            String stateString = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
            intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);

            // Switch to the correct buttons for the new state
            switch (AudioService.PlaybackState.valueOf(stateString))
            {
               // A new track is starting: the title comes straight from the service, the pause
               // button shows, and the time and seek bar restart at zero.
               case Preparing:
                  if (audioService != null)
                  {
                     setTitleText(audioService.getNowPlayingText());
                  }
                  updatePlayControls(true);
                  stopBlinking();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;

               // The title is cleared on stop, except when it already shows the no-track text;
               // that text stays visible.
               case Stopped:
                  resetSeekBar();
                  updatePlayControls(false);
                  stopBlinking();
                  if ( (statusText != null) &&
                     !statusText.equals(getString(R.string.no_track)) )
                  {
                     setTitleText("");
                  }
                  break;

               case Playing:
                  updatePlaybackUi();
                  updatePlayControls(true);
                  stopBlinking();
                  break;

               case Paused:
                  updatePlayControls(false);
                  startBlinking();
                  break;

               default:
                  break;
            }
            // Every state change redraws all rows, so the per-row playing or paused indicators
            // follow the service. recyclerView is assigned in onCreate, before onStart registers
            // this receiver.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         // If the current play position changed
         if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action))
         {
            // The same position value feeds both the seek bar progress and the formatted time, so
            // both use the units the service reports. A missing extra reads as position 0.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
               return;
            }
            int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
            return;
         }

         // If the now playing text changed
         if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Missing or empty text shows the no-track string. Non-empty text is replaced by an
            // empty title while the service is stopped, unless the title already shows the
            // no-track string. After a stop, the title therefore stays blank instead of showing
            // late metadata.
            String buffer = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
            if ( (buffer != null) && (buffer.length() != 0) )
            {
               // Keep the stopped player's status text cleared
               if ( (audioService != null) &&
                  (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                  (statusText != null) &&
                  !statusText.equals(getString(R.string.no_track)) )
               {
                  buffer = "";
               }
            }
            else
            {
               buffer = getString(R.string.no_track);
            }
            setTitleText(buffer);
            return;
         }

         // If the player encountered an error
         if (!"com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action) &&
            "com.melvilia.dupahit.broadcast.ERROR".equals(action))
         {
            String message = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
            if (message != null)
            {
               setTitleText(message);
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

   //**********************************************************************************************
   // Class fields
   //**********************************************************************************************

   private static boolean tempbUseCallbacks = true;

   /**
    * Static, so every instance of the activity shares it; only isParentReachable uses it.
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

   // Custom dialog Ids
   protected final int TRACK_INFO_DIALOG = 2;
   /**
    * Ids passed to showDialog and removeDialog. onCreateDialog builds each dialog once, and
    * onPrepareDialog refills it every time it is shown.
    */
   protected final int GETTING_TRACK_INFO_DIALOG = 3;

   // Request code for the "modify system settings" screen
   private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

   //**********************************************************************************************
   // Instance fields
   //**********************************************************************************************

   int themeId = -1;

   // Sound type and list position of a request waiting for a permission
   private int pendingRequestCode = -1;
   /**
    * Both fields hold -1 when no request is waiting. pendingRequestCode keeps the sound type (1, 2
    * or 3) and pendingRequestIndex keeps the playlist position. They outlive the permission
    * dialogs and the settings screen so that onRequestPermissionsResult and onActivityResult can
    * finish the request. They are reset once the request is finished or refused.
    */
   private int pendingRequestIndex = -1;

   /**
    * Refreshed from PodcastPreferences in every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   // Toast for displaying temporary status information
   private Toast toast = null;

   /**
    * Tint for the player controls and for the track and time text, plus the colour derived from it
    * for the toolbar. applyToolbarColor recomputes both in onCreate and whenever the toolbar
    * swatch is ready.
    */
   private int accentColor = 0xDFFFFFFF;
   private int toolbarColor = 0xDFFFFFFF;

   /**
    * serviceBound is true from onServiceConnected until disconnect or unbind. bindingPending stops
    * onStart and playTrack from issuing a second bindService while one is in flight. onStop resets
    * both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean bindingPending = false;

   /**
    * These view references are looked up lazily by the helpers that use them. onStop drops
    * trackTitleView and seekBar so they are found again. playTrack drops trackTitleView so the
    * next updatePlaybackUi rewrites the title.
    */
   private TextView currentTimeView;
   private TextView trackTitleView;
   private SeekBar seekBar;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * The last text passed to setTitleText, kept even when the title view is missing. It is saved
    * across recreation, and the audio receiver compares it with the no-track string.
    */
   private String statusText;

   /**
    * These flags decide which context menu entries are added and whether their handlers act. With
    * these values, only track info and share are offered; ringtone additionally needs phone
    * service.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuVisible = true;

   /**
    * Set when the service connects and cleared in onDestroy, not on disconnect.
    */
   private AudioService audioService;

   /**
    * Created on the UI thread, so runnables posted to it run there and may touch dialogs and
    * views.
    */
   private final Handler handler = new Handler();

   /**
    * Connection to the audio service, bound in onStart with the START action and in playTrack. On
    * connect it redraws the controls, shares one playlist object with the service, and runs any
    * auto-play the activity was started with.
    */
   private ServiceConnection playlistConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // Get a reference to the service.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

         serviceBound = true;

         updatePlaybackUi();

         // If playback is already in progress and is paused
         if ( (audioService != null) && isPlaybackActive() &&
            (audioService.getState() == AudioService.PlaybackState.Paused) )
         {
            startBlinking();
         }

         // When the service already holds a matching non-empty playlist, the activity adopts the
         // service's object, so both see the same current index and states. An empty or missing
         // service playlist is replaced with ours. A non-matching one is left to keep playing.
         if ( (playlist != null) && (audioService != null) )
         {
            Playlist serviceList = audioService.getPlaylist();
            if ( (serviceList != null) && (serviceList.size() != 0) )
            {
               // Use the service's instance of our playlist
               if (playlist.matches(serviceList))
               {
                  playlist = serviceList;
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(serviceList);
                  }
               }
            }
            else
            {
               // Give the service our playlist
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoStart(false);
            }
            // Playback starts only when the service is stopped, or is paused on a different
            // playlist. A service that is playing, or paused on our list, keeps its state. So a
            // session paused on another playlist is taken over, while one paused on ours is not.
            boolean startPlayback = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
            // An explicit AutoPlayTrack index from the launch intent wins over the plain auto
            // start of track 0. Both are consumed here, so refreshTrackList does not start
            // playback a second time.
            if (autoPlayIndex >= 0)
            {
               if (startPlayback) playTrack(autoPlayIndex);
               autoPlayIndex = -1;
               autoStartPending = false;
               return;
            }
            if (autoStartPending)
            {
               if (startPlayback) playTrack(0);
               autoStartPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; audioService keeps pointing at the old instance until
         // onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         cacheService.switchToFile("audio_cache.dat");
         cacheService.mergeAndDeleteCache("Radio82034_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         // The pending cache operation is dropped together with the cache service connection.
         pendingTask = null;
      }
   };

   // Blinks the track play time while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         // Each tick shows the time if blinkVisible is true and hides it otherwise, then flips the
         // flag, so successive ticks alternate. stopBlinking forces the time visible again. The
         // tick interval is set inside BlinkTimer.
         if (currentTimeView != null)
         {
            int newVisibility;
            if (blinkVisible)
               newVisibility = View.VISIBLE;
            else
               newVisibility = View.INVISIBLE;
            currentTimeView.setVisibility(newVisibility);

            blinkVisible = (!blinkVisible);
         }
      }
   });

   private boolean blinkVisible = false;

   /**
    * Polls the service position and reschedules itself 1000 ms later while the service is playing,
    * so the chain ends by itself on pause or stop. It is posted on the seek bar when one is known,
    * otherwise on the time view. updatePlaybackUi starts the chain.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            // -1 means the service has no position. The time then shows 0:00 while the seek bar
            // still receives -1 as its progress.
            final int NO_POSITION = -1;
            int position;
            if (seekBar != null)
            {
               position = audioService.getPosition();
               if (position != NO_POSITION)
               {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }
               // Queue another update in 1000ms while playing.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               position = audioService.getPosition();
               if (position != NO_POSITION)
               {
                  setTimeText(TimeFormatter.format(position));
               }
               else
               {
                  setTimeText("0:00");
               }
               // Queue another update in 1000ms while playing.
               if (audioService.isPlaying())
               {
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Display rotation captured in onCreate; it stays -1 if no display was returned.
    */
   private int rotation = -1;

   // Service intent receivers
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcast;
   /**
    * True when the track resources describe a playlist that has to be expanded. In that case
    * loading, expanding and saving go through Radio82034_PlaylistManager; otherwise onCreate
    * builds the playlist in place. The value is saved across recreation.
    */
   private boolean playlistExpandable;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Non-null only while the options menu contains the refresh item. When it is null,
    * showRefreshAction records the request in refreshActive instead.
    */
   private MenuItem refreshMenuItem;

   /**
    * Last toolbar swatch colour applied to the music controls background.
    */
   private int swatchColor;

   /**
    * autoStartPending requests track 0, and autoPlayIndex requests a specific track (-1 for none).
    * Whichever of refreshTrackList and onServiceConnected first sees both a playlist and a service
    * consumes them, so each launch starts playback at most once.
    */
   private boolean autoStartPending;
   private int autoPlayIndex = -1;

   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;

   // Whether the refresh spinner should start once the menu item is available
   private boolean refreshActive;

   // Whether the playlist can be refreshed
   private boolean refreshNeeded;

   // Track info dialog contents
   private View trackInfoView;
   /**
    * Contents of the track info dialog, written by setTrackInfo. They are saved and restored
    * across recreation so an open dialog reappears with the same text and scroll offset.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   boolean showingTrackInfo;
   int trackInfoScrollY;

   // The item whose track info is being retrieved
   AudioItem pendingItem;

   /**
    * The running background info task, if any. It is cancelled when the progress dialog is
    * cancelled and in onDestroy, and cleared once the info dialog is shown.
    */
   TrackInfoTask infoTask;
   /**
    * isNewHtml compares a stream address with this value; a live stream whose address equals it
    * skips the metadata request. It is volatile so a write from another thread is visible to the
    * UI thread.
    */
   volatile String lastBadHtml;

   /**
    * The playlist shown in the list. After the service connects it can be the same object the
    * service plays, so changes to its index, modes or player state are seen by both.
    */
   private Playlist playlist;
   private CacheBinding pendingTask;
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private CacheSyncTask cacheSyncTask;

   //**********************************************************************************************
   // Private helper methods
   //**********************************************************************************************

   private String describeItem(AudioItem item)
   {
      // Builds the share text for an item. With a title, the non-empty artist, album and year
      // follow in parentheses, separated by commas. For example, title Song with no artist, album
      // A and year 1999 gives Song (A, 1999), and year 2001 alone gives Song (2001). A web link
      // also appends a space and its address. Without a title, the address alone is used. Without
      // either, the description is empty. The result always goes through the listening_to format.
      String description = "";

      if (item != null)
      {
         final String ARTIST_AND_ALBUM = " (";
         final String COMMA_AND_SPACE = ", ";
         final String DESCRIPTION_END = ")";

         // If the item has a valid name
         String buffer = item.title;
         if ( (buffer != null) && (buffer.length() > 0) )
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
            boolean hasAlbum = ( (album != null) && (album.length() > 0) );
            boolean hasYear = ( (year != null) && (year.length() > 0) );
            if (hasArtist || hasAlbum || hasYear)
            {
               buffer += ARTIST_AND_ALBUM;

               if (hasArtist)
               {
                  buffer += artist;
                  if (hasAlbum)
                     buffer += COMMA_AND_SPACE + album;
                  if (hasYear)
                  {
                     buffer += COMMA_AND_SPACE + year;
                  }
               }
               else if (!hasAlbum)
               {
                  if (hasYear)
                  {
                     buffer += year;
                  }
               }
               else
               {
                  buffer += album;
                  if (hasYear)
                  {
                     buffer += COMMA_AND_SPACE + year;
                  }
               }

               buffer += DESCRIPTION_END;
            }
            if (item.isWebLink())
            {
               if (buffer.length() > 0)
                  buffer += " ";
               buffer += item.uri;
            }
            description = buffer;
         }
         // Else the item doesn't have a valid name
         else if (item.uri != null && item.uri.length() > 0)
         {
            description = item.uri;
         }
      }
      return getString(R.string.listening_to, description);
   }

   // Sets the specified type of sound (1 ringtone, 2 notification, 3 alarm) for the audio file at
   // the specified list position, asking for the storage permission first if needed.
   private void setSoundWithPermission(int type, int index)
   {
      final String[] writeExternalStoragePermissions =
      {
         Manifest.permission.WRITE_EXTERNAL_STORAGE
      };

      // The request is recorded before any asynchronous step, because the permission result only
      // carries the request code. The type doubles as that request code, so
      // onRequestPermissionsResult sees 1, 2 or 3 and reads the index from here.
      pendingRequestCode = type;
      pendingRequestIndex = index;

      // If external storage can't be written to
      if (ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // When the system wants a rationale, the request is made only after the user accepts the
         // explanation; refusing or cancelling drops the pending request. Otherwise the system
         // prompt is shown directly.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String rationale =
               getString(R.string.file_save_permission_request);
            showPermissionDialog(
               rationale,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(
                              Radio82034.this, writeExternalStoragePermissions,
                              pendingRequestCode);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           // Clear the pending request
                           pendingRequestCode = -1;
                           pendingRequestIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     // Clear the pending request
                     pendingRequestCode = -1;
                     pendingRequestIndex = -1;
                  }
               }
            );
            return;
         }
         ActivityCompat.requestPermissions(
            this, writeExternalStoragePermissions, type);
         return;
      }

      // The permission has already been granted.
      switch (type)
      {
         // Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other type
         // sets nothing but still clears the pending request.
         case 1:
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;

         default:
            break;
      }

      // Clear the pending request
      pendingRequestCode = -1;
      pendingRequestIndex = -1;
   }

   /**
    * Starts the manager's LOAD action with the shared playlist file name and a maximum age in
    * milliseconds. The outcome arrives as a broadcast handled by PlaylistManagerReceiver.
    */
   private void loadPlaylistIfStale(long maximumAgeInMillisecs)
   {
      Intent intent = new Intent(
         "com.melvilia.dupahit.Radio82034.PlaylistManager.action.LOAD", null, this,
         Radio82034_PlaylistManager.class);

      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME",
         "Radio82034_playlist.json");

      // How old the file can be without triggering a refresh
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maximumAgeInMillisecs);

      startService(intent);
   }

   void showTrackInfoDialog(final AudioItem item, final StationInfo stationInfo)
   {
      // The task and pending item are cleared first, so a late cancel of the progress dialog finds
      // nothing to cancel. The rest is posted to the handler so the dialog changes run on the UI
      // thread, whichever thread calls this.
      infoTask = null;
      pendingItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Dismiss the "getting track info" dialog, if present.
               removeDialog(GETTING_TRACK_INFO_DIALOG);

               setTrackInfo(item, stationInfo);
               trackInfoScrollY = 0;

               // showingTrackInfo must be set before showDialog, because onPrepareDialog only
               // fills the views while it is true.
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG);

               isNewHtml(item.uri);
            }
         });
      }
   }

   // Fills the track info dialog fields from the item and, if available, the station metadata.
   private void setTrackInfo(AudioItem item, StationInfo stationInfo)
   {
      String metaString;
      // Station metadata is used only when it is not the shared empty instance, which is compared
      // by reference. For example, item title Radio with song title Tune gives Radio, a blank
      // line, then Tune; an empty song title leaves just the item title. A nonzero status picks
      // the online text.
      if ( (stationInfo != null) && (stationInfo != StationInfo.empty()) )
      {
         String newLine = System.getProperty("line.separator");

         trackInfoTitle = (stationInfo.getSongTitle().length() > 0) ?
            item.title + newLine + newLine + stationInfo.getSongTitle() : item.title;

         metaString = getString(stationInfo.status != 0 ?
            R.string.metadata_status_online : R.string.metadata_status_offline) +
            newLine + getString(R.string.metadata_current_listeners,
            stationInfo.currentListeners, stationInfo.uniqueListeners) +
            newLine + getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) +
            newLine + getString(R.string.metadata_max_listeners, stationInfo.maxListeners) +
            newLine + getString(R.string.metadata_bitrate, stationInfo.bitrate);
      }
      else
      {
         trackInfoTitle = item.title;
         metaString = "";
      }
      trackInfoShoutcast = metaString;
      // Artist, album and year are always cleared here, so onPrepareDialog hides those three rows;
      // only the title, station metadata and description can show.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   // Applies the shuffle mode to the playlists and the saved preference, then optionally shows a
   // toast.
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement)
   {
      // Both the activity's playlist and the service's playlist are updated, because they may be
      // different objects. The mode is persisted by enum name under PLAYLIST_MODE, and commit
      // writes synchronously. A null or empty announcement skips the toast, which is how the
      // options menu items call this.
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
      }

      Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
      if (serviceList != null)
      {
         serviceList.shuffleMode = shuffleMode;
      }

      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if ( (announcement != null) && (announcement.length() > 0) )
      {
         showToast(announcement);
      }
   }

   // Applies the repeat mode to the service, the playlist and the saved preference, then
   // optionally shows a toast.
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      // Repeat goes to the service through setRepeatMode rather than by writing its playlist
      // field, then to our playlist, and is persisted under REPEAT_MODE. New playlists from
      // onCreate and the playlist receiver still start with repeat OFF.
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if ( (message != null) && (message.length() > 0) )
      {
         showToast(message);
      }
   }

   private boolean isNewHtml(String audioUrl)
   {
      // False for a null address. While lastBadHtml is null, every non-null address counts as new.
      return (audioUrl != null) && !audioUrl.equals(lastBadHtml);
   }

   private boolean cachedFileExists(String fileName)
   {
      // Null or empty names and a missing cache service count as absent, so no File is built for
      // them. Otherwise the check uses the path the cache service maps the name to.
      return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
         new File(cacheService.getCachedFilePath(fileName)).exists();
   }

   /**
    * Records the sound request, explains why, and opens the system screen for modifying settings
    * for this package. The result comes back in onActivityResult under
    * WRITE_SETTINGS_REQUEST_CODE, where the stored request is retried.
    */
   private void requestWriteSettingsPermission(int type, int pos)
   {
      pendingRequestCode = type;
      pendingRequestIndex = pos;

      String rationale = getString(R.string.write_settings_permission_request);
      showPermissionDialog(
         rationale,
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     // Open the "modify system settings" screen for this app
                     Intent intent = new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.melvilia.dupahit"));
                     startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                     break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     // Clear the pending request
                     pendingRequestCode = -1;
                     pendingRequestIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               // Clear the pending request
               pendingRequestCode = -1;
               pendingRequestIndex = -1;
            }
         }
      );
   }

   /**
    * Both buttons share one click listener, which tells them apart by its which argument.
    * Dismissing with back goes to the cancel listener, so both callers clear the pending request
    * there as well.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener).create().show();
   }

   private void showToast(String message)
   {
      // One Toast is created lazily and reused, so a new message replaces the one on screen
      // instead of queuing after it. Null or empty messages are ignored.
      if ( (message != null) && (message.length() > 0) )
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private void updatePlayControls(boolean playing)
   {
      // Exactly one of play and pause is visible. Pause shows only while playing and while this
      // activity's playlist is the service's; if the service is playing another playlist, this
      // screen still shows play.
      boolean showPause = playing && isPlaybackActive();

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
      }
   }

   // Gives the service the new playlist, keeping the current track if the service was playing it.
   private void handlePlaylisteUpdate(Playlist newPlaylist)
   {
      // If the service's playlist equals the current one, the new playlist just takes over the
      // player state. Otherwise, a service list that does not match the new one stops the method
      // before hand-over. A matching list keeps its current index when the new list has the same
      // item there. If not, the service's current item is looked up by item, then by address. For
      // example, if the service is on index 3 playing X and the new list has X at index 5, the new
      // current index becomes 5.
      if ( (audioService != null) && (newPlaylist != null) )
      {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null)
         {
            Playlist.prepare();
            if (!serviceList.isEqualTo(playlist))
            {
               if (!serviceList.matches(newPlaylist))
               {
                  return;
               }
               int index = serviceList.getCurrentIndex();
               if ( (index == -1) ||
                  !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()) )
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               // An index that isValidIndex rejects, such as a failed lookup, leaves the new
               // list's current index as it was.
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * -1 means no colour was given. The toolbar theme's text colour then becomes the accent, and
    * without a toolbar theme the previous accent stays. SRC_IN keeps each control icon's shape but
    * replaces its colour with the accent. The title and time text take the accent directly.
    * toolbarColor is derived from the accent by the themed accent lookup.
    */
   private void applyToolbarColor(int color)
   {
      // If no color was provided, use the toolbar theme's color
      if (color == -1)
      {
         int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            accentColor = color;
         }
      }
      else
      {
         accentColor = color;
      }

      toolbarColor = accentColor;
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
            accentColor);
      }

      // Apply the color to the music controls
      ImageView playView = (ImageView)findViewById(R.id.play);
      if (playView != null)
      {
         playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView)findViewById(R.id.pause);
      if (pauseView != null)
      {
         pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackView = (TextView)findViewById(R.id.track_title);
      if (trackView != null)
      {
         trackView.setTextColor(accentColor);
      }
      TextView textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(accentColor);
      }
      ImageView stopView = (ImageView)findViewById(R.id.stop);
      if (stopView != null)
      {
         stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Checks run in order: external storage mounted, playlist present, index valid, item not a live
    * stream, and, for ringtones, a device with phone service. The first failure shows a long toast
    * and stops. On success, the item, the playlist folder and the type are handed to
    * SetRingtoneService.
    */
   private void setAsSound(int index, int type)
   {
      // If the external storage is available
      if (isStorageMounted())
      {
         if (playlist != null)
         {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (item != null)
            {
               // A live stream can't become an Android sound
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                     getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               // A device without phone service can't use a ringtone
               if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
                  return;
               }
               // Start the set ringtone service.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
               intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
         getSoundTypeName(type)), Toast.LENGTH_LONG).show();
   }

   /**
    * The time view is looked up once and reused; a layout without it makes every time update a
    * no-op.
    */
   private void setTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   private void playTrack(int index)
   {
      // The playlist index is set first, then the adapter item at the same index is read. Without
      // that item or a service, only the index changes.
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = (adapter != null) ?
         (AudioItem)adapter.getItem(index) :
         null;

      if ( (audioItem != null) && (audioService != null) )
      {
         // Give the service our playlist
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);

         // Start the service playing the track
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", index);
         // startService is called before any binding, so the service stays started independently
         // of this activity's binding. If the activity is not bound yet, the same intent is used
         // to bind. Clearing trackTitleView makes the next updatePlaybackUi write the new title.
         startService(intent);

         trackTitleView = null;

         // If the service isn't bound to this activity
         if (!serviceBound)
         {
            bindingPending = true;
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlaybackUi();
      }
   }

   private void setTitleText(String message)
   {
      // statusText is updated even when the title view cannot be found, so the text is still saved
      // and restored across recreation.
      statusText = message;

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null)
      {
         trackTitleView.setText(message);
      }
   }

   /**
    * Only the three RingtoneManager types that setAsSound uses are accepted; anything else throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int type)
   {
      int resId;
      switch (type)
      {
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   private static String getEventName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   // Asks the playlist manager to expand the built-in playlist
   private void expandPlaylist()
   {
      // A playlist carrying only its name, source, modes and owner is published as the manager's
      // current playlist before the EXPAND request, which carries the four resource array ids and
      // the file name. The PLAYLIST_EXPANDED branch later reads the manager's current playlist
      // back. Shuffle is carried over, and repeat starts OFF.
      Intent intent = new Intent(
         "com.melvilia.dupahit.Radio82034.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Radio82034_PlaylistManager.class);

      Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
      playlistBuilder.name = "Radio82034/radio_playlist_28";
      playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
      playlistBuilder.shuffleMode = getShuffleMode();
      playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
      playlistBuilder.ownerClassName = getClass().getName();
      Radio82034_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID",
         R.array.Radio82034_track_files);
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Radio82034_track_titles);
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Radio82034_track_descriptions);
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Radio82034_track_types);
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME",
         "Radio82034_playlist.json");

      // Tell the service to save the expanded playlist.
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // Start the "refreshing" spinner.
      showRefreshAction();
   }

   /**
    * The adapter is created on first use and rebound afterwards, then the saved scroll position is
    * restored. Any auto-play recorded in onCreate runs here if the service connected before the
    * playlist was ready, using the same start rule as onServiceConnected: stopped, or paused on
    * another playlist. Without a service, nothing is consumed and onServiceConnected handles it
    * later.
    */
   private void refreshTrackList()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
            playlist, R.layout.audio_list_row_radio82034));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      restoreListPosition();

      // Start any playback requested before the playlist was loaded
      if ( (playlist != null) && (audioService != null) )
      {
         if (autoPlayIndex >= 0)
         {
            boolean bIsCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !bIsCurrentPlaylist))
            {
               playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
         }
         else
         {
            if (!autoStartPending)
            {
               return;
            }
            boolean bIsCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !bIsCurrentPlaylist))
            {
               playTrack(0);
            }
         }
         autoStartPending = false;
      }
   }

   private SharedPreferences getAudioPreferences()
   {
      // Private preferences opened by name, holding the shuffle and repeat modes. The list
      // position uses getPreferences instead, which is separate for each activity.
      return getSharedPreferences("com.melvilia.dupahit.AudioActivity",
         Context.MODE_PRIVATE);
   }

   /**
    * Precedence is the activity's playlist, then the service's mode, then SEQUENTIAL when neither
    * exists.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private void restoreListPosition()
   {
      // The saved listIndex defaults to 0 on first use, so a new list opens at its top.
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
         int savedIndex = preferences.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(savedIndex);
         }
      }
   }

   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; that is
         // stored as 0. The playlist's player state name and current index are stored alongside.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1)
         {
            index = 0;
         }

         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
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

   /**
    * True only when the service holds a playlist matching ours. The receivers, the controls and
    * the UI updates use it so that playback of another playlist does not show up here.
    */
   private boolean isPlaybackActive()
   {
      return (audioService != null) && (playlist != null) &&
         playlist.matches(audioService.getPlaylist());
   }

   /**
    * Before API 23 there is no runtime check, so writing settings is treated as allowed.
    */
   private boolean canWriteSettings()
   {
      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }

   private boolean hasPhoneService()
   {
      // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE blocks
      // ringtones.
      TelephonyManager manager = (TelephonyManager)getSystemService(
         Context.TELEPHONY_SERVICE);
      return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private static boolean isStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Expanding the action view shows the spinner. Before the options menu exists, refreshActive
    * remembers the request, and onCreateOptionsMenu calls this again once the refresh item is
    * found. refreshActive is also saved across recreation.
    */
   private void showRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         refreshActive = false;
      }
      // The menu isn't available yet, so start the spinner once it is.
      else
      {
         refreshActive = true;
      }
   }

   /**
    * Clears the deferred request too, so a menu created later does not start the spinner.
    */
   private void hideRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshActive = false;
   }

   /**
    * Blinking stops only when the time view is known; the view is forced visible because the blink
    * may have left it hidden.
    */
   private void stopBlinking()
   {
      if ( (blinker != null) && (currentTimeView != null) )
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void startBlinking()
   {
      if (blinker != null)
      {
         blinker.start();
      }
   }

   private void resetSeekBar()
   {
      // The seek bar is looked up lazily because onStop drops it.
      if (seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setTimeText("0:00");
   }

   // Updates the views that show the current playback state.
   private void updatePlaybackUi()
   {
      // Does nothing unless our playlist is the service's. The title is rewritten only when
      // trackTitleView has been cleared, as playTrack and onStop do. A playing service starts the
      // one-second progress chain, and the play and pause buttons follow isPlaying.
      if ( (audioService != null) && isPlaybackActive())
      {
         if (audioService.hasTrack())
         {
            if (trackTitleView == null)
            {
               setTitleText(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying() && (currentTimeView != null))
            {
               currentTimeView.postDelayed(progressUpdater, 1000);
            }
         }
         else
         {
            setTimeText("0:00");
         }
         updatePlayControls(audioService.isPlaying());
      }
   }

   /**
    * The current playlist is published to the manager before the SAVE request, and the request
    * names the same file that loadPlaylistIfStale and expandPlaylist use.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent(
         "com.melvilia.dupahit.Radio82034.PlaylistManager.action.SAVE", null, this,
         Radio82034_PlaylistManager.class);

      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME",
         "Radio82034_playlist.json");

      Radio82034_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   //**********************************************************************************************
   // Overridden methods
   //**********************************************************************************************

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position < 0)
      {
         return;
      }
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Each entry uses its group id as the action and its item id as the row position, which is how
    * onContextItemSelected recovers the index. Menu.FIRST is 1, so the groups are 1 ringtone, 2
    * notification, 3 alarm, 4 share and 6 track info. Track info is offered only for a real item;
    * the other entries depend on the enable flags.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int menuInfoPosition)
   {
      if ( (playlist != null) && playlist.isValidIndex(menuInfoPosition) )
      {
         AudioItem item = playlist.getItem(menuInfoPosition);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, menuInfoPosition, Menu.NONE,
               R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasPhoneService())
         {
            menu.add(Menu.FIRST, menuInfoPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled)
         {
            menu.add(Menu.FIRST + 1, menuInfoPosition, Menu.NONE,
               R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled)
         {
            menu.add(Menu.FIRST + 2, menuInfoPosition, Menu.NONE,
               R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            menu.add(Menu.FIRST + 3, menuInfoPosition, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio82034_activity_title);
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
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Only the settings screen result is handled here, and the result code is ignored because the
    * permission is checked directly. Once writing settings is allowed, the stored request is
    * retried through setSoundWithPermission, which may still ask for the storage permission.
    * Otherwise the request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
      {
         // If the user granted the permission to modify system settings
         if (canWriteSettings())
         {
            if ( (pendingRequestCode != -1) && (pendingRequestIndex != -1) )
            {
               setSoundWithPermission(pendingRequestCode, pendingRequestIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Play hands our playlist to the service and starts its current track, or track 0 when there is
    * no playlist. Previous and next go to the service only while it plays our playlist; otherwise
    * they only move our playlist's index and redraw the rows.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();

         if (id == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;

               Intent intent = new Intent(audioService.getPlayAction(), null, this,
                  audioService.getClass());
               intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX",
                  (playlist != null) ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass()));
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass()));
            }
         }
         else if (id == R.id.prev)
         {
            if (isPlaybackActive())
            {
               startService(new Intent(audioService.getPreviousAction(), null, this,
                  audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlaybackActive())
            {
               startService(new Intent(audioService.getNextAction(), null, this,
                  audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Only SEQUENTIAL counts as off; any other mode is switched back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. No playlist or a null mode
            // counts as OFF, so the first click selects ONE_TRACK.
            switch ( (playlist != null) && (playlist.repeatMode != null) ?
               playlist.repeatMode : Playlist.RepeatMode.OFF )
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
               default:
                  break;
            }
         }
      }
   }

   /**
    * The item id is the row position set by onCreateItemContextMenu; -1 goes to super. Track info
    * and each group handled below return true; unknown groups go to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int index = item.getItemId();
      if (index != -1)
      {
         int groupId = item.getGroupId();
         if (groupId != Menu.FIRST + 5)
         {
            switch (groupId)
            {
               // Set as ringtone
               case 1:
                  // Permission to write system settings is checked first. Only when it is granted
                  // does setSoundWithPermission go on to the storage permission; without it, the
                  // request is parked and the settings screen is opened.
                  if (ringtoneEnabled)
                  {
                     if (canWriteSettings())
                     {
                        setSoundWithPermission(1, index);
                        break;
                     }
                     requestWriteSettingsPermission(1, index);
                  }
                  break;

               // Set as notification sound
               case 2:
                  if (notificationEnabled)
                  {
                     if (canWriteSettings())
                     {
                        setSoundWithPermission(2, index);
                        break;
                     }
                     requestWriteSettingsPermission(2, index);
                  }
                  break;

               // Set as alarm sound
               case 3:
                  if (alarmEnabled)
                  {
                     if (canWriteSettings())
                     {
                        setSoundWithPermission(3, index);
                        break;
                     }
                     requestWriteSettingsPermission(3, index);
                  }
                  break;

               // Share track
               case 4:
                  if (shareEnabled)
                  {
                     Intent intent = null;
                     if (playlist != null)
                     {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                           // When the description comes out empty, the share text names the
                           // station chosen by themeId instead.
                           String text = describeItem(audioItem);
                           if (text.length() == 0)
                           {
                              text = getString(R.string.listening_to,
                                 StationNames.getName(this, themeId));
                           }
                           intent = new Intent(Intent.ACTION_SEND);
                           intent.setType("text/plain");
                           intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                        }
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }

                     if (intent != null)
                     {
                        startActivity(intent);
                     }
                  }
                  break;

               // Download and play from the cache
               case 11:
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(index);
                     if ( (audioItem != null) && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream() )
                     {
                        // RequestCodes.next gives the play and load PendingIntents request codes
                        // different from earlier ones. The system treats PendingIntents with equal
                        // intents and the same request code as one, so without distinct codes an
                        // earlier intent could be reused.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent names the track index, the playlist id, the manager
                        // prefix and an optional title, plus a pending intent that loads the
                        // playlist file. It is handed to the cache service as the action to run
                        // once the download autoplays.
                        Intent playIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY",
                           null, this, AudioService.class);
                        playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                           playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID",
                              currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX",
                           Radio82034_PlaylistManager.getActionPrefix());
                        if ( (title != null) && !title.isEmpty() )
                        {
                           playIntent.putExtra("com.melvilia.dupahit.extra.TITLE", title);
                        }

                        // Lets the service reload the playlist when needed
                        Intent loadIntent = Radio82034_PlaylistManager.createLoadIntent(this,
                           "Radio82034_playlist.json");
                        playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                           requestCode, playIntent, 0);

                        if (pendingPlayIntent != null)
                        {
                           // A bound cache service queues the download directly. Otherwise a
                           // DOWNLOAD intent with AUTOPLAY set to true and the same pending play
                           // intent starts the cache service.
                           if (cacheService != null)
                           {
                              cacheService.queueDownload(audioItem.uri, false, true,
                                 pendingPlayIntent);
                           }
                           else
                           {
                              Intent downloadIntent = new Intent(
                                 "com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null,
                                 getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI",
                                 audioItem.uri);
                              downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                              downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT",
                                 pendingPlayIntent);
                              startService(downloadIntent);
                           }
                           getEventName();
                           getActivityTitleForAnalytics();
                        }
                        else
                        {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                        }
                     }
                  }
                  break;

               // Download to the cache
               case 12:
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(index);
                     if ( (audioItem != null) && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream() )
                     {
                        // Without a bound cache service, the download goes through a DOWNLOAD
                        // intent with AUTOPLAY set to false; otherwise it starts directly.
                        if (cacheService == null)
                        {
                           Intent intent = new Intent(
                              "com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                           startService(intent);
                        }
                        else
                        {
                           cacheService.startDownload(audioItem.uri);
                        }
                     }
                  }
                  break;

               case 13:
                  if ( (playlist != null) && (cacheService != null) )
                  {
                     AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null)
                     {
                        cacheService.cancelDownload(audioItem.uri);
                     }
                  }
                  break;

               case 14:
               case 15:
                  playTrack(index);
                  getEventName();
                  getActivityTitleForAnalytics();
                  break;

               // Pause the selected track
               case 16:
                  // Pause and stop act only on the row that is the current track of the playlist
                  // the service is playing; other rows are ignored.
                  if ( (audioService != null) && (playlist != null) &&
                     playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index) )
                  {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                  }
                  break;

               // Stop the selected track
               case 17:
                  if ( (audioService != null) && (playlist != null) &&
                     playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index) )
                  {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                  }
                  break;

               case 18:
                  if ( (audioService != null) && (playlist != null) )
                  {
                     // On the playing row, playback stops and the saved progress resets to 0. On
                     // any other row only the progress is reset, which needs the cache service.
                     // The rows are redrawn only when something changed.
                     boolean changed = false;
                     if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                     {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                        {
                           cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                     }
                     else if (cacheService != null)
                     {
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        changed = true;
                     }
                     if (changed)
                     {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
                  break;

               // Delete from the cache
               case 19:
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null)
                     {
                        if (cacheService == null)
                        {
                           Intent intent = new Intent(
                              "com.melvilia.dupahit.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", audioItem.uri);
                           startService(intent);
                        }
                        else
                        {
                           cacheService.deleteCachedFile(audioItem.uri);
                        }
                     }
                  }
                  break;

               default:
                  return super.onContextItemSelected(item);
            }
         }
         // Track info
         else if (playlist != null)
         {
            // Track info only records the item and opens the progress dialog; the lookup itself
            // starts in onPrepareDialog, which runs as that dialog is shown.
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
               pendingItem = audioItem;
               showDialog(GETTING_TRACK_INFO_DIALOG);
            }
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * The music controls are inflated and wired before the list is set up. The playlist then comes
    * from one of three places: the manager's broadcast, when it is already busy with the playlist;
    * the saved file, when the resources describe an expandable playlist; or the resource arrays
    * directly.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcast = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio82034_activity_title);

      // Inflate the music controls
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
         // stub's.
         stub.setInflatedId(-1);
         if (stub.inflate() == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null)
      {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // The RecyclerView's own size does not depend on its rows, so adapter updates do not trigger
      // a relayout of it.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeId == -1)
      {
         themeId = StationNames.getDefaultIndex(this);
      }

      // Whether track info is shown or being retrieved
      boolean trackInfoPending;
      if (savedInstanceState != null)
      {
         // Track info counts as pending if it was showing or an item was still being looked up.
         // This decides the maximum age passed to loadPlaylistIfStale below.
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
         {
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
         if (statusText != null)
         {
            setTitleText(statusText);
         }

         refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         trackInfoPending = false;
      }

      // If the activity started from the notification bar, get the index to play
      Intent intent = getIntent();
      boolean fromNotification = false;
      if (intent != null)
      {
         autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // Track 0 auto-starts only on a fresh launch that did not come from the notification.
      // autoPlayIndex is independent of this. For example, a notification launch with
      // AutoPlayTrack 2 plays track 2 if the service is stopped, without the track 0 start.
      autoStartPending = savedInstanceState == null && !fromNotification;

      if (!Radio82034_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Expandability is decided from the track types and files arrays. refreshNeeded makes the
         // options menu keep the refresh item.
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio82034_track_types, R.array.Radio82034_track_files);

         if (playlistExpandable)
         {
            refreshNeeded = true;

            // Refresh right away if track info is shown or pending, else once a day
            loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         }
         else
         {
            // Build the playlist from the resources
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            playlistBuilder.name = "Radio82034/radio_playlist_28";
            Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this,
               R.array.Radio82034_track_files, R.array.Radio82034_track_titles,
               R.array.Radio82034_track_descriptions, R.array.Radio82034_track_types);
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
            trackBuilder.ownerClassName = getClass().getName();
            // The built playlist is shown right away, with no round trip through the manager.
            // Because playlistExpandable stays false, onStop does not save it.
            playlist = trackBuilder.build();
            refreshTrackList();
         }
      }
      // Else the playlist manager is still loading or expanding the playlist
      else
      {
         // A recreated activity already restored playlistExpandable and refreshNeeded from its
         // saved state, so they are computed only on a fresh start. The spinner shows if an
         // expansion is still running.
         if (savedInstanceState == null)
         {
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio82034_track_types, R.array.Radio82034_track_files);
         }

         if (Radio82034_PlaylistManager.isExpanding(this))
         {
            showRefreshAction();
         }
      }

      // The hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (disp != null)
      {
         rotation = disp.getRotation();
      }

      // -1 makes applyToolbarColor take the colour from the toolbar theme until
      // onToolbarSwatchReady supplies one.
      applyToolbarColor(-1);
   }

   /**
    * The dialog framework calls this once per id and reuses the result. The track info view is
    * kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children. Both
    * OK and cancel clear showingTrackInfo, so a recreated activity does not reopen the dialog.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            }).create();
            break;

         case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Cancel the track info retrieval when the dialog is cancelled
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // The listener acts only while a task runs; removeDialog then discards the
                  // dialog, so the next show builds a fresh one.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(GETTING_TRACK_INFO_DIALOG);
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
    * The share item is pinned to the toolbar when it is visible. The refresh item is kept only
    * when refreshNeeded is set, and a spinner requested before the menu existed is started now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareMenuVisible)
      {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // If the playlist can be refreshed
      if (refreshNeeded)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshActive)
         {
            showRefreshAction();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * The running info task is cancelled, and the pending item and the service reference are
    * dropped together with the activity.
    */
   @Override
   public void onDestroy()
   {
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * goto_current_track always just shows a toast. Refresh saves the scroll position first,
    * because refreshTrackList restores it when the expanded list arrives. The shuffle items return
    * false, so super also handles them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean bResult;

      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            bResult = true;
            break;

         case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            bResult = true;
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               bResult = true;
               break;
            }
            bResult = false;
            break;

         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               bResult = true;
               break;
            }
            bResult = false;
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               bResult = true;
               break;
            }
            bResult = false;
            break;

         case R.id.share:
         {
            // The service's now-playing text is preferred unless it is empty or the no-track
            // string, and a web item adds its address. Without a service track, our current item
            // is described instead. If nothing is left, the share text names the station for
            // themeId.
            String nowPlaying = "";
            if ( (audioService != null) && audioService.hasTrack() )
            {
               String serviceText = audioService.getNowPlayingText();
               if ( (serviceText != null) && (serviceText.length() > 0) &&
                  !serviceText.equals(getString(R.string.no_track)) )
               {
                  nowPlaying = getString(R.string.listening_to, serviceText);
               }

               // Add the link of a remote item
               AudioItem currentItem = audioService.getCurrentItem();
               if ( (currentItem != null) && currentItem.isWebLink() )
               {
                  if (nowPlaying.length() > 0)
                     nowPlaying += " ";
                  nowPlaying += currentItem.uri;
               }
            }
            else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
            {
               nowPlaying = describeItem(playlist.getCurrentItem());
            }

            String text = (nowPlaying.length() == 0)
               ? getString(R.string.listening_to, StationNames.getName(this, themeId))
               : nowPlaying;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            bResult = true;
            break;
         }

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            bResult = false;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            bResult = false;
            break;

         case R.id.stop:
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass()));
            }
            bResult = true;
            break;

         default:
            bResult = false;
            break;
      }

      return bResult || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // The list position is saved on every pause, so the list reopens at the same row.
      saveListPosition();

      retainingInstance = false;
   }

   /**
    * Called on every showDialog. For track info, each optional section shows its heading, divider
    * and text only when it has content. For the progress dialog, it starts the lookup for
    * pendingItem.
    */
   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog)
   {
      super.onPrepareDialog(dialogId, dialog);

      if (dialogId == TRACK_INFO_DIALOG)
      {
         if (showingTrackInfo && (trackInfoView != null))
         {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
            {
               titleView.setText( (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                  ? trackInfoTitle : getString(R.string.track_has_no_title) );
            }

            // Artist
            View labelView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
            {
               if (labelView != null)
                  labelView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (labelView != null)
                  labelView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            // Album
            labelView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
            {
               if (labelView != null)
                  labelView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (labelView != null)
                  labelView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            // Year
            labelView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
            {
               if (labelView != null)
                  labelView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (labelView != null)
                  labelView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            // Station metadata
            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
            {
               if (labelView != null)
                  labelView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (labelView != null)
                  labelView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            // Description
            labelView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
            {
               if (labelView != null)
                  labelView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  // Restore the saved scroll position
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                     R.id.scrollview);
                  if (scrollView != null)
                  {
                     // The scroll is posted so it runs after the dialog's layout pass, when the
                     // content is measured and the offset can be applied.
                     scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        }
                     );
                  }
               }
            }
            else
            {
               if (labelView != null)
                  labelView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
         }
      }
      // Start retrieving the track info for the pending item
      else if (dialogId == GETTING_TRACK_INFO_DIALOG)
      {
         final AudioItem item = pendingItem;
         if (item != null)
         {
            // Live streams get the station metadata
            if (item.type.isLiveStream())
            {
               // A live stream whose address equals lastBadHtml skips the metadata request, and
               // the info dialog opens with empty station info.
               if (isNewHtml(item.uri))
               {
                  pendingItem = item;
                  StreamMetadataTask streamTask = new StreamMetadataTask(new Radio82034$15(this, item));
                  infoTask = streamTask;
                  streamTask.execute(new String[] {item.uri});
                  return;
               }
               showTrackInfoDialog(item, StationInfo.empty());
               return;
            }

            // Other tracks get their tags
            pendingItem = item;
            TrackInfoListener listener = new Radio82034$16(this, item);
            if (item.isAsset())
            {
               AssetInfoTask assetTask = new AssetInfoTask(listener);
               infoTask = assetTask;
               try
               {
                  String fileName = item.uri;
                  // Asset tracks are opened relative to the playlist folder: folder music with
                  // file a.mp3 gives music/a.mp3, and no folder or an empty one uses the file name
                  // alone. If opening fails, the task and pending item are cleared and a runnable
                  // built with this activity and the item is posted.
                  String folder = playlist != null ? playlist.folder : null;
                  String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                  return;
               }
               catch (IOException e)
               {
                  e.printStackTrace();
                  infoTask = null;
                  pendingItem = null;
                  if (handler != null)
                  {
                     handler.post(new Radio82034$17(this, item));
                  }
                  return;
               }
            }
            // Other tracks that are neither assets nor live streams are read from their address by
            // StreamInfoTask.
            StreamInfoTask remoteTask = new StreamInfoTask(listener);
            infoTask = remoteTask;
            remoteTask.execute(new String[] {item.uri});
            return;
         }
         // No pending item, so the progress dialog is dismissed with a toast; this is posted
         // because it runs while that dialog is being prepared.
         if (handler != null)
         {
            handler.post(new Radio82034$18(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1, 2 and 3 are the sound types set by setSoundWithPermission. A grant sets the
    * sound for the stored index; a denial or an empty result just drops the request. The pending
    * fields are cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                          int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            if ( (grantResults.length > 0) &&
               (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
            {
               setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if ( (grantResults.length > 0) &&
               (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
            {
               setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if ( (grantResults.length > 0) &&
               (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
            {
               setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Clear the pending request
      pendingRequestCode = -1;
      pendingRequestIndex = -1;
   }

   /**
    * Only expandable playlists are refreshed on return. A manager status of EXPANDED starts a new
    * expansion, and SAVED starts a reload when the file is older than the same one-day limit
    * onCreate uses.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Radio82034_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
         {
            loadPlaylistIfStale(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedState)
   {
      super.onRestoreInstanceState(savedState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks a configuration change in progress; onPause clears the flag again.
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The keys match the ones read in onCreate. The dialog scroll offset is captured only while the
    * info dialog is shown; otherwise no offset is written, and onCreate falls back to 0.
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

      // Remember the scroll position of the track info dialog
      if (showingTrackInfo && (trackInfoView != null))
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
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

      outState.putBoolean("StartProgressWhenActionReady", refreshActive);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   /**
    * The service is bound with the START action only when it is neither bound nor already binding.
    * Each receiver is created and registered here because onStop unregisters and clears it.
    * updatePlaybackUi at the end refreshes the controls for a service bound earlier; a new binding
    * refreshes them in onServiceConnected.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the audio service
      if (!serviceBound && !bindingPending)
      {
         bindingPending = true;
         Intent intent = new Intent("com.melvilia.dupahit.audio.action.START", null, this,
            AudioService.class);
         intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
         bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioReceiver == null)
      {
         IntentFilter audioIntentFilter = new IntentFilter(
            "com.melvilia.dupahit.broadcast.STATE_CHANGED");
         audioIntentFilter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioIntentFilter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
         audioIntentFilter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
         audioIntentFilter.addAction("com.melvilia.dupahit.broadcast.ERROR");
         audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            localBroadcast.registerReceiver(audioReceiver, audioIntentFilter);
         }
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter ringtoneIntentFilter = new IntentFilter(
            "com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
         ringtoneIntentFilter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
         ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            localBroadcast.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
         }
      }

      if (playlistReceiver == null)
      {
         IntentFilter playlistIntentFilter = new IntentFilter(
            "com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistIntentFilter.addAction(
            "com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistIntentFilter.addAction(
            "com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistIntentFilter.addAction(
            "com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistIntentFilter.addAction(
            "com.melvilia.dupahit.Radio82034.PlaylistManager.broadcast.ERROR");
         playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            localBroadcast.registerReceiver(playlistReceiver, playlistIntentFilter);
         }
      }

      updatePlaybackUi();
   }

   /**
    * Teardown mirrors onStart. The cache sync is cancelled, the audio service is unbound and both
    * binding flags are reset, and the three receivers are unregistered and cleared so onStart
    * registers them afresh. Finally, the cached views are dropped and the spinner is hidden.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      // Save the playlist unless the playlist manager is busy with it
      if (playlistExpandable && !Radio82034_PlaylistManager.isSavingOrExpanding(this))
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
         unbindService(playlistConnection);
         serviceBound = false;
         bindingPending = false;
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

      // Discard the cached views.
      trackTitleView = null;
      seekBar = null;

      hideRefreshAction();
   }

   /**
    * A swatch colour of -1 leaves the controls background unchanged. controlColor is passed on as
    * given, and -1 there makes applyToolbarColor fall back to the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int controlColor)
   {
      if (color != -1)
      {
         swatchColor = color;

         LinearLayout musicView =
            (LinearLayout)findViewById(R.id.music_controls);
         if (musicView != null)
         {
            musicView.setBackgroundColor(swatchColor);
         }
      }

      applyToolbarColor(controlColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Sets audio_main as this activity's content layout.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }
}
