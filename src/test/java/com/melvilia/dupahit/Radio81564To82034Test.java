package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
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
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What Radio81564, Radio81565 and Radio82034 do differently from Radio81540, on the screen as the
 * start screen opens it, with AudioService bound.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio81564To82034Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private RecyclerView rows;
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private <T extends AndromoActivity> T open(Class<T> station, int title) {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        int row = 0;
        while (!app.getString(title).equals(list.getAdapter().getItem(row))) {
            row++;
        }
        list.performItemClick(null, row, row);
        T screen = Robolectric.buildActivity(station, shadowOf(start).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) {
        }
        rows = (RecyclerView) screen.findViewById(R.id.recycler);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(0).uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return screen;
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) rows.getAdapter()).getItem(position);
    }

    private void runService() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when the view's visibility changes within two blink ticks. */
    private static boolean blinks(View view) {
        int before = view.getVisibility();
        boolean changed = false;
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            changed |= view.getVisibility() != before;
        }
        return changed;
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

    @Test
    public void radio81564BlinksTheTimeWhilePausedAndHoldsItWhilePlaying() {
        Radio81564 screen = open(Radio81564.class, R.string.Radio81564_activity_title);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        runService();
        View time = screen.findViewById(R.id.time_current);
        assertFalse(blinks(time));

        View pause = new View(screen);
        pause.setId(R.id.pause);
        screen.onClick(pause);
        runService();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(blinks(time));

        View play = new View(screen);
        play.setId(R.id.play);
        screen.onClick(play);
        runService();
        assertFalse(blinks(time));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void radio81565ShowsShareAsAnActionOnlyIfThereIsRoom() {
        Radio81565 screen = open(Radio81565.class, R.string.Radio81565_activity_title);
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItemImpl share = (MenuItemImpl) menu.findItem(R.id.share);
        assertTrue(share.requestsActionButton());
        assertFalse(share.requiresActionButton());
    }

    @Test
    public void radio82034GetsTheStationStatusOfALiveRowFromItsStatusPage() throws Exception {
        Radio82034 screen = open(Radio82034.class, R.string.Radio82034_activity_title);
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
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.infoTask instanceof StreamMetadataTask);
        screen.infoTask.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 7, 5)));
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Band - Song"));
    }

    @Test
    public void radio82034SharesALiveRowWithItsAddress() {
        Radio82034 screen = open(Radio82034.class, R.string.Radio82034_activity_title);
        contextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, item(1).title + " " + item(1).uri), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
