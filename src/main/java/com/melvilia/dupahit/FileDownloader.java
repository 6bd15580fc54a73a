/*
 * Fetches files over HTTP into local paths on the IntentService's single worker thread, one
 * request at a time. onStartCommand runs on the main thread and records cancel times in a
 * concurrent map. The worker reads that map before it starts each download and again between
 * buffers. A request that gets as far as the network sends DOWNLOADING, possibly some PROGRESS
 * broadcasts, then exactly one of DOWNLOADED, CANCELLED or ERROR. An early exit sends only the
 * final broadcast.
 */
package com.melvilia.dupahit;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent, in the order they were started, and reports by local broadcast.
 * Every broadcast carries the extras of its request, so FROM_URI, TO_PATH, AUTOPLAY,
 * AUTOPLAY_INTENT and AUDIO_CACHE_FILENAME go back to AudioCacheService.
 */
public class FileDownloader extends IntentService {
    private final static String ACTION_CANCEL = "com.melvilia.dupahit.FileDownloader.action.CANCEL";
    /**
     * A broadcast's action is this prefix plus the result name, such as DOWNLOADED or PROGRESS.
     */
    private final static String BROADCAST_PREFIX = "com.melvilia.dupahit.FileDownloader.broadcast.";

    /**
     * Time of the last cancel per URI. A download requested at or before that time is dropped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted here, before it joins the queue, so it reaches the download running now
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra("com.melvilia.dupahit.extra.FROM_URI");
            // A cancel without a URI is ignored. A cancel without its own TIMESTAMP is stamped
            // with its arrival time, so every request stamped at or before then is dropped.
            if(fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra("com.melvilia.dupahit.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent still joins the queue, and onHandleIntent skips it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request, String fromUri) {
        final Long cancelTime = cancelTimes.get(fromUri);
        // A request with no TIMESTAMP counts as time 0, so it is dropped whenever any cancel for
        // its URI has been recorded. For example, with a cancel at 5000, a request at 4000 is
        // dropped and a request at 6000 runs.
        return cancelTime != null && request.getLongExtra("com.melvilia.dupahit.extra.TIMESTAMP", 0) <= cancelTime;
    }

    private Intent createBroadcast(String name, Intent request) {
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver match a broadcast to its request without
        // keeping other state.
        if(request.getExtras() != null)
            intent.putExtras(request.getExtras());
        return intent;
    }

    private void broadcastError(Intent request, String errorMessage) {
        final Intent intent = createBroadcast("ERROR", request);
        intent.putExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        final String fromUri = intent.getStringExtra("com.melvilia.dupahit.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.melvilia.dupahit.extra.TO_PATH");
        if(fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        // This is checked before any network work, so a request cancelled while it waited in the
        // queue never opens a connection.
        if(isCancelled(intent, fromUri)) {
            localBroadcastManager.sendBroadcast(createBroadcast("CANCELLED", intent));
            return;
        }
        final File file = new File(toPath);
        // An existing file is never overwritten without OVERWRITE; it counts as downloaded
        if(file.exists() && !intent.getBooleanExtra("com.melvilia.dupahit.extra.OVERWRITE", false)) {
            localBroadcastManager.sendBroadcast(createBroadcast("DOWNLOADED", intent));
            return;
        }
        localBroadcastManager.sendBroadcast(createBroadcast("DOWNLOADING", intent));

        // The result starts as ERROR, so any path that never reaches the copy loop ends as an
        // error.
        String result = "ERROR";
        String errorMessage = null;
        // The file may be deleted only after it was opened for writing here, so an HTTP or
        // content-type failure leaves an existing file untouched even with OVERWRITE.
        boolean fileOpened = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            final String acceptHeader = intent.getStringExtra("com.melvilia.dupahit.extra.ACCEPT_HEADER");
            if(acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            final int responseCode = connection.getResponseCode();
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.melvilia.dupahit.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is kept, in lower case: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and a missing header becomes an empty string.
            final String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            // Integer division keeps only the class of the code. 200 and 206 pass, 304 and 404
            // fail, and the -1 returned for a reply that is not valid HTTP gives 0 and fails.
            if(responseCode / 100 != 2) {
                errorMessage = "HTTP " + responseCode + " " + connection.getResponseMessage();
            } else if(unacceptableTypes != null && unacceptableTypes.contains(mimeType)) {
                errorMessage = "Unacceptable content type " + mimeType;
            } else {
                // This is -1 when the server sends no length, and it is passed on unchanged in
                // PROGRESS broadcasts.
                final long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                long lastProgressTime = 0;
                // The result is set before the copy, so a normal end of stream leaves DOWNLOADED.
                // A cancel or an exception replaces it.
                result = "DOWNLOADED";
                try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    fileOpened = true;
                    final byte[] buffer = new byte[8192];
                    int count;
                    // A cancel is checked after each read and before the write, so the buffer just
                    // read is thrown away.
                    while((count = in.read(buffer)) >= 0) {
                        if(isCancelled(intent, fromUri)) {
                            result = "CANCELLED";
                            break;
                        }
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // At most one progress broadcast a second
                        final long now = System.currentTimeMillis();
                        // lastProgressTime starts at 0, so the first buffer always sends a
                        // progress broadcast.
                        if(now - lastProgressTime >= 1000) {
                            lastProgressTime = now;
                            final Intent progressIntent = createBroadcast("PROGRESS", intent);
                            progressIntent.putExtra("com.melvilia.dupahit.extra.PROGRESS_BYTES", progressBytes);
                            progressIntent.putExtra("com.melvilia.dupahit.extra.TOTAL_BYTES", totalBytes);
                            localBroadcastManager.sendBroadcast(progressIntent);
                        }
                    }
                }
            }
        } catch(IOException e) {
            // Resetting the result here also covers an exception thrown mid-copy, after the result
            // was already set to DOWNLOADED.
            result = "ERROR";
            errorMessage = e.toString();
        } finally {
            if(connection != null)
                connection.disconnect();
        }

        // A partial file is not left behind
        if(fileOpened && !"DOWNLOADED".equals(result))
            file.delete();
        if("ERROR".equals(result)) {
            broadcastError(intent, errorMessage);
        } else {
            localBroadcastManager.sendBroadcast(createBroadcast(result, intent));
        }
    }
}
