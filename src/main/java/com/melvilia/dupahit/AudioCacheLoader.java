/*
 * Works as an IntentService, so requests are handled one at a time on its worker thread. Each
 * request names a cache file, which is parsed into a fresh AudioCacheMap with the default size and
 * no delete listener. That map is then made findable through AudioCacheService.registerCacheMap.
 * The outcome goes out as a local broadcast whose action ends in FILE_NOT_FOUND, LOADED or ERROR.
 */
package com.melvilia.dupahit;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files into a new map and registers it
 * under that name before LOADED is sent. Every result echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        final String fileName = intent.getStringExtra("com.melvilia.dupahit.extra.FILENAME");
        String result;
        final File file = getFileStreamPath(fileName);
        if(!file.isFile()) {
            result = "FILE_NOT_FOUND";
        } else {
            try(InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cache.readFrom(in);
                // Registered only after the whole file was read, so a map that failed part way is
                // never found by name.
                AudioCacheService.registerCacheMap(fileName, cache);
                result = "LOADED";
            } catch(IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        final Intent resultIntent = new Intent("com.melvilia.dupahit.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.melvilia.dupahit.extra.FILENAME", fileName);
        // Passed through untouched so the receiver knows what to do with the loaded map; it is
        // false when the request had no such extra.
        resultIntent.putExtra("com.melvilia.dupahit.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.melvilia.dupahit.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
