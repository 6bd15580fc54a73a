/*
 * Runs SetRingtoneService's onHandleIntent directly against a loopback HttpServer that serves
 * fixed bytes at /tone.mp3. It records the last segment of each local broadcast the service sends.
 * A good download must broadcast RINGTONE_SET once and store the bytes unchanged in MediaStore
 * under Alarms/ with IS_ALARM set. It must also become the default alarm sound. A path the server
 * has no context for gets a 404 and must broadcast ERROR only.
 */
package com.melvilia.dupahit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Compared byte for byte with what the service stored; the bytes are never checked as audio.
     */
    private static final byte[] SOUND = "ID3 not really a sound".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action suffixes in arrival order, so one success reads "[RINGTONE_SET]".
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port; base then carries the chosen one into every request.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, SOUND.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter("com.melvilia.dupahit.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.melvilia.dupahit.SetRingtoneService.ERROR");
        // Lets broadcasts that carry the default category match this filter too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void setSound(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The item is DOWNLOADABLE with a remote uri, so the service must fetch it over HTTP.
        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Tone", null, TrackType.DOWNLOADABLE));
        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.AUDIO_FOLDER", "Radio81540/radio_playlist_1");
        intent.putExtra("com.melvilia.dupahit.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread and finishes before it returns; the idle then
        // delivers the broadcasts LocalBroadcastManager queued on the main looper.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesTheItemToTheAlarmFolderRecordsItAndSetsIt() throws IOException {
        setSound(base + "/tone.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        // Reading the default alarm uri back proves the service set it, and the query below opens
        // the same entry.
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertNotNull(set);
        try (Cursor row = app.getContentResolver().query(set, new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
                InputStream in = app.getContentResolver().openInputStream(set)) {
            assertTrue(row.moveToFirst());
            // Columns come back in projection order: relative path first, then the IS_ALARM flag.
            assertEquals("Alarms/", row.getString(0));
            assertEquals(1, row.getInt(1));
            assertArrayEquals(SOUND, in.readAllBytes());
        }
    }

    @Test
    public void anItemThatCannotBeReadIsAnError() {
        setSound(base + "/missing.mp3", RingtoneManager.TYPE_RINGTONE);
        assertEquals("[ERROR]", broadcasts.toString());
    }
}
