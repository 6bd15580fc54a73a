package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What Radio264209 and Radio264210 do their own way, on the screen as the start screen opens it,
 * with AudioService bound.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio264209And264210Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private RecyclerView rows;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
        idle();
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
        idle();
    }

    private Dialog trackInfo(AndromoActivity screen) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Its menu-18 slot names playlist.removeTrack, which stands for getItemUri: the row stays. */
    @Test
    public void radio264209ResettingThePlayingRowStopsItAndKeepsTheRow() {
        Radio264209 screen = open(Radio264209.class, R.string.Radio264209_activity_title);
        AudioItem first = item(0);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        runService();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        RoboMenuItem reset = new RoboMenuItem(0);
        reset.setGroupId(18);
        screen.onContextItemSelected(reset);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(app.getResources().getStringArray(R.array.Radio264209_track_files).length, rows.getAdapter().getItemCount());
        assertSame(first, item(0));
    }

    /** Its tag listener ($16) wrote item.name, info.title and item.url into other fields. */
    @Test
    public void radio264210TrackInfoOfATaggedFileShowsTheRowTitleTagsAndDescription() throws Exception {
        Radio264210 screen = open(Radio264210.class, R.string.Radio264210_activity_title);
        item(0).type = TrackType.DOWNLOADABLE;
        item(0).uri = "http://127.0.0.1:8000/264210/track.mp3";
        DataSource source = DataSource.toDataSource(item(0).uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        trackInfo(screen);
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get(20, TimeUnit.SECONDS);
            idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertEquals(item(0).title, text(dialog, R.id.title_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(item(0).description, text(dialog, R.id.description_text));
    }

    /** Its fallback ($17), posted when an asset cannot be opened, wrote the same wrong fields. */
    @Test
    public void radio264210AnAssetThatCannotBeOpenedShowsTheRowTitleAndDescription() {
        Radio264210 screen = open(Radio264210.class, R.string.Radio264210_activity_title);
        item(0).type = TrackType.ASSET;
        item(0).uri = "missing.mp3";

        Dialog dialog = trackInfo(screen);
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals(item(0).title, text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.year_text));
        assertEquals(item(0).description, text(dialog, R.id.description_text));
    }
}
