/*
 * Keeps a screen's tracks as AudioItems in a list, with a cursor, currentIndex, that previous,
 * advance and shuffle move according to the repeat mode. PlaylistBuilder gathers tracks from four
 * parallel resource arrays, and build copies them into a new playlist. PlaylistLoader writes a
 * playlist and its cursor to a private app file as JSON and reads it back, storing enums by name.
 * Builder and loader both expose cancel, pending and running flags that other threads can read.
 */
package com.ralsavel.dzikirdandoamp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ordered tracks of one screen with a cursor. It holds no Android objects; PlaylistLoader
 * keeps it as JSON. The enum constant names are persisted and must not change.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String genre;
    public String copyright;
    /** Asset sub-folder; "" is the assets root. */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistLoader, so a loaded playlist starts at Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String className;

    /**
     * The list order is the play order, and shuffle reorders it in place.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means there is no current track; setCurrentIndex stores any value unchecked, and
     * getCurrentItem then returns null when it is out of range.
     */
    private int currentIndex = -1;

    /** Has no effect. */
    public static void prepare() {
    }

    /** True when the screen's resource arrays hold tracks. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // An empty array in either resource means there are no tracks, so the result is false.
        Resources r = context.getResources();
        return r.getStringArray(typesArrayRes).length > 0 && r.getStringArray(filesArrayRes).length > 0;
    }

    public int size() {
        return items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, the first match wins when uris repeat, and a null
            // argument never matches.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the item at the index (the cache key); null out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Back one track; before the first it wraps to the last only when repeating all tracks. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            // With three tracks at index 0, ALL_TRACKS moves to 2 and any other mode stays at 0;
            // ONE_TRACK gets no special handling here.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /** On one track; past the last it wraps when repeating all tracks and ends (-1) otherwise. */
    public void advance(AdvanceReason reason) {
        // From -1 this moves to the first track, so advance also starts a playlist that has no
        // current track.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            // With three tracks at index 2, ALL_TRACKS wraps to 0 and any other mode gives -1; an
            // empty list always gives -1.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty() ? 0 : -1;
        }
    }

    /** Reorders the tracks; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The current item is found again through indexOf, which relies on AudioItem.equals;
            // with no current item the cursor keeps its old value.
            currentIndex = items.indexOf(current);
        }
    }

    /** The same playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two null ids count as the same playlist, and the tracks are not compared.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The very same instance. */
    public boolean isSameAs(Object other) {
        return this == other;
    }

    /** The same id and the tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // The size check comes first so that the loop can index both lists; each pair of items is
        // compared with AudioItem.areSame.
        if (!isSamePlaylist(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist: the activity's template, or the tracks of a manager's expand. It works
     * synchronously: pending before addTracks, running during it, neither afterwards.
     */
    public static class PlaylistBuilder {
        /**
         * build copies these fields as they stand; folder and the cursor are not set, so a built
         * playlist uses the assets root and has no current track.
         */
        public String playlistId;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String genre;
        public String copyright;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These are volatile so that a cancel() from another thread is seen by the addTracks loop,
         * and so that other threads can poll the state flags.
         */
        private volatile boolean cancelled;
        private volatile boolean pending = true;
        private volatile boolean running;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            return addTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
        }

        /** One track per index of the four arrays. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // pending drops at the first call, and running is true only while the loop runs.
            pending = false;
            running = true;
            // The length of files sets the count, so the other three arrays need at least as many
            // entries or the loop throws ArrayIndexOutOfBoundsException; a cancel stops it between
            // tracks and keeps those already added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i])));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = playlistId;
            p.title = title;
            p.description = description;
            p.author = author;
            p.imageUrl = imageUrl;
            p.genre = genre;
            p.copyright = copyright;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.className = className;
            // The tracks are copied into the new playlist's own list, so tracks added later do not
            // change a playlist already built.
            p.items.addAll(items);
            return p;
        }

        public void cancel() {
            // Takes effect at the loop's next check in addTracks; build still works and returns
            // the tracks added so far.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /** Reads and writes a playlist as JSON in <filesDir>/<filename>. */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCELLED }

        /**
         * Volatile so that another thread can set CANCELLED while load runs; load then stops
         * reading, and toPlaylist returns null.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** The file's time, set by load. */
        public long lastModified;

        /**
         * Set by the constructor before a save, or by load; save needs it to be non-null.
         */
        private Playlist playlist;
        /**
         * Set on a parse or JSON error and never cleared, so a loader that failed keeps reporting
         * it.
         */
        private boolean failed;
        private volatile boolean running;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            running = true;
            try {
                // A missing file throws FileNotFoundException to the caller, and the outer finally
                // still resets running.
                FileInputStream in = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                lastModified = context.getFileStreamPath(filename).lastModified();
                try {
                    // The bytes are decoded as UTF-8 only once all are read, so a character split
                    // across two buffers stays whole.
                    playlist = fromJson(new JSONObject(text.toString("UTF-8")));
                } catch (JSONException | IllegalArgumentException e) {
                    failed = true;
                }
            } finally {
                running = false;
            }
        }

        /** The playlist read; null if reading failed or was cancelled. */
        public Playlist toPlaylist(Context context) {
            // A cancelled load returns null even when its text parsed; context is not used.
            return failed || isCancelled() ? null : playlist;
        }

        public void save(Context context, String filename) throws IOException {
            running = true;
            try {
                // toJson runs first, so a JSON error throws before the file is opened and leaves
                // any earlier file as it was.
                String text = toJson(playlist).toString();
                // MODE_PRIVATE replaces any earlier file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                failed = true;
                // The JSON error is rethrown wrapped in an IOException, so callers handle a single
                // exception type.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean isPending() {
            // A loader is never reported as pending.
            return false;
        }

        public boolean isRunning() {
            return running;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // Android's JSONObject.put removes the key when the value is null, so unset strings
            // are left out and are read back through the fallbacks in fromJson.
            o.put("id", p.id).put("title", p.title).put("description", p.description).put("author", p.author);
            o.put("imageUrl", p.imageUrl).put("genre", p.genre).put("copyright", p.copyright).put("folder", p.folder);
            // Enums are stored by name(), the form that valueOf expects on reading.
            o.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name());
            o.put("source", p.source.name()).put("className", p.className).put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                // Each track stores its uri, title, description, type name, and artist, album and
                // year.
                t.put("uri", item.uri).put("title", item.title).put("description", item.description).put("type", item.type.name());
                t.put("artist", item.artist).put("album", item.album).put("year", item.year);
                tracks.put(t);
            }
            return o.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            // Text fields missing from the file come back null, except folder, which falls back to
            // the assets root.
            p.id = o.optString("id", null);
            p.title = o.optString("title", null);
            p.description = o.optString("description", null);
            p.author = o.optString("author", null);
            p.imageUrl = o.optString("imageUrl", null);
            p.genre = o.optString("genre", null);
            p.copyright = o.optString("copyright", null);
            p.folder = o.optString("folder", "");
            // The three modes are required: a missing key throws JSONException, and a name that
            // matches no constant throws IllegalArgumentException.
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.source = PlaylistSource.valueOf(o.getString("source"));
            p.className = o.optString("className", null);
            // A missing cursor means no current track; the stored value is not checked against the
            // track count.
            p.currentIndex = o.optInt("currentIndex", -1);
            JSONArray tracks = o.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // Only uri and type are required for each track; a missing tag becomes an empty
                // string rather than null.
                AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null), t.optString("description", null),
                        AudioItem.TrackType.valueOf(t.getString("type")));
                item.artist = t.optString("artist", "");
                item.album = t.optString("album", "");
                item.year = t.optString("year", "");
                p.items.add(item);
            }
            return p;
        }
    }
}
