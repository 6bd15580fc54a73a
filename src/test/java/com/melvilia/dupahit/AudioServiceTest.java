/*
 * Drives AudioService directly under Robolectric. Each test creates the service and hands it
 * playlists and command intents through onStartCommand. It then advances the main looper clock so
 * that the shadow media player's prepare, completion and error callbacks fire. One receiver
 * captures every local broadcast the service sends, and the sent helper filters them by action to
 * check states, texts, positions and errors in the order they were sent. Playback and playlist
 * state and the foreground notification are read straight from the service and its shadow. Two
 * tests also run a real Radio81551 playlist manager to load a saved playlist for a pending play.
 */
package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String LIVE = "http://localhost:8000/81540/live";
    private static final String BACKUP = "http://localhost:8000/81540/backup";
    private static final String OWNER = "com.melvilia.dupahit.Radio81540";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp and never cleared within a test, so indexes into
     * it, and into the lists sent returns, count every broadcast since the service was created.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Both streams are registered with the shadow player as 5000 ms long with a 100 ms
        // preparation delay. A source with no registered media info cannot be played, which the
        // last error test relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BACKUP), new ShadowMediaPlayer.MediaInfo(5000, 100));
        IntentFilter filter = new IntentFilter();
        // All five service broadcast actions are listened for; an action left out here would never
        // reach the list, and the assertions on it would fail.
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction("com.melvilia.dupahit.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is created but never started through the controller, because the tests call
        // onStartCommand and onBind themselves.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /**
     * Track i is titled "Track i", the titles array doubles as the descriptions, and every track
     * is typed LIVE. For example, playlist(LIVE, BACKUP) gives "Track 0" and "Track 1", both owned
     * by OWNER.
     */
    private static Playlist playlist(String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "LIVE";
        }
        return new Playlist.PlaylistBuilder(OWNER, "Radio81540/radio_playlist_1").addTracks(uris, titles, titles, types).build();
    }

    /**
     * An index of -2 adds no TRACK_INDEX extra at all, as for the pause, next, previous and stop
     * commands; any other value, even -1, is sent. The call always uses flags 0 and start id 1.
     */
    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != -2) {
            intent.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Moves the main looper's clock forward by the given time and runs every callback due in that
     * window, such as the end of the shadow player's 100 ms preparation.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The given extra of each broadcast of that name, in order. */
    private List<Object> sent(String name, String extra) {
        List<Object> values = new ArrayList<Object>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.melvilia.dupahit.broadcast." + name)) {
                // A broadcast without extras adds null rather than being skipped, so the list
                // keeps one entry per broadcast. TRACK_CHANGED is read with an extra name it does
                // not carry, only to count those broadcasts.
                values.add(intent.getExtras() == null ? null : intent.getExtras().get("com.melvilia.dupahit.extra." + extra));
            }
        }
        return values;
    }

    @Test
    public void bindingWithTheStartIntentGivesTheServiceThroughItsBinder() {
        Intent start = new Intent("com.melvilia.dupahit.audio.action.START", null, app, AudioService.class);
        start.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
        // Binding with a START intent stores its PLAYER_TYPE extra on the service even though
        // nothing plays. A fresh service reports no track and position -1.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(start);
        assertSame(service, binder.serviceRef.get());
        assertEquals(3, service.playerType);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void playPreparesThenPlaysTheTrackAndBroadcastsIt() {
        Playlist list = playlist(LIVE, BACKUP);
        list.getItem(1).artist = "Artist";
        list.getItem(1).year = "2001";
        service.setPlaylist(list);
        service.playerType = 3;
        command(service.getPlayAction(), 1);
        // Right after the command the player is still preparing, so the state is Preparing and the
        // position stays -1 until the 100 ms delay has passed.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals(-1, service.getPosition());
        idleFor(200);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertTrue(service.hasTrack());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        // The text joins title, artist and year as "title (artist, year)", so track 1 reads "Track
        // 1 (Artist, 2001)".
        assertEquals("Track 1 (Artist, 2001)", service.getNowPlayingText());
        assertEquals("[Preparing, Playing]", sent("STATE_CHANGED", "STATE").toString());
        assertEquals("[Track 1 (Artist, 2001)]", sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        assertEquals(1, sent("TRACK_CHANGED", "NONE").size());
        assertEquals("[0]", sent("POSITION_CHANGED", "SEEK_POSITION").toString());
        // The second-to-last broadcast sent carries the player type that was set on the service.
        assertEquals(3, broadcasts.get(broadcasts.size() - 2).getIntExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 0));
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        service.setPlaylist(playlist(LIVE, BACKUP));
        command(service.getPlayAction(), 0);
        // 100 ms of preparation plus about 1100 ms of play means the paused position must be at
        // least 1000 ms.
        idleFor(1200);
        command(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertTrue(position >= 1000);
        // PLAY on a paused track resumes at once without preparing again, so the position is
        // unchanged.
        command(service.getPlayAction(), 0);
        assertTrue("the paused track resumes", service.isPlaying());
        assertEquals(position, service.getPosition());

        command(service.getNextAction(), -2);
        idleFor(200);
        assertEquals(BACKUP, service.getCurrentItem().uri);
        command(service.getNextAction(), -2);
        // BACKUP is the last track, so NEXT leaves it in place under the default repeat mode.
        assertEquals("no next track with repeat off", BACKUP, service.getCurrentItem().uri);
        command(service.getPreviousAction(), -2);
        idleFor(200);
        assertEquals(LIVE, service.getCurrentItem().uri);

        command(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(sent("POSITION_CHANGED", "SEEK_POSITION").contains(0));
    }

    @Test
    public void completionMovesOnByTheRepeatMode() {
        Playlist list = playlist(LIVE, BACKUP);
        service.setPlaylist(list);
        command(service.getPlayAction(), 0);
        // Each track lasts 5000 ms after a 100 ms preparation, so 5200 ms is enough for LIVE to
        // complete and for BACKUP to be prepared and playing.
        idleFor(5200);
        assertEquals("next track", BACKUP, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // The mode is written through to the playlist, and the next completion of BACKUP replays
        // it instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        idleFor(5200);
        assertEquals("the track repeats", BACKUP, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idleFor(5200);
        assertTrue("the end of the list stops", service.isStopped());

        // Starting at the last index with ALL_TRACKS, completion wraps to index 0. The shuffle
        // mode stays SEQUENTIAL throughout.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 1);
        idleFor(5200);
        assertEquals("the list wraps", LIVE, service.getCurrentItem().uri);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void playingShowsANotificationThatOpensTheOwnerFromTheNotification() {
        service.setPlaylist(playlist(LIVE));
        command(service.getPlayAction(), 0);
        // Playing puts the service in the foreground. The notification's content intent opens the
        // OWNER class with fromNotification set, and STOP leaves the foreground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        command(service.getStopAction(), -2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** The PLAY intent Radio81551 has AudioCacheService send once a download is done. */
    private Intent playAfterDownload(int index) {
        // Carries everything the service needs to start a load itself: the playlist id, the
        // manager prefix, a title to show in the meantime, and a PendingIntent for the manager's
        // LOAD of the saved file.
        Intent play = new Intent("com.melvilia.dupahit.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.melvilia.dupahit.extra.TRACK_INDEX", index);
        play.putExtra("com.melvilia.dupahit.extra.PLAYER_TYPE", 3);
        play.putExtra("com.melvilia.dupahit.extra.PLAYLIST_ID", "com.melvilia.dupahit.Radio81551");
        play.putExtra("com.melvilia.dupahit.extra.PLAYLIST_MANAGER_PREFIX", Radio81551_PlaylistManager.getPrefix());
        play.putExtra("com.melvilia.dupahit.extra.TITLE", "Station 81551 backup");
        Intent load = Radio81551_PlaylistManager.createLoadIntent(app, "Radio81551_playlist.json");
        play.putExtra("com.melvilia.dupahit.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        return play;
    }

    /** Runs the LOAD the service started on a real Radio81551 manager. */
    private void runStartedLoad() {
        // The service must already have started exactly this LOAD on the manager. onHandleIntent
        // then runs it on the test thread, and the 200 ms idle delivers the result and covers the
        // track's 100 ms preparation.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Radio81551_PlaylistManager.class.getName(), load.getComponent().getClassName());
        Robolectric.buildService(Radio81551_PlaylistManager.class).create().get().onHandleIntent(load);
        idleFor(200);
    }

    @Test
    public void playAfterADownloadLoadsTheSavedPlaylistThenPlays() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.melvilia.dupahit.Radio81551", "Radio81551/radio_playlist_12");
        // The playlist is saved before the PLAY so that the LOAD finds it. Its track URIs come
        // from resources, so track 1 needs its own media info for the shadow player.
        Playlist saved = builder.fromResources(app, R.array.Radio81551_track_files, R.array.Radio81551_track_titles, R.array.Radio81551_track_descriptions, R.array.Radio81551_track_types).build();
        new Playlist.PlaylistLoader(saved).save(app, "Radio81551_playlist.json");
        String backup = saved.getItem(1).uri;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(backup), new ShadowMediaPlayer.MediaInfo(5000, 100));

        service.onStartCommand(playAfterDownload(1), 0, 1);
        // Until the load finishes, the service holds no playlist and shows the TITLE extra as its
        // now-playing text.
        assertNull(service.getPlaylist());
        assertEquals("Station 81551 backup", service.getNowPlayingText());
        runStartedLoad();
        assertEquals("com.melvilia.dupahit.Radio81551", service.getPlaylist().id);
        assertEquals(backup, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFailedLoadDropsThePendingPlay() {
        // No playlist file is saved in this test, so the LOAD fails and the service broadcasts an
        // error.
        service.onStartCommand(playAfterDownload(0), 0, 1);
        runStartedLoad();
        assertEquals("[There is no playlist]", sent("ERROR", "ERROR_MESSAGE").toString());
        Playlist late = playlist(LIVE);
        late.id = "com.melvilia.dupahit.Radio81551";
        // A playlist with the same id that arrives after the failure must not revive the dropped
        // play.
        AudioService.onPlaylistLoaded(late);
        idleFor(10);
        assertFalse("no longer waiting to play", service.hasTrack());
    }

    @Test
    public void managersHandTheServiceLoadedAndExpandedPlaylists() {
        Playlist loaded = playlist(LIVE);
        // The short idle after each onPlaylistLoaded and onPlaylistExpanded call lets any work
        // queued on the main looper run before the checks.
        AudioService.onPlaylistLoaded(loaded);
        idleFor(10);
        assertSame("an empty service adopts it", loaded, service.getPlaylist());
        assertFalse("without auto-start", service.hasTrack());
        AudioService.onPlaylistLoaded(playlist(BACKUP));
        idleFor(10);
        assertSame("a service with a playlist keeps it", loaded, service.getPlaylist());

        // Playing without idling leaves a track loaded but still preparing, which is enough for
        // the service to keep the playlist on expand.
        command(service.getPlayAction(), 0);
        AudioService.onPlaylistExpanded(loaded);
        idleFor(10);
        assertSame("kept while a track is loaded", loaded, service.getPlaylist());
        service.stopPlayback();
        AudioService.onPlaylistExpanded(loaded);
        idleFor(10);
        assertNull("released when idle", service.getPlaylist());
    }

    @Test
    public void badIndexNoPlaylistAndPlayerErrorsAreBroadcast() {
        // The first two commands fail because no playlist is set, and index 5 on a one-track list
        // finds no item, giving the first three errors in that order.
        command(service.getPlayAction(), 0);
        command(service.getNextAction(), -2);
        service.setPlaylist(playlist(LIVE));
        command(service.getPlayAction(), 5);
        idleFor(0);
        assertEquals("[There is no playlist, There is no playlist, Could not get the selected item]", sent("ERROR", "ERROR_MESSAGE").toString());
        assertTrue(service.isStopped());

        // This media info prepares with no delay and raises a player error 1000 ms in, so the
        // track plays and then stops with the fourth error.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(5000, 0);
        failing.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), failing);
        command(service.getPlayAction(), 0);
        idleFor(100);
        assertTrue(service.isPlaying());
        idleFor(1000);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("Unable to play Track 0", sent("ERROR", "ERROR_MESSAGE").get(3));

        // No media info is registered for this source, so the shadow player refuses it and the
        // fifth error is sent without any playback.
        service.setPlaylist(playlist("http://localhost:8000/unknown"));
        command(service.getPlayAction(), 0);
        idleFor(0);
        assertTrue("a source the player refuses", service.isStopped());
        assertEquals("Unable to play Track 0", sent("ERROR", "ERROR_MESSAGE").get(4));
    }
}
