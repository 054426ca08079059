/*
 * Keeps playlist state in public fields, plus a private current index and shuffle order. next and
 * previous both go through step, which finds the current index in the order that playOrder returns
 * and moves one place, wrapping only with ALL_TRACKS. In shuffle mode that order is made once per
 * list size and then reused. FileTask and Expander build playlists and stop when their volatile
 * state becomes CANCELLED, which they check item by item. The loading constructor copies what a
 * FileTask read, but not a current index or a player state.
 */
package com.pribevia.radioapp;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of audio items with its metadata, play modes and current index. The playlist manager
 * loads and saves it as a JSON file in the app's private files (FileTask) and builds it from the
 * string array resources (Expander); a screen builds an empty one with Builder.
 */
public class Playlist {

    public enum StartMode { AUTOMATIC, MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user skipped; TRACK_ENDED: the player reached the end of the current item. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final String PREFERENCES_NAME = "com.pribevia.radioapp.AudioActivity";

    /**
     * One generator shared by all playlists, used only to make shuffle orders.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String author;
    public String language;
    public String category;
    public String artwork;
    public String audioFolder;
    public String filename;
    public String ownerClassName;
    /**
     * Starts as an empty list, and size, getItem and step read it directly.
     */
    public List<AudioItem> items = new ArrayList<>();
    public StartMode startMode = StartMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public RepeatMode defaultRepeatMode = RepeatMode.OFF;
    /**
     * Neither saved by FileTask nor copied by copyFrom, so a loaded playlist starts at Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * -1 means there is no current item; setCurrentIndex only ever stores -1 or a valid index.
     */
    private int currentIndex = -1;
    /** The play order while shuffling, a permutation of the indexes; made again when the size changes. */
    private int[] shuffleOrder;

    private Playlist() {
    }

    /** The playlist that loader read from its file. */
    public Playlist(FileTask loader, Context context) {
        this();
        // loader.playlist stays null until a load finishes, so this needs a load that has
        // completed.
        copyFrom(loader.playlist);
    }

    private void copyFrom(Playlist other) {
        id = other.id;
        name = other.name;
        title = other.title;
        author = other.author;
        language = other.language;
        category = other.category;
        artwork = other.artwork;
        audioFolder = other.audioFolder;
        filename = other.filename;
        ownerClassName = other.ownerClassName;
        // The new list holds the same AudioItem objects. Changing this list leaves the loader's
        // list alone, but editing an item changes it in both.
        items = new ArrayList<>(other.items);
        startMode = other.startMode;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        defaultRepeatMode = other.defaultRepeatMode;
    }

    /**
     * A screen's playlist is expandable when the app has track arrays for it, named after its
     * class ("Radio265249_track_files" for Radio265249), for the playlist manager to expand.
     */
    public static boolean isExpandable(Context context) {
        // getIdentifier returns 0 when the resource does not exist. Only the track files array is
        // looked up, not the titles or types.
        return context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_files",
                "array", context.getPackageName()) != 0;
    }

