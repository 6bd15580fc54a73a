/*
 * Takes a snapshot of an in-memory cache map and writes it to disk. It looks up the map that
 * AudioCacheService registered under the requested file name and serialises it with writeTo into
 * the app's private storage. Each request ends with a local broadcast whose action ends in SAVED
 * or ERROR and carries the file name.
 */
package com.melvilia.dupahit;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start by startForegroundService must be answered with startForeground
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        final String fileName = intent.getStringExtra("com.melvilia.dupahit.extra.FILENAME");
        String result = "ERROR";
        // Nothing is written when no map is registered under the name, and the broadcast then
        // reports ERROR.
        final AudioCacheMap cache = AudioCacheService.findCacheMap(fileName);
        if(cache != null) {
            // MODE_PRIVATE truncates any existing file, so the map replaces the old contents
            // instead of being appended.
            try(OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                cache.writeTo(out);
                result = "SAVED";
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        final Intent resultIntent = new Intent("com.melvilia.dupahit.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.melvilia.dupahit.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
