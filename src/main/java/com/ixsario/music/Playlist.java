/*
 * Holds a playlist's tracks, its current position and its order and repeat settings, and steps
 * through the tracks with next and previous. These map between a play position and a track index,
 * through shuffleOrder when the order is SHUFFLE. PlaylistBuilder assembles a playlist from fields
 * and parallel track arrays. PlaylistExpander, itself a builder, replaces each playlist link with
 * the tracks of the .m3u file it points to and can be cancelled from another thread. PlaylistFile
 * converts a playlist to JSON with a write timestamp, and reading it back rebuilds the playlist
 * through the JSON constructor.
 */
package com.ixsario.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A list of tracks with the current track, the play order and the repeat mode.
 */
public class Playlist {

    public enum PlaylistSource { AUTOMATIC }

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the player moves on: a button (MANUAL) or the end of the track (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public PlaylistSource source;
    public String folder;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public String className;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistBuilder.ExpandState expandState;
    /**
     * size() also accepts a null list, counting it as empty.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** Track indices in play order while order is SHUFFLE. */
    public List<Integer> shuffleOrder;
    public Map<String, String> settings;
    public Map<String, String> metadata;
    public Map<String, String> defaults;
    public Map<String, String> extras;
    /** What the player does with this playlist, shown by the list. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex does no range check, and getItem, getCurrentItem
     * and isCurrent treat any out-of-range value as no track. PlaylistFile does not save it, so a
     * playlist read back starts at -1.
     */
    private int currentIndex = -1;

    /**
     * Private, so playlists come only from PlaylistBuilder.build and the JSON constructor.
     */
    private Playlist() {
    }

    /** The playlist that a saved file holds. */
    public Playlist(PlaylistFile file, Context context) {
        // Missing or null keys give null fields, overriding the SEQUENTIAL and OFF defaults. A
        // null order then plays sequentially, and a null repeatMode stops at the end like OFF. An
        // unknown enum name throws IllegalArgumentException from valueOf, and a JSONException, for
        // example when there is no items array, is rethrown as one, so callers catch a single
        // type.
        try {
            JSONObject json = file.json;
            id = string(json, "id");
            name = string(json, "name");
            source = json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source"));
            folder = string(json, "folder");
            order = json.isNull("order") ? null : PlaylistOrder.valueOf(json.getString("order"));
            className = string(json, "className");
            repeatMode = json.isNull("repeatMode") ? null : RepeatMode.valueOf(json.getString("repeatMode"));
            expandState = json.isNull("expandState") ? null : PlaylistBuilder.ExpandState.valueOf(json.getString("expandState"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Only type is required for a track, as getString throws when it is absent; the
                // other fields may be missing.
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        AudioItem.Type.valueOf(o.getString("type")));
                item.artist = string(o, "artist");
                item.composer = string(o, "composer");
                item.album = string(o, "album");
                items.add(item);
            }
            if (!json.isNull("shuffleOrder")) {
                array = json.getJSONArray("shuffleOrder");
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    shuffleOrder.add(array.getInt(i));
                }
            }
            settings = map(json, "settings");
            metadata = map(json, "metadata");
            defaults = map(json, "defaults");
            extras = map(json, "extras");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a playlist file", e);
        }
    }

