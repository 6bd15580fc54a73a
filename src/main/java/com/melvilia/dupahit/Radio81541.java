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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio81541 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean initialized = true;

   /**
    * Ids given to showDialog; onCreateDialog builds the matching dialog once and onPrepareDialog
    * refills it or starts its work each time it is shown.
    */
   private final static int DIALOG_TRACK_INFO = 2;
   private final static int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Request code for the system write-settings screen, so onActivityResult can tell that return
    * apart and resume or drop the parked ringtone request.
    */
   private final static int REQUEST_WRITE_SETTINGS = 50;

   /**
    * Static, so one helper is shared by every instance of this activity; here it is only used to
    * answer isParentReachable.
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

   private AudioService audioService;
   private AudioCacheService audioCacheService;
   /**
    * serviceBinding marks a bind that is in flight, so onStart does not call bindService again
    * before onServiceConnected sets serviceBound; onStop resets both so the next start binds
    * afresh.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   /**
    * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; the value is then used
    * as the index for the station-name fallback in share texts.
    */
   int accentTheme = -1;
   private int toolbarSwatchColor;
   private LocalBroadcastManager broadcastManager;

   /**
    * Both -1 means no ringtone request is pending. requestSetSound and
    * requestWriteSettingsPermission set the pair together, and every end of the request (done,
    * denied, cancelled) resets both to -1.
    */
   private int pendingRingtoneType = -1;
   private int pendingRingtoneIndex = -1;

   private PlayerType playerMode = PlayerType.STREAM;

   private Toast toast = null;
   /**
    * Starting tint for the controls; applyToolbarColor replaces it with the given or themed color
    * before it tints anything.
    */
   private int primaryColor = 0xdfffffff;
   private int secondaryColor = 0xdfffffff;

   /**
    * Last text passed to setTrackTitleText. It is saved and restored across recreation, and
    * compared with the no_track string to decide whether a stop should blank the title.
    */
   private String statusText;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * Fixed switches for the long-press options; onCreateItemContextMenu adds an entry only when
    * its switch is on, and onContextItemSelected checks the same switch again before acting.
    */
   private boolean showRingtoneOption = false;
   private boolean showNotificationOption = false;
   private boolean showAlarmOption = false;
   private boolean showShareOption = true;
   private boolean showShareAction = true;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private Playlist playlist;
   /**
    * True when the track resources must be expanded by the playlist manager. It decides in
    * onCreate between loading through the manager and building the list directly, and gates the
    * save in onStop and the reload in onRestart.
    */
   private boolean playlistExpandable;

   /**
    * autoPlayTrack comes from the AutoPlayTrack extra and names a track to start once both
    * playlist and service exist; autoPlayPending asks for track 0 instead. Whichever of
    * onServiceConnected and refreshTrackList first runs with both ready consumes and clears them.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;

   /**
    * Set in onRetainCustomNonConfigurationInstance just before a configuration change and reset in
    * onPause.
    */
   private boolean retainingConfig;

   private int rotation = -1;

   /**
    * The refresh menu item, or null when the menu is not built yet or has no refresh entry; while
    * it is null showRefreshAction only records startProgressWhenReady.
    */
   private MenuItem refreshItem;

   /**
    * startProgressWhenReady defers the refresh spinner until onCreateOptionsMenu finds the item;
    * needRefreshAction keeps the refresh item in the menu at all. Both are saved across
    * recreation.
    */
   private boolean startProgressWhenReady;
   private boolean needRefreshAction;

   /**
    * Contents of the track info dialog, held as fields so onPrepareDialog can refill a recreated
    * view and onSaveInstanceState can carry them over.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   private View trackInfoView;

   /**
    * Track whose info is being fetched. It is non-null from the long-press until
    * showTrackInfoDialog or a cancel clears it, and is saved under GettingTrackInfo so a recreated
    * activity knows a fetch was under way.
    */
   AudioItem pendingTrack;
   TrackInfoTask trackInfoTask;
   /**
    * Compared with a track uri by isNewBadHtml to decide whether a live stream's metadata is
    * fetched again; saved and restored with the instance state.
    */
   volatile String lastBadHtml;

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Cached views; a null field means the view is looked up by id on next use. onStop clears
    * titleView and seekBar so they are found again in the next layout.
    */
   private TextView titleView;
   private TextView currentTimeView;
   private SeekBar seekBar;

   /**
    * Created when the activity is constructed, so runnables posted to it run on the UI thread.
    */
   private final Handler handler = new Handler();

   // Toggles the visibility of the current time each time the blink timer fires.
   private boolean titleVisible = false;
   /**
    * Started when playback pauses, so the time view blinks. Every stop (Preparing, Stopped,
    * Playing) is followed by forcing the view visible, so the blink can never leave the time
    * hidden.
    */
   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
            titleVisible = !titleVisible;
         }
      }
   });

   /**
    * Connection for the player service; onStart and playTrackAt bind with it and onStop unbinds
    * it.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder carries a reference to the service; later steps test audioService for null
         // before use.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;

         // Runs first so the controls reflect the service's current state before any auto-play
         // below changes it.
         updatePlaybackUi();

         // A service already paused on this playlist resumes the blinking time display, since no
         // Paused broadcast arrives for a state entered before binding.
         if (audioService != null && isPlaylistPlaying()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
               if (titleBlinker != null) {
                  titleBlinker.start();
               }
            }
         }

         // Both a playlist and a service are needed to reconcile the two lists and to consume any
         // pending auto-play.
         if (playlist != null && audioService != null) {
            // Retrieve the current playlist from the service, if any.
            // Use it if it is the same as the current playlist.

            Playlist svcPlaylist = audioService.getPlaylist();
            // A service with no tracks is given this playlist but not started.
            // setAutoStart(false) keeps it idle.
            if (svcPlaylist == null || svcPlaylist.size() == 0) {
               // A service with no tracks is given this playlist but told not to start, so binding
               // alone never starts playback.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoStart(false);
            }
            else if (playlist.matches(svcPlaylist)) {
               // When the service holds an equivalent list, its instance is adopted so the
               // activity and service share one current index and playback state, and the adapter
               // is pointed at that same instance.
               playlist = svcPlaylist;

               audioService.playerType = 3;

               audioService.setAutoStart(false);

               // Make sure list adapter is the same
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(svcPlaylist);
               }
            }

            // Auto-play never interrupts this playlist: it starts only when the service is
            // stopped, or paused on some other list. Example: service paused on this same list
            // gives false, so the user's paused track is left as it was.
            boolean startPlayback = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
            // A specific track requested by intent takes precedence over the generic auto-play of
            // track 0; either way the request is cleared even when playback was not started, so it
            // runs at most once.
            if (autoPlayTrack >= 0) {
               if (startPlayback) playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               if (startPlayback) playTrackAt(0);
               autoPlayPending = false;
            }
         }

      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is reset; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private boolean cacheServiceBound;
   private CacheBinding pendingDialog;

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // Same binder shape as the player service; the cache service reference is read from it
         // and marked bound.
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheServiceBound = true;

         // The cache file is selected before the Radio81541 cache file is passed to
         // mergeAndDeleteCache.
         audioCacheService.switchToFile("audio_cache.dat");
         audioCacheService.mergeAndDeleteCache("Radio81541_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         // Drops the pending dialog binding, since it cannot complete without the cache service.
         pendingDialog = null;
      }
   };

   /**
    * Polls the service position and reposts itself every 1000 ms only while the service reports
    * playing, so a pause or stop ends the loop after one more tick. A position of -1 is shown as
    * 0:00.
    */
   private Runnable progressRunnable = new Runnable() {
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
                  // Reposting on the view ties the next tick to that view's message queue; without
                  // a seek bar the time view carries the loop instead.
                  seekBar.postDelayed(progressRunnable, 1000);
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
                  currentTimeView.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   @Override
   public String[] getParentClassNamesArray() {
      // Parent class names come from the activity_000_classes string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Example: title "T", album "L" and year "Y" give "T (L, Y)". A title alone gives "T". Without
    * a title, the URI is used. The result is then wrapped in the listening_to string, with " " and
    * the URI appended when isWebLink is set.
    */
   private String getNowPlayingText(AudioItem item) {
      // Starts empty so a null item, or an item with neither title nor uri, still reaches the
      // listening_to wrapper below.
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

            // Example: artist "A", no album, year "Y" gives "T (A, Y)"; album only gives "T (L)".
            // Each present part after the first is joined with ", ".
            if (hasArtist || hasAlbum || hasYear) {

               // Title (Artist|Album|Year...)

               text = title + " (";

               if (hasArtist) {
                  text = text + artist;

                  if (hasAlbum) {
                     text = text + ", " + album;
                     if (hasYear) {
                        text = text + ", " + year;
                     }
                  }
                  else if (hasYear) {
                     text = text + ", " + year;
                  }
               }
               else if (hasAlbum) {
                  text = text + album;

                  if (hasYear) {
                     text = text + ", " + year;
                  }
               }
               else if (hasYear) {
                  text = text + year;
               }

               text = text + ")";
            }
            else {
               text = title;
            }

            // For web links the uri is appended after the title text, separated by a space only
            // when text is non-empty.
            if (item.isWebLink()) {
               if (text.length() > 0) {
                  text += " ";
               }

               text += item.uri;
            }
         }
         else {
            // Without a title the uri stands in; the artist, album and year are ignored in this
            // case.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      // The wrapper is applied in every case, including a null item, where it receives an empty
      // string.
      text = getString(R.string.listening_to, text);

      return text;
   }

   /**
    * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
    * service holds this activity's playlist, so playback of another list never changes these
    * controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!isPlaylistPlaying()) {
            return;
         }

         if ("com.melvilia.dupahit.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // A missing position extra reads as 0, shown as the start of the track.
               int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
               int position = intent.getIntExtra("com.melvilia.dupahit.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.melvilia.dupahit.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.melvilia.dupahit.extra.STATE");
            intent.getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0);

            // The extra must hold the exact name of a PlaybackState constant; Enum.valueOf throws
            // on a null or unknown name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
               // Preparing is treated as playing for the buttons, so Pause shows while the track
               // loads, and the seek bar and time restart at zero.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitleText(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (titleBlinker != null && currentTimeView != null) {
                     titleBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  // seekBar may have been cleared by onStop, so it is looked up again before being
                  // reset.
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (titleBlinker != null && currentTimeView != null) {
                     titleBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // The title is blanked only when it shows something other than no_track, which
                  // leaves the no-track message in place after a stop.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitleText("");
                  }
                  break;
               case Playing:
                  // updatePlaybackUi also restarts the position poll when the service is playing.
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  if (titleBlinker != null && currentTimeView != null) {
                     titleBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Paused:
                  // Pause shows Play and starts the blinker, which toggles the time view on each
                  // tick until another state stops it.
                  updatePlayPauseButtons(false);
                  if (titleBlinker != null) {
                     titleBlinker.start();
                  }
                  break;
               default:
                  break;
            }
            // get the adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               // tell the adapter to redraw all the items
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.melvilia.dupahit.extra.NOW_PLAYING_TEXT");
            // A missing extra is treated as empty, and empty text becomes the no_track message.
            if (text == null) {
               text = "";
            }
            if (text.length() == 0) {
               text = getString(R.string.no_track);
            }
            else if (audioService != null) {
               // Non-empty text is blanked when the service is stopped and the title is not
               // already no_track, so a stopped service shows a blank title rather than its last
               // track.
               AudioService.PlaybackState state = audioService.getState();
               if (state == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     text = "";
                  }
               }
            }

            setTrackTitleText(text);
         }
         else if ("com.melvilia.dupahit.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.melvilia.dupahit.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
            // Errors replace the track title; a broadcast without a message changes nothing.
            if (errorMessage != null) {
               setTrackTitleText(errorMessage);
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
         }
         else if ("com.melvilia.dupahit.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Receives the playlist manager's results; registered and unregistered alongside the other
    * receivers in onStart and onStop.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.melvilia.dupahit.Radio81541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // True when the service exists and holds either no playlist or one matching the
            // current list. It is computed before playlist is replaced, so it compares against the
            // old list; a service playing another activity's list gives false and is left alone.
            boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

            // Repeat is reset to OFF while shuffle is read from the old playlist before it is
            // replaced, so a reload keeps the user's shuffle choice.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // The manager keeps the playlist in its shared slot. A null result means nothing was
            // there, and the current playlist stays.
            Playlist newPlaylist = Radio81541_PlaylistManager.getCurrentPlaylist();
            // A null slot means the manager produced nothing, and the current list stays.
            if (newPlaylist != null) {
               playlist = newPlaylist;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Hands the new list to the service, carrying over index and state, before the
               // adapter is refreshed, so refreshTrackList's auto-play check sees the updated
               // service list.
               syncServicePlaylist(playlist);
               refreshTrackList();

               // savePlaylistToFile re-sets the pending playlist
               savePlaylistToFile();

               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updatePlaybackUi();

               // A service already paused on this list resumes the blinking time display after the
               // reload.
               if (audioService != null && isPlaylistPlaying()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (titleBlinker != null) {
                        titleBlinker.start();
                     }
                  }
               }
            }

         }
         else if ("com.melvilia.dupahit.Radio81541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing saved could be loaded, so the list is rebuilt from the resource arrays by
            // expansion.
            expandPlaylist();
         }
         else if ("com.melvilia.dupahit.Radio81541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // Expansion was asked to save afterwards, so unlike the loaded case no save is started
            // here.
            Playlist newPlaylist = Radio81541_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshTrackList();

               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // The refresh spinner ends whether or not a playlist arrived.
            hideRefreshAction();
         }
         else if ("com.melvilia.dupahit.Radio81541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.melvilia.dupahit.Radio81541.PlaylistManager.broadcast.ERROR".equals(action)) {
            // This local shadows the statusText field, so an error status never changes the track
            // title.
            String statusText = intent.getStringExtra("com.melvilia.dupahit.PlaylistManager.extra.STATUS");
            if (statusText != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status) {
                  // Only an expansion error needs handling here: it ends the refresh spinner that
                  // expandPlaylist started.
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Hands the new playlist to the audio service, carrying the service's current track
    * position and playback state over when the service plays the same playlist.
    *
    * @param newPlaylist the playlist that was loaded or expanded.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Without a service there is nothing to sync; without a new list nothing is handed over.
      if (audioService != null && newPlaylist != null) {
         Playlist current = audioService.getPlaylist();
         // With no list in the service, the new list is handed over as is, without index or state
         // carried over.
         if (current != null) {
            Playlist.prepare();
            // Compares the service list with the playlist field, which both callers have already
            // set to newPlaylist. Identical lists skip the index search; otherwise the search runs
            // only when the lists match, and a service list that matches neither is returned
            // untouched.
            if (!current.isEqualTo(playlist)) {
               if (!current.matches(newPlaylist)) {
                  return;
               }
               int newIndex = current.getCurrentIndex();
               // Keeps the service's index only when the new list has the same item there;
               // otherwise searches by object, then by uri. Example: the playing uri moved from
               // index 2 to 5; index 2 fails areSame, indexOf may miss a new object, indexOfUri
               // finds 5.
               if (newIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                  // Find the current track in the playlist by object, then fall back to a filename search.
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     newIndex = newPlaylist.indexOf(currentItem);
                     if (newIndex == -1) {
                        newIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     newIndex = -1;
                  }
               }

               // An index of -1 or out of range leaves the new list's own current index.
               if (newPlaylist.isValidIndex(newIndex)) {
                  newPlaylist.setCurrentIndex(newIndex);
               }
            }
            // The playback state travels with the list so rows and controls show the service's
            // state.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         // Play re-sends this playlist to the service and starts it at the list's current index,
         // or at 0 without a list. Starting, not just binding, keeps the service alive after
         // onStop unbinds.
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", currentTrack);
               intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
               startService(intent);

               getAnalyticsEventName();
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
            // When the service holds this list the service moves tracks itself; otherwise only the
            // local current index moves and the rows redraw, with nothing played.
            if (isPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
               return;
            }
            if (playlist != null) {
               playlist.previous();
               // get the adapter
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  // tell the adapter to redraw all the items
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
               return;
            }
            if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               // get the adapter
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  // tell the adapter to redraw all the items
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // Tapping the shuffle indicator flips between the two modes and shows the matching
            // status text.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // Tapping cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. Without a playlist
            // the mode reads as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The result code is not used; write access is checked directly. If granted, the parked
      // request resumes through requestSetSound; if not, it is dropped.
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
               requestSetSound(pendingRingtoneType, pendingRingtoneIndex);
            }
         }
         else {
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Caches the swatch color as the background of the player controls and applies
    * the specified color to the controls.
    *
    * @param swatch        the swatch color, or -1 if there is none.
    * @param toolbarColor  the color to apply to the player controls.
    */
   @Override
   protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
      if (swatch != -1) {
         toolbarSwatchColor = swatch;
         LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
         if (container != null) {
            container.setBackgroundColor(toolbarSwatchColor);
         }
      }

      applyToolbarColor(toolbarColor);
   }

   /**
    * Called when an item is clicked.
    *
    * @param position  the position of the item.
    */
   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as a row no longer bound to an item, are ignored.
      if (position < 0) {
         return;
      }

      playTrackAt(position);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * @return {@code false}; this activity does not handle the window color itself.
    */
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onDestroy() {
      // Cancels the fetch so it does not report into a destroyed activity, and clears the pending
      // track.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrack = null;

      // Drops the service reference; onServiceDisconnected does not clear it.
      audioService = null;

      super.onDestroy();
   }

   /**
    * Indicates whether the current activity is a detail activity.
    *
    * @return {@code false}; this activity is not a detail activity.
    */
   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      Intent intent = null;

      // The group id picks the action and the item id carries the track index, as set by
      // menu.add(group, position, ...) in onCreateItemContextMenu.
      int itemId = item.getItemId();
      // Items added with no id are left to the base class.
      if (itemId == -1) {
         return super.onContextItemSelected(item);
      }

      int group = item.getGroupId();
      switch (group) {
         // Groups 1, 2 and 3 are ringtone, notification and alarm. With write-settings access the
         // sound is set at once; without it the request is parked and the user is asked to grant
         // access first.
         case 1:
            if (showRingtoneOption) {
               if (canWriteSettings()) {
                  requestSetSound(1, itemId);
                  break;
               }
               else {
                  requestWriteSettingsPermission(1, itemId);
               }
            }
            break;
         case 2:
            if (showNotificationOption) {
               if (canWriteSettings()) {
                  requestSetSound(2, itemId);
                  break;
               }
               else {
                  requestWriteSettingsPermission(2, itemId);
               }
            }
            break;
         case 3:
            if (showAlarmOption) {
               if (canWriteSettings()) {
                  requestSetSound(3, itemId);
                  break;
               }
               else {
                  requestWriteSettingsPermission(3, itemId);
               }
            }
            break;
         case 4:
            // Shares the long-pressed track's text; an empty text falls back to the station name
            // for accentTheme.
            if (showShareOption) {
               if (playlist != null) {
                  AudioItem track = playlist.getItem(itemId);
                  if (track != null) {
                     String text = getNowPlayingText(track);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, StationNames.getName(this, accentTheme));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         // Stores the track and shows the progress dialog; onPrepareDialog then starts the actual
         // fetch for pendingTrack.
         case 6:
            if (playlist != null) {
               AudioItem track = playlist.getItem(itemId);
               if (track != null) {
                  pendingTrack = track;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;
         // Download then play: builds a play intent for this track index and playlist, plus a
         // PendingIntent that reloads the saved playlist, and hands them to the cache service,
         // directly when bound or through a DOWNLOAD intent. Live streams and tracks that are not
         // downloadable are skipped.
         case 11:
            if (playlist != null) {
               AudioItem track = playlist.getItem(itemId);
               if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                  // Each PendingIntent takes a fresh request code, so it is not treated as equal
                  // to an earlier one that differs only in extras.
                  int pendingId = RequestCodes.next();

                  Playlist currentPlaylist = this.playlist;
                  String title = track.title;

                  Intent playIntent = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", Radio81541_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.melvilia.dupahit.extra.TITLE", title);
                  }
                  Intent loadIntent = Radio81541_PlaylistManager.createLoadIntent(this, "Radio81541_playlist.json");
                  PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                  playIntent.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                  PendingIntent playPendingIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
                  if (playPendingIntent != null) {
                     if (audioCacheService != null) {
                        audioCacheService.queueDownload(track.uri, false, true, playPendingIntent);
                     }
                     else {
                        Intent svcIntent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        svcIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", track.uri);
                        svcIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", true);
                        svcIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(svcIntent);
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Download without autoplay, directly when the cache service is bound, otherwise by
         // starting it with a DOWNLOAD intent.
         case 12:
            if (playlist != null) {
               AudioItem track = playlist.getItem(itemId);
               if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                  if (audioCacheService == null) {
                     intent = new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", track.uri);
                     intent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                     startService(intent);
                  }
                  else {
                     audioCacheService.startDownload(track.uri);
                  }
               }
            }
            break;
         case 13:
            // Cancel needs the bound cache service; without it the item is silently left alone.
            if (playlist != null && audioCacheService != null) {
               AudioItem track = playlist.getItem(itemId);
               if (track != null) {
                  audioCacheService.cancelDownload(track.uri);
               }
            }
            break;
         case 14:
         case 15:
            // Both groups play the track at once and return early, skipping the shared return
            // below.
            playTrackAt(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
         case 16:
            // Pause acts only when this list is the service's and the item is its current track,
            // so pausing a different row does nothing.
            if (audioService != null && playlist != null) {
               boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
               boolean isTrackAvailable = isPlaylistPlaying && playlist.isCurrentIndex(itemId);
               if (isTrackAvailable) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         case 17:
            if (audioService != null && playlist != null) {
               boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
               boolean isTrackAvailable = isPlaylistPlaying && playlist.isCurrentIndex(itemId);
               if (isTrackAvailable) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         case 18:
            // Reset stops the service when the item is its current track and sets the cached
            // progress to 0; otherwise only the progress is reset. Rows redraw only if something
            // changed.
            if (audioService != null && playlist != null) {
               boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
               boolean isTrackAvailable = isPlaylistPlaying && playlist.isCurrentIndex(itemId);
               boolean shouldRefresh = false;
               if (isTrackAvailable) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  audioService.stopPlayback();
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                  }
                  shouldRefresh = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                  shouldRefresh = true;
               }
               if (shouldRefresh) {
                  // get the adapter
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     // tell the adapter to redraw all the items
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if (playlist != null) {
               AudioItem track = playlist.getItem(itemId);
               if (track != null) {
                  // Delete goes straight to the bound cache service, or through a DELETE intent
                  // that starts it.
                  if (audioCacheService == null) {
                     intent = new Intent("com.melvilia.dupahit.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", track.uri);
                     startService(intent);
                  }
                  else {
                     audioCacheService.deleteCachedFile(track.uri);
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
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);

      // The share item is shown as a toolbar action with its icon; with sharing off it is removed
      // from the menu.
      if (showShareAction) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when needRefreshAction is set. If expansion began before the
      // menu existed, startProgressWhenReady is set and the spinner starts now.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshAction();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   /**
    * Loads the content ad when delayed ads may be loaded.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      // After the base class's delayed load, the banner is loaded into the content ad layout.
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
         case R.id.refresh:
            // The position is saved first so restoreListPosition returns to it once the expanded
            // list arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         // Shuffle items leave handled false, so the base class also receives them.
         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists to hold the mode.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         case R.id.share:
            // Prefers the service's now-playing text, skipping it if it equals no_track, and
            // appends the uri for web links; this uses whatever the service holds. Otherwise the
            // playlist's current item is formatted, and last comes the station name.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
               String currentTitle = audioService.getNowPlayingText();
               if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, currentTitle);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isWebLink()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               text = getNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
               text = getString(R.string.listening_to, StationNames.getName(this, accentTheme));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            handled = true;
            break;
         default:
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean result = super.onPrepareOptionsMenu(menu);
      return result;
   }

   @Override
   public void onPause() {
      super.onPause();

      // Saves the scroll position, current index and player state on every pause, so a later
      // onCreate can restore them.
      saveListPosition();

      retainingConfig = false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // Request codes 1 to 3 are ringtone types, because requestSetSound passes the type as the
      // request code; a grant completes the parked request with the matching RingtoneManager type.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOfType(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOfType(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOfType(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The parked request is cleared after every result, granted or denied.
      pendingRingtoneType = -1;
      pendingRingtoneIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only expandable playlists refresh here: ads refresh, then the list is re-expanded if the
      // manager's last status is EXPANDED or reloaded when SAVED, accepting a copy up to 86400000
      // ms (24 hours) old.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Radio81541_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylistWithMaxAge(86400000L);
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
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // A fetch in progress is saved so the recreated activity still knows which track's info was
      // wanted.
      if (pendingTrack != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrack);
      }

      // Save the last bad HTML from parsing track information.
      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live dialog only while it shows; otherwise the key is
      // not written and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

      // Spinner, refresh item and expandability state are saved so the menu and manager
      // interaction resume after recreation.
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   public void onStart() {
      super.onStart();

      // The player type setting is reread on each start.
      playerMode = PodcastPreferences.getPlayerType(this);

      // Binds only once per start cycle; the service is created if needed and receives the START
      // action with player type 3.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.melvilia.dupahit.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver field doubles as a registered flag, cleared in onStop, so a second onStart
      // cannot register the same receiver twice.
      if (audioServiceReceiver == null) {
         IntentFilter serviceFilter = new IntentFilter("com.melvilia.dupahit.broadcast.STATE_CHANGED");
         serviceFilter.addAction("com.melvilia.dupahit.broadcast.NOW_PLAYING_TEXT_CHANGED");
         serviceFilter.addAction("com.melvilia.dupahit.broadcast.POSITION_CHANGED");
         serviceFilter.addAction("com.melvilia.dupahit.broadcast.TRACK_CHANGED");
         serviceFilter.addAction("com.melvilia.dupahit.broadcast.ERROR");
         serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.melvilia.dupahit.Radio81541.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.melvilia.dupahit.Radio81541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.melvilia.dupahit.Radio81541.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.melvilia.dupahit.Radio81541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.melvilia.dupahit.Radio81541.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
         }
      }

      // Before the first connection audioService is null and this does nothing; after a restart it
      // uses the reference kept from the earlier binding.
      updatePlaybackUi();
   }

   @Override
   public void onStop() {
      super.onStop();

      // Save the playlist unless the saved copy is still fresh.
      if (playlistExpandable) {
         if (!Radio81541_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
         }
      }

      // Stops any cache reconciliation; the task checks isCancelled between tracks and skips its
      // redraw once cancelled.
      if (syncTask != null) {
         syncTask.cancel(true);
         syncTask = null;
      }

      // Unbinding leaves a started service running; both flags reset so the next onStart binds
      // again.
      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }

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

      // Cleared so the next layout pass looks the views up again; titleView being null also makes
      // updatePlaybackUi refresh the title.
      titleView = null;
      seekBar = null;

      // The receiver that would end the spinner is gone, so it is stopped here.
      hideRefreshAction();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Gets whether the activity shows the toolbar.
    *
    * @return {@code true}; this activity uses the toolbar.
    */
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Determines whether the parent activity can be navigated to.
    *
    * @return {@code true} if the parent is reachable; {@code false} otherwise.
    */
   @Override
   protected boolean isParentReachable() {
      // Reachability is delegated to the shared helper with the material style name.
      return activityHelper.isReachable(this, "material");
   }

   /**
    * Gets a value that indicates whether the app may change system settings.
    *
    * @return {@code true} if system settings can be written;
    * {@code false} if the user must grant that first.
    */
   private boolean canWriteSettings() {
      boolean result = true;

      // Before API 23 there is no per-app write-settings grant, so access is assumed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }

      return result;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Must be set before onStart, which registers all receivers on it.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio81541_activity_title);

      // The music_controls stub is inflated with radio_controls; if inflation yields no view the
      // stub is hidden.
      ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.radio_controls);
         // With -1 (View.NO_ID) the inflated root keeps the id from its own layout instead of
         // taking a new one.
         viewStub.setInflatedId(-1);
         View mediaControls = viewStub.inflate();
         if (mediaControls == null) {
            viewStub.setVisibility(View.GONE);
         }
      }

      // The control buttons exist only after the stub is inflated, so they are looked up here and
      // wired to onClick.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null) {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      // The track list uses a vertical linear layout; its adapter is attached later by
      // refreshTrackList.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (accentTheme == -1) {
         accentTheme = StationNames.getDefaultIndex(this);
      }

      Intent intent = null;
      boolean gettingTrackInfo = false;
      // Restores the dialog contents, pending fetch, title and menu state saved by
      // onSaveInstanceState.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
         gettingTrackInfo = pendingTrack != null;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitleText(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      intent = getIntent();
      boolean fromNotification = false;
      if (intent != null) {
         // Absent extras give -1 (no specific track) and false (not opened from a notification).
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // Track 0 auto-plays only on a fresh launch not opened from a notification; recreation
      // leaves playback as it was.
      autoPlayPending = savedInstanceState == null && !fromNotification;

      // Make sure the playlist is ready.
      if (!Radio81541_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio81541_track_types, R.array.Radio81541_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // A max age of 0 forces a fresh load when the track info dialog was showing or
            // pending; otherwise a saved copy up to 86400000 ms old is accepted.
            loadPlaylistWithMaxAge(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
         }
         else {
            // A list that needs no expansion is built directly from the four resource arrays with
            // the current shuffle mode and OFF repeat, then shown.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Radio81541/radio_playlist_2";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio81541_track_files, R.array.Radio81541_track_titles, R.array.Radio81541_track_descriptions, R.array.Radio81541_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaylistMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.ownerClassName = getClass().getName();
            playlist = resourceBuilder.build();
            refreshTrackList();
         }
      }
      else {
         // After recreation these flags come from the saved state; only a fresh launch recomputes
         // them.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio81541_track_types, R.array.Radio81541_track_files);
            needRefreshAction = playlistExpandable;
         }

         // An expansion already running restarts the spinner, or defers it until the menu exists.
         if (Radio81541_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // The display rotation at creation is recorded in rotation.
      WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display dpy = mgr.getDefaultDisplay();
      if (dpy != null) {
         rotation = dpy.getRotation();
      }

      // -1 asks applyToolbarColor to use the toolbar theme's text color until a swatch arrives.
      applyToolbarColor(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);

            // Cancelling stops the fetch, clears the pending track and removes the dialog so it is
            // rebuilt next time; with no task running the cancel only dismisses.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface arg0) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrack = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            break;
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not treated
                        // as open when state is saved.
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
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * The playlist travels through the manager's static slot, not the intent, so the slot is set
    * before the service is started.
    */
   private void savePlaylistToFile() {
      Intent intent = new Intent("com.melvilia.dupahit.Radio81541.PlaylistManager.action.SAVE", null, this, Radio81541_PlaylistManager.class);
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81541_playlist.json");
      Radio81541_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Gets the activity title used for analytics.
    *
    * @return a string containing the activity title.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio81541_activity_title);
   }

   /**
    * Gets the activity type used for analytics.
    *
    * @return a string containing the activity type.
    */
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   /**
    * Called when the context menu for a list item is being built.
    *
    * @param menu     the context menu that is being built
    * @param position the index of the list item that was long-clicked
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);

         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (showRingtoneOption && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   private static String getAnalyticsEventName() {
      String result = "Radio".toLowerCase() + "_event";
      return result;
   }

   /**
    * Seeds the manager's slot with a playlist built from the name, AUTOMATIC source, current
    * shuffle mode and OFF repeat, passes the resource array ids and asks for a save afterwards.
    * The result returns as PLAYLIST_EXPANDED or ERROR, both of which end the spinner started here.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.melvilia.dupahit.Radio81541.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81541_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Radio81541/radio_playlist_2";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();
      Radio81541_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81541_track_files);
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81541_track_titles);
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81541_track_descriptions);
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81541_track_types);
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81541_playlist.json");
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      showRefreshAction();
   }

   /**
    * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
    * scroll position and runs any pending auto-play under the same rule as onServiceConnected.
    */
   private void refreshTrackList() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81541));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      restoreListPosition();

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.matches(servicePlaylist);
            // && binds tighter than ||: play when the service is stopped, or when it is paused on
            // a different list.
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
         }
         else if (autoPlayPending) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.matches(servicePlaylist);
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
               playTrackAt(0);
            }
            autoPlayPending = false;
         }
      }
   }

   /**
    * Returns the shared preferences object that contains player mode information.
    *
    * @return a preference object containing name/value pairs.
    */
   private SharedPreferences getAppPreferences() {
      // A named preferences file, unlike the per-activity file from getPreferences, holding the
      // REPEAT_MODE and PLAYLIST_MODE keys.
      SharedPreferences result = this.getSharedPreferences("com.melvilia.dupahit.AudioActivity", MODE_PRIVATE);
      return result;
   }

   /**
    * Gets the playlist shuffle mode.
    *
    * @return the playlist's mode, else the service's, else ShuffleMode.SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      // Order of sources: the current playlist, then the service, then SEQUENTIAL. Callers read it
      // before replacing the playlist, so the old list's mode carries into the new one.
      Playlist.ShuffleMode result = null;
      if (result == null) {
         if (playlist != null) {
            result = playlist.shuffleMode;
         }
         else if (audioService != null) {
            result = audioService.getShuffleMode();
         }
         else {
            result = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return result;
   }

   /**
    * Restores the previously displayed list position.
    */
   private void restoreListPosition() {
      int prevPos = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // A missing key gives index 0, the top of the list.
         prevPos = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(prevPos);
         }
      }
   }

   /**
    * Remembers the current list position so next time we can display
    * the same tracks.
    */
   private void saveListPosition() {
      // Get the first completely visible position of the list
      if (layoutManager != null) {
         // -1 (no row fully visible) is stored as 0.
         int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (pos == -1) {
            pos = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
               // Save the list position so we can return to it later.
               prefsEditor.putInt("listIndex", pos);

               if (playlist != null) {
                  // Save the player state.
                  prefsEditor.putString("playerState", playlist.playerState.name());

                  // Save the current track index.
                  prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               // commit writes synchronously, so the values are stored before the pause completes.
               prefsEditor.commit();
            }
         }
      }
   }

   /**
    * Gets a value that indicates whether the audio service plays
    * this activity's playlist.
    *
    * @return {@code true} if we have a playlist and the service points at the same playlist;
    * {@code false} otherwise.
    */
   private boolean isPlaylistPlaying() {
      // True whenever the service holds a matching playlist, even when it is paused or stopped.
      boolean result = false;
      if (audioService != null && playlist != null) {
         Playlist svcPlaylist = audioService.getPlaylist();
         boolean isSamePlaylist = playlist.matches(svcPlaylist);
         result = isSamePlaylist;
      }
      return result;
   }

   private static boolean isExternalStorageMounted() {
      boolean bReady = false;

      // Only MEDIA_MOUNTED counts; a read-only mount reports not ready.
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         // We can read and write the media
         bReady = true;
      }

      return bReady;
   }

   /**
    * Returns {@code true} if device supports telephony.
    *
    * @return {@code true} if device supports telephony; {@code false} otherwise.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void requestWriteSettingsPermission(int ringtoneType, int track) {
      // Parks the request, then asks the user. OK opens ACTION_MANAGE_WRITE_SETTINGS for this
      // package with REQUEST_WRITE_SETTINGS so onActivityResult can resume it; Cancel, any other
      // button or dismissing clears it.
      pendingRingtoneType = ringtoneType;
      pendingRingtoneIndex = track;

      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // Open the app's write settings screen from the Settings app.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.melvilia.dupahit"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingRingtoneType = -1;
                  pendingRingtoneIndex = -1;
                  break;
               default:
                  pendingRingtoneType = -1;
                  pendingRingtoneIndex = -1;
                  break;
            }
         }
      };

      DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
         }
      };

      showPermissionDialog(message, onClickListener, onCancelListener);
   }

   private void requestSetSound(int ringtoneType, int track) {
      // The request is parked first because a permission prompt may return through
      // onRequestPermissionsResult instead of continuing here.
      pendingRingtoneType = ringtoneType;
      pendingRingtoneIndex = track;

      // Without storage permission, asks for it using the ringtone type as request code, behind an
      // explanation dialog when Android suggests one, and returns with the request still parked.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(
                              Radio81541.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRingtoneType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                     default:
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                  }
               }
            };

            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRingtoneType = -1;
                  pendingRingtoneIndex = -1;
               }
            };

            showPermissionDialog(message, onClickListener, onCancelListener);
         }
         else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              ringtoneType);
         }
         return;
      }

      // Type 1 is the ringtone, 2 the notification sound and 3 the alarm sound; any other type
      // does nothing, and the request is cleared afterwards.
      switch (ringtoneType) {
         case 1:
            setRingtoneOfType(track, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setRingtoneOfType(track, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setRingtoneOfType(track, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      pendingRingtoneType = -1;
      pendingRingtoneIndex = -1;
   }

   /**
    * Loads the playlist with the optional maximum age. If the user wants a new playlist, 0 should be
    * used as the max age so the playlist manager always gets the latest one.
    */
   private void loadPlaylistWithMaxAge(long maxAge) {
      // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no usable saved copy
      // exists, which then triggers an expansion.
      Intent intent = new Intent("com.melvilia.dupahit.Radio81541.PlaylistManager.action.LOAD", null, this, Radio81541_PlaylistManager.class);
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.FILENAME", "Radio81541_playlist.json");
      intent.putExtra("com.melvilia.dupahit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String status) {
      // Push the mode to the service even if we're not playing.
      if (audioService != null) {
         // The service and the local list each get the mode, so it applies whether or not this
         // list is playing, and it is stored for later runs.
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      // Store the mode in shared preferences so we can pick it
      // up after a restart.
      SharedPreferences prefs = getAppPreferences();
      SharedPreferences.Editor prefsEditor = prefs != null ? prefs.edit() : null;
      if (prefsEditor != null) {
         prefsEditor.putString("REPEAT_MODE", mode.name());
         prefsEditor.commit();
      }

      if (status != null && status.length() > 0) {
         showToast(status);
      }
   }

   /**
    * Sets the shuffle mode of the current playlist and of the service's playlist,
    * stores it and shows the status string.
    *
    * @param shuffleMode the new shuffle mode.
    * @param status      the status string to display, or null.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String status) {
      // Both the activity's list and the service's list get the mode; they may be the same object
      // or a list owned by another screen.
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }
      Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (activePlaylist != null) {
         activePlaylist.shuffleMode = shuffleMode;
      }

      // Store the new shuffle mode in shared preferences so we can pick it
      // up after a restart.
      SharedPreferences prefs = getAppPreferences();
      SharedPreferences.Editor prefsEditor = prefs != null ? prefs.edit() : null;
      if (prefsEditor != null) {
         prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
         prefsEditor.commit();
      }

      if (status != null && status.length() > 0) {
         showToast(status);
      }
   }

   private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener listener) {
      // The same listener serves both buttons and tells them apart by the which argument.
      new android.support.v7.app.AlertDialog.Builder(Radio81541.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(listener)
            .create()
            .show();
   }

   /**
    * Shows a toast message for a short period of time.
    *
    * @param text the text to display.
    */
   private void showToast(String text) {
      // One toast is reused so quick repeated taps replace its text instead of queueing several
      // toasts.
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
    * Fills in the track information and shows the track info dialog.
    *
    * @param pTrack the track whose info will be displayed.
    * @param info   the station information, if any.
    */
   void showTrackInfoDialog(final AudioItem pTrack, final StationInfo info) {
      // The fetch has ended, so task and pending track are cleared at once; the progress dialog's
      // cancel then does nothing. The UI work is posted through handler so it runs on the UI
      // thread.
      trackInfoTask = null;
      pendingTrack = null;

      if (handler != null) {
         final AudioItem track = pTrack;

         handler.post(new Runnable() {
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               // StationInfo.empty() compared by identity means no station metadata; then only the
               // title shows and the station section stays hidden.
               if (info != null && info != StationInfo.empty()) {
                  String separator = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0) {
                     // Example: track "Morning" with song "Tune" gives "Morning", two line
                     // separators, then "Tune".
                     trackInfoTitle = track.title + separator + separator + info.getSongTitle();
                  }
                  else {
                     trackInfoTitle = track.title;
                  }

                  // A non-zero status reads as online; the listener counts and bitrate are
                  // formatted into one block, one line each.
                  String statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  String currentListenersText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                  String peakListenersText = getString(R.string.metadata_peak_listeners, info.peakListeners);
                  String maxListenersText = getString(R.string.metadata_max_listeners, info.maxListeners);
                  String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);
                  trackInfoShoutcast = statusText + separator + currentListenersText + separator + peakListenersText + separator + maxListenersText +
                        separator + bitrateText;
               }
               else {
                  trackInfoTitle = track.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are always blanked here, so onPrepareDialog hides those
               // sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = track.description;
               trackInfoScrollY = 0;
               // Set before showDialog so onPrepareDialog fills the view rather than skipping it.
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewBadHtml(track.uri);
            }
         });
      }
   }

   /**
    * Starts the progress on the refresh action, or defers it until the refresh item exists.
    */
   private void showRefreshAction() {
      if (refreshItem != null) {
         // Expanding the refresh item's action view shows its progress; the deferred flag is
         // cleared since the request is served.
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      }
      else {
         startProgressWhenReady = true;
      }
   }

   /**
    * Stops the progress on the refresh action.
    */
   private void hideRefreshAction() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      // The flag is cleared even without an item, so a later menu build does not start a spinner
      // that is no longer wanted.
      startProgressWhenReady = false;
   }

   /**
    * Applies the specified color to the player controls.
    *
    * @param color the new color, or -1 to use the toolbar theme's color.
    */
   private void applyToolbarColor(int color) {
      // With -1 the color is the toolbar theme's text color; if the theme attribute is missing,
      // primaryColor keeps its previous value.
      if (color == -1) {
         int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (attr != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            primaryColor = color;
         }
      }
      else {
         primaryColor = color;
      }

      secondaryColor = primaryColor;

      // secondaryColor starts as primaryColor and is replaced by the theme's accent color when the
      // toolbar theme resolves.
      int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (attr != 0) {
         secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
      }

      // The color is applied to the play, pause and stop icons and to the title and time text.
      ImageView imageButton = (ImageView)findViewById(R.id.play);
      if (imageButton != null) {
         imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageButton = (ImageView)findViewById(R.id.pause);
      if (imageButton != null) {
         imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }

      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }

      imageButton = (ImageView)findViewById(R.id.stop);
      if (imageButton != null) {
         imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Sets the ringtone, notification sound or alarm sound to the track specified
    * by index, by starting the SetRingtoneService.
    *
    * @param index index of the track.
    * @param sound the RingtoneManager type.
    */
   private void setRingtoneOfType(int index, int sound) {
      boolean isExternalReady = isExternalStorageMounted();
      // Checks run in order: mounted storage, a playlist, a valid track, not a live stream, then
      // telephony for ringtones; each failure shows its own message and stops.
      if (isExternalReady) {
         if (playlist != null) {
            AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (track != null) {
               if (track.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(sound)), Toast.LENGTH_LONG).show();
                  return;
               }

               if (!hasTelephony() && sound == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // The track, the playlist folder and the RingtoneManager type are passed to
               // SetRingtoneService, which reports back through the SetRingtoneReceiver actions.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", track);
               intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", sound);
               startService(intent);
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(sound)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Gets the string that describes the requested ringtone type.
    *
    * @param type the RingtoneManager type.
    * @return the ringtone type name.
    */
   private String getRingtoneTypeName(int type) {
      int resId;

      switch (type) {
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         default:
            // Callers pass only the three RingtoneManager types, so any other value throws.
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }

      String result = getString(resId);
      return result;
   }

   /**
    * Sets the text of the current playtime text view.
    *
    * @param text the text to show.
    */
   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * Sets the text of the currently playing song.
    *
    * @param text the text to show.
    */
   private void setTrackTitleText(String text) {
      // statusText is stored even when no view is found, so the text still survives into the saved
      // state.
      statusText = text;

      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(text);
      }
   }

   /**
    * Starts playing the current playlist at the specified index.
    *
    * @param index the index of the new current track.
    */
   private void playTrackAt(int index) {
      // The index is set on the list first; the track is then read back through the adapter, and
      // playback starts only with both a track and a service.
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem currentTrack = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(index) : null;

      if (currentTrack != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-start is turned off before the explicit play intent, which names the track
            // index.
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes updatePlaybackUi fetch the now-playing text from the
            // service.
            titleView = null;

            // Without a bound service the play intent is also used to bind, and onServiceConnected
            // then updates the controls.
            if (!serviceBound) {
               serviceBinding = true;
               bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               updatePlaybackUi();
            }
         }
      }
   }

   /**
    * Does nothing unless the service holds this list. The title is refreshed only when titleView
    * is null, which playTrackAt and onStop arrange, and the one-second poll starts when the
    * service is playing.
    */
   private void updatePlaybackUi() {
      if (audioService != null && isPlaylistPlaying()) {
         if (audioService.hasTrack()) {
            if (titleView == null) {
               setTrackTitleText(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            String time = pos != -1 ? TimeFormatter.format(pos) : "0:00";
            setCurrentTimeText(time);

            // Set up view to track the current position of the currently playing track.
            if (audioService.isPlaying() && currentTimeView != null) {
               currentTimeView.postDelayed(progressRunnable, 1000);
            }
         }
         else {
            setCurrentTimeText("0:00");
         }

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private void updatePlayPauseButtons(boolean playing) {
      // Make sure the Play button is displayed if the audio service is not playing.
      // Make sure the Pause button is the one shown if it is playing.

      playing = playing && isPlaylistPlaying();

      // Since playing is and-ed with isPlaylistPlaying, another list's playback shows Play here;
      // when both views exist exactly one of Play and Pause is visible.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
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
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Returns true if html is not null and is distinct from lastBadHtml.
    *
    * @param html the new html to test.
    * @return {@code true} if html is a new bad html; {@code false} otherwise.
    */
   private boolean isNewBadHtml(String html) {
      // Example: lastBadHtml null and html "u" gives true; html equal to lastBadHtml gives false,
      // as does a null html.
      return html != null && !html.equals(lastBadHtml);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Runs on every showDialog, not only the first, so the dialog always shows the latest
      // fields.
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO) {

         // Each optional section (artist, album, year, station stats, description) shows its
         // heading, rule and text only when its field is non-empty, and hides all three otherwise.
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
               String text;
               // A missing or empty title falls back to the track_has_no_title string.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  text = trackInfoTitle;
               }
               else {
                  text = getString(R.string.track_has_no_title);
               }
               titleTextView.setText(text);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View horizRule = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (horizRule != null) {
                  horizRule.setVisibility(View.VISIBLE);
               }
               if (artistTextView != null) {
                  artistTextView.setText(trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (horizRule != null) {
                  horizRule.setVisibility(View.GONE);
               }
               if (artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            horizRule = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (horizRule != null) {
                  horizRule.setVisibility(View.VISIBLE);
               }
               if (albumTextView != null) {
                  albumTextView.setText(trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (horizRule != null) {
                  horizRule.setVisibility(View.GONE);
               }
               if (albumTextView != null) {
                  albumTextView.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            horizRule = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (horizRule != null) {
                  horizRule.setVisibility(View.VISIBLE);
               }
               if (yearTextView != null) {
                  yearTextView.setText(trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (horizRule != null) {
                  horizRule.setVisibility(View.GONE);
               }
               if (yearTextView != null) {
                  yearTextView.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            horizRule = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (horizRule != null) {
                  horizRule.setVisibility(View.VISIBLE);
               }
               if (shoutcastTextView != null) {
                  shoutcastTextView.setText(trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (horizRule != null) {
                  horizRule.setVisibility(View.GONE);
               }
               if (shoutcastTextView != null) {
                  shoutcastTextView.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            horizRule = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (horizRule != null) {
                  horizRule.setVisibility(View.VISIBLE);
               }
               if (descriptionTextView != null) {
                  descriptionTextView.setText(trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);

                  // Restore the scroll position once the dialog is laid out.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so it runs after the dialog is laid out; scrolling
                     // before layout would have no content height to move within.
                     scrollView.post(new Runnable() {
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
               if (horizRule != null) {
                  horizRule.setVisibility(View.GONE);
               }
               if (descriptionTextView != null) {
                  descriptionTextView.setVisibility(View.GONE);
               }
            }

         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO) {
         // The progress dialog starts the fetch: live streams get station metadata, other tracks
         // read their file info from an asset or a stream.
         if (pendingTrack != null) {
            if (pendingTrack.type.isLiveStream()) {
               // A live stream whose uri equals lastBadHtml skips the network and shows the dialog
               // at once with empty station info.
               if (isNewBadHtml(pendingTrack.uri)) {
                  final AudioItem track = pendingTrack;
                  StreamMetadataTask metadataTask = new StreamMetadataTask(new Radio81541$15(this, track));
                  trackInfoTask = metadataTask;
                  metadataTask.execute(new String[]{track.uri});
               }
               else {
                  showTrackInfoDialog(pendingTrack, StationInfo.empty());
               }
            }
            else {
               final AudioItem track = pendingTrack;
               TrackInfoListener listener = new Radio81541$16(this, track);

               // Example: folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; a null or
               // empty folder uses the uri as is.
               if (pendingTrack.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  trackInfoTask = assetTask;
                  try {
                     String filename = pendingTrack.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     if (folder != null && !"".equals(folder)) {
                        filename = folder + '/' + filename;
                     }
                     AssetFileDescriptor afd = getAssets().openFd(filename);
                     assetTask.execute(new AssetFileDescriptor[]{afd});
                  }
                  catch (IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrack = null;
                     if (handler != null) {
                        handler.post(new Radio81541$17(this, track));
                     }
                  }
               }
               else {
                  StreamInfoTask streamTask = new StreamInfoTask(listener);
                  trackInfoTask = streamTask;
                  streamTask.execute(new String[]{track.uri});
               }
            }
         }
         else {
            if (handler != null) {
               handler.post(new Radio81541$18(this));
            }
         }
      }
   }

   /**
    * Cancelled and cleared in onStop.
    */
   private CacheSyncTask syncTask;

   /**
    * Checks each playlist track's record in the cache service against the files on disk and the
    * service's playback state; returns true when any record changed so onPostExecute redraws the
    * list. owner must be set before execute.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio81541 owner;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean result = false;

         // Without a playlist or a bound cache service there is nothing to check, and false means
         // no redraw.
         if (owner.playlist != null && owner.audioCacheService != null) {
            boolean canWifi = NetworkUtils.isCacheAvailable();
            boolean canAutoDownload = NetworkUtils.isDownloadAllowed();

            if (owner.audioService != null) {
               boolean sameList = owner.playlist.matches(owner.audioService.getPlaylist());

               // When the lists differ, AudioItem.empty() stands for the current item, so no track
               // in this list counts as the current one.
               AudioItem currentItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();

               int size = owner.playlist.size();
               // isCancelled is checked before each track, so a cancel from onStop stops the loop
               // between tracks.
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem item = owner.playlist.getItem(i);
                  if (item != null) {
                     String fileName = item.uri;

                     boolean isCurrentTrack = item.isSameAs(currentItem);

                     if (owner.audioCacheService.hasCacheEntry(fileName)) {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
                        if (cacheItem.downloaded) {
                           // Files are checked only when canWifi is true. Otherwise file is null
                           // and the entry counts as missing, so a downloaded item is marked not
                           // downloaded.
                           File file = canWifi &&
                                 owner.audioCacheService != null &&
                                 cacheItem.fileName != null &&
                                 cacheItem.fileName.length() > 0 ?
                                 new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)) :
                                 null;
                           boolean downloaded = file != null && file.exists();
                           if (!downloaded) {
                              owner.audioCacheService.setItemDownloaded(fileName, false);
                              result = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           File file = canWifi &&
                                 owner.audioCacheService != null &&
                                 cacheItem.fileName != null &&
                                 cacheItem.fileName.length() > 0 ?
                                 new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)) :
                                 null;
                           boolean downloaded = file != null && file.exists();
                           if (downloaded) {
                              owner.audioCacheService.setItemDownloaded(fileName, true);
                           }
                           else {
                              owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                           }
                           result = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;
                        // Queued items start downloading only when auto-download is allowed and
                        // the track is downloadable and not a live stream.
                        if (canAutoDownload && status == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              owner.audioCacheService.startDownload(item.uri);
                           }
                        }
                        else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                           if (!sameList || !isCurrentTrack) {
                              owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                              result = true;
                           }
                        }
                     }

                     // The current track's record takes its status from the service: STREAMING or
                     // PLAYING while playing, PAUSED while paused; a stopped service leaves it as
                     // it was.
                     if (sameList && isCurrentTrack) {

                        if (owner.audioService.isPlaying()) {
                           if (owner.audioService.isStreaming()) {
                              owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                           }
                           result = true;
                        }
                        else if (owner.audioService.isPaused()) {
                           owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                           result = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without a player service only the file checks run; playback statuses are left
               // untouched.
               int size = owner.playlist.size();
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem item = owner.playlist.getItem(i);
                  if (item != null) {
                     String fileName = item.uri;

                     if (owner.audioCacheService.hasCacheEntry(fileName)) {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
                        if (cacheItem.downloaded) {
                           File file = canWifi &&
                                 owner.audioCacheService != null &&
                                 cacheItem.fileName != null &&
                                 cacheItem.fileName.length() > 0 ?
                                 new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)) :
                                 null;
                           boolean downloaded = file != null && file.exists();
                           if (!downloaded) {
                              owner.audioCacheService.setItemDownloaded(fileName, false);
                              result = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           File file = canWifi &&
                                 owner.audioCacheService != null &&
                                 cacheItem.fileName != null &&
                                 cacheItem.fileName.length() > 0 ?
                                 new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)) :
                                 null;
                           boolean downloaded = file != null && file.exists();
                           if (downloaded) {
                              owner.audioCacheService.setItemDownloaded(fileName, true);
                           }
                           else {
                              owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                           }
                           result = true;
                        }
                     }
                  }
               }
            }
         }
         return result;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // The background result is a boxed Boolean; the list redraws only when something changed
         // and the task was not cancelled.
         boolean shouldUpdate = (Boolean)result;
         if (!isCancelled() && shouldUpdate) {
            if (owner.recyclerView != null) {
               RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }
}
