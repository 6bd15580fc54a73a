/*
 * Checks behavior that belongs to single station screens. Each screen is opened the way
 * Radio81540Test opens one, but generically: open(Class) finds the start row by the activity's
 * manifest label, closes any screen still open, and returns the new one typed as its station.
 * click and contextMenu take the screen as a parameter because one test opens several stations in
 * turn; service, controller and rows always refer to the latest. Tests change the adapter's
 * AudioItem fields before acting, relying on the screen reading those same objects, and they wait
 * on background work with real-time limits.
 */
package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What single stations do their own way, beyond what StationScreenTest runs for every station:
 * blink rules, Radio81548's prefixed refresh, share texts and menu, Radio82034's live status,
 * Radio264209's reset and Radio264210's track-info fields.
 */
@RunWith(RobolectricTestRunner.class)
public class StationOwnRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    /**
     * Wildcard type, so one field can hold any station; closeScreen nulls it so a second close
     * does nothing.
     */
    private ActivityController<? extends AndromoActivity> controller;
    private RecyclerView rows;
    private HttpServer server;

    /** Stopping a screen unregisters its receivers from the app-wide LocalBroadcastManager. */
    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        closeScreen();
    }

    private void closeScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the station from the start screen; what it starts on opening (its auto-play) is dropped. */
    private <T extends AndromoActivity> T open(Class<T> station) throws Exception {
        // Closes the previous station first, so its receivers stop answering the next station's
        // broadcasts.
        closeScreen();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        // The manifest label must equal the start row's text exactly, or the loop below runs past
        // the end and throws.
        String title = app.getPackageManager().getActivityInfo(new ComponentName(app, station), 0).loadLabel(app.getPackageManager()).toString();
        int row = 0;
        while (!title.equals(list.getAdapter().getItem(row))) {
            row++;
        }
        list.performItemClick(null, row, row);
        ActivityController<T> opened = Robolectric.buildActivity(station, shadowOf(start).getNextStartedActivity()).setup();
        controller = opened;
        idle();
        while (shadowOf(app).getNextStartedService() != null) {
        }
        rows = (RecyclerView) opened.get().findViewById(R.id.recycler);
        // Only row 0 gets media info, so only row 0 can be prepared for playback in these tests.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(0).uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return opened.get();
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) rows.getAdapter()).getItem(position);
    }

    private void click(AndromoActivity screen, int id) {
        View view = new View(screen);
        view.setId(id);
        ((View.OnClickListener) screen).onClick(view);
        runService();
    }

    /** Runs on AudioService what the screen started (startService does not run it under Robolectric). */
    private void runService() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
        idle();
    }

    private void contextMenu(AndromoActivity screen, int position, int title) {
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

    /** True when the view's visibility changes within two blink ticks (500 ms each). */
    private static boolean blinks(View view) {
        // Two 500 ms ticks, with any change recorded: a view going from VISIBLE to INVISIBLE after
        // the first tick gives true, while a view held VISIBLE through both gives false.
        int before = view.getVisibility();
        boolean changed = false;
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            changed |= view.getVisibility() != before;
        }
        return changed;
    }

    /** Each copy has its own blink code: true blinks the time while playing and holds it while paused, false the other way round. */
    @Test
    public void eachStationBlinksTheTimeByItsOwnRule() throws Exception {
        // Insertion order keeps the stations opening in the same sequence on every run.
        Map<Class<? extends AndromoActivity>, Boolean> blinksWhilePlaying = new LinkedHashMap<>();
        blinksWhilePlaying.put(Radio81542.class, true);
        blinksWhilePlaying.put(Radio81553.class, true);
        blinksWhilePlaying.put(Radio82038.class, true);
        blinksWhilePlaying.put(Radio81551.class, false);
        blinksWhilePlaying.put(Radio81555.class, false);
        blinksWhilePlaying.put(Radio81556.class, false);
        blinksWhilePlaying.put(Radio81564.class, false);
        for (Map.Entry<Class<? extends AndromoActivity>, Boolean> station : blinksWhilePlaying.entrySet()) {
            String name = station.getKey().getSimpleName();
            boolean rule = station.getValue();
            AndromoActivity screen = open(station.getKey());
            View time = screen.findViewById(R.id.time_current);
            // Play, pause and play again show the rule still holds after resuming; a station that
            // holds the time while playing must also leave it visible.
            click(screen, R.id.play);
            assertEquals(name, AudioService.PlaybackState.Playing, service.getState());
            assertEquals(name, rule, blinks(time));
            click(screen, R.id.pause);
            assertEquals(name, AudioService.PlaybackState.Paused, service.getState());
            assertEquals(name, !rule, blinks(time));
            click(screen, R.id.play);
            assertEquals(name, rule, blinks(time));
            if (!rule) {
                assertEquals(name, View.VISIBLE, time.getVisibility());
            }
        }
    }

    @Test
    public void radio81548RefreshReachesItsManagerAndTheExpandedBroadcastReachesTheScreen() throws Exception {
        Radio81548 screen = open(Radio81548.class);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Intent expand = shadowOf(app).getNextStartedService();
        // The expected action is built from the manager's own prefix rather than written out.
        assertEquals(Radio81548_PlaylistManager.getPrefix() + "action.EXPAND", expand.getAction());
        Robolectric.buildService(Radio81548_PlaylistManager.class).create().get().onHandleIntent(expand);
        idle();
        // The screen's row 0 is the same object as the manager's last playlist item, so the
        // expanded broadcast reached the screen.
        assertSame(Radio81548_PlaylistManager.getLastPlaylist().getItem(0), item(0));
    }

    @Test
    public void radio81559SharesTheAlbumBeforeTheArtist() throws Exception {
        Radio81559 screen = open(Radio81559.class);
        // All three fields are set so the shared text shows their order: title, then "(Album,
        // Band, 1999)".
        item(0).artist = "Band";
        item(0).album = "Album";
        item(0).year = "1999";
        contextMenu(screen, 0, R.string.audio_context_menu_share);
        String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(app.getString(R.string.listening_to, item(0).title + " (Album, Band, 1999)")));
    }

    @Test
    public void radio81565ShowsShareAsAnActionOnlyIfThereIsRoom() throws Exception {
        Radio81565 screen = open(Radio81565.class);
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItemImpl share = (MenuItemImpl) menu.findItem(R.id.share);
        // Requested but not required, so share shows as an action only when the bar has room.
        assertTrue(share.requestsActionButton());
        assertFalse(share.requiresActionButton());
    }

    @Test
    public void radio82034GetsTheStationStatusOfALiveRowFromItsStatusPage() throws Exception {
        Radio82034 screen = open(Radio82034.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>7,1,20,50,5,64,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        item(0).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/82034/live";

        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // Taken at once: the task clears the field when it ends.
        Object task = screen.infoTask;
        assertTrue(task instanceof StreamMetadataTask);
        ((StreamMetadataTask) task).get(20, TimeUnit.SECONDS);
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 7, 5)));
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Band - Song"));
    }

    @Test
    public void radio82034SharesALiveRowWithItsAddress() throws Exception {
        Radio82034 screen = open(Radio82034.class);
        contextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // For this row the text is the title, a space and the uri.
        assertEquals(app.getString(R.string.listening_to, item(1).title + " " + item(1).uri), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Its menu-18 slot names playlist.removeTrack, which stands for getItemUri: the row stays. */
    @Test
    public void radio264209ResettingThePlayingRowStopsItAndKeepsTheRow() throws Exception {
        Radio264209 screen = open(Radio264209.class);
        AudioItem first = item(0);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        runService();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        RoboMenuItem reset = new RoboMenuItem(0);
        // Selected while row 0 is playing, this hand-built item with group 18 must stop playback
        // while the row count and row 0 itself stay unchanged.
        reset.setGroupId(18);
        screen.onContextItemSelected(reset);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(app.getResources().getStringArray(R.array.Radio264209_track_files).length, rows.getAdapter().getItemCount());
        assertSame(first, item(0));
    }

    private Dialog trackInfo(AndromoActivity screen) throws Exception {
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // Polls every 10 ms, idling each time, until an AlertDialog shows, and fails after 20
        // seconds of wall time, because this path gives the test no task to wait on.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(10)) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            assertTrue("no track info dialog", System.currentTimeMillis() < end);
        }
    }

    private static String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Gives null for a hidden view, so assertEquals(null, ...) checks that a field is hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Its tag listener ($16) and fallback ($17) wrote item.name, info.title and item.url into other fields. */
    @Test
    public void radio264210TrackInfoShowsTheRowDescriptionOfATaggedFileAndOfAnAssetThatCannotBeOpened() throws Exception {
        Radio264210 screen = open(Radio264210.class);
        // First case: a tagged DOWNLOADABLE file whose title tag is "Song"; the dialog still shows
        // the row's own title and description and hides the status field.
        item(0).type = TrackType.DOWNLOADABLE;
        item(0).uri = "http://127.0.0.1:8000/264210/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(0).uri), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        Dialog dialog = trackInfo(screen);
        assertEquals(item(0).title, shown(dialog, R.id.title_text));
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
        assertEquals(item(0).description, shown(dialog, R.id.description_text));
        dialog.dismiss();
        // Removes managed dialog 2, so the second request builds its dialog afresh from the
        // changed item.
        screen.removeDialog(2);

        // Second case: an ASSET uri that cannot be opened; the title and description still show,
        // and the year stays hidden.
        item(0).type = TrackType.ASSET;
        item(0).uri = "missing.mp3";
        dialog = trackInfo(screen);
        assertEquals(item(0).title, shown(dialog, R.id.title_text));
        assertEquals(null, shown(dialog, R.id.year_text));
        assertEquals(item(0).description, shown(dialog, R.id.description_text));
    }
}
