/*
 * Keeps an in-memory audio cache map and coordinates the download, save, load and merge work that
 * runs in separate components started by intents (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater). Their results come back as local broadcasts, handled by
 * four inner receivers that update the map, the pending-download set and the foreground count.
 * Requests arrive either as onStartCommand actions or as direct public calls, and both paths
 * change the primary cacheMap. That map's status listener re-broadcasts each change and stamps
 * lastActivityTime, which drives the save-if-changed checks. A static registry keyed by cache file
 * name holds the map handed to the saver, because the saver intent carries only the name. onCreate
 * must run before any broadcast or notification helper, since it creates the broadcast manager,
 * the notification channel and the receivers.
 */
package com.melvilia.dupahit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Android service that manages the cache in memory and storage.
 * Cache operations can be started with an intent or by calling the public
 * functions of the service instance.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Capacity given to every AudioCacheMap this service creates, including the one built in the
     * constructor through getDefaultCacheSize; 1 * 1024 evaluates to 1024.
     */
    private final static int DEFAULT_CACHE_SIZE = 1 * 1024;

    /**
     * Source URIs of downloads this service queued or saw start. It is created lazily in
     * addPendingDownload and set back to null whenever a handler empties it, so every reader
     * checks for null first. Membership decides both whether queueDownload treats a request as a
     * duplicate and whether the secondary-cache completion handlers lower activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Assigned in onCreate and used by every broadcast helper and every receiver relay, so none of
     * them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Posts progress updates under the same notification id that startForeground uses, so each
     * update replaces the foreground notification in place.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update and each
     * queueDownload call overwrites the text and progress already set on this one builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per queueDownload call that gets past the pending check and lowered by the
     * finished, cancelled and error handlers, or by queueDownload itself when nothing is started.
     * It is clamped at zero, and reaching zero leaves the foreground; the download handlers also
     * save the cache then.
     */
    private int activeDownloads;
    /**
     * hasUnsavedChanges compares these two timestamps. lastActivityTime moves on every status
     * change of the primary map and on each completed load, while lastSaveTime moves only when the
     * saver reports SAVED for the file in savingFileName.
     */
    private long lastSaveTime; // last time cache saved
    private long lastActivityTime; // last time cache was updated

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; the null checks prevent a second registration of the same receiver.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the load in flight, or "" when none. startLoader refuses to start the same name
     * again while it is set, and the loader receiver honours CANCELLED, FILE_NOT_FOUND and ERROR
     * broadcasts only for this name.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or "" when none. startSaver drops a request for the same name
     * while it is set, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFileName;
    // File name of the primary cache
    private String currentFileName = "";

    // File to load once the saver is done
    private String queuedFileName = "";

    /**
     * Primary map. Every public accessor delegates to it and returns a default instead when it is
     * null, which is the case after onDestroy.
     */
    private AudioCacheMap cacheMap;
    // Global collection of caches managed
    private static Map<String, AudioCacheMap> cachesByKey;

    // Optional listener notified of status changes
    private CacheBinding.StatusListener statusListener;
    // Propagate status changes when calling AudioCacheMap functions directly
    private CacheBinding.StatusListener mapStatusListener = new CacheBinding.StatusListener() {
        // Every status change of a map using this listener stamps lastActivityTime, so the next
        // saveCurrentCache starts a save. It then sends a STATUS_CHANGE broadcast and forwards to
        // statusListener when that is set.
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState state) {
            lastActivityTime = System.currentTimeMillis(); // update last activity time
            broadcastStatusChange(key, state);

            if(statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    };

    /**
     * Turns the map's delete result into either a DELETED broadcast or an ERROR broadcast that
     * carries a localized message with the path in it.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onItemDeleted(final String key, String path, boolean isSuccess) {
            if(isSuccess) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Only the delete listener is attached here; the status listener is attached in onCreate, once
     * localBroadcastManager exists for its broadcasts to use.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call raises the count by one, so every call has to be matched by
     * releaseForegroundNotification or by a decrement in one of the completion handlers. Repeated
     * startForeground calls with the same id replace the shown notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes one showForegroundNotification call when no download was started.
     */
    private void releaseForegroundNotification() {
        // With a count of 1, a release brings it to 0 and leaves the foreground;
        // stopForeground(true) also removes the notification. A count that would go negative is
        // held at 0.
        activeDownloads--;
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Register a cache instance by file name
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cache) {
        // Null or empty names are ignored. The registry is created on first use, and a null cache
        // removes the entry for the name instead of storing it; this matters because
        // ConcurrentHashMap rejects null keys and values.
        if(fileName == null || fileName.length() == 0)
            return;

        if(cachesByKey == null) {
            // Create new map instance
            cachesByKey = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if(cachesByKey != null) {
            if(cache != null) {
                cachesByKey.put(fileName, cache);
            } else {
                // Release from map
                cachesByKey.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap findCacheMap(String fileName) {
        AudioCacheMap cache = null;
        if(fileName != null && fileName.length() > 0 && cachesByKey != null) {
            cache = cachesByKey.get(fileName);
        }
        return cache;
    }

    /**
     * Writes a boolean true under "notfound_" plus the file name in the private
     * "AudioCacheService" preferences, the same key mergeAndDeleteCache reads to skip names.
     * apply() writes asynchronously, and a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            final String prefsName = "AudioCacheService";
            final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if(prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    final String prefName = "notfound_" + fileName;
                    editor.putBoolean(prefName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A request for the name already in savingFileName is dropped rather than queued, and the name
     * is cleared only by the saver receiver. The map is registered before the intent goes out
     * because the intent carries only the file name. Null names, empty names and a null cache also
     * start nothing.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            // Call local service
            final Intent i = new Intent(this, AudioCacheSaver.class);

            // Register map by file name
            registerCacheMap(fileName, cache);

            i.putExtra("com.melvilia.dupahit.extra.FILENAME", fileName);

            // Update for later completion broadcast
            savingFileName = fileName;

            // Pass to foreground service
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Load the cache map for a different key and update the primary map.
     */
    private void switchCacheTo(final String fileName, final boolean isNewCache) {
        // Two paths. When no map is registered under the name, a fresh empty map becomes primary
        // at once and a load is started to fill it; the old primary is no longer used here. When a
        // map is registered, it takes this service's listeners and becomes primary.
        // currentFileName is updated in both cases.
        AudioCacheMap existingCache = findCacheMap(fileName);
        if(existingCache == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(fileName, cacheMap);
            // Defer load operation
            startLoader(fileName);
        } else {
            existingCache.deleteListener = mapDeleteListener;
            existingCache.statusListener = mapStatusListener;
            // Merge current cache with the primary
            if(isNewCache && cacheMap != null && existingCache != cacheMap) {
                // Runs only for a new cache and only when the registered map differs from the
                // current primary, so a map is never merged into itself.
                existingCache.mergeFrom(cacheMap);
            }
            // Switch the primary cache
            cacheMap = existingCache;
        }

        // Update the current file
        currentFileName = fileName;
    }

    /**
     * Check for cache changes and save the cache if necessary.
     */
    private void saveCurrentCache() {
        // With lastActivityTime at 5000 and lastSaveTime at 4000 a save starts. Because
        // lastSaveTime moves only on SAVED, repeated calls before the saver finishes still pass
        // this check, and startSaver then drops them by name.
        if(hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Like startSaver, this skips null names, empty names and the name already in loadingFileName.
     * Clearing a matching queuedFileName keeps the saver receiver from starting the same load a
     * second time.
     */
    final void startLoader(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            // Call local service
            final Intent i = new Intent(this, AudioCacheLoader.class);

            i.putExtra("com.melvilia.dupahit.extra.FILENAME", fileName);

            // Store for later completion broadcast
            loadingFileName = fileName;

            startService(i);

            // Clear queued file if needed
            if(fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Each outgoing broadcast carries CATEGORY_DEFAULT, so a listener's IntentFilter must include
     * that category to match it. LocalBroadcastManager delivers only within this app process.
     */
    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.melvilia.dupahit.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvilia.dupahit.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both saver and loader cancellations and carries only the file name, so listeners
     * cannot tell which operation was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.melvilia.dupahit.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvilia.dupahit.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras as the ALREADY_IN_CACHE broadcast; only the
     * action differs.
     */
    final void broadcastDownloaded(String fromPath, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.melvilia.dupahit.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", fromPath);
        intent.putExtra("com.melvilia.dupahit.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notify that the file is already in the cache
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.melvilia.dupahit.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", fromUri);
        intent.putExtra("com.melvilia.dupahit.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI holds the cache key and TO_PATH holds the path of the removed file.
     */
    final void broadcastDeleted(String fromUri, String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.melvilia.dupahit.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvilia.dupahit.extra.FROM_URI", fromUri);
        intent.putExtra("com.melvilia.dupahit.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in FILE rather than FROM_URI, and the state is sent as its enum name, for
     * example "DOWNLOADING". The state must be non-null, because name() is called on it.
     */
    private void broadcastStatusChange(String fileName, CacheItem.CacheState state) {
        final Intent intent = new Intent();
        intent.setAction("com.melvilia.dupahit.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvilia.dupahit.extra.STATUS", state.name());
        intent.putExtra("com.melvilia.dupahit.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends no ERROR_MESSAGE and an empty FILE, so listeners get no detail even when the caller
     * knows the file.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.melvilia.dupahit.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvilia.dupahit.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError but with both the message and the file key filled in.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.melvilia.dupahit.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.melvilia.dupahit.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so equal timestamps count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate on API 26 and
     * higher. setOnlyAlertOnce keeps the frequent progress updates from alerting again, and
     * setOngoing keeps the notification from being swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A new binder is built on each bind. Because onUnbind returns true, the system calls onRebind
     * for later binds instead of onBind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this); // constructs a local binder
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel for Android API 26 or higher
        if(Build.VERSION.SDK_INT >= 26) {
            // The id "audio_cache" must match the one the builder uses. The channel is created
            // with low importance, hidden on the lock screen, and with badge, lights and vibration
            // turned off.
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor already built a map, so this replaces it only when it is null or is the
        // AudioCacheMap.EMPTY_CACHE instance. The status listener is attached in both cases.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE)
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteListener);
        cacheMap.statusListener = mapStatusListener;

        // Lists all five FileDownloader actions together with CATEGORY_DEFAULT; an action left out
        // of this filter would never reach FileDownloaderReceiver.
        if(downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melvilia.dupahit.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melvilia.dupahit.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melvilia.dupahit.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melvilia.dupahit.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melvilia.dupahit.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Listens for the saver's three outcomes. savingFileName starts empty, so the first
        // startSaver call goes through.
        if(saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melvilia.dupahit.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melvilia.dupahit.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melvilia.dupahit.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = ""; // clear save operation
            }
        }

        // Listens for the loader's four outcomes, including FILE_NOT_FOUND. loadingFileName starts
        // empty, so the first startLoader call goes through.
        if(loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melvilia.dupahit.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melvilia.dupahit.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melvilia.dupahit.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melvilia.dupahit.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = ""; // clear the load operation
            }
        }

        // Listens for the results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends
        // for caches other than the primary.
        if(updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melvilia.dupahit.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melvilia.dupahit.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melvilia.dupahit.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM do nothing here, though a first
        // start still runs onCreate. Unknown actions fall through to the return.
        final String action = intent.getAction();
        if(action.equals("com.melvilia.dupahit.AudioCache.action.START")) {
            // Nothing to do
        } else if(action.equals("com.melvilia.dupahit.AudioCache.action.SAVE_CACHE")) {
            // Starts a cache save operation
            String fileName = intent.getStringExtra("com.melvilia.dupahit.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name. When both are
            // empty, startSaver receives a null or empty name and starts nothing.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName; // use current map key

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always tries to save; with
            // it set true, the save runs only when hasUnsavedChanges reports newer activity.
            final boolean saveIfChanged = intent.getBooleanExtra("com.melvilia.dupahit.extra.ONLY_IF_CHANGED", false);
            if(!saveIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        } else if(action.equals("com.melvilia.dupahit.AudioCache.action.LOAD_CACHE")) {
            // Loads a cache by file name
            String fileName = intent.getStringExtra("com.melvilia.dupahit.extra.FILENAME");
            // Uses the same fallback as SAVE_CACHE; when both names are empty, startLoader ignores
            // the request.
            if((fileName == null || fileName.length() == 0) && currentFileName != null
                    && currentFileName.length() > 0) {
                // Use current map key
                fileName = currentFileName;
            }

            // Call the file loader
            startLoader(fileName);
        } else if(action.equals("com.melvilia.dupahit.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if(action.equals("com.melvilia.dupahit.AudioCache.action.DOWNLOAD")) {
            // Check for optional extras
            boolean isOverwrite = intent.getBooleanExtra("com.melvilia.dupahit.extra.OVERWRITE", false);
            // Both autoplay extras are optional; getParcelableExtra returns null when the
            // PendingIntent is missing, and queueDownload then attaches none.
            boolean isAutoplay = intent.getBooleanExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT");

            // Start async download
            final String fromUri = intent.getStringExtra("com.melvilia.dupahit.extra.FROM_URI");
            // The boolean result is dropped; callers of this action learn the outcome only through
            // the broadcasts.
            queueDownload(fromUri, isOverwrite, isAutoplay, autoplayIntent);
        } else if(action.equals("com.melvilia.dupahit.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.melvilia.dupahit.extra.FROM_URI");
            // The DELETE action reads its key from FROM_URI, and the result of deleteCachedFile is
            // dropped.
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no completion arrives during teardown. The save that
        // follows still needs cacheMap and currentFileName, so it runs before the map reference is
        // dropped. The listeners are then detached because the map may still be reachable through
        // the static registry.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = ""; // clear save operation
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = ""; // clear the load operation
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save if changed on destroy
        saveCurrentCache();

        // After this step, the public accessors return their defaults, because cacheMap is null.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Always saves the primary map under the given name. For example, SAVE_CACHE with FILENAME "b"
     * while the current name is "a" registers the primary map under "b" and saves it there.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Add to collection of downloading files
     */
    private void addPendingDownload(String fromUri) {
        // Created on first use; the handlers reset the set to null once it is empty.
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False when no downloads are tracked, because the set is null, or when fromUri is null.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Starts an async job to download a file if not already cached.
     *
     * @return true if the file is cached, already pending or queued for download
     */
    public final boolean startDownload(String fromUri) {
        // A plain download: no overwrite, no autoplay, and no PendingIntent.
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file exists, or when
     * a download is started. Returns false when there is no map, when the URI is null or empty, or
     * when NetworkUtils.isDownloadAllowed() denies it. A URI marked cached whose file is gone from
     * disk is downloaded again.
     */
    public final boolean queueDownload(String fromUri, boolean isOverwrite, boolean isAutoplay, PendingIntent autoplayIntent) {
        // Returning here leaves activeDownloads untouched, so a repeated request for a pending key
        // does not raise the count.
        if(isPendingDownload(fromUri)) // already pending
            return true;
        // Foreground starts before any other check; a call that ends up starting no download
        // releases its count again before returning.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        // Each path through the rest of this method either starts a download and keeps the count
        // raised above, or releases it before returning.
        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With isOverwrite set, the cache check is skipped and a new download always starts.
            if(!isOverwrite && cacheMap.isCached(fromUri)) {
                final String filePath = cacheMap.getFilePath(fromUri);
                final File f = new File(filePath);
                // The map can report a key as cached while its file is missing, so only an
                // existing file short-circuits the download.
                if(f.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                    // Notify that the file is already cached
                    broadcastAlreadyInCache(fromUri, filePath);
                    // Releases the count raised above, because no download was started for this
                    // call.
                    releaseForegroundNotification();
                    return true;
                }
                // fall through to the download
            }

            // When downloads are not allowed, nothing is queued and the status stays unchanged;
            // control falls to the release at the end of the method, and the call returns false.
            boolean isDownloadAllowed = NetworkUtils.isDownloadAllowed();
            if(isDownloadAllowed) {
                // Going through setStatus fires the status listener, which sends STATUS_CHANGE and
                // marks the cache as changed.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Ensure that the folder exists
                final File cacheFolder = new File(cacheMap.getDirectory());
                // The result of mkdirs is ignored; it also returns false when the folder already
                // exists.
                cacheFolder.mkdirs();

                // Generate file path
                final String filePath = cacheMap.getTempPath(fromUri);
                // Update so that we can get it again later
                cacheMap.setTempPath(fromUri, filePath);

                // Start async download on worker thread
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                // TO_PATH is set from getFilePath for the key, while the temp path computed above
                // is only stored on the map entry.
                downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", fromUri); // from
                downloadIntent.putExtra("com.melvilia.dupahit.extra.TO_PATH", cacheMap.getFilePath(fromUri)); // to
                downloadIntent.putExtra("com.melvilia.dupahit.extra.ACCEPT_HEADER", "audio/*"); // optional

                // Enable or disable autoplay if required
                downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY", isAutoplay);

                // Cache that owns this download
                downloadIntent.putExtra("com.melvilia.dupahit.extra.AUDIO_CACHE_FILENAME", currentFileName);

                // The timestamp is sent with each request; the cancel request in cancelDownload
                // also carries one.
                downloadIntent.putExtra("com.melvilia.dupahit.extra.TIMESTAMP", System.currentTimeMillis());

                // Add autoplay if valid
                if(autoplayIntent != null)
                    downloadIntent.putExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT", autoplayIntent);

                // Never overwrite an existing file
                downloadIntent.putExtra("com.melvilia.dupahit.extra.OVERWRITE", false);

                // Filter for disallowed MIME types
                final ArrayList<String> mimeTypes = new ArrayList<>();
                // A one-entry list containing "text/html" is passed as UNACCEPTABLE_MIME_TYPES.
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.melvilia.dupahit.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // Enqueue and exit
                startService(downloadIntent);

                // Track the key
                addPendingDownload(fromUri);
                // The key is tracked only after the download intent is sent. The DOWNLOADING
                // handler adds it again, which the set treats as a no-op.
                return true;
            }
        }
        // Reached when there is no map, when the URI is null or empty, or when downloads are not
        // allowed; it undoes the increment made at the top of the method.
        releaseForegroundNotification();
        return false;
    }

    /**
     * Returns "" when there is no primary map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request; for any other state this does
     * nothing. Nothing else changes here: the status and activeDownloads move only in the receiver
     * handlers.
     */
    public final void cancelDownload(String fromUri) {
        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // An explicit intent naming FileDownloader with the CANCEL action, keyed by the
                // same FROM_URI used when the download was queued.
                final Intent downloadIntent = new Intent("com.melvilia.dupahit.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.melvilia.dupahit.extra.TIMESTAMP", System.currentTimeMillis());

                // Set caller's cache reference
                downloadIntent.putExtra("com.melvilia.dupahit.extra.AUDIO_CACHE_FILENAME", currentFileName);

                // Pass to intent service
                startService(downloadIntent);
            }
        }
    }

    /**
     * Returns true whenever downloads are allowed and the key is cached, even when the path is
     * empty or the later delete fails; returns false otherwise, including when downloads are not
     * allowed. When the file exists, it is deleted on a FileDeleteTask and the map changes in the
     * callback. When it is missing, the map changes at once and no DELETED broadcast is sent.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if(cacheMap != null && fileName != null && fileName.length() > 0) {
            boolean isDownloadAllowed = NetworkUtils.isDownloadAllowed();
            if(isDownloadAllowed && cacheMap.isCached(fileName)) {
                final String filePath = cacheMap.getFilePath(fileName);
                if(filePath != null && filePath.length() > 0) {
                    File f = new File(filePath);
                    if(f.exists()) {
                        // The callback reads the cacheMap field when it runs, so it updates
                        // whichever map is primary at that moment.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if(success) {
                                    cacheMap.setDownloaded(fileName, false);
                                    // The entry is kept, with downloaded set to false and status
                                    // set to READY, so the key stays known to the map but is no
                                    // longer cached.
                                    cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
                                    broadcastDeleted(fileName, filePath);
                                } else {
                                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        // The setStatus call still fires a STATUS_CHANGE broadcast through the
                        // listener, but no DELETED broadcast is sent on this path.
                        cacheMap.setDownloaded(fileName, false); // Clean up cache info
                        cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Start a loader that merges the given cache file into the current cache
     * and then deletes it.
     */
    public final void mergeAndDeleteCache(final String sourceFileName) {
        // sourceFileName must be non-null, because length() is called on it. Names flagged as not
        // found by markNotFound are skipped, and so is the current cache name. The loader result
        // comes back as a LOADED or FILE_NOT_FOUND broadcast with MERGE_AND_DELETE set.
        // loadingFileName is not set here, so this load is not blocked by the startLoader guard.
        if(sourceFileName.length() > 0) {
            // Check if invalid
            boolean isInvalid = false;
            if(sourceFileName.length() > 0) {
                final String prefsName = "AudioCacheService";
                // Reads the same "notfound_" key in the same private preferences file that
                // markNotFound writes.
                final SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                if(prefs != null) {
                    final String prefName = "notfound_" + sourceFileName;
                    isInvalid = prefs.getBoolean(prefName, false);
                }
            }

            // A name that equals the current cache is never merged into itself and then deleted.
            if(!isInvalid && !sourceFileName.equals(currentFileName)) {
                final Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.melvilia.dupahit.extra.FILENAME", sourceFileName);
                i.putExtra("com.melvilia.dupahit.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no primary map.
     */
    public final CacheItem getCacheItem(String fileName) {
        if(cacheMap != null)
            return cacheMap.getItem(fileName);

        return CacheItem.empty();
    }

    /**
     * hasCacheEntry, isCachedFile, getCachedFilePath and getEntryName all return false or "" when
     * there is no primary map, and otherwise return whatever the map reports.
     */
    public final boolean hasCacheEntry(String fileName) {
        if(cacheMap != null)
            return cacheMap.hasEntry(fileName);

        return false;
    }

    public final boolean isCachedFile(String fileName) {
        if(cacheMap != null)
            return cacheMap.isCached(fileName);

        return false;
    }

    public final String getCachedFilePath(String fileName) {
        if(cacheMap != null)
            return cacheMap.getFilePath(fileName);

        return "";
    }

    public final String getEntryName(String fileName) {
        if(cacheMap != null)
            return cacheMap.getEntryName(fileName);

        return "";
    }

    /**
     * The setters below pass their values to the primary map unchanged and do nothing when it is
     * null. Changes made through them fire the map's status listener like any other status change.
     */
    public final void setItemProgress(String fileName, int i) {
        if(cacheMap != null)
            cacheMap.setProgress(fileName, i);
    }

    public final void setItemProgressStatus(String fileName, int i, CacheItem.CacheState cacheState) {
        if(cacheMap != null)
            cacheMap.setProgressStatus(fileName, i, cacheState);
    }

    public final void setItemStatus(String fileName, CacheItem.CacheState cacheState) {
        if(cacheMap != null)
            cacheMap.setStatus(fileName, cacheState);
    }

    public final void setItemDownloaded(String fileName, boolean isDownloaded) {
        if(cacheMap != null)
            cacheMap.setDownloaded(fileName, isDownloaded);
    }

    /**
     * fileName must be non-null. The same name as the current one does nothing. For example, with
     * current "a" and a call for "b": the map is registered as "a", a save for "a" starts, and
     * then "b" is either taken from the registry or created empty and loaded.
     */
    public final void switchToFile(String fileName) {
        if(fileName.length() > 0) {
            if(cacheMap != null) {
                // Already the current file
                if(fileName.equals(currentFileName))
                    return;

                // While no name has been set yet, the entries collected so far, such as downloads
                // started before the first switch, are merged into the target map instead of being
                // saved.
                if(currentFileName == null || currentFileName.length() <= 0) {
                    // No current file: merge the current map into the new one
                    switchCacheTo(fileName, true);
                    return;
                }

                // Save the current cache before switching
                registerCacheMap(currentFileName, cacheMap);
                // The save starts before the switch, while cacheMap still refers to the map for
                // the old name.
                saveCache(currentFileName);
            }

            // Also reached when cacheMap is null, in which case nothing is saved before the
            // switch.
            switchCacheTo(fileName, false);
        }
    }

    /**
     * Each downloader broadcast carries AUDIO_CACHE_FILENAME, the name of the cache that was
     * current when the download was queued. isCurrentLoader tells whether that cache is still
     * primary. When it is not, an event is applied to the primary map only if the map has an entry
     * for the key. i acts as a 0 or 1 flag that decides whether activeDownloads is lowered.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // i is reset to 0 for each broadcast.
            int i = 0;
            final String otherCacheFilename = intent.getStringExtra("com.melvilia.dupahit.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra counts as not current.
            final boolean isCurrentLoader = otherCacheFilename != null &&
                    otherCacheFilename.equals(currentFileName);

            // This branch does not return, so control also reaches the second if-chain below,
            // where DOWNLOADING matches none of the actions.
            if("com.melvilia.dupahit.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melvilia.dupahit.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // Ignore if secondary map and no entry (already removed)
                    if(isCurrentLoader || cacheMap.hasEntry(fromUri)) {
                        // The relayed DOWNLOADING broadcast carries the path sent by the
                        // downloader.
                        final String filePath = intent.getStringExtra("com.melvilia.dupahit.extra.TO_PATH");
                        // Mark as downloading
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Save key for later
                        addPendingDownload(fromUri);

                        // Re-sends the event under this service's own action name with the same
                        // FROM_URI and TO_PATH, so listeners do not need to register for
                        // downloader actions.
                        final Intent downloadIntent = new Intent();
                        downloadIntent.setAction("com.melvilia.dupahit.AudioCache.broadcast.DOWNLOADING");
                        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadIntent.putExtra("com.melvilia.dupahit.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.melvilia.dupahit.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(downloadIntent);
                    }
                }
            }

            // Starts empty and is overwritten by each branch that reads FROM_URI.
            String fromUri = ""; // cache key
            if("com.melvilia.dupahit.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.melvilia.dupahit.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // Ignore if secondary map and no map entry (file already deleted)
                    if(isCurrentLoader || cacheMap.hasEntry(fromUri)) {
                        // The status is set after the downloaded flag, so listeners that see
                        // DOWNLOADED find the entry already marked as downloaded.
                        final String filePath = intent.getStringExtra("com.melvilia.dupahit.extra.TO_PATH");

                        // Set internal status
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Start player here via PendingIntent
                        boolean autoplay = intent.getBooleanExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent is ignored, so a failed autoplay does not stop
                        // the bookkeeping that follows.
                        if(autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch(PendingIntent.CanceledException e) {}
                            }
                        }

                        // Read before the key is removed below, because the removal would
                        // otherwise always make it false.
                        boolean isPendingDownload = isPendingDownload(fromUri);

                        // Traced cases: when the owning cache is primary, i becomes 1; when it is
                        // secondary and the key is not pending, i goes back to 0; when it is
                        // secondary and the key is pending, i becomes 1.
                        i++;
                        if(!isCurrentLoader && !isPendingDownload) {
                            // Not tracked by this service
                            i--;
                        }

                        // Remove from bookkeeping
                        if(pendingDownloads != null) {
                            // Nulling the empty set lets later isPendingDownload calls return
                            // false at once.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Sent even when i is 0, so listeners hear about every completed download
                        // that passed the entry check.
                        broadcastDownloaded(fromUri, filePath);

                        // With activeDownloads at 2, one completion leaves 1 and the service stays
                        // in the foreground; the next completion reaches 0, saves if there are
                        // changes and leaves the foreground.
                        if(i > 0) {
                            // Done
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The save runs before stopForeground, so it is started while the
                                // service is still in the foreground.
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Handle secondary cache file
                    if(!isCurrentLoader) {
                        // When the owning cache is not primary, an AudioCacheUpdater request marks
                        // the key as downloaded in that cache's file. This runs whether or not the
                        // primary map had an entry. AudioCacheUpdaterReceiver handles the replies.
                        final String toPath = intent.getStringExtra("com.melvilia.dupahit.extra.TO_PATH");
                        if(otherCacheFilename != null && !otherCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            final Intent downloadIntent = new Intent("com.melvilia.dupahit.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // All of the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied over first, and then the cache name,
                                // KEY and PATH are set explicitly.
                                downloadIntent.putExtras(intent.getExtras());
                            }

                            downloadIntent.putExtra("com.melvilia.dupahit.extra.AUDIO_CACHE_FILENAME", otherCacheFilename);
                            downloadIntent.putExtra("com.melvilia.dupahit.extra.KEY", fromUri);
                            downloadIntent.putExtra("com.melvilia.dupahit.extra.PATH", toPath);

                            // The updater is started with startForegroundService from the outer
                            // service instance, because this receiver is not itself a Context.
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                        }
                    }
                }
            } else if("com.melvilia.dupahit.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates only the notification; the map status and activeDownloads are unchanged.
                fromUri = intent.getStringExtra("com.melvilia.dupahit.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // Ignore if secondary map and no map entry (file already deleted)
                    if(isCurrentLoader || cacheMap.hasEntry(fromUri)) {
                        // Both byte counts default to 0 when the extra is missing.
                        final long progressBytes = intent.getLongExtra("com.melvilia.dupahit.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.melvilia.dupahit.extra.TOTAL_BYTES", 0);
                        final String notificationText;
                        final String toPath = intent.getStringExtra("com.melvilia.dupahit.extra.TO_PATH");
                        // Keeps only the last path segment. For example, "/data/cache/a.mp3" gives
                        // "a.mp3", a path with only backslashes such as "dir\b.mp3" gives "b.mp3",
                        // and a string with no separator is used as it is.
                        if(toPath != null) {
                            // Extract file name without path
                            int slashIndex = toPath.lastIndexOf('/');
                            if(slashIndex < 0)
                                slashIndex = toPath.lastIndexOf('\\');
                            if(slashIndex >= 0) {
                                notificationText = toPath.substring(slashIndex + 1);
                            } else {
                                notificationText = toPath;
                            }
                        } else {
                            notificationText = "";
                        }

                        final NotificationCompat.Builder builder = getNotificationBuilder();
                        // Both byte counts are cast to int before setProgress, and false selects a
                        // determinate progress bar.
                        final Notification notification = builder.setContentText(notificationText)
                                .setProgress((int)totalBytes, (int)progressBytes, false).build();

                        // Using the same id as startForeground replaces the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.melvilia.dupahit.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The same bookkeeping as DOWNLOADED, without the autoplay step, without a
                // broadcast of its own and without the secondary-cache updater.
                fromUri = intent.getStringExtra("com.melvilia.dupahit.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // Ignore if secondary map and no map entry (file already deleted)
                    if(isCurrentLoader || cacheMap.hasEntry(fromUri)) {
                        // Mark as cancelled
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // Skip if secondary loader and not in pending list
                        i++;
                        // As in the DOWNLOADED trace, a secondary owner lowers the count only when
                        // the key was pending.
                        if(!isCurrentLoader && !isPendingDownload(fromUri))
                            i--; // not in pending list

                        // Remove bookkeeping
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // At zero the cache is saved if it has changes, and the foreground
                        // notification is removed.
                        if(i > 0) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save cache since no transfers running
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.melvilia.dupahit.FileDownloader.broadcast.ERROR".equals(action)) {
                // Sets ERROR status and forwards the downloader's message when there is one,
                // otherwise sends the generic error broadcast; the counting then follows the same
                // rules as CANCELLED.
                fromUri = intent.getStringExtra("com.melvilia.dupahit.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentLoader || cacheMap.hasEntry(fromUri)) {
                        // Set error status
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // An empty message is treated the same as a missing one.
                        final String errorMessage = intent.getStringExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            final Intent downloadIntent = new Intent();
                            downloadIntent.setAction("com.melvilia.dupahit.AudioCache.broadcast.ERROR");
                            downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            downloadIntent.putExtra("com.melvilia.dupahit.extra.ERROR_MESSAGE", errorMessage);
                            downloadIntent.putExtra("com.melvilia.dupahit.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(downloadIntent);
                        } else {
                            broadcastError();
                        }

                        // Skip if secondary loader and not in pending list
                        i++;
                        // Checked before the removal below, for the same reason as in the
                        // DOWNLOADED branch.
                        if(!isCurrentLoader && !isPendingDownload(fromUri)) {
                            i--;
                        }

                        // Remove bookkeeping
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Same release-and-save step as in the other completion branches.
                        if(i > 0) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when FILENAME matches savingFileName, so stale or unrelated broadcasts are
     * ignored. Each of the three outcomes clears savingFileName and starts any queued load. Only
     * SAVED moves lastSaveTime, so after a cancelled or failed save hasUnsavedChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.melvilia.dupahit.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.melvilia.dupahit.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    // Stamped when the broadcast arrives, so any activity stamped earlier,
                    // including changes made while the saver was running, no longer counts as
                    // unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.melvilia.dupahit.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.melvilia.dupahit.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = ""; // clear save operation

                    // Start load if queued
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoader clears queuedFileName itself when the name matches; the
                        // reset after it also covers the case where startLoader skipped because
                        // that name was already loading.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.melvilia.dupahit.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.melvilia.dupahit.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    // The cancellation is passed on under this service's CANCELLED action with the
                    // same file name.
                    broadcastCancelled(fileName);
                    savingFileName = ""; // clear save operation

                    // Start load if queued
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.melvilia.dupahit.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.melvilia.dupahit.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    // The saver's error is passed on without a message or file name.
                    broadcastError();
                    savingFileName = ""; // clear save operation

                    // Start load if queued
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED works in two modes. In merge mode, the map registered under the loaded name takes in
     * the primary and becomes primary under the current name; its file is then deleted, the name
     * is flagged as not found and its registry entry is removed. In normal mode, only a load for
     * the current name is applied, through switchCacheTo.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.melvilia.dupahit.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.melvilia.dupahit.extra.FILENAME");
                // MERGE_AND_DELETE separates the results of mergeAndDeleteCache from ordinary
                // loads.
                final boolean mergeAndDelete = intent.getBooleanExtra("com.melvilia.dupahit.extra.MERGE_AND_DELETE", false);
                if(fileName != null && fileName.length() > 0) {
                    // complete decides whether the cache is marked as changed and whether LOADED
                    // is broadcast; a result that matched nothing sends nothing.
                    boolean complete = false;
                    if(mergeAndDelete) {
                        // Merge the loaded cache and delete its file
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // When no map is registered under the name, nothing changes and no
                            // LOADED broadcast is sent.
                            AudioCacheMap sourceCache = findCacheMap(fileName);
                            if(sourceCache != null) {
                                if(sourceCache != null) {
                                    sourceCache.deleteListener = mapDeleteListener;
                                    sourceCache.statusListener = mapStatusListener;
                                    if(sourceCache != cacheMap && cacheMap != null) {
                                        // mergeFrom is called on the source with the old primary
                                        // as its argument, and the source then becomes primary.
                                        sourceCache.mergeFrom(cacheMap);
                                    }
                                    // Switch cache
                                    cacheMap = sourceCache;
                                    // The merged map is registered under the current name, which
                                    // stays unchanged, so later lookups and saves under that name
                                    // reach it.
                                    registerCacheMap(currentFileName, cacheMap);
                                }

                                // Delete file
                                final File file = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final String filePath = file.getAbsolutePath();
                                if(file.exists()) {
                                    // The delete result is ignored; the name is flagged as not
                                    // found whether or not the delete succeeds.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // Result is ignored
                                        }
                                    }).execute(filePath);
                                }
                                // Remember it doesn't exist
                                markNotFound(AudioCacheService.this, fileName);

                                // Remove from shared map
                                if(fileName.length() > 0 && cachesByKey != null) {
                                    // Removes the source name from the registry, since its map is
                                    // now registered under the current name.
                                    cachesByKey.remove(fileName);
                                }

                                complete = true;
                            }
                        }
                    } else {
                        // A LOADED broadcast for a name that is no longer current, for example
                        // after a switch made during the load, is ignored.
                        if(fileName.equals(currentFileName)) {
                            // Perform cache switch
                            switchCacheTo(fileName, true);

                            // Clear queue if set
                            if(fileName.equals(queuedFileName))
                                queuedFileName = "";

                            // Marks the load as applied so the LOADED broadcast below is sent.
                            complete = true;
                            loadingFileName = ""; // clear the load operation
                        }
                    }
                    // Marking the cache as changed means the next saveCurrentCache, after the last
                    // download or in onDestroy, writes the loaded or merged map.
                    if(complete) {
                        // Indicate that LOADED complete
                        lastActivityTime = System.currentTimeMillis(); // mark cache as changed
                        // Sent for both the merge mode and the normal mode.
                        broadcastLoaded(fileName);
                    }
                }
            } else if("com.melvilia.dupahit.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.melvilia.dupahit.extra.FILENAME");
                // Cancellations for any name other than the load in flight are ignored.
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = ""; // clear the load operation
                }
            } else if("com.melvilia.dupahit.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.melvilia.dupahit.extra.FILENAME");
                // In merge mode, the name is only flagged as not found, with no broadcast, so
                // mergeAndDeleteCache will not request it again. In normal mode, the error is
                // reported only for the load in flight; the empty map created by switchCacheTo
                // stays primary.
                final boolean mergeAndDelete = intent.getBooleanExtra("com.melvilia.dupahit.extra.MERGE_AND_DELETE", false);

                // Remember that this filename does not exist
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // Found in initial load
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = ""; // clear the load operation
                    }
                }
            } else if("com.melvilia.dupahit.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.melvilia.dupahit.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.melvilia.dupahit.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are ignored and the name is not flagged, so a later
                // mergeAndDeleteCache call for the same name will try again.
                if(!mergeAndDelete) {
                    // Found in initial load
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = ""; // clear the load operation
                    }
                }
            }
        }
    }

    /**
     * Handles the results of SET_DOWNLOADED requests for caches other than the primary.
     * FileDownloaderReceiver removes a pending key only when the primary map has an entry for it;
     * otherwise the key is still pending when it arrives here. So for a pending key, the count is
     * lowered in one of the two places, not both.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.melvilia.dupahit.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melvilia.dupahit.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    final String filePath = intent.getStringExtra("com.melvilia.dupahit.extra.PATH");

                    // Start player here via PendingIntent
                    boolean autoplay = intent.getBooleanExtra("com.melvilia.dupahit.extra.AUTOPLAY", false);
                    // Sends the autoplay PendingIntent when the broadcast asks for autoplay; a
                    // cancelled PendingIntent is ignored.
                    if(autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.melvilia.dupahit.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the key is removed below.
                    boolean isPendingDownload = isPendingDownload(fromUri);

                    // Remove from bookkeeping
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // DOWNLOADED is broadcast in both branches; only the pending case lowers the
                    // count and may save and leave the foreground.
                    if(isPendingDownload) {
                        broadcastDownloaded(fromUri, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            } else if("com.melvilia.dupahit.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melvilia.dupahit.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    // Check for pending download before removing it
                    boolean isPendingDownload = isPendingDownload(fromUri);

                    // Remove from bookkeeping
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // A cancelled update lowers the count only for a key this service still had
                    // pending; no broadcast is sent.
                    if(isPendingDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.melvilia.dupahit.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melvilia.dupahit.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    // Check for pending download before removing it
                    boolean isPendingDownload = isPendingDownload(fromUri);

                    // Remove from bookkeeping
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Same as the cancelled case: the count is lowered only for a pending key, and
                    // no error broadcast is sent.
                    if(isPendingDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
