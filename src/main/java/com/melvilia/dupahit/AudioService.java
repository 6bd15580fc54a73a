/*
 * Holds at most one MediaPlayer and one Playlist and moves between Preparing, Playing, Paused and
 * Stopped. Each move is reported with STATE_CHANGED and mirrored into the playlist. A PLAY either
 * plays an index of the current playlist or, when it brings a load PendingIntent for a missing or
 * different playlist, fires that intent and waits for onPlaylistLoaded. Preparation is
 * asynchronous: play() only sets the data source, and onPrepared, onCompletion or onError carry on
 * from there. While preparing or playing the service runs in the foreground with an ongoing
 * notification; pausing leaves the foreground but keeps the notification.
 */
package com.melvilia.dupahit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of one playlist through android.media.MediaPlayer. The station screens bind to
 * it with the START intent and drive it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it
 * reports back by local broadcast. Everything here runs on the main thread; the playlist
 * managers' static callbacks come from their worker threads and are posted to it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into Playlist.playerState and sent by name in the STATE extra.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.melvilia.dupahit.";
    // intent actions
    private static final String PLAY = PREFIX + "audio.action.PLAY";
    private static final String PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String STOP = PREFIX + "audio.action.STOP";
    private static final String NEXT = PREFIX + "audio.action.NEXT";
    private static final String PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    // broadcasts
    private static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    // intent extras
    private static final String TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String TITLE = PREFIX + "extra.TITLE";
    private static final String STATE = PREFIX + "extra.STATE";
    private static final String SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The channel is created in onCreate on Android O and later; on older versions the builder
     * ignores the id.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the managers' static callbacks; set and read on the main thread
     * only.
     */
    private static AudioService instance;

    /**
     * The screens set it to 3 before each request; it is sent back with STATE_CHANGED.
     */
    public int playerType;

    private Playlist playlist;
    /**
     * When set, a playlist handed to an empty service by a manager starts playing at its current
     * index; otherwise the service only keeps it.
     */
    private boolean autoStart;
    /**
     * Non-null exactly while a track is loaded: play() sets it and releasePlayer() clears it.
     */
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Starts empty; it changes when a track starts, or to the screen's title while a playlist
     * loads.
     */
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    /**
     * A PLAY that waits for its playlist to be loaded: the track index, the playlist's id, and the
     * receiver that hears the manager's failure.
     */
    private boolean playPending;
    private int pendingIndex;
    private String pendingPlaylistId;
    private BroadcastReceiver pendingLoadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static manager callbacks can reach this service; onDestroy clears it
        // only if it still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Drops a waiting PLAY and unregisters its receiver, so the broadcast manager keeps no
        // reference to this destroyed service.
        clearPendingPlay();
        // A newer instance may already have replaced the field, so it is cleared only while it
        // still refers to this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the current value when the binding intent has no PLAYER_TYPE.
        playerType = intent.getIntExtra(PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (PLAY.equals(action)) {
            playerType = intent.getIntExtra(PLAYER_TYPE, playerType);
            // -1 when the extra is missing; play() checks the index with isValidIndex before using
            // it.
            final int index = intent.getIntExtra(TRACK_INDEX, -1);
            final PendingIntent loadIntent = intent.getParcelableExtra(PLAYLIST_LOAD_INTENT);
            final String playlistId = intent.getStringExtra(PLAYLIST_ID);
            // A load happens only with a load PendingIntent and either no playlist or a different
            // id: with playlist.id 'A', playlistId 'A' plays at once while 'B' reloads; a null
            // playlistId with an existing playlist also plays at once.
            if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
                loadAndPlay(index, playlistId, intent.getStringExtra(PLAYLIST_MANAGER_PREFIX),
                        intent.getStringExtra(TITLE), loadIntent);
            } else {
                play(index);
            }
        } else if (PAUSE.equals(action)) {
            pause();
        } else if (STOP.equals(action)) {
            stopPlayback();
            // The service also asks to end itself after STOP; while screens are still bound it
            // lives on until they unbind.
            stopSelf();
        } else if (NEXT.equals(action)) {
            if (playlist == null) {
                broadcastError(getString(R.string.error_no_playlist));
            } else if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (PREVIOUS.equals(action)) {
            if (playlist == null) {
                broadcastError(getString(R.string.error_no_playlist));
            } else if (playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, a killed service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player, so a loaded track keeps playing.
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return PLAY;
    }

    public String getPauseAction() {
        return PAUSE;
    }

    public String getStopAction() {
        return STOP;
    }

    public String getNextAction() {
        return NEXT;
    }

    public String getPreviousAction() {
        return PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Decided by the current item's type; currentItem is not cleared on stop, so this keeps
        // its value until another item is played.
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /**
     * A track is loaded in the player: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return mediaPlayer != null;
    }

    /**
     * Position in ms, or -1 when the player has none (stopped or still preparing).
     */
    public int getPosition() {
        // Preparing counts as having no position, just like Stopped.
        if (mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Only the current playlist is changed; with no playlist the mode is dropped.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Reports SEQUENTIAL when there is no playlist.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stops and releases the player; the next PLAY starts the track from its beginning.
     */
    public void stopPlayback() {
        // Taken before release, so position 0 is broadcast only when a track was actually cleared.
        final boolean hadTrack = mediaPlayer != null;
        releasePlayer();
        // true removes the notification as well.
        stopForeground(true);
        if (hadTrack) {
            broadcastPosition(0);
        }
        // Stopped is broadcast even when already stopped, so listeners always get a fresh state.
        setState(PlaybackState.Stopped);
    }

    /**
     * Called by the playlist managers on their worker threads once a playlist has been loaded.
     * Completes a PLAY that waits for this playlist; an empty service adopts it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper because the caller may be a worker thread and the service's
        // fields are touched on the main thread only.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                // The service may have been destroyed before the post ran, and the load is then
                // ignored.
                if (service == null || loaded == null) {
                    return;
                }
                if (service.playPending) {
                    // A null pending id accepts any loaded playlist; otherwise a load of another
                    // playlist, such as 'B' while 'A' waits, is ignored and the wait goes on.
                    if (service.pendingPlaylistId == null || service.pendingPlaylistId.equals(loaded.id)) {
                        final int index = service.pendingIndex;
                        // Cleared before play(), which also unregisters the failure receiver, so a
                        // later failure broadcast cannot cancel this play.
                        service.clearPendingPlay();
                        service.playlist = loaded;
                        service.play(index);
                    }
                } else if (service.playlist == null) {
                    service.playlist = loaded;
                    if (service.autoStart) {
                        service.play(loaded.getCurrentIndex());
                    }
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker threads with the playlist as it was before
     * expansion. An idle service lets go of it, so the screen hands over the expanded one; while a
     * track is loaded it is kept, so the screen can find the playing track in the new playlist.
     */
    public static void onPlaylistExpanded(final Playlist old) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                // Reference equality: only the exact object that was expanded is dropped, and only
                // while no player exists.
                if (service != null && old != null && service.playlist == old && service.mediaPlayer == null) {
                    service.playlist = null;
                }
            }
        });
    }

    /**
     * Plays the playlist's item at index from its start, or resumes it when it is the paused
     * track.
     */
    private void play(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // An index the playlist rejects ends here with an error, and the player and state stay as
        // they were.
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        final AudioItem item = playlist.getItem(index);
        // Resuming needs a paused player on the same entry by AudioItem.areSame; any other item,
        // or the same one while playing or preparing, starts over from the beginning.
        if (state == PlaybackState.Paused && mediaPlayer != null && AudioItem.areSame(item, currentItem)) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            // Resuming takes the foreground back, which pause() gave up.
            startForeground(R.id.audio_playback_notification, buildNotification());
            return;
        }

        // The old player is released before the index changes, so its callbacks cannot fire for
        // the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Built before preparing, so the notification and broadcasts below already carry the new
        // text.
        nowPlayingText = buildNowPlayingText(item);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder.
                final String folder = playlist.folder;
                final AssetFileDescriptor afd = getAssets().openFd(
                        (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
                // The offset and length pick the asset's slice of the packed file.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closed once setDataSource has returned; the player does not need the descriptor
                // kept open.
                afd.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Returns at once; onPrepared starts playback and onError ends it.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // fail() releases the half-built player and reports the item, so no TRACK_CHANGED goes
            // out for it.
            fail(item);
            return;
        }

        // Sent only once preparation has started; then the state moves to Preparing and the
        // service enters the foreground.
        broadcast(new Intent(TRACK_CHANGED));
        broadcastNowPlayingText();
        setState(PlaybackState.Preparing);
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        // Only a playing track pauses; a pause while preparing, paused or stopped is ignored.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(mediaPlayer.getCurrentPosition());
            // false keeps the notification visible while the service leaves the foreground.
            stopForeground(false);
        }
    }

    /**
     * Starts the PLAY intent's playlist load and keeps the track index until onPlaylistLoaded;
     * the manager's NOT_LOADED or ERROR broadcast drops it.
     */
    private void loadAndPlay(int index, String playlistId, String managerPrefix, String title, PendingIntent loadIntent) {
        // Any earlier waiting PLAY is dropped first, so only the newest request's index and id are
        // kept.
        clearPendingPlay();
        stopPlayback();
        // Cleared so that onPlaylistLoaded takes the new one, and a PLAY without a load intent
        // reports no playlist until it arrives.
        playlist = null;
        playPending = true;
        pendingIndex = index;
        pendingPlaylistId = playlistId;
        // Without a manager prefix no failure can be heard, so the wait lasts until a matching
        // playlist arrives.
        if (managerPrefix != null) {
            pendingLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Either failure action ends the wait and tells the screens there is no
                    // playlist.
                    clearPendingPlay();
                    broadcastError(getString(R.string.error_no_playlist));
                }
            };
            final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        }
        if (title != null) {
            // The screen's title fills the now-playing text while the load runs.
            nowPlayingText = title;
            broadcastNowPlayingText();
        }
        // If the PendingIntent was cancelled, nothing will be loaded, so the wait ends at once
        // with an error.
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingPlay();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void clearPendingPlay() {
        playPending = false;
        // pendingIndex is left as it is; it is read only while playPending is true.
        pendingPlaylistId = null;
        if (pendingLoadReceiver != null) {
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // This listener is set only on the player created in play(), so mp is the current player.
        mp.start();
        setState(PlaybackState.Playing);
        // Sent right after start so the screens get the starting position.
        broadcastPosition(mp.getCurrentPosition());
    }

    /**
     * Moves on by the playlist's shuffle and repeat rules; stops at the end of the playlist.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist picks the next index for a natural end; with no playlist or no next item,
        // playback stops and the service asks to end.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        // The title, or the uri when there is no title, fills the unable_to_play message.
        broadcastError(getString(R.string.unable_to_play, (item.title != null) ? item.title : item.uri));
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulled so hasTrack and getPosition see that no track is loaded.
            mediaPlayer = null;
        }
    }

    /**
     * The playlist shares this object with the screens, so its state follows the service.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Every call broadcasts, even without a change, and carries the current player type.
        final Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra(STATE, newState.name());
        intent.putExtra(PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        final Intent intent = new Intent(POSITION_CHANGED);
        intent.putExtra(SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        final Intent intent = new Intent(NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        final Intent intent = new Intent(ERROR);
        intent.putExtra(ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT lets receivers whose filters name that category match; the cache
        // services add it to their results too.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * "Title (artist, album, year)" with the parts that are present; the uri when there is no
     * title.
     */
    private static String buildNowPlayingText(AudioItem item) {
        // Title 'Song', artist 'X', no album and year '1999' give 'Song (X, 1999)'; with no title
        // the uri is used, or '' when it is null.
        if (item.title == null || item.title.length() == 0) {
            return (item.uri != null) ? item.uri : "";
        }
        final StringBuilder details = new StringBuilder();
        for (String part : new String[] { item.artist, item.album, item.year }) {
            if (part != null && part.length() > 0) {
                // A comma goes only between parts that are present.
                details.append((details.length() > 0) ? ", " : "").append(part);
            }
        }
        return (details.length() > 0) ? item.title + " (" + details + ")" : item.title;
    }

    /**
     * Its tap opens the playlist's owner activity (Playlist.id is its class name) as a
     * notification open, which keeps what is playing.
     */
    private Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            final Intent intent = new Intent().setClassName(this, playlist.id);
            // The extra lets the opened activity tell a notification tap from a normal launch.
            intent.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of the single pending intent with request
            // code 0; FLAG_IMMUTABLE is used only from Android M, where it is defined.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                    | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }
}