    /** Calling it initializes this class and its nested enums before their values are compared. */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrack(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current item. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, so with no current item every index is reported as not current.
        return index != -1 && index == currentIndex;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only ids are compared, so two playlists whose ids are both null count as the same.
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    /**
     * Moves to the next item in play order and returns its index. A track that ended while
     * repeating one track stays current. At the end of the list ALL_TRACKS starts over; otherwise
     * -1 is returned and the index is left as it was.
     */
    public int next(AdvanceReason reason) {
        // With no valid current item, repeating one track falls through to a normal step.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /** Moves to the previous item in play order, like next, wrapping only with ALL_TRACKS. */
    public int previous() {
        return step(-1);
    }

    /**
     * Example, sequential with 3 items: from index 1, step(1) gives 2. From 2 the position becomes
     * 3, which is past the end, so OFF returns -1 and keeps 2, while ALL_TRACKS gives (3 + 3) % 3
     * = 0.
     */
    private int step(int delta) {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        int[] order = playOrder();
        // Without a current item the list is entered from its start (next) or its end (previous).
        int position = delta > 0 ? -1 : size;
        // When the current index is not in the order, for example -1, the entry position set above
        // is kept.
        for (int i = 0; i < size; i++) {
            if (order[i] == currentIndex) {
                position = i;
                break;
            }
        }
        position += delta;
        if (position < 0 || position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Adding size first keeps the result non-negative: with 3 items, previous from
            // position 0 gives (-1 + 3) % 3 = 2.
            position = (position + size) % size;
        }
        currentIndex = order[position];
        return currentIndex;
    }

    private int[] playOrder() {
        int size = items.size();
        // A new identity order is built on every call, so sequential play always follows the list
        // as it is now.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            int[] order = new int[size];
            for (int i = 0; i < size; i++) {
                order[i] = i;
            }
            return order;
        }
        // Rebuilt only when the size changes. Replacing items but keeping the count, or turning
        // shuffle off and on again, reuses the old order.
        if (shuffleOrder == null || shuffleOrder.length != size) {
            int[] order = new int[size];
            for (int i = 0; i < size; i++) {
                // Inside-out Fisher-Yates: each i takes a random slot j in 0..i, and the value
                // that was there moves to i. This gives a uniform permutation of 0..size-1.
                int j = random.nextInt(i + 1);
                order[i] = order[j];
                order[j] = i;
            }
            // The current item opens the order, so every other item still comes after it.
            for (int i = 0; i < size; i++) {
                // With no current item (-1) nothing matches, and the order stays as shuffled.
                if (order[i] == currentIndex) {
                    order[i] = order[0];
                    order[0] = currentIndex;
                    break;
                }
            }
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /** Sets up an empty playlist for a screen; the fields left alone keep Playlist's defaults. */
    public static class Builder {
        public String id;
        public String ownerClassName;
        public StartMode startMode = StartMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /** The owner defaults to the class of context, the screen building the playlist. */
        public Builder(Context context) {
            // The full class name, whereas isExpandable uses the simple name.
            ownerClassName = context.getClass().getName();
        }

        /** Takes the repeat and shuffle modes the audio screens stored, by enum name. */
        public Builder loadPreferences(Context context) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            // The defaults apply only when a key is missing. A stored name that is not a constant
            // makes valueOf throw IllegalArgumentException.
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", repeatMode.name()));
            // The key is PLAYLIST_MODE, though its value is a ShuffleMode name.
            shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", shuffleMode.name()));
            return this;
        }

        public Playlist build() {
            // Each call makes a new playlist. defaultRepeatMode, the metadata fields and the items
            // keep Playlist's defaults.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.ownerClassName = ownerClassName;
            playlist.startMode = startMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Reads (load) or writes (save) a playlist as a JSON file in the app's private files, with the
     * time it was saved. The playlist manager cancels a load by setting state to CANCELLED.
     */
    public static class FileTask {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, ERROR }

        /**
         * volatile, so a CANCELLED set from another thread is seen by the running loop.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * For a save task this is the playlist to write. For a load task it is set only when the
         * load succeeds, and the Playlist constructor reads it then.
         */
        private Playlist playlist;

        /** A task for load. */
        public FileTask() {
        }

        /** A task to save playlist. */
        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. A file that is not a playlist
         * leaves state ERROR and throws an IOException.
         */
        public void load(Context context, String name) throws IOException {
            // Set without a check, so a cancel made before load starts is replaced. Only a cancel
            // made during load survives through finish.
            state = State.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // The whole file is collected before decoding, so a multi-byte UTF-8 character
                // split across two reads still decodes correctly.
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                finish(State.ERROR);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.id = getString(json, "id");
                loaded.name = getString(json, "name");
                loaded.title = getString(json, "title");
                loaded.author = getString(json, "author");
                loaded.language = getString(json, "language");
                loaded.category = getString(json, "category");
                loaded.artwork = getString(json, "artwork");
                loaded.audioFolder = getString(json, "audioFolder");
                loaded.filename = getString(json, "filename");
                loaded.ownerClassName = getString(json, "ownerClassName");
                // Mode names must match the enum constants exactly. A mismatch throws
                // IllegalArgumentException, which the catch below turns into ERROR.
                loaded.startMode = StartMode.valueOf(json.getString("startMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.defaultRepeatMode = RepeatMode.valueOf(json.getString("defaultRepeatMode"));
                JSONArray items = json.getJSONArray("items");
                // On a cancel the loop stops early, yet the partial playlist is still stored
                // below, and state stays CANCELLED.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(getString(item, "uri"), getString(item, "title"),
                            getString(item, "description"), AudioItem.Type.valueOf(item.getString("type")));
                    audioItem.artist = getString(item, "artist");
                    audioItem.album = getString(item, "album");
                    audioItem.year = getString(item, "year");
                    loaded.items.add(audioItem);
                }
                // A missing timestamp or items key throws JSONException, so such a file ends in
                // ERROR.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                finish(State.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(State.ERROR);
                throw new IOException(e);
            }
        }

        /** Writes the playlist to the file, stamped with the current time. */
        public void save(Context context, String name) throws IOException {
            state = State.RUNNING;
            try {
                // Taken before writing, so the field matches the value stored in the file.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("language", playlist.language);
                json.put("category", playlist.category);
                json.put("artwork", playlist.artwork);
                json.put("audioFolder", playlist.audioFolder);
                json.put("filename", playlist.filename);
                json.put("ownerClassName", playlist.ownerClassName);
                // Enums are stored by name() so that load can rebuild them with valueOf.
                json.put("startMode", playlist.startMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("defaultRepeatMode", playlist.defaultRepeatMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    item.put("type", audioItem.type.name());
                    items.put(item);
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any existing file of that name, so the old contents are
                // gone even if the write then fails.
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finish(State.FINISHED);
            } catch (JSONException e) {
                finish(State.ERROR);
                throw new IOException(e);
            } catch (IOException e) {
                // Also covers failures while opening or writing the file, so state never stays
                // RUNNING.
                finish(State.ERROR);
                throw e;
            }
        }

        /** A cancel that came in meanwhile is kept. */
        private void finish(State end) {
            // For example, a cancel during save leaves state CANCELLED even though the file was
            // written.
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        /** The string under key, or null when it is absent (null values are not written). */
        private static String getString(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist from string arrays of track files, titles, descriptions and types ("live"
     * or "file"), one track per index. The playlist manager cancels it with cancel().
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.PENDING;
        public final String id;
        public final String name;
        public String author;
        public String language;
        public String category;
        public String artwork;
        public String ownerClassName;
        /**
         * Each entry holds four parallel arrays, in the order files, titles, descriptions, types.
         */
        private final List<String[][]> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are held by reference. titles, descriptions and types must be at least as
         * long as files, or build throws ArrayIndexOutOfBoundsException.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.add(new String[][]{files, titles, descriptions, types});
            return this;
        }

        /** The new playlist, or null when cancelled while building. */
        public Playlist build() {
            // A cancel made before build returns null at once, and state stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.language = language;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.ownerClassName = ownerClassName;
            for (String[][] track : tracks) {
                // The length of files sets how many tracks each group adds; the other three arrays
                // are read at the same index.
                for (int i = 0; i < track[0].length; i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    playlist.items.add(new AudioItem(track[0][i], track[1][i], track[2][i],
                            AudioItem.Type.fromString(track[3][i])));
                }
            }
            // A cancel after the last item still returns the full playlist, but state stays
            // CANCELLED.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            // Only marks the state; build notices it before its next item.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
