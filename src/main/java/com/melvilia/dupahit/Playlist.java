/*
 * Models a playlist as a list of items plus a current index; next() and previous() move that index
 * according to the shuffle and repeat modes. PlaylistBuilder gathers tracks, either from resource
 * arrays or on a manager's worker thread, and build() copies them into a new Playlist. The
 * builder's volatile flags let the main thread cancel while tracks are being added. PlaylistLoader
 * turns a Playlist into a timestamped JSON file and back. load() must run before getPlaylist(),
 * and once the loader is CANCELLED no later step can change that state.
 */
package com.melvilia.dupahit;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, shuffle and repeat modes. Built by
 * PlaylistBuilder, saved and loaded by PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end: ONE_TRACK repeats it. */
        COMPLETED
    }

    /**
     * Shared by all playlists and used only to build shuffle orders.
     */
    private static final Random RANDOM = new Random();

    /** Class name of the owner activity. */
    public String id;
    /** "RadioX/radio_playlist_N". */
    public String name;
    /** Asset sub-folder the items' asset paths are relative to. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String description;
    public String image;
    public String author;
    public String creator;
    private final List<AudioItem> items;
    private int currentIndex;
    /** Play order while shuffling, made when first needed, starting at the then current track. */
    private int[] shuffleOrder;

    /**
     * The list is kept as given, so build() and getPlaylist() each pass a list of their own. An
     * empty list starts with no current track, stored as -1.
     */
    private Playlist(final List<AudioItem> items) {
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when some entry of the types array is an expandable kind, so the playlist is loaded or
     * expanded by its manager instead of being built from the arrays on the spot.
     */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        // Only indexes present in both arrays are checked: with 5 types and 3 files, types 3 and 4
        // are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to prepare: kept for the call at the top of each activity's syncServicePlaylist.
     */
    public static void prepare() {
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < this.items.size();
    }

    /**
     * Null when the index is out of range.
     */
    public AudioItem getItem(final int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getItemUri(final int index) {
        final AudioItem item = this.getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * An index out of range leaves no current track.
     */
    public void setCurrentIndex(final int index) {
        // Every invalid index becomes -1, the value next() and previous() treat as having no track
        // yet.
        this.currentIndex = this.isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public boolean isCurrentIndex(final int index) {
        return this.isValidIndex(index) && index == this.currentIndex;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            // The first match is returned, so when an item appears twice the later copy is never
            // found.
            if (this.items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            // TextUtils.equals accepts null, so a null uri finds the first item whose uri is null.
            if (TextUtils.equals(this.items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current index on by the shuffle and repeat modes. At the end of the list only
     * ALL_TRACKS wraps; a track that COMPLETED under ONE_TRACK stays current. Returns false when
     * the current index did not change for lack of a next track.
     */
    public boolean next(final AdvanceReason reason) {
        final int size = this.items.size();
        if (size == 0) {
            return false;
        }
        // A COMPLETED track under ONE_TRACK stays current and still counts as a move. With no
        // current track (-1), this check falls through and a track is chosen as usual.
        if (reason != AdvanceReason.MANUAL && this.repeatMode == RepeatMode.ONE_TRACK && this.isValidIndex(this.currentIndex)) {
            return true;
        }
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            final int[] order = this.getShuffleOrder();
            // The position is -1 when there is no current track, so position + 1 picks order[0].
            final int position = this.positionInOrder(order);
            // Take order [2, 0, 1]: current track 0 sits at position 1, so the next track is 1.
            // From track 1, at position 2, only ALL_TRACKS wraps, going to track 2.
            if (position + 1 < size) {
                this.currentIndex = order[position + 1];
                return true;
            }
            if (this.repeatMode == RepeatMode.ALL_TRACKS) {
                this.currentIndex = order[0];
                return true;
            }
            return false;
        }
        // With 3 items, index 0 goes to 1 and 1 goes to 2. From 2 the result is false unless the
        // mode is ALL_TRACKS, which goes back to 0. From -1 the index goes to 0.
        if (this.currentIndex + 1 < size) {
            this.currentIndex++;
            return true;
        }
        if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves the current index back, in shuffle order while shuffling. Only ALL_TRACKS wraps from
     * the first track to the last.
     */
    public boolean previous() {
        final int size = this.items.size();
        if (size == 0) {
            return false;
        }
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            final int[] order = this.getShuffleOrder();
            final int position = this.positionInOrder(order);
            // This steps back one place in the same order that next() walks forward, so previous()
            // undoes next() within one shuffle order.
            if (position > 0) {
                this.currentIndex = order[position - 1];
                return true;
            }
            // With no current track, the first track of the order is chosen, as next() would
            // choose it.
            if (position < 0) {
                this.currentIndex = order[0];
                return true;
            }
            if (this.repeatMode == RepeatMode.ALL_TRACKS) {
                this.currentIndex = order[size - 1];
                return true;
            }
            return false;
        }
        if (this.currentIndex > 0) {
            this.currentIndex--;
            return true;
        }
        // With no current track, playback starts at the first track instead of failing.
        if (this.currentIndex < 0) {
            this.currentIndex = 0;
            return true;
        }
        // With 3 items and index 0, ALL_TRACKS moves to 2; otherwise the index stays at 0 and
        // false is returned.
        if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = size - 1;
            return true;
        }
        return false;
    }

    /**
     * Same playlist: same owner and name. False for null.
     */
    public boolean matches(final Playlist other) {
        // Both fields are compared with TextUtils.equals, so two playlists whose id and name are
        // both null match.
        return other != null && TextUtils.equals(this.id, other.id) && TextUtils.equals(this.name, other.name);
    }

    /**
     * The very same object.
     */
    public boolean isEqualTo(final Object other) {
        // Unlike matches(), this ignores the id and the name.
        return other == this;
    }

    private int[] getShuffleOrder() {
        final int size = this.items.size();
        // An order is built only when none exists or its length no longer matches the item count;
        // otherwise the same order is reused on every call.
        if (this.shuffleOrder == null || this.shuffleOrder.length != size) {
            final int[] order = new int[size];
            for (int i = 0; i < size; i++) {
                order[i] = i;
            }
            // This is a Fisher–Yates shuffle: each step swaps position i with a random position
            // from 0 to i, so every order is equally likely.
            for (int i = size - 1; i > 0; i--) {
                final int j = RANDOM.nextInt(i + 1);
                final int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            // The current track leads, so every other track follows it once.
            for (int i = 0; i < size; i++) {
                if (order[i] == this.currentIndex) {
                    order[i] = order[0];
                    order[0] = this.currentIndex;
                    break;
                }
            }
            this.shuffleOrder = order;
        }
        return this.shuffleOrder;
    }

    /**
     * A linear search that returns -1 when the current index is -1 or is not in the order.
     */
    private int positionInOrder(final int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == this.currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Collects the settings and the tracks of a playlist, then builds it. On the activity side it
     * reads the resource arrays on the spot; a playlist manager adds the tracks on its worker
     * thread, where cancel() from the main thread stops it.
     */
    public static class PlaylistBuilder {
        /** "RadioX/radio_playlist_N": the playlist's name and asset folder. */
        public String name;
        /** The owner activity's class name: the playlist's id. */
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String image;
        public String author;
        public String creator;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile because cancel() is called from the main thread while
         * addTracks() may be running on a worker thread.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(final Context context) {
            // The context's own class name becomes the playlist id, so an activity passes itself.
            this.ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(final String id, final String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        /**
         * All four arrays are read at once. A titles, descriptions or types array shorter than the
         * files array leaves nulls for the missing entries.
         */
        public PlaylistBuilder fromResources(final Context context, final int filesResId, final int titlesResId, final int descriptionsResId, final int typesResId) {
            final Resources resources = context.getResources();
            return this.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * One item per file, with the title, description and type at the same index. Stops early
         * once cancelled.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            // started is set even when the builder is already cancelled, and it stays set, so
            // isPending() is false after the first call.
            this.started = true;
            this.running = true;
            try {
                // The cancelled flag is read before each item, so a cancel part-way through keeps
                // the items already added; build() then returns null regardless.
                for (int i = 0; i < files.length && !this.cancelled; i++) {
                    this.items.add(new AudioItem(files[i], entryAt(titles, i), entryAt(descriptions, i), TrackType.parse(entryAt(types, i))));
                }
            }
            finally {
                // running is cleared in finally, so isRunning() turns false even if adding an item
                // throws.
                this.running = false;
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        public Playlist build() {
            if (this.cancelled) {
                return null;
            }
            // The items are copied, so tracks added to the builder later never reach this
            // playlist.
            final Playlist playlist = new Playlist(new ArrayList<AudioItem>(this.items));
            playlist.id = this.ownerClassName;
            playlist.name = this.name;
            // The folder equals the name, so assets are looked up under "RadioX/radio_playlist_N".
            playlist.folder = this.name;
            playlist.source = this.source;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.description = this.description;
            playlist.image = this.image;
            playlist.author = this.author;
            playlist.creator = this.creator;
            return playlist;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public boolean isRunning() {
            return this.running;
        }

        public boolean isPending() {
            // Pending means addTracks() has never run and no cancel has arrived.
            return !this.started && !this.cancelled;
        }

        private static String entryAt(final String[] array, final int index) {
            // A missing array and a short array both give null instead of throwing.
            return (array != null && index < array.length) ? array[index] : null;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's internal files folder:
     * {"timestamp": save time in ms, "playlist": {...}}. Loading is two steps: load() reads the
     * file and its timestamp, getPlaylist() then makes the playlist, so a stale file is never
     * turned into one.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Save time of the playlist, in ms. */
        public long timestamp;
        /** Written from the main thread to cancel. */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set by the constructor for save(), or by getPlaylist() after a load.
         */
        private Playlist playlist;
        /**
         * The parsed file from load(), kept for getPlaylist().
         */
        private JSONObject contents;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException.
         */
        public void load(final Context context, final String filename) throws IOException {
            // setState cannot undo a cancel, so a loader cancelled before load() stays CANCELLED.
            this.setState(LoaderState.RUNNING);
            final byte[] bytes;
            try (FileInputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                // A cancel stops reading after the current buffer, and the bytes read so far are
                // then ignored.
                while ((count = in.read(buffer)) != -1 && !this.isCancelled()) {
                    out.write(buffer, 0, count);
                }
                bytes = out.toByteArray();
            }
            catch (IOException ex) {
                // FileNotFoundException from openFileInput is an IOException, so a missing file
                // also leaves the loader FAILED.
                this.setState(LoaderState.FAILED);
                throw ex;
            }
            // A cancelled load returns quietly with contents still unset, and getPlaylist() then
            // returns null instead of throwing.
            if (this.isCancelled()) {
                return;
            }
            try {
                this.contents = new JSONObject(new String(bytes, "UTF-8"));
                // A file without a numeric timestamp is malformed: getLong throws and the load
                // fails.
                this.timestamp = this.contents.getLong("timestamp");
            }
            catch (JSONException ex) {
                this.setState(LoaderState.FAILED);
                throw new IOException("Malformed playlist file " + filename, ex);
            }
            this.setState(LoaderState.FINISHED);
        }

        /**
         * The playlist of the file read by load(); null if cancelled.
         */
        public Playlist getPlaylist(final Context context) throws IOException {
            // getPlaylist() changes no state unless it fails, so after a good load the state stays
            // FINISHED.
            if (this.isCancelled()) {
                return null;
            }
            // Calling getPlaylist() without a successful load() first fails here.
            if (this.contents == null) {
                throw new IOException("No playlist file read");
            }
            try {
                final JSONObject json = this.contents.getJSONObject("playlist");
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject entry = array.getJSONObject(i);
                    // Absent keys give null. Android's JSONObject.put drops null values, so save()
                    // writes null fields as absent keys, and they come back as null here.
                    final AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null), entry.optString("description", null), TrackType.parse(entry.optString("type", null)));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                final Playlist playlist = new Playlist(items);
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.folder = json.optString("folder", null);
                // A missing enum field falls back to its default. An unknown name makes valueOf
                // throw IllegalArgumentException, which is caught below as a malformed file.
                playlist.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
                playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                playlist.description = json.optString("description", null);
                playlist.image = json.optString("image", null);
                playlist.author = json.optString("author", null);
                playlist.creator = json.optString("creator", null);
                // The loaded playlist is kept, so a later save() through this loader writes it
                // back.
                this.playlist = playlist;
                return playlist;
            }
            catch (JSONException | IllegalArgumentException ex) {
                this.setState(LoaderState.FAILED);
                throw new IOException("Malformed playlist", ex);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(final Context context, final String filename) throws IOException {
            // save() needs the playlist passed to the constructor or loaded by getPlaylist().
            this.setState(LoaderState.RUNNING);
            final String text;
            try {
                final JSONArray items = new JSONArray();
                for (final AudioItem item : this.playlist.items) {
                    final JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    // The type is stored by its enum name, and loading hands that name back to
                    // TrackType.parse.
                    entry.put("type", item.type.name());
                    items.put(entry);
                }
                final JSONObject json = new JSONObject();
                json.put("id", this.playlist.id);
                json.put("name", this.playlist.name);
                json.put("folder", this.playlist.folder);
                json.put("source", this.playlist.source.name());
                json.put("shuffleMode", this.playlist.shuffleMode.name());
                json.put("repeatMode", this.playlist.repeatMode.name());
                json.put("description", this.playlist.description);
                json.put("image", this.playlist.image);
                json.put("author", this.playlist.author);
                json.put("creator", this.playlist.creator);
                json.put("items", items);
                // The timestamp is taken just before the text is built, so the time written to the
                // file is set before the write itself.
                this.timestamp = System.currentTimeMillis();
                final JSONObject contents = new JSONObject();
                contents.put("timestamp", this.timestamp);
                contents.put("playlist", json);
                text = contents.toString();
            }
            catch (JSONException ex) {
                this.setState(LoaderState.FAILED);
                throw new IOException("Cannot write playlist", ex);
            }
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            catch (IOException ex) {
                this.setState(LoaderState.FAILED);
                throw ex;
            }
            this.setState(LoaderState.FINISHED);
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        /**
         * A cancel from the main thread is kept.
         */
        private void setState(final LoaderState state) {
            // CANCELLED is final: RUNNING, FINISHED or FAILED set later by a worker never hide a
            // cancel.
            if (this.state != LoaderState.CANCELLED) {
                this.state = state;
            }
        }
    }
}
