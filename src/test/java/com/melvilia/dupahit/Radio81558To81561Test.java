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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What Radio81558..Radio81561 do their own way: each hands the track-info steps to its own
 * $15..$18 (Radio81559's were other-named classes, Radio81558 and Radio81560 had their own failure
 * handling), and Radio81559 puts the album before the artist in its share text.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio81558To81561Test {
    private static final List<Class<? extends AndromoActivity>> STATIONS =
            Arrays.asList(Radio81558.class, Radio81559.class, Radio81560.class, Radio81561.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private AndromoActivity screen;
    private RecyclerView rows;
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the station from the start screen; what it starts on opening is dropped. */
    private void open(Class<? extends AndromoActivity> station) throws Exception {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        String title = app.getPackageManager().getActivityInfo(new ComponentName(app, station), 0).loadLabel(app.getPackageManager()).toString();
        int row = 0;
        while (!title.equals(list.getAdapter().getItem(row))) {
            row++;
        }
        list.performItemClick(null, row, row);
        screen = Robolectric.buildActivity(station, shadowOf(start).getNextStartedActivity()).setup().get();
        idle();
        while (shadowOf(app).getNextStartedService() != null) {
        }
        rows = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) rows.getAdapter()).getItem(position);
    }

    private void contextMenu(int position, int title) {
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

    /** Asks for row 0's track info and waits (the lookups run on AsyncTask's own threads) for dialog 2. */
    private Dialog trackInfo() throws Exception {
        contextMenu(0, R.string.audio_context_menu_track_info);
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
            assertEquals(station.getName(), View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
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
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            Dialog dialog = trackInfo();
            assertEquals(station.getName(), "Band", text(dialog, R.id.artist_text));
            assertEquals(station.getName(), "1999", text(dialog, R.id.year_text));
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

    @Test
    public void radio81559SharesTheAlbumBeforeTheArtist() throws Exception {
        open(Radio81559.class);
        item(0).artist = "Band";
        item(0).album = "Album";
        item(0).year = "1999";
        contextMenu(0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(app.getString(R.string.listening_to, item(0).title + " (Album, Band, 1999)")));
    }
}
