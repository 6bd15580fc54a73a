/*
 * Drives each station activity the way a user reaches it, one test instance per class from the
 * parameter list. open() creates an AudioService, routes the screen's binding to that instance,
 * launches MainActivity, clicks the row whose text matches the station's label and starts the
 * station with the resulting intent. The tests then work through the shared fields (service,
 * screen, rows): playing row 0, reopening while playing, cycling shuffle and repeat, and opening
 * the track-info dialog for live, remote and asset rows. close() tears down whatever a test built.
 */
package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each station, opened from the start screen as a user does: it plays its first row, and its own
 * track-info callbacks ($15..$18, or the classes a copy named otherwise) end where they should.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {
    /**
     * Each array holds one constructor argument, and the runner builds a fresh test instance per
     * class; "{0}" names each run after that class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {
            {Radio81540.class},
            {Radio81541.class},
            {Radio81542.class},
            {Radio81548.class},
            {Radio81550.class},
            {Radio81551.class},
            {Radio81553.class},
            {Radio81555.class},
            {Radio81556.class},
            {Radio81558.class},
            {Radio81559.class},
            {Radio81560.class},
            {Radio81561.class},
            {Radio81564.class},
            {Radio81565.class},
            {Radio82032.class},
            {Radio82034.class},
            {Radio82035.class},
            {Radio264209.class},
            {Radio82036.class},
            {Radio264210.class},
            {Radio82038.class},
            {Radio264211.class},
        });
    }

    private final Class<? extends AndromoActivity> station;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created here rather than by the framework, so start commands reach it only when a test
     * passes them to onStartCommand.
     */
    private AudioService service;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    /**
     * Kept so a test can open the same station a second time with the identical intent.
     */
    private Intent opened;
    private RecyclerView rows;
    /**
     * Set only by the test that needs a status page; stays null otherwise, which close() checks.
     */
    private HttpServer server;

    public StationScreenTest(Class<? extends AndromoActivity> station) {
        this.station = station;
    }

    /** Closed, so its receivers leave the process-wide LocalBroadcastManager before the next test. */
    @After
    public void close() {
        if (server != null) {
            server.stop(0);
        }
        if (controller != null) {
            // Runs the remaining lifecycle in order, so the activity unbinds and unregisters
            // before the next parameter's run.
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        // Robolectric does not run main-looper tasks on its own, so posted work and AsyncTask
        // results arrive only when this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the station from its row on the start screen; what it starts on opening (an auto-play, say) is dropped. */
    private void open() throws Exception {
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for AudioService now hands back this instance's binder, so the screen
        // controls the same service the assertions read.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        // The start list shows each station by its manifest label, so the label is what locates
        // the row.
        String title = app.getPackageManager().getActivityInfo(new ComponentName(app, station), 0).loadLabel(app.getPackageManager()).toString();
        int row = 0;
        while (!title.equals(list.getAdapter().getItem(row))) {
            row++;
        }
        // The view argument is null; the position and id are both the row index.
        list.performItemClick(null, row, row);
        // Robolectric records the startActivity call instead of launching anything, so the intent
        // is fetched and checked here.
        opened = shadowOf(start).getNextStartedActivity();
        assertEquals(station.getName(), opened.getComponent().getClassName());
        controller = Robolectric.buildActivity(station, opened).setup();
        screen = controller.get();
        idle();
        // Empties the queue of recorded service starts, so later loops see only the starts their
        // own clicks cause.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        rows = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem first() {
        // Row 0's AudioItem is the same object the adapter holds, so tests that change its uri or
        // type change what the screen acts on.
        return ((PlaylistAdapter) rows.getAdapter()).getItem(0);
    }

    /** Picks "track info" from row 0's context menu and waits (the lookups run on AsyncTask's threads) for the info dialog. */
    private Dialog trackInfo() throws Exception {
        // A real menu instance, filled by the row's own context-menu listener, is needed to find
        // the entry by its title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        int i = 0;
        // Matched by its visible title because the item's id is not known here.
        while (!app.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
            i++;
        }
        screen.onContextItemSelected(menu.getItem(i));
        // Polls every 10 ms for up to 20 s; each pass runs the main looper so results posted by
        // the background lookups can show the dialog, and assertTrue fails once the deadline
        // passes.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(10)) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ProgressDialog extends the framework AlertDialog, not this support class, so a
            // progress dialog does not end the wait.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            assertTrue("no track info dialog", System.currentTimeMillis() < end);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheStartScreenAndPlaysItsFirstRow() throws Exception {
        playFirstRow();
    }

    private void playFirstRow() throws Exception {
        open();
        // The shadow player needs media info for the exact data source, here a 60000 ms duration
        // and no preparation delay, or it will not accept the row's uri.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first().uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric only records startService, so each start aimed at AudioService is handed to
        // the service by hand, with start id 1.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
        // Lets the prepare and play callbacks posted by the shadow player run before the state is
        // read.
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(first(), service.getCurrentItem());
    }

    @Test
    public void openingThePlayingStationAgainLeavesItPlaying() throws Exception {
        playFirstRow();
        // A second activity built from the same intent stands in for the user opening the station
        // again.
        ActivityController<? extends AndromoActivity> again = Robolectric.buildActivity(station, opened).setup();
        idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // The reopened screen may start the service, but never with the play action, which
            // would restart the current item.
            assertNotEquals(service.getPlayAction(), started.getAction());
        }
        // close() only tears down the first controller, so this one is destroyed here.
        again.pause().stop().destroy();
    }

    @Test
    public void shuffleAndRepeatIndicatorsGoRoundTheirModes() throws Exception {
        open();
        // Ids pair with toasts by index: shuffle goes on then off, and repeat goes current song,
        // all songs, then off, so five clicks cover both cycles.
        int[] ids = {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat};
        int[] toasts = {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off, R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < ids.length; i++) {
            // onClick goes only by the view's id, so a bare View carrying the indicator's id
            // stands in for the real one.
            View indicator = new View(screen);
            indicator.setId(ids[i]);
            ((View.OnClickListener) screen).onClick(indicator);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aLiveRowWhoseStatusPageFailedIsNotFetchedAgain() throws Exception {
        open();
        AtomicInteger hits = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts every status-page request and answers 200 with a body that holds no status line,
        // so the lookup fails.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = "no status here".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Makes row 0 a live stream on this server, so its status lookup lands on the counting
        // handler.
        first().uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        trackInfo().dismiss();
        // Robolectric prepares a dialog only when it creates it, so the next one is built afresh.
        screen.removeDialog(2);
        Dialog dialog = trackInfo();
        // Two dialogs but one request: after a failed status page the row is not queried again.
        assertEquals(1, hits.get());
        assertEquals(first().title, text(dialog, R.id.title_text));
        // With no status, the stream-info line stays hidden while the title still comes from the
        // row.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aRemoteFileShowsItsTags() throws Exception {
        open();
        first().type = TrackType.DOWNLOADABLE;
        // The shadow retriever answers by data source, so nothing listens on port 8000; the
        // station name keeps each run's uri distinct.
        first().uri = "http://localhost:8000/" + station.getSimpleName() + "/track.mp3";
        DataSource source = DataSource.toDataSource(first().uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = trackInfo();
        assertEquals(first().title, text(dialog, R.id.title_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedStillShowsTheRowsTitle() throws Exception {
        open();
        first().type = TrackType.ASSET;
        // An asset name that does not exist, so opening it fails.
        first().uri = "missing.mp3";
        Dialog dialog = trackInfo();
        assertEquals(first().title, text(dialog, R.id.title_text));
        // With no tags read, the artist line is hidden while the title still comes from the row.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoWithoutAnItemClosesTheProgressAndSaysSo() throws Exception {
        open();
        // Clears earlier toasts so the one checked below can only come from this dialog.
        ShadowToast.reset();
        // Shown without a chosen row, so the lookup has no item and ends by removing the progress
        // dialog and showing a toast.
        screen.showDialog(3);
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        idle();
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
