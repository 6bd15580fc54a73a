/*
 * Tests AudioCacheService under Robolectric. Each test starts the service and drives it with
 * intents or direct calls. It then runs whatever helper service was started (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater) by building it and calling
 * onHandleIntent on the test thread. Finally it idles the main looper so results and broadcasts
 * arrive. A local HttpServer serves the bytes to download. Assertions check cache state, files on
 * disk, the foreground state and the local broadcasts the receiver caught.
 */
package com.melvilia.dupahit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache jobs, started as the station screens start them (DOWNLOAD and DELETE intents) and by
 * the service's own calls, with its helper services run in place.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every intent extra the service reads or writes.
     */
    private static final String X = "com.melvilia.dupahit.extra.";
    /**
     * Prefix of the broadcast actions, six of which setUp subscribes to.
     */
    private static final String BROADCAST = "com.melvilia.dupahit.AudioCache.broadcast.";

    private Application app;
    /**
     * Every service started in a test, so tearDown destroys all of them, including a restarted
     * one.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Filled in delivery order. lastBroadcast checks the newest entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Null unless the test called serve.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // FileDeleteTask runs at once; its result still arrives through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = startCacheService();
        IntentFilter filter = new IntentFilter();
        // Only these six actions are recorded. Adding CATEGORY_DEFAULT lets broadcasts that carry
        // that category match, and broadcasts without it still match.
        for (String name : new String[] {"DELETED", "DOWNLOADED", "STATUS_CHANGE", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives a test, so every receiver is taken off again in tearDown. */
    private AudioCacheService startCacheService() {
        // Only create() runs here. Each test calls onStartCommand or the service methods itself.
        controllers.add(Robolectric.buildService(AudioCacheService.class).create());
        return controllers.get(controllers.size() - 1).get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        if (server != null) {
            // Stops at once so the port is released before the next test.
            server.stop(0);
        }
    }

    /** Serves the body at any path: /500* answers 500, *.html comes as HTML, the rest as audio. */
    private String serve(byte[] body) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below for the base
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The status depends only on the path, and every path gets the same body with its
            // length declared up front.
            exchange.sendResponseHeaders(path.startsWith("/500") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The base address has no trailing slash, and tests append a path such as /track.mp3.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void idle() {
        // Runs every pending main-looper task, which is where AsyncTask results and
        // LocalBroadcastManager deliveries arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Takes the oldest started intent not yet taken, or null when none is left.
        return shadowOf(app).getNextStartedService();
    }

    private void runDownloader(Intent request) {
        // A fresh FileDownloader handles the request on this thread, skipping onStartCommand, so
        // the whole download finishes before idle().
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
    }

    private void runLoader(Intent request) {
        // Fails the test if anything other than the loader was started at this point.
        assertEquals(AudioCacheLoader.class.getName(), request.getComponent().getClassName());
        Robolectric.buildService(AudioCacheLoader.class, request).create().get().onHandleIntent(request);
        idle();
    }

    private Intent lastBroadcast(String name) {
        // An empty list throws, which also fails the test.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + name, last.getAction());
        return last;
    }

    private File cachedFile(String uri, byte[] bytes) throws Exception {
        // The service is told first, then the bytes are written at the path it gives for that uri.
        service.setItemDownloaded(uri, true);
        File file = new File(service.getCachedFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void downloadIntentFetchesTrackIntoCacheAndSendsAutoplay() throws Exception {
        // A seeded Random gives the same content on every run.
        byte[] body = new byte[20000];
        new java.util.Random(1).nextBytes(body);
        String uri = serve(body) + "/track.mp3";
        // The autoplay action is an immutable PendingIntent for a service. After the download the
        // service is expected to send it.
        PendingIntent autoplay = PendingIntent.getService(app, 0,
                new Intent("com.melvilia.dupahit.audio.action.PLAY").setPackage(app.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);

        service.onStartCommand(new Intent("com.melvilia.dupahit.AudioCache.action.DOWNLOAD")
                .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // onStartCommand must already have put the service in the foreground with the download
        // notification.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // The first started intent is the FileDownloader request, and running it writes the file
        // and reports back to the service.
        runDownloader(nextStarted());

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // The file is found through item.fileName, so this also checks the name the service chose.
        assertArrayEquals(body, Files.readAllBytes(new File(service.getCachedFilePath(item.fileName)).toPath()));
        // The sent PendingIntent shows up as a started service with the PLAY action.
        assertEquals("com.melvilia.dupahit.audio.action.PLAY", nextStarted().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDropsQueuedDownload() {
        String uri = "http://localhost:8000/81540/queued.mp3";
        assertTrue(service.startDownload(uri));
        Intent request = nextStarted();
        // The download is cancelled after its request is queued but before it runs, which makes
        // the service send CANCEL to FileDownloader.
        service.cancelDownload(uri);
        Intent cancel = nextStarted();
        assertEquals("com.melvilia.dupahit.FileDownloader.action.CANCEL", cancel.getAction());

        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().get();
        // CANCEL arrives through onStartCommand before the queued request is handled, so that
        // request ends as CANCELLED.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(request);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesCachedFile() throws Exception {
        String uri = "http://localhost:8000/81540/cached.mp3";
        File file = cachedFile(uri, new byte[] {1, 2, 3});

        // DELETE carries only FROM_URI, and the file's path comes back in the DELETED broadcast.
        service.onStartCommand(new Intent("com.melvilia.dupahit.AudioCache.action.DELETE")
                .putExtra(X + "FROM_URI", uri), 0, 1);
        // The delete task already ran because of the executor override. Idling delivers its result
        // and the broadcast.
        idle();

        assertFalse(file.exists());
        assertFalse(service.getCacheItem(uri).downloaded);
        assertEquals(file.getAbsolutePath(), lastBroadcast("DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void itemStatusAndProgressChangesAreBroadcast() {
        String uri = "http://localhost:8000/81540/live";
        service.setItemStatus(uri, CacheItem.CacheState.PLAYING);
        service.setItemProgress(uri, 40);
        service.setItemStatus(uri, CacheItem.CacheState.PLAYING); // no change, no broadcast
        idle();

        // One broadcast for the status and one for the progress, both carrying PLAYING.
        assertEquals(2, broadcasts.size());
        for (Intent intent : broadcasts) {
            assertEquals(BROADCAST + "STATUS_CHANGE", intent.getAction());
            assertEquals("PLAYING", intent.getStringExtra(X + "STATUS"));
            assertEquals(uri, intent.getStringExtra(X + "FILE"));
        }
    }

    @Test
    public void savedCacheLoadsBackAfterRestart() {
        String uri = "http://localhost:8000/81541/saved.mp3";
        // switchToFile starts a loader for the named file, which on this first run finds nothing.
        service.switchToFile("round_trip.dat");
        runLoader(nextStarted()); // no file yet
        service.setItemDownloaded(uri, true);
        service.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);

        // ONLY_IF_CHANGED lets the service skip the save when nothing has changed since the last
        // one.
        Intent saveIntent = new Intent("com.melvilia.dupahit.AudioCache.action.SAVE_CACHE")
                .putExtra(X + "ONLY_IF_CHANGED", true);
        service.onStartCommand(saveIntent, 0, 1);
        Intent save = nextStarted();
        assertEquals("round_trip.dat", save.getStringExtra(X + "FILENAME"));
        // The saver writes the file, and its SAVED broadcast arrives after idling.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        idle();
        assertEquals("round_trip.dat", lastBroadcast("SAVED").getStringExtra(X + "FILENAME"));
        service.onStartCommand(saveIntent, 0, 2);
        assertNull(nextStarted()); // nothing changed since

        // A new process: no map is registered, the service reads the file
        controllers.remove(0).destroy();
        AudioCacheService.registerCacheMap("round_trip.dat", null);
        AudioCacheService restarted = startCacheService();
        restarted.switchToFile("round_trip.dat");
        // The loader reads round_trip.dat from disk into the new service.
        runLoader(nextStarted());

        CacheItem item = restarted.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void downloadForCacheSwitchedAwayIsMarkedInItsFile() throws Exception {
        String uri = serve(new byte[] {7, 7}) + "/track.mp3";
        service.switchToFile("first.dat");
        runLoader(nextStarted());
        service.startDownload(uri);
        Intent request = nextStarted();
        // Switching after the request was made means the download completes for a file that is no
        // longer current.
        service.switchToFile("second.dat");
        // Drops the loader intent for second.dat, so the next started intent after the download is
        // the updater.
        shadowOf(app).clearStartedServices();

        runDownloader(request);
        // Because first.dat is no longer current, the service starts AudioCacheUpdater to record
        // the download in that file.
        Intent update = nextStarted();
        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        idle();

        assertEquals(uri, lastBroadcast("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // first.dat is read straight from disk to confirm that the updater wrote the entry there.
        AudioCacheMap first = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = app.openFileInput("first.dat")) {
            first.readFrom(in);
        }
        assertTrue(first.isCached(uri));
        // The current map, for second.dat, gets no entry for the uri.
        assertFalse(service.hasCacheEntry(uri));
    }

    @Test
    public void mergeAndDeleteCacheTakesInStationCacheOnce() throws Exception {
        String stationUri = "http://localhost:8000/81542/old.mp3";
        // Writes a station's own cache file with one downloaded entry.
        AudioCacheMap stationCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        stationCache.setDownloaded(stationUri, true);
        try (OutputStream out = app.openFileOutput("Radio81542_cache.dat", Context.MODE_PRIVATE)) {
            stationCache.writeTo(out);
        }
        String sharedUri = "http://localhost:8000/81542/new.mp3";
        service.switchToFile("merge_shared.dat");
        runLoader(nextStarted());
        // An entry already in the shared map, whose state the merge must leave alone.
        service.setItemStatus(sharedUri, CacheItem.CacheState.QUEUED);

        service.mergeAndDeleteCache("Radio81542_cache.dat");
        Intent merge = nextStarted();
        // The loader is started with MERGE_AND_DELETE, so the station entries are added to the map
        // instead of replacing it.
        assertTrue(merge.getBooleanExtra(X + "MERGE_AND_DELETE", false));
        runLoader(merge);

        assertTrue(service.getCacheItem(stationUri).downloaded);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(sharedUri).state);
        // The station file is gone once its entries are merged.
        assertFalse(app.getFileStreamPath("Radio81542_cache.dat").exists());
        service.mergeAndDeleteCache("Radio81542_cache.dat");
        assertNull(nextStarted()); // remembered as gone
    }

    @Test
    public void failedDownloadsAndUnknownKeys() throws Exception {
        // Every path returns the same small HTML body, so /500.mp3 fails on its status and
        // /page.html on its text/html type.
        String base = serve("<html></html>".getBytes());
        for (String uri : new String[] {base + "/500.mp3", base + "/page.html"}) {
            assertTrue(service.startDownload(uri));
            runDownloader(nextStarted());
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(new File(service.getCachedFilePath(uri)).exists());
            assertEquals(uri, lastBroadcast("ERROR").getStringExtra(X + "FILE"));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
        // The last failure, page.html, names the content type in its message.
        assertTrue(lastBroadcast("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));

        // An overwrite that fails before writing keeps the file that was there.
        File kept = cachedFile(base + "/500-kept.mp3", new byte[] {1});
        // A direct OVERWRITE request for the existing file. The server answers 500 because the
        // path starts with /500.
        runDownloader(new Intent().putExtra(X + "FROM_URI", base + "/500-kept.mp3").putExtra(X + "TO_PATH", kept.getPath()).putExtra(X + "OVERWRITE", true));
        assertTrue(kept.exists());

        String unknown = "http://localhost:8000/81540/unknown.mp3";
        // For an unknown uri, delete returns false, cancel starts nothing, and neither call
        // creates a cache entry.
        assertFalse(service.deleteCachedFile(unknown));
        service.cancelDownload(unknown);
        assertNull(nextStarted());
        assertFalse(service.hasCacheEntry(unknown));
    }

    /**
     * Makes NetworkUtils.isDownloadAllowed return false for any test that lists this shadow in its
     * Config.
     */
    @Implements(NetworkUtils.class)
    public static class ShadowNoDownloads {
        @Implementation
        protected static boolean isDownloadAllowed() {
            return false;
        }
    }

    /**
     * instrumentedPackages makes Robolectric instrument NetworkUtils so the shadow can replace its
     * static method.
     */
    @Test
    @Config(shadows = ShadowNoDownloads.class, instrumentedPackages = "com.melvilia.dupahit.NetworkUtils")
    public void downloadNotAllowedStartsNothingAndDeletesNothing() throws Exception {
        // A cached file written before anything else, to check that nothing removes it.
        File file = cachedFile("http://localhost:8000/81540/kept.mp3", new byte[] {1});

        // Neither a refused download nor one already cached keeps the download notification up.
        assertFalse(service.startDownload("http://localhost:8000/81540/other.mp3"));
        assertNull(nextStarted());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Returns true for an item that is already cached, without starting a download.
        assertTrue(service.startDownload("http://localhost:8000/81540/kept.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Deleting is refused while downloads are not allowed, and the file is still there after
        // the looper runs.
        assertFalse(service.deleteCachedFile("http://localhost:8000/81540/kept.mp3"));
        idle();
        assertTrue(file.exists());
    }
}
