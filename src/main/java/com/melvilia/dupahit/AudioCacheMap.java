/*
 * Keeps one record per URI: file name, state, downloaded flag and progress. Setters create a
 * missing record through obtain and report only values that actually change. A file name is either
 * recorded by setTempPath or derived from the URI as a name-based UUID, and always lives under
 * getDirectory(). writeTo and readFrom share one binary layout, so the saver, loader and updater
 * can move a map between memory and a private file.
 */
package com.melvilia.dupahit;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items keyed by URI, in the order they were added. Beyond its size the oldest item is
 * dropped and its file deleted, which the delete listener is told. Every change of an item is
 * passed to the status listener. The methods are synchronized because the saver, loader and
 * updater use maps on their worker threads.
 */
public class AudioCacheMap {
    /**
     * Sentinel for "no map yet"; AudioCacheService.onCreate replaces it.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    // Cache folder on external storage; the map has no Context to ask for one
    private final static String DIRECTORY = "Android/data/com.melvilia.dupahit/cache/audio";

    /**
     * Not set by the constructor; the map's owner assigns it, and a null value means changes go
     * unreported.
     */
    CacheBinding.StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * With 0, as for EMPTY_CACHE, every put is evicted at once, so the map stays empty.
     */
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public interface DeleteListener {
        void onItemDeleted(String key, String path, boolean isSuccess);
    }

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.maxSize = size;
        this.deleteListener = deleteListener;
        // Ordering is by insertion, so reading a key or putting an existing key again does not
        // move it; eviction drops the first-added key even if it was used recently.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each put: with maxSize 2, adding a third key calls this with size
                // 3 and removes the first key, deleting its file before the entry goes.
                if(size() > maxSize) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        // An empty file name means no download path was recorded, so there is nothing to remove;
        // the listener also hears nothing when the file is already gone.
        if(item.fileName.length() > 0) {
            final File file = new File(getDirectory(), item.fileName);
            if(file.exists()) {
                final boolean isSuccess = file.delete();
                if(deleteListener != null)
                    deleteListener.onItemDeleted(key, file.getAbsolutePath(), isSuccess);
            }
        }
    }

    // The item of the key, added when missing
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if(statusListener != null)
            statusListener.onStatusChanged(key, item.state);
    }

    /**
     * True when the key has an entry whose file was fully downloaded.
     */
    public synchronized boolean isCached(String key) {
        // A key with a recorded path but downloaded false, such as one still downloading, does not
        // count as cached.
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * The item of the key, or an empty item when it has none.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // Callers can read the result's fields without a null check; the empty item is not added
        // to the map.
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        // Recomputed on every call from the external storage root rather than stored.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * Name of the file for a key: the item's file name when it has one; a key without a slash is
     * taken as a file name already; a URI gets a name made from it.
     */
    public synchronized String getEntryName(String key) {
        final CacheItem item = items.get(key);
        if(item != null && item.fileName.length() > 0)
            return item.fileName;
        return key.indexOf('/') < 0 ? key : makeEntryName(key);
    }

    private static String makeEntryName(String uri) {
        // A name-based UUID of the UTF-8 bytes, so the same URI always maps to the same
        // 36-character name, across runs too.
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Full path of the file for a key (a URI or a cached file name).
     */
    public String getFilePath(String key) {
        return new File(getDirectory(), getEntryName(key)).getAbsolutePath();
    }

    /**
     * Path a new download of the URI is written to.
     */
    public String getTempPath(String uri) {
        // Unlike getFilePath this ignores any recorded file name and always gives the URI's
        // derived name.
        return new File(getDirectory(), makeEntryName(uri)).getAbsolutePath();
    }

    /**
     * Records the path a download of the key goes to, so getFilePath returns it from now on.
     */
    public synchronized void setTempPath(String key, String path) {
        // Only the last path component is kept; the folder is always taken from getDirectory()
        // when the path is rebuilt.
        obtain(key).fileName = new File(path).getName();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        final CacheItem item = obtain(key);
        // The comparison avoids a needless report; for a new key obtain has already added the
        // entry, which can evict the eldest one.
        if(item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setDownloaded(String key, boolean isDownloaded) {
        final CacheItem item = obtain(key);
        if(item.downloaded != isDownloaded) {
            item.downloaded = isDownloaded;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        final CacheItem item = obtain(key);
        if(item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        final CacheItem item = obtain(key);
        // Both fields are set together so the listener gets one report instead of two.
        if(item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    /**
     * Adds the entries of the other map that this one lacks; an entry this map has is kept.
     */
    public void mergeFrom(AudioCacheMap other) {
        final List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its own lock, which is released before this
        // lock is taken, so the two locks are never held at once.
        synchronized(other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized(this) {
            for(Map.Entry<String, CacheItem> entry : entries) {
                // Puts go through the size limit, so merging can evict this map's oldest entries
                // and delete their files.
                if(!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the entries for readFrom, as the saver and updater store a cache file.
     */
    synchronized void writeTo(OutputStream stream) throws IOException {
        final DataOutputStream out = new DataOutputStream(stream);
        // Layout: entry count, then for each entry in insertion order its key, file name, state
        // name, downloaded flag and progress; writeUTF limits each string to 65535 encoded bytes.
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
        // Flushed so the bytes reach the stream; the wrapper is not closed here, which leaves
        // closing to the caller.
        out.flush();
    }

    synchronized void readFrom(InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        // Entries are added to what the map already holds, and a count of 0 or less reads nothing;
        // a state name that matches no enum constant makes valueOf throw IllegalArgumentException
        // rather than IOException.
        for(int count = in.readInt(); count > 0; count--) {
            final String key = in.readUTF();
            final CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            // Each put obeys maxSize, so a file with more entries than the limit keeps only the
            // last ones read.
            items.put(key, item);
        }
    }
}
