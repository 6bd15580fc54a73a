package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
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
 * Radio81551, Radio81553, Radio81555 and Radio81556: each hands its track-info steps to its own
 * callback classes, and each blinks the time by its own rule (Radio81553 blinks while playing and
 * holds still while paused; the others the other way round, as Radio81540).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio81551To81556Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {
            {Radio81551.class, false},
            {Radio81553.class, true},
            {Radio81555.class, false},
            {Radio81556.class, false},
        });
    }

    private final Class<? extends AndromoActivity> station;
    private final boolean blinksWhilePlaying;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    private RecyclerView rows;
    private HttpServer server;

    public Radio81551To81556Test(Class<? extends AndromoActivity> station, boolean blinksWhilePlaying) {
        this.station = station;
        this.blinksWhilePlaying = blinksWhilePlaying;
    }

    /** Stopping the screen unregisters its receivers from the app-wide LocalBroadcastManager. */
    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the station from the start screen; what it starts on opening (its auto-play) is dropped. */
    private void open() {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        String title = app.getString(app.getResources().getIdentifier(station.getSimpleName() + "_activity_title", "string", app.getPackageName()));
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

    /** Whether the time flips within the next blink period (500 ms). */
    private boolean timeBlinks() {
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return time.getVisibility() != before;
    }

    /** Long-presses row 0, picks "track info" and waits for the info dialog its callback shows. */
    private Dialog trackInfo() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        int i = 0;
        while (!app.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
            i++;
        }
        screen.onContextItemSelected(menu.getItem(i));
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if ((dialog instanceof AlertDialog) && dialog.isShowing()) {
                return dialog;
            }
            assertTrue("no track info dialog", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theTimeBlinksByThisStationsRule() {
        open();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(0).uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(blinksWhilePlaying, timeBlinks());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(!blinksWhilePlaying, timeBlinks());
    }

    @Test
    public void aLiveRowWhoseStatusPageFailedIsNotFetchedAgain() throws Exception {
        open();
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

        Dialog dialog = trackInfo();
        assertEquals(item(0).title, text(dialog, R.id.title_text));
        dialog.dismiss();
        trackInfo();
        assertEquals(1, hits.get());
    }

    @Test
    public void fileAndAssetRowsAndAMissingItemEndWhereTheirCallbacksLeadThem() throws Exception {
        open();
        item(0).type = TrackType.DOWNLOADABLE;
        item(0).uri = "http://127.0.0.1:8000/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(0).uri), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        Dialog dialog = trackInfo();
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals(item(0).title, text(dialog, R.id.title_text));
        dialog.dismiss();
        // Robolectric prepares a dialog only when it creates it, so the next one is built afresh.
        screen.removeDialog(2);

        // No such asset: the open fails and the dialog shows the row's own title, without tags.
        item(0).type = TrackType.ASSET;
        dialog = trackInfo();
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(item(0).title, text(dialog, R.id.title_text));
        dialog.dismiss();

        screen.showDialog(3);
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
