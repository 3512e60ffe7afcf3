/*
 * Holds one station's ordered tracks and a current index, and moves through them by the shuffle
 * and repeat rules. A bit set records the tracks already played in the current shuffle round. Its
 * public non-static, non-transient fields double as the save format: toJson and readJson copy them
 * by reflection, and the expander's build copies them the same way into a fresh Playlist.
 * PlaylistExpander fills the inherited item list from arrays and may fetch remote playlists on the
 * calling thread. PlaylistLoader stores the JSON with a timestamp in a private file and keeps a
 * state that other threads can cancel.
 */
package com.mivorio.dev396765.app388447;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

/**
 * The track list of one station screen: its AudioItems in order, the current index (-1 = none)
 * and the shuffle and repeat modes. PlaylistExpander builds it from the station's four string
 * arrays; PlaylistLoader saves it to and reads it from a JSON file in the app's private files.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Why the list moves on: the user pressed next (MANUAL), or the track came to its end. */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    /** The owner screen's class name, so lists built by the screen and by its manager compare as the same. */
    public String id;
    public String title;
    /** The assets folder of the tracks, "RadioNNNNN/radio_playlist_K". */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** The player state, copied here from the service by the screens. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * setCurrentIndex keeps this at -1 or a valid position. It is saved with the other fields, so
     * a loaded list resumes at the same track.
     */
    int currentIndex = -1;

    // Metadata that the managers carry over from a playlist to its expanded copy.
    public String description, author, category, creator, info, annotation, copyright, version;
    public String image, imageUrl, artwork, artworkUri, artworkUrl, avatarResId, androidResId, avatarFileName;
    public String album, artist, genre, defaultArtist, defaultAlbum, defaultImage, defaultTrackType, mediaType;
    public String target, sourceType, targetType, sourceDir, targetDir, sourceFile, targetFile;
    public String mode, flags, options, settings, properties, attributes, extras;
    public String[] files, titles, descriptions, trackTypes, fileUris, fileNames;

    // Transient fields are not saved by field name: the items go to the file as a list of their own.
    transient final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The tracks already played in this round of shuffle. */
    private transient final BitSet played = new BitSet();
    /**
     * Shared by every playlist; only advance draws from it.
     */
    private static final Random random = new Random();

    public int size() {
        return items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index becomes -1 rather than throwing, including a negative one or any
        // index on an empty list.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // isCurrentIndex(-1) is false even when nothing is current.
        return isValidIndex(index) && index == currentIndex;
    }

    /** The uri of the item at index (the audio cache's key), or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first item that isSameItem matches wins; -1 when none does.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so the result is then -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Goes back one track; from the first track only ALL_TRACKS wraps to the last. */
    public void previous() {
        // From -1 on a non-empty list, the else branch picks the first track, or the last with
        // ALL_TRACKS. Example: with three tracks at index 0, previous goes to 2 under ALL_TRACKS
        // and stays at 0 otherwise. An empty list keeps -1.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty()) {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves to the next track. ONE_TRACK keeps the track when it came to its end, but not when the
     * user asked for the next. Past the last track (in shuffle: once every track has played) only
     * ALL_TRACKS starts again; otherwise no track is current (-1).
     */
    public void advance(AdvanceMode mode) {
        if (mode != AdvanceMode.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // From -1, next is 0, so advancing with nothing current starts at the first track in
        // sequential mode.
        int next = currentIndex + 1;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (isValidIndex(currentIndex)) {
                // The track just left is marked before counting, so it is not picked again in the
                // same round.
                played.set(currentIndex);
            }
            // Once every position is marked, the round restarts with a cleared set. Under
            // ALL_TRACKS the track that just ended can then come up again first.
            if (played.cardinality() >= items.size()) {
                played.clear();
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    setCurrentIndex(-1);
                    return;
                }
            }
            // Picks uniformly among the unplayed positions: it finds the first clear bit, then
            // steps over a random 0 to left-1 further clear bits. Example: four tracks with 0 and
            // 2 played give left 2 and a start at 1; a draw of 1 moves to nextClearBit(2), which
            // is 3.
            int left = items.size() - played.cardinality();
            next = played.nextClearBit(0);
            // left is 0 only for an empty list, which skips the draw because nextInt(0) would
            // throw. setCurrentIndex then turns the 0 into -1.
            for (int skip = left > 0 ? random.nextInt(left) : 0; skip > 0; skip--) {
                next = played.nextClearBit(next + 1);
            }
        } else if (next >= items.size() && repeatMode == RepeatMode.ALL_TRACKS) {
            next = 0;
        }
        setCurrentIndex(next);
    }

    /** Same list: the same id, which is the owner screen's class name. */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists without an id never count as the same, even when they are the very same
        // object.
        return other != null && id != null && id.equals(other.id);
    }

    /** A reference test: the very same object. */
    public boolean isSameObject(Object other) {
        return this == other;
    }

    /**
     * True when the station's arrays hold a track of type "playlist": such a list is expanded over
     * the network (and then saved and loaded) rather than built at once from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(filesRes);
        // The loop stops at the shorter of the two arrays, so a type with no matching file is
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromToken(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The screens call this before they compare their list with the service's; nothing needs doing. */
    public static void prepare() {
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Passing Playlist.class rather than getClass() saves only the fields Playlist declares,
        // so an expander's name and ownerClassName are not written.
        writeFields(this, Playlist.class, json);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            // Each item is saved through its own class's declared non-static, non-transient
            // fields, as one entry of the "tracks" array.
            writeFields(item, AudioItem.class, track);
            tracks.put(track);
        }
        return json.put("tracks", tracks);
    }

    void readJson(JSONObject json) throws JSONException {
        readFields(this, Playlist.class, json);
        // A file without "tracks" throws JSONException here, which load reports as not a playlist
        // file.
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            // Starts from an item built with nulls; any field the JSON lacks keeps whatever that
            // constructor set.
            AudioItem item = new AudioItem(null, null, null, null);
            readFields(item, AudioItem.class, tracks.getJSONObject(i));
            // Items are appended, so reading into a list that already holds items adds to them.
            items.add(item);
        }
    }

    /** The fields that are saved and copied by name: every one that is neither static nor transient. */
    private static List<Field> savedFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : type.getDeclaredFields()) {
            // The static test leaves out fields such as random; the transient test leaves out
            // items and played, which need their own handling.
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static void writeFields(Object object, Class<?> type, JSONObject json) throws JSONException {
        try {
            for (Field field : savedFields(type)) {
                Object value = field.get(object);
                // String arrays become JSON arrays and enums become their constant names. Other
                // values, such as Strings and the int index, go in as they are.
                if (value instanceof String[]) {
                    value = new JSONArray(Arrays.asList((String[]) value));
                } else if (value instanceof Enum) {
                    value = ((Enum<?>) value).name();
                }
                // putOpt skips nulls, so a null field simply has no key in the file.
                json.putOpt(field.getName(), value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void readFields(Object object, Class<?> type, JSONObject json) throws JSONException {
        try {
            for (Field field : savedFields(type)) {
                String name = field.getName();
                Class<?> fieldType = field.getType();
                // A missing key keeps the field's current value, which on a fresh object is its
                // declared default.
                if (!json.has(name)) {
                    continue;
                } else if (fieldType == String[].class) {
                    JSONArray array = json.getJSONArray(name);
                    String[] strings = new String[array.length()];
                    for (int i = 0; i < strings.length; i++) {
                        strings[i] = array.getString(i);
                    }
                    field.set(object, strings);
                } else if (fieldType.isEnum()) {
                    // Enum.valueOf throws IllegalArgumentException for a name the enum no longer
                    // has, so renaming a constant breaks files saved earlier.
                    field.set(object, Enum.valueOf((Class) fieldType, json.getString(name)));
                } else if (fieldType == int.class) {
                    field.setInt(object, json.getInt(name));
                } else {
                    // Every other field is read as a String, so a new saved field of any other
                    // type needs its own branch above.
                    field.set(object, json.getString(name));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of a UTF-8 stream, each line ended by a newline. */
    static String readText(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        // readLine drops the line terminators, so CRLF text comes back with plain newlines, and
        // non-empty text always ends in one.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    /**
     * Builds a playlist: the screens fill it from their four resource arrays, the managers expand
     * given arrays, fetching each remote .pls or .m3u and putting in its streams. Fields set on the
     * expander (modes, the metadata the managers carry over) go into the playlist it builds.
     */
    public static class PlaylistExpander extends Playlist {
        /** The "RadioNNNNN/radio_playlist_K" string: the built playlist's title and folder. */
        public String name;
        /** The owner screen's class name: the built playlist's id. */
        public String ownerClassName;
        /**
         * Written by expand on its thread and read by the is* checks on others, hence volatile.
         */
        private volatile PlaylistLoader.LoaderState stage = PlaylistLoader.LoaderState.PENDING;
        private volatile boolean cancelled;

        /**
         * The context is not used; the id and folder then come only from fields set directly on
         * the expander.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        /** Adds the tracks of the four parallel arrays as they are. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int trackTypesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(trackTypesRes);
            // Titles, descriptions and types are indexed by the files array's length, so each must
            // be at least as long.
            for (int i = 0; i < files.length; i++) {
                // The stage is not changed here, so an expander filled only from resources still
                // reports isPending.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromToken(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, each "playlist" track replaced by the streams
         * its remote .pls or .m3u lists. When one cannot be read, build() gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The fetches run on the calling thread, so this must run off the main thread when the
            // arrays hold playlist tracks.
            stage = PlaylistLoader.LoaderState.RUNNING;
            try {
                // A cancel from another thread stops the loop between tracks, not inside a fetch.
                // The stage still ends as DONE, but build then gives null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromToken(trackTypes[i]);
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                        continue;
                    }
                    // Each listed stream becomes its own item, with the playlist track's title and
                    // description.
                    for (String stream : readStreams(files[i])) {
                        items.add(new AudioItem(stream, titles[i], descriptions[i], AudioItem.TrackType.STREAM));
                    }
                }
                stage = PlaylistLoader.LoaderState.DONE;
            } catch (IOException e) {
                e.printStackTrace();
                stage = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        /** The stream addresses in a remote .pls ("FileN=" lines) or .m3u (all but # lines). */
        private static List<String> readStreams(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each time out after 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> streams = new ArrayList<String>();
            try (InputStream in = connection.getInputStream()) {
                String[] lines = readText(in).split("\n");
                // The first line decides the format: "[playlist]" in any case means .pls. An empty
                // body splits into one empty line, so lines[0] always exists.
                boolean pls = lines[0].trim().equalsIgnoreCase("[playlist]");
                for (String line : lines) {
                    line = line.trim();
                    // Example: "File2=abc" gives "abc", while "Title2=..." and
                    // "NumberOfEntries=..." lines are skipped.
                    if (pls && line.matches("(?i)file\\d+=.+")) {
                        streams.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        streams.add(line);
                    }
                }
            } finally {
                // The input stream is closed by the try before the connection is disconnected.
                connection.disconnect();
            }
            if (streams.isEmpty()) {
                // An empty listing counts as a failed fetch, so the whole expansion fails rather
                // than silently losing the track.
                throw new IOException("No streams listed in " + url);
            }
            return streams;
        }

        /** The playlist built so far, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (cancelled || stage == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            try {
                // Copies every saved field the expander holds as a Playlist, including the modes,
                // the current index and the carried metadata. Strings and arrays are shared by
                // reference, not duplicated.
                for (Field field : savedFields(Playlist.class)) {
                    field.set(playlist, field.get(this));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // The new playlist gets its own list holding the same AudioItem objects.
            playlist.items.addAll(items);
            // The expander is a Playlist too: an id, title or folder set on it directly stands
            // when the owner class name or the folder string is not given.
            if (ownerClassName != null) {
                playlist.id = ownerClassName;
            }
            if (name != null) {
                playlist.title = name;
                playlist.folder = name;
            }
            return playlist;
        }

        /** Safe from any thread; a cancelled expander builds nothing. */
        public void cancel() {
            // The field is volatile, so expand's loop on another thread sees the cancel before its
            // next track.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not yet expanding. */
        public boolean isPending() {
            return stage == PlaylistLoader.LoaderState.PENDING && !cancelled;
        }

        public boolean isRunning() {
            return stage == PlaylistLoader.LoaderState.RUNNING && !cancelled;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time it was saved, and reads it
     * back. A missing file throws FileNotFoundException; an unreadable one IOException.
     */
    public static class PlaylistLoader {
        /**
         * The loader itself never sets CANCELLING or CANCELLED.
         */
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLING, CANCELLED
        }

        /** Other threads set CANCELLED (or CANCELLING) here to cancel. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved (ms since the epoch). */
        public long timestamp;
        /**
         * Null in a loader made without a playlist until a load succeeds; save needs it set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                // The file holds one object with "timestamp" (a long) and "playlist" (the toJson
                // object).
                JSONObject json = new JSONObject(readText(in));
                Playlist loaded = new Playlist();
                loaded.readJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
                // Assigned only after the whole file has parsed, so a failed load keeps the
                // earlier playlist.
                playlist = loaded;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // Bad JSON is rethrown as IOException, so callers handle one exception type for
                // every failure.
                throw new IOException("Not a playlist file: " + fileName, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) {
            // The context is not used. The result is null until a load succeeds, unless the loader
            // was made with a playlist.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any file of the same name in the app's own files directory.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // The save time is recorded here, and load reads it back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlist", playlist.toJson());
                // The whole JSON text is built before the single write.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        // A cancel set from another thread stays.
        private void finish(LoaderState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLING || state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            // False for a run that was cancelled and then failed, since finish does not record
            // FAILED after a cancel.
            return state == LoaderState.FAILED;
        }

        /** Made but not yet loading or saving. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
