/*
 * Holds a named list of AudioItems with repeat and shuffle modes and a current index that the move
 * methods step through. PlaylistBuilder gathers items from parallel resource arrays and can be
 * cancelled from another thread through its volatile state. PlaylistFile writes a Playlist to a
 * private JSON file, or reads one back into a builder. A Playlist made from a PlaylistFile copies
 * that builder. setCurrentIndex keeps trackIndex equal to the current index, so a save records
 * where playback stands.
 */
package com.garvevik.laughing;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of sounds with its play modes and current index. The activity and the playback service
 * share one instance, so both see the same current index.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { MANUAL }

    public enum AddMode { MANUAL }

    public String id;
    public String name;
    public PlaylistType type;
    public String audioFolder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public String description;
    public String imageUrl;
    public List<AudioItem> items;
    public String className;
    /**
     * Index of the track that playback stands at; it is saved with the playlist and becomes the
     * current index of a playlist built or loaded from it.
     */
    public int trackIndex;
    public int trackPosition;

    /**
     * -1 means no current item. Every read path through getItem then returns null.
     */
    private int currentIndex;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        type = builder.type;
        audioFolder = builder.audioFolder;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        description = builder.description;
        imageUrl = builder.imageUrl;
        // The items are copied, so later changes to the builder's list do not reach this playlist.
        items = new ArrayList<>(builder.items);
        className = builder.className;
        trackIndex = builder.trackIndex;
        trackPosition = builder.trackPosition;
        // A saved index out of range starts with no current item. For example, trackIndex 5 with 3
        // items gives -1.
        currentIndex = (isValidIndex(trackIndex) ? trackIndex : -1);
    }

    /**
     * The playlist read by the given file's load.
     */
    Playlist(PlaylistFile file, Context context, byte flags) {
        // Requires a file whose load finished, because builder is set only on a successful load.
        this(file.builder);
    }

    /**
     * Nothing is loaded lazily; the call only makes sure the class is initialised.
     */
    static void ensureLoaded() {
    }

    /**
     * A playlist is expanded, refreshed from its resource arrays by the playlist manager, only
     * while the network is up.
     */
    static boolean isExpandable(Context context) {
        // The context is not consulted; the answer comes from NetworkChecker alone.
        return NetworkChecker.isNetworkAvailable();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is excluded so that "no current item" never marks a row.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return (isValidIndex(index) ? items.get(index) : null);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null ? item.uri : null);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any index is accepted unchecked. An out-of-range one simply makes getCurrentItem return
        // null.
        currentIndex = index;
        trackIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Steps to the next item. Past the last one it wraps to the first only when all tracks repeat.
     * Returns false when it did not move.
     */
    public boolean moveToNext(AddMode mode) {
        // With 3 items at index 2, ALL_TRACKS wraps to 0, while OFF or ONE_TRACK return false and
        // stay. From -1, the first item is chosen. Shuffle mode is not part of the step.
        if (currentIndex + 1 < items.size()) {
            setCurrentIndex(currentIndex + 1);
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            setCurrentIndex(0);
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Steps to the previous item, wrapping to the last only when all tracks repeat.
     */
    public boolean moveToPrevious() {
        // From -1 or 0, ALL_TRACKS wraps to the last item. An empty list never moves.
        if (currentIndex > 0) {
            setCurrentIndex(currentIndex - 1);
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            setCurrentIndex(items.size() - 1);
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * The same playlist, perhaps as another instance or with other items: the ids are equal.
     */
    public boolean matches(Playlist other) {
        // A null id never matches, not even the same instance.
        return other != null && id != null && id.equals(other.id);
    }

    public static class PlaylistBuilder {
        /**
         * PENDING until tracks are added, RUNNING while adding, FINISHED after build. CANCELLED
         * overrides all of these and stops the add loop.
         */
        public enum PlaylistBuilderState { PENDING, RUNNING, FROM_RESOURCES, FINISHED, CANCELLED }

        public String id;
        public String name;
        public PlaylistType type = PlaylistType.MANUAL;
        public String audioFolder;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageUrl;
        public String className;
        public int trackIndex = -1;
        public int trackPosition;
        /**
         * Volatile, so a cancel() from another thread is seen by the add loop on its next step.
         */
        public volatile PlaylistBuilderState state = PlaylistBuilderState.PENDING;

        final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The items of the four parallel resource arrays: file, title, description and track type
         * name of each sound.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Replaces rather than appends, so calling it again does not duplicate items.
            items.clear();
            addTracks(files, titles, descriptions, trackTypes);
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistBuilderState.PENDING) {
                state = PlaylistBuilderState.RUNNING;
            }
            // The other three arrays must be at least as long as files. A track type that is not
            // an AudioItem.TrackType name throws IllegalArgumentException from valueOf. A cancel
            // stops the loop and keeps the items added so far.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            return this;
        }

        public Playlist build() {
            // Only a RUNNING builder becomes FINISHED. A cancelled or never-filled builder keeps
            // its state, but still builds a playlist of what it holds.
            if (state == PlaylistBuilderState.RUNNING) {
                state = PlaylistBuilderState.FINISHED;
            }
            return new Playlist(this);
        }

        public void cancel() {
            state = PlaylistBuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistBuilderState.CANCELLED;
        }
    }

    /**
     * A playlist kept as JSON in the app's files folder, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel set from another thread stops a load between buffer reads.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        public long timestamp;

        /**
         * Null for the no-argument constructor, which serves load only. save needs the constructor
         * that takes a playlist.
         */
        private final Playlist playlist;
        PlaylistBuilder builder;

        public PlaylistFile() {
            playlist = null;
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The save time is stored with the playlist, and load reads it back into
                // timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("type", playlist.type.name());
                json.put("audioFolder", playlist.audioFolder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("className", playlist.className);
                json.put("trackIndex", playlist.trackIndex);
                json.put("trackPosition", playlist.trackPosition);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year)
                        .put("description", item.description).put("trackType", item.trackType.name()));
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (Writer writer = new OutputStreamWriter(
                        context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    writer.write(json.toString());
                }
                state = PlaylistFileState.FINISHED;
            }
            catch (JSONException e) {
                // JSON errors are wrapped as IOException after marking FAILED. An IOException from
                // the writer passes through with the state left RUNNING.
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is not a playlist
         * leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (FileInputStream in = context.openFileInput(filename);
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // The cancel check runs after each read, so at most one more 4096-char buffer is
                // read after a cancel.
                for (int n; (n = reader.read(buffer)) > 0 && !isCancelled(); ) {
                    text.append(buffer, 0, n);
                }
            }
            // A cancelled load leaves builder and timestamp unchanged and the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // id, type, shuffleMode, repeatMode, items, and each item's uri and trackType are
                // required, and their absence throws. Missing text fields fall back to null or "",
                // and a missing trackIndex falls back to -1, meaning no current track.
                PlaylistBuilder loaded = new PlaylistBuilder(json.getString("id"), json.optString("name"));
                loaded.type = PlaylistType.valueOf(json.getString("type"));
                loaded.audioFolder = json.optString("audioFolder", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.className = json.optString("className", null);
                loaded.trackIndex = json.optInt("trackIndex", -1);
                loaded.trackPosition = json.optInt("trackPosition", 0);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title"),
                        item.optString("description", null), AudioItem.TrackType.valueOf(item.getString("trackType")));
                    audioItem.artist = item.optString("artist");
                    audioItem.album = item.optString("album");
                    audioItem.year = item.optString("year");
                    loaded.items.add(audioItem);
                }
                // builder and timestamp are set only after every item parsed, so a failed load
                // never leaves half a playlist behind.
                timestamp = json.getLong("timestamp");
                builder = loaded;
                state = PlaylistFileState.FINISHED;
            }
            catch (JSONException | IllegalArgumentException e) {
                state = PlaylistFileState.FAILED;
            }
        }
    }
}
