/*
 * Exercises the Radio81551 and Radio264210 playlist managers by calling onHandleIntent directly
 * with intents built from the action prefix and the extra names. After each call the main looper
 * is idled so that the managers' local broadcasts reach the recording receiver. Results are
 * checked three ways: the status from readStatus or getStatus, the last broadcast's action and
 * STATUS extra, and the static current playlist. Saved files come from PlaylistLoader, and the
 * stale test also rewrites their JSON time stamp to test the age limit.
 */
package com.melvilia.dupahit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * LOAD, SAVE, EXPAND and CANCEL, each sent to a real playlist manager as its activity sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.melvilia.dupahit.Radio81551.PlaylistManager.";
    private static final String EXTRA = "com.melvilia.dupahit.PlaylistManager.extra.";
    private static final String FILE = "Radio81551_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        // Both managers keep their playlists in static state that outlives a test instance, so it
        // is cleared before every test.
        Radio81551_PlaylistManager.setCurrentPlaylist(null);
        Radio264210_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // The broadcasts of both stations are registered, since the save test uses the Radio264210
        // manager.
        for (String station : new String[] {"Radio81551", "Radio264210"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction("com.melvilia.dupahit." + station + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Playlist stations() {
        // Named, owned and filled from the resource arrays like the saved Radio81551 playlist, so
        // that loaded and expanded playlists can be compared with it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Radio81551/radio_playlist_12";
        builder.ownerClassName = "com.melvilia.dupahit.Radio81551";
        return builder.fromResources(app, R.array.Radio81551_track_files, R.array.Radio81551_track_titles, R.array.Radio81551_track_descriptions, R.array.Radio81551_track_types).build();
    }

    private Radio81551_PlaylistManager manager() {
        return Robolectric.buildService(Radio81551_PlaylistManager.class).create().get();
    }

    /**
     * onHandleIntent runs synchronously here. LocalBroadcastManager delivers ordinary broadcasts
     * through the main looper, so the idle is what puts them in the received list.
     */
    private void handle(Radio81551_PlaylistManager manager, Intent intent) {
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent load(long maxAge) {
        // A maximum age of 0 is accepted and, as the stale test shows, takes a file of any age.
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expand() {
        // Names the four resource arrays, the file to save into, and a save after expanding, so
        // one EXPAND yields two broadcasts.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio81551_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio81551_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio81551_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio81551_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String lastBroadcast() {
        String action = received.get(received.size() - 1).getAction();
        // Keeps only the part after the last dot, so an action ending in
        // "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /** Saves the stations' playlist, then stamps the file with the given time. */
    private void saveStampedAt(long timestamp) throws Exception {
        new Playlist.PlaylistLoader(stations()).save(app, FILE);
        JSONObject json;
        try (FileInputStream in = app.openFileInput(FILE)) {
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Only the stored time stamp changes, and the rest of the saved content is written back,
        // so the stamp alone decides the manager's age check.
        json.put("timestamp", timestamp);
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistToItsFile() throws Exception {
        Radio264210_PlaylistManager.setLoadedPlaylist(stations());
        Radio264210_PlaylistManager manager = Robolectric.buildService(Radio264210_PlaylistManager.class).create().get();
        // The Radio264210 manager saves the playlist given to setLoadedPlaylist into its own file.
        manager.onHandleIntent(new Intent("com.melvilia.dupahit.Radio264210.PlaylistManager.action.SAVE").putExtra(EXTRA + "FILENAME", "Radio264210_playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaylistStatus.SAVED, Radio264210_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Radio264210_playlist.json");
        // The time stamp written by the save must lie within the last minute, and the reloaded
        // playlist holds the two tracks from the resource arrays.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000L);
        assertEquals(2, loader.getPlaylist(app).size());
    }

    @Test
    public void loadReadsTheSavedPlaylistBack() throws Exception {
        Playlist saved = stations();
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        handle(manager(), load(DAY));

        assertEquals(PlaylistStatus.FRESH, Radio81551_PlaylistManager.readStatus(app));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        Playlist loaded = Radio81551_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        assertEquals(saved.size(), loaded.size());
        assertTrue(loaded.getItem(1).isSameAs(saved.getItem(1)));
        assertTrue(loaded.getItem(0).type.isLiveStream());
    }

    @Test
    public void expandBuildsFromTheArraysThenSaves() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Radio81551/radio_playlist_12";
        Playlist empty = builder.build();
        Radio81551_PlaylistManager.setCurrentPlaylist(empty);
        handle(manager(), expand());

        // The first broadcast is the expansion itself; its action is compared after removing the
        // prefix and "broadcast.". The save that follows makes PLAYLIST_SAVED the last broadcast
        // and sets the status to SAVED.
        assertEquals("PLAYLIST_EXPANDED", received.get(0).getAction().substring(PREFIX.length() + "broadcast.".length()));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, Radio81551_PlaylistManager.readStatus(app));
        Playlist expanded = Radio81551_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.matches(empty));
        assertEquals(1, expanded.indexOfUri("http://localhost:8000/81551/backup"));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void aPlaylistOlderThanTheMaximumAgeIsStale() throws Exception {
        // A stamp one minute younger than a day is still FRESH. One minute older is STALE,
        // reported as PLAYLIST_NOT_LOADED with a STALE status extra.
        saveStampedAt(System.currentTimeMillis() - DAY + 60000L);
        handle(manager(), load(DAY));
        assertEquals(PlaylistStatus.FRESH, Radio81551_PlaylistManager.readStatus(app));

        // Cleared so that the null check below shows the stale file loaded nothing.
        Radio81551_PlaylistManager.setCurrentPlaylist(null);
        saveStampedAt(System.currentTimeMillis() - DAY - 60000L);
        handle(manager(), load(DAY));
        assertEquals(PlaylistStatus.STALE, Radio81551_PlaylistManager.readStatus(app));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("STALE", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
        assertNull(Radio81551_PlaylistManager.getCurrentPlaylist());

        // A time stamp in the future is stale too; a maximum age of 0 takes any age.
        saveStampedAt(System.currentTimeMillis() + 60000L);
        handle(manager(), load(DAY));
        assertEquals(PlaylistStatus.STALE, Radio81551_PlaylistManager.readStatus(app));
        handle(manager(), load(0L));
        assertEquals(PlaylistStatus.FRESH, Radio81551_PlaylistManager.readStatus(app));
    }

    @Test
    public void missingFileAndMissingNamesAreReported() {
        // No file has been saved in this test, so LOAD reports NOT_FOUND.
        handle(manager(), load(DAY));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio81551_PlaylistManager.readStatus(app));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // The current playlist was cleared in listen, so this SAVE has nothing to write and fails
        // with an ERROR broadcast.
        handle(manager(), new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, Radio81551_PlaylistManager.readStatus(app));
        assertEquals("ERROR", lastBroadcast());

        Radio81551_PlaylistManager.setCurrentPlaylist(stations());
        // Even with a playlist set, an empty file name fails the save, and the status extra reads
        // ERROR_SAVING.
        handle(manager(), new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PlaylistStatus.ERROR_SAVING, Radio81551_PlaylistManager.readStatus(app));
        assertEquals("ERROR_SAVING", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    /** A manager that gets a CANCEL, as from the main thread, once its job has started reading. */
    public static class CancelledWhileRunning extends Radio81551_PlaylistManager {
        /**
         * Sends CANCEL through onStartCommand with start id 2, the way it would arrive while a job
         * is running.
         */
        private void cancel() {
            onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        }

        /**
         * LOAD is cancelled the moment it opens the saved file for reading.
         */
        @Override
        public FileInputStream openFileInput(String name) throws java.io.FileNotFoundException {
            cancel();
            return super.openFileInput(name);
        }

        /**
         * The resources are wrapped so that EXPAND is cancelled as soon as it reads any string
         * array.
         */
        @Override
        public android.content.res.Resources getResources() {
            android.content.res.Resources resources = super.getResources();
            // The wrapper is built from the same assets, metrics and configuration, so the arrays
            // read through it are the normal ones.
            return new android.content.res.Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    cancel();
                    return super.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelStopsARunningLoadOrExpand() throws Exception {
        Playlist before = stations();
        new Playlist.PlaylistLoader(before).save(app, FILE);
        // Setting a current playlist first lets the test show that neither cancelled job replaced
        // it.
        Radio81551_PlaylistManager.setCurrentPlaylist(before);

        CancelledWhileRunning loading = Robolectric.buildService(CancelledWhileRunning.class).create().get();
        loading.onHandleIntent(load(DAY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio81551_PlaylistManager.readStatus(app));
        assertEquals("ERROR", lastBroadcast());
        assertTrue(Radio81551_PlaylistManager.getCurrentPlaylist().isEqualTo(before));

        CancelledWhileRunning expanding = Robolectric.buildService(CancelledWhileRunning.class).create().get();
        expanding.onHandleIntent(expand());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio81551_PlaylistManager.readStatus(app));
        assertEquals("ERROR", lastBroadcast());
        assertTrue(Radio81551_PlaylistManager.getCurrentPlaylist().isEqualTo(before));

        // A cancel that arrives before the expand starts is reported once, as a cancel.
        Radio81551_PlaylistManager cancelledFirst = manager();
        // The cancel arrives before the expand runs. The expand then adds exactly one broadcast,
        // and the status reads CANCELLED_EXPANDING.
        cancelledFirst.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        int reports = received.size();
        handle(cancelledFirst, expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio81551_PlaylistManager.readStatus(app));
        assertEquals(reports + 1, received.size());
    }
}