    /** True while the device has a network connection, which expanding needs. */
    public static boolean isExpandable(Context context) {
        // The same test as NetworkPolicy.isAllowed, made here with the caller's context.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Fields are compared directly, so there is nothing to prepare. */
    public static void prepareCompare() {
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        // Returns null for -1 or an index past the end instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The same playlist, perhaps in another version: the ids match. */
    public boolean isSame(Playlist other) {
        // Both ids must be non-null, so a playlist without an id is not the same as any playlist,
        // not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Leaves currentIndex alone, so the current track does not change. After tracks are added or
     * removed this must run again, or isShuffled ignores the outdated order.
     */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        shuffleOrder = indices;
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it,
     * ALL_TRACKS wraps round after the last and OFF stops there (false). A MANUAL step always
     * moves, wrapping round.
     */
    public boolean next(AdvanceReason reason) {
        // With three sequential tracks and current index 2, COMPLETED gives position 3: under OFF
        // the call returns false and the index stays 2, under ALL_TRACKS it moves to 0, and MANUAL
        // moves to 0 in every mode.
        int count = size();
        if (count == 0) {
            return false;
        }
        // A track repeats only when there is a valid current one; from -1, the call moves on as
        // usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With shuffleOrder [2, 0, 1] and current index 0, the position is 1, the next position 2,
        // and the new index 1; from -1 the position is 0, the first track in play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping round before the first. */
    public boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        // From -1, or an index missing from shuffleOrder, the position is -2 and wraps to the last
        // track in play order.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean isShuffled() {
        return order == PlaylistOrder.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    private int positionOf(int index) {
        // indexOf gives -1 for an index not in the order, such as -1, so the next step starts at
        // position 0.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private static String string(JSONObject json, String key) {
        // isNull is true for absent keys as well as JSON null, and toJson leaves null fields out,
        // so a null field reads back as null.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static Map<String, String> map(JSONObject json, String key) throws JSONException {
        if (json.isNull(key)) {
            return null;
        }
        JSONObject o = json.getJSONObject(key);
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            // Each value is read as a string.
            map.put(k, o.getString(k));
        }
        return map;
    }

    /**
     * Builds a playlist from the fields set on it and its tracks.
     */
    public static class PlaylistBuilder {
        /** Whether a playlist holds playlist links to expand, and whether they were expanded. */
        public enum ExpandState { NOT_EXPANDABLE, UNEXPANDED, EXPANDED }

        public String id;
        public String name;
        public PlaylistSource source;
        public String folder;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public String className;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * A built playlist gets UNEXPANDED, whereas one read from JSON without this key gets null.
         */
        public ExpandState expandState = ExpandState.UNEXPANDED;
        public Map<String, String> settings;
        public Map<String, String> metadata;
        public Map<String, String> defaults;
        public Map<String, String> extras;
        protected final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /** The tracks from four parallel arrays; a type is an AudioItem.Type name. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cleared first, so a second call replaces the tracks rather than adding to them. The
            // arrays are read by the index of files, so a shorter array throws, and an unknown
            // type name makes valueOf throw.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.source = source;
            playlist.folder = folder;
            playlist.order = order;
            playlist.className = className;
            playlist.repeatMode = repeatMode;
            playlist.expandState = expandState;
            playlist.settings = settings;
            playlist.metadata = metadata;
            playlist.defaults = defaults;
            playlist.extras = extras;
            // The list is copied, so later setTracks calls leave the playlist alone; the AudioItem
            // objects and the four maps are shared with the builder.
            playlist.items = new ArrayList<>(items);
            // Shuffling only when the order is SHUFFLE; currentIndex stays -1 either way.
            if (order == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds the expanded version of a playlist: each playlist link is replaced by the tracks its
     * .m3u file lists, fetched from the network. A link that cannot be fetched is left out.
     */
    public static class PlaylistExpander extends PlaylistBuilder {
        /**
         * Hides the builder's ExpandState inside this class, so the name here means the
         * expansion's progress, and the playlist's field further down is set through its full
         * name.
         */
        public enum ExpandState { PENDING, RUNNING, COMPLETED, CANCELLED }

        /**
         * Volatile because cancel and isCancelled may run on a different thread from build.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * The connection of the fetch in progress, kept so cancel can disconnect it from another
         * thread; null between fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            super(null);
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            return this;
        }

        /** The expanded playlist, or null when cancelled. */
        @Override
        public Playlist build() {
            // Checked before the start, before each link and after the last one, so a cancel at
            // any point gives null and leaves the builder's tracks as they were.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.RUNNING;
            List<AudioItem> expanded = new ArrayList<>();
            for (AudioItem item : items) {
                if (isCancelled()) {
                    return null;
                }
                if (item.type.isPlaylist()) {
                    try {
                        expanded.addAll(fetchTracks(item));
                    } catch (IOException e) {
                        // A link that fails is logged and dropped, and the remaining tracks are
                        // still expanded.
                        Log.w("PlaylistExpander", "Unable to expand " + item.uri, e);
                    }
                } else {
                    expanded.add(item);
                }
            }
            if (isCancelled()) {
                return null;
            }
            items.clear();
            items.addAll(expanded);
            expandState = PlaylistBuilder.ExpandState.EXPANDED;
            state = ExpandState.COMPLETED;
            // super.build copies the expanded tracks and shuffles them when the order is SHUFFLE.
            return super.build();
        }

        public void cancel() {
            // The state is set before disconnecting, so when the blocked read in fetchTracks
            // fails, build finds CANCELLED on its next check and returns null instead of moving
            // on.
            state = ExpandState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** The tracks of an .m3u file; #EXTINF lines give the titles. */
        private List<AudioItem> fetchTracks(AudioItem link) throws IOException {
            URL url = new URL(link.uri);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            connection = c;
            // Ten-second connect and read timeouts bound the wait on each link.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            List<AudioItem> tracks = new ArrayList<>();
            try {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 answer becomes an IOException, so build drops the link.
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + link.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:215,Artist - Song" gives "Artist - Song"; without a comma there
                        // is no title and the URI line itself is used.
                        title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String trackUri = new URL(url, line).toString();
                        // The link's title becomes the description of each of its tracks.
                        tracks.add(new AudioItem(trackUri, (title != null) ? title : line, link.title, AudioItem.Type.FILE));
                        // Reset so one #EXTINF line titles only the next URI line.
                        title = null;
                    }
                }
            } finally {
                // Runs on failure too, so a failed fetch leaves no connection for cancel to reach.
                c.disconnect();
                connection = null;
            }
            return tracks;
        }
    }

    /**
     * A playlist in its saved form: JSON in the app's private files, with the time it was written.
     */
    public static class PlaylistFile {
        public enum FileState { READING, WRITING, COMPLETED, FAILED, CANCELLED }

        /**
         * Volatile because CANCELLED may be set from another thread while read runs.
         */
        public volatile FileState state;
        public long timestamp;
        /**
         * The playlist's own JSON without the timestamp wrapper; null until a constructor or read
         * sets it.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        /**
         * Takes a snapshot: changes to the playlist made after this are not written.
         */
        public PlaylistFile(Playlist playlist) {
            try {
                json = toJson(playlist);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void read(Context context, String filename) throws IOException {
            state = FileState.READING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel check runs between buffers; after a cancel the method returns with
                // state CANCELLED and leaves timestamp and json as they were.
                for (int n = in.read(buffer); n >= 0 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                // The file holds {"timestamp": ..., "playlist": {...}}, the form write produces.
                JSONObject file = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = file.getLong("timestamp");
                json = file.getJSONObject("playlist");
                new Playlist(this, context);   // fails here, not in the caller, when a field is wrong
                state = FileState.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // The timestamp is the time of writing and is also kept on this object.
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject();
                file.put("timestamp", timestamp);
                file.put("playlist", json);
                // Writes the UTF-8 bytes of the JSON; the stream is neither flushed nor closed
                // here.
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * JSONObject.put with a null value removes the key, so null fields are simply left out and
         * the reader's isNull checks turn them back into null. Enums are written by name so
         * valueOf restores them, and currentIndex and playerState are not written at all.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("source", name(playlist.source));
            json.put("folder", playlist.folder);
            json.put("order", name(playlist.order));
            json.put("className", playlist.className);
            json.put("repeatMode", name(playlist.repeatMode));
            json.put("expandState", name(playlist.expandState));
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("type", item.type.name());
                o.put("artist", item.artist);
                o.put("composer", item.composer);
                o.put("album", item.album);
                items.put(o);
            }
            json.put("items", items);
            if (playlist.shuffleOrder != null) {
                // Written only when a shuffle order exists; reading restores it as a list of ints.
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            json.put("settings", (playlist.settings != null) ? new JSONObject(playlist.settings) : null);
            json.put("metadata", (playlist.metadata != null) ? new JSONObject(playlist.metadata) : null);
            json.put("defaults", (playlist.defaults != null) ? new JSONObject(playlist.defaults) : null);
            json.put("extras", (playlist.extras != null) ? new JSONObject(playlist.extras) : null);
            return json;
        }

        private static String name(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }
    }
}
