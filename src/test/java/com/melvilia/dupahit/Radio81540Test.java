/*
 * Exercises the Radio81540 station screen end to end under Robolectric. open() creates an
 * AudioService and registers its binder so the screen's bindService reaches it. It then starts
 * MainActivity, clicks the row that carries the station's title, and builds the screen from the
 * intent that click started. Started services do not run here, so click() and runService() replay
 * every AudioService intent on the test's own service instance, then idle the main looper so
 * broadcasts and UI updates land before the assertions. A loopback HttpServer serves the status
 * page that the track-info test fetches.
 */
package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio81540's jobs, on the screen as the start screen opens it, with AudioService bound.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio81540Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one AudioService the screen binds to and runService feeds; every open() replaces it.
     */
    private AudioService service;
    private ActivityController<Radio81540> controller;
    private Radio81540 screen;
    private RecyclerView rows;
    /**
     * Set only by serveStatus, which is why stop() checks it for null.
     */
    private HttpServer server;

    /** Stopping the screen unregisters its receivers from the app-wide LocalBroadcastManager. */
    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        if (controller != null) {
            // Pause, stop and destroy, in the lifecycle order the controller needs.
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        // Runs every task waiting on the main looper, such as local broadcasts and posted view
        // updates, which otherwise stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the station from the start screen; what it starts on opening (its auto-play) is dropped. */
    private void open() {
        service = Robolectric.buildService(AudioService.class).create().get();
        // Without this registration bindService finds no binder, and the screen never reaches the
        // test's service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        int row = 0;
        // Walks the start list until the adapter item equals the station title; if no row matches,
        // getItem runs past the end and throws.
        while (!app.getString(R.string.Radio81540_activity_title).equals(list.getAdapter().getItem(row))) {
            row++;
        }
        // MainActivity answers the click by starting the station, and the shadow records that
        // intent for the next line.
        list.performItemClick(null, row, row);
        controller = Robolectric.buildActivity(Radio81540.class, shadowOf(start).getNextStartedActivity()).setup();
        screen = controller.get();
        idle();
        // Drains the services the screen started while opening, so its auto-play never reaches the
        // service and later reads see only what the test caused.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        rows = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; (rows.getAdapter() != null) && (i < rows.getAdapter().getItemCount()); i++) {
            // ShadowMediaPlayer can only prepare a data source it has media info for; each row
            // gets 60000 ms of length and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(i).uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    private AudioItem item(int position) {
        // The tests use assertSame on this, so it must return the very object the adapter holds.
        return ((PlaylistAdapter) rows.getAdapter()).getItem(position);
    }

    /** Runs on AudioService what the screen started (startService does not run it under Robolectric). */
    private void runService() {
        // Takes started intents in order until none are left; those meant for other services are
        // dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
        idle();
    }

    private void click(int id) {
        View view = new View(screen);
        // The view is never attached; only its id tells the screen which button was pressed.
        view.setId(id);
        screen.onClick(view);
        runService();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int position, int title) {
        // createContextMenu fills this builder through the row's own listener; entries are matched
        // by their shown title, and the first match is selected.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + app.getString(title));
    }

    private SharedPreferences modes() {
        // Mode 0 is a private file, the one where the screen keeps the shuffle and repeat modes.
        return app.getSharedPreferences("com.melvilia.dupahit.AudioActivity", 0);
    }

    private String sharedText() {
        // Consumes the next started activity, so each call reads one share intent, which must be
        // ACTION_SEND.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void rowsShowTheTitlesOfTheStationArrays() {
        open();
        String[] titles = app.getResources().getStringArray(R.array.Radio81540_track_titles);
        assertEquals(titles.length, rows.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.audio_row_title);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void tappingARowPlaysItAndShowsPauseAndTheNowPlayingText() {
        open();
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        runService();
        // The service plays the exact AudioItem object from the adapter, not a copy.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertSame(item(1), service.getCurrentItem());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(service.getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(service.getNowPlayingText().contains(item(1).title));
    }

    @Test
    public void playPauseNextPreviousAndStopDriveTheService() {
        open();
        // After a pause, next and previous still leave the service Playing, on items 1 and then 0.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        click(R.id.next);
        assertSame(item(1), service.getCurrentItem());
        click(R.id.prev);
        assertSame(item(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferencesAndToldByToasts() {
        open();
        // Menu picks are stored as the enum names under PLAYLIST_MODE and REPEAT_MODE, and the
        // repeat mode also reaches the service's playlist.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        // Tapping an indicator switches its mode off again: shuffle becomes SEQUENTIAL and repeat
        // becomes OFF, each announced by a toast.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsTheListeningToText() {
        open();
        // Row 0 plays, so the options-menu share uses the now-playing text, while the context-menu
        // share on row 1 uses that row's own title.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        runService();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertTrue(sharedText().startsWith(app.getString(R.string.listening_to, service.getNowPlayingText())));

        contextMenu(1, R.string.audio_context_menu_share);
        assertTrue(sharedText().startsWith(app.getString(R.string.listening_to, item(1).title)));
    }

    private AtomicInteger serveStatus(String body) throws Exception {
        // Counts requests, so the test can prove the page was fetched exactly once.
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, which the uri below then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The row's live stream is served by this machine, on the test server's port.
        item(0).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/81540/live";
        return hits;
    }

    private Dialog trackInfo() throws Exception {
        // If the screen started a metadataTask, a ProgressDialog must show while it runs; the wait
        // is capped at 20 seconds, and idling afterwards lets the result replace it with the
        // AlertDialog.
        contextMenu(0, R.string.audio_context_menu_track_info);
        idle();
        if (screen.metadataTask != null) {
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            screen.metadataTask.get(20, TimeUnit.SECONDS);
            idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void trackInfoOfALiveRowShowsTheStationStatus() throws Exception {
        open();
        // The numbers 12, 9 and 128 and the trailing "Band - Song" asserted below come from this
        // body, so the dialog is built from the fetched page.
        AtomicInteger hits = serveStatus("<html><body>12,1,30,100,9,128,Band - Song</body></html>");
        Dialog dialog = trackInfo();
        assertEquals(1, hits.get());
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Band - Song"));
    }

    @Test
    public void refreshExpandsThroughTheManagerAndShowsTheExpandedPlaylist() {
        open();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Refresh does not expand in place: it starts Radio81540_PlaylistManager with EXPAND,
        // which the test runs by hand before idling so the result reaches the screen.
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals("com.melvilia.dupahit.Radio81540.PlaylistManager.action.EXPAND", expand.getAction());
        Robolectric.buildService(Radio81540_PlaylistManager.class).create().get().onHandleIntent(expand);
        idle();
        Playlist expanded = Radio81540_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        // The screen's row 1 is the same object as the manager's expanded playlist item, so the
        // screen took over that playlist.
        assertSame(expanded.getItem(1), item(1));
    }

    @Test
    public void upReturnsToTheStartScreen() {
        open();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Home opens MainActivity and finishes this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutAPlaylistNextAndPreviousSayThereIsNone() {
        // Written synchronously before open(), so the screen finds its manager expanding and has
        // no playlist to move through.
        app.getSharedPreferences("com.melvilia.dupahit.Radio81540.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        open();
        click(R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingARowThatIsGoneSaysNoItemIsSelected() {
        open();
        RoboMenuItem share = new RoboMenuItem(5);
        share.setGroupId(4);
        // A hand-built item with group 4 and id 5, picked without a long-pressed row, must end in
        // the could-not-get-item toast.
        screen.onContextItemSelected(share);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
