/*
 * Handles one kind of request, SET_DOWNLOADED; any other action or a null intent returns without a
 * broadcast. The map used is either the registered one, whose listeners see the changes, or a
 * temporary one read from the private file with the default size. After the key is updated, the
 * whole map is written back over that file.
 */
package com.melvilia.dupahit;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the service's
 * current cache, and saves that file. A map registered under the name is updated in place;
 * otherwise the file is read first. The result carries all extras of the request.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start by startForegroundService must be answered with startForeground
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || !"com.melvilia.dupahit.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String fileName = intent.getStringExtra("com.melvilia.dupahit.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.melvilia.dupahit.extra.KEY");
        final String path = intent.getStringExtra("com.melvilia.dupahit.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.findCacheMap(fileName);
            // A missing file is not an error: the update starts from an empty map, so the saved
            // file then holds just this key.
            if(cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                final File file = getFileStreamPath(fileName);
                if(file.isFile()) {
                    try(InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                        cache.readFrom(in);
                    }
                }
            }
            // The path is recorded first and without a report, so by the time DOWNLOADED is
            // reported getFilePath already points at the finished file.
            cache.setTempPath(key, path);
            cache.setDownloaded(key, true);
            // Both setters compare first, so an entry that is already marked produces no extra
            // status reports.
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try(OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                cache.writeTo(out);
            }
            result = "SAVED";
        } catch(IOException e) {
            e.printStackTrace();
        }

        final Intent resultIntent = new Intent("com.melvilia.dupahit.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies KEY, PATH, the file name and any other extras back, so the receiver can tell
        // which download this result belongs to.
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
