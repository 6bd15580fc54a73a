package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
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
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What Radio82035, Radio82036 and Radio82038 do their own way: each hands the track-info steps to
 * its own callback classes (Radio82035's tag tasks had a station-info listener, Radio82036 recorded
 * every failed status page, Radio82038 only toasted when an asset or the item was missing), and
 * Radio82038 blinks the time while playing and holds it still while paused.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio82035To82038Test {
    private static final List<Class<? extends AndromoActivity>> STATIONS =
            Arrays.asList(Radio82035.class, Radio82036.class, Radio82038.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    private RecyclerView rows;
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        close();
    }

    /** Stopping the screen unregisters its receivers from the app-wide LocalBroadcastManager. */
    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the station from the start screen; what it starts on opening is dropped. */
    private void open(Class<? extends AndromoActivity> station) throws Exception {
        close();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        String title = app.getPackageManager().getActivityInfo(new ComponentName(app, station), 0).loadLabel(app.getPackageManager()).toString();
        int row = 0;
        while (!title.equals(list.getAdapter().getItem(row))) {
            row++;
        }
        list.performItemClick(null, row, row);
        controller = Robolectric.buildActivity(station, shadowOf(start).getNextStartedActivity()).setup();
        screen = controller.get();
        idle();
        while (shadowOf(app).getNextStartedService() != null) {
        }
        rows = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) rows.getAdapter()).getItem(position);
    }

    /** Asks for row 0's track info and waits (the lookups run on AsyncTask's own threads) for dialog 2. */
    private Dialog trackInfo() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        int i = 0;
        while (!app.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
            i++;
        }
        screen.onContextItemSelected(menu.getItem(i));
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(10)) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            assertTrue(screen + ": no track info dialog", System.currentTimeMillis() < end);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aStatusPageThatFailedIsNotFetchedAgain() throws Exception {
        for (Class<? extends AndromoActivity> station : STATIONS) {
            open(station);
            AtomicInteger hits = new AtomicInteger();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/7.html", exchange -> {
                hits.incrementAndGet();
                byte[] bytes = "no status here".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            item(0).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            trackInfo().dismiss();
            Dialog dialog = trackInfo();
            assertEquals(station.getName(), 1, hits.get());
            assertEquals(station.getName(), item(0).title, text(dialog, R.id.title_text));
            server.stop(0);
            server = null;
        }
    }

    @Test
    public void aRemoteFileShowsItsTags() throws Exception {
        for (Class<? extends AndromoActivity> station : STATIONS) {
            open(station);
            item(0).type = TrackType.DOWNLOADABLE;
            item(0).uri = "http://localhost:8000/" + station.getSimpleName() + "/track.mp3";
            DataSource source = DataSource.toDataSource(item(0).uri);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            Dialog dialog = trackInfo();
            assertEquals(station.getName(), "Band", text(dialog, R.id.artist_text));
            assertEquals(station.getName(), "Album", text(dialog, R.id.album_text));
            assertEquals(station.getName(), item(0).title, text(dialog, R.id.title_text));
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedStillShowsTheRowsTitle() throws Exception {
        for (Class<? extends AndromoActivity> station : STATIONS) {
            open(station);
            item(0).type = TrackType.ASSET;
            item(0).uri = "missing.mp3";
            Dialog dialog = trackInfo();
            assertEquals(station.getName(), item(0).title, text(dialog, R.id.title_text));
            assertEquals(station.getName(), View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        }
    }

    @Test
    public void trackInfoWithoutAnItemSaysSo() throws Exception {
        for (Class<? extends AndromoActivity> station : STATIONS) {
            open(station);
            ShadowToast.reset();
            screen.showDialog(3);
            idle();
            assertEquals(station.getName(), app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Whether the time flips within the next blink period (500 ms). */
    private boolean timeBlinks() {
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return time.getVisibility() != before;
    }

    private void click(int id) {
        View view = new View(screen);
        view.setId(id);
        ((View.OnClickListener) screen).onClick(view);
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
        idle();
    }

    @Test
    public void radio82038BlinksTheTimeWhilePlayingAndHoldsItWhilePaused() throws Exception {
        open(Radio82038.class);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(0).uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(timeBlinks());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertFalse(timeBlinks());
    }
}
