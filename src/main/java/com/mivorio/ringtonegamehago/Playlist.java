package com.mivorio.ringtonegamehago;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a shuffle order and the shuffle and repeat
 * modes that decide where next and previous go.
 *
 * <p>A playlist is identified by its id, the path it was built from, e.g.
 * "Audio421148/playlist_852087_495624_421148". The part before the last '/' is its folder (its
 * bundled track files are the assets folder/uri), the part after it is its name.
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

    /**
     * Why the playlist moves: the user asked for it, or the current track came to its end.
     */
    public enum PlaylistTrigger {
        MANUAL,
        TRACK_END
    }

    /**
     * Where the playlist came from. AUTOMATIC: built by the app from its resources.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    private static Random random;

    public String id;
    public String name;
    public String title;
    public String folder = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String description;
    public String artist;
    public String image;
    public String album;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String activityClassName;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indices, walked by next and previous while shuffling. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /** The player's state for this playlist. Never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Rebuilds the playlist saved in a file that was read with {@link PlaylistFile#read}. The
     * context is not needed for a playlist whose tracks are all in the file.
     */
    public Playlist(PlaylistFile file, Context context) {
        final Playlist saved = file.playlist;
        if (saved != null) {
            id = saved.id;
            name = saved.name;
            title = saved.title;
            folder = saved.folder;
            source = saved.source;
            description = saved.description;
            artist = saved.artist;
            image = saved.image;
            album = saved.album;
            shuffleMode = saved.shuffleMode;
            repeatMode = saved.repeatMode;
            activityClassName = saved.activityClassName;
            items = new ArrayList<>(saved.items);
            shuffleOrder = new ArrayList<>(saved.shuffleOrder);
            currentIndex = saved.currentIndex;
        }
    }

    /**
     * Whether the app's playlist is expanded and saved through Audio421148_PlaylistManager (the
     * boolean resource R.bool.playlist_expandable) rather than built by the screen itself.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Sets up the random generator that shuffle uses. Calling it again does nothing.
     */
    public static synchronized void init() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at that index, or null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The uri of the item at that index, or null when the index is out of range.
     */
    public String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The current index, or -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * Makes that index the current one; an index out of range leaves no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == getCurrentIndex();
    }

    /**
     * The current item, or null when there is none.
     */
    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * True when the other playlist has the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        if (other == null) {
            return false;
        }
        return other == this || (id != null && id.equals(other.id));
    }

    /**
     * Moves to the next track and returns its index, or returns -1 (the index unchanged) when there
     * is nowhere to go. At the end of a track with repeat ONE_TRACK the index stays. At the last
     * track, repeat ALL_TRACKS (and ONE_TRACK on a manual move) wraps around to the first, repeat
     * OFF gives -1. While shuffling, "next" follows shuffleOrder.
     */
    public int next(PlaylistTrigger trigger) {
        return move(1, trigger);
    }

    /**
     * Moves to the previous track the way {@link #next} does, as a manual move.
     */
    public int previous() {
        return move(-1, PlaylistTrigger.MANUAL);
    }

    private int move(int step, PlaylistTrigger trigger) {
        final int count = size();
        if (count == 0) {
            return -1;
        }
        final int current = getCurrentIndex();
        if (trigger == PlaylistTrigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return current;
        }

        final boolean shuffling = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffling && !isShuffleOrderValid()) {
            shuffle();
        }

        int position;
        if (current == -1) {
            // No current track yet: next starts at the first position, previous at the last.
            position = step > 0 ? 0 : count - 1;
        } else {
            position = (shuffling ? shuffleOrder.indexOf(current) : current) + step;
            if (position < 0 || position >= count) {
                if (repeatMode == RepeatMode.OFF) {
                    return -1;
                }
                position = (position + count) % count;
            }
        }

        currentIndex = shuffling ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /**
     * True when shuffleOrder holds each index of the items exactly once.
     */
    private boolean isShuffleOrderValid() {
        final int count = size();
        if (shuffleOrder == null || shuffleOrder.size() != count) {
            return false;
        }
        final boolean[] seen = new boolean[count];
        for (Integer index : shuffleOrder) {
            if (index == null || index < 0 || index >= count || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    /**
     * Makes shuffleOrder a new random order of all the item indices.
     */
    public void shuffle() {
        init();
        final int count = size();
        final List<Integer> order = new ArrayList<>(count);
        for (int n = 0; n < count; n++) {
            order.add(n);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * The folder of a playlist path: the part before the last '/', or "" without one.
     */
    static String folderOf(String path) {
        if (path == null) {
            return "";
        }
        final int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(0, slash) : "";
    }

    /**
     * The name of a playlist path: the part after the last '/'.
     */
    static String nameOf(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Builds a playlist: either the descriptor of the screen's playlist (from a Context, with its
     * path and modes), or the expansion of a playlist known by its id and title. Tracks are added
     * from the resource string arrays. A cancelled builder stops adding and builds nothing.
     */
    public static class PlaylistBuilder {
        /**
         * Where the tracks come from. RESOURCES: the app's string arrays.
         */
        public enum TrackSource {
            RESOURCES
        }

        /**
         * PENDING until addTracks or build starts, RUNNING while they work, then COMPLETED once
         * built or CANCELLED.
         */
        public enum State {
            PENDING,
            RUNNING,
            COMPLETED,
            CANCELLED
        }

        public String path;
        public TrackSource trackSource = TrackSource.RESOURCES;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String description;
        public String artist;
        public String image;
        public String album;
        public volatile State state = State.PENDING;

        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;

        /**
         * A builder for the playlist of the activity that the context is: its title is the
         * activity's title and activityClassName its class.
         */
        public PlaylistBuilder(Context context) {
            title = ActivityLabels.getTitle(context);
            activityClassName = context.getClass().getName();
        }

        /**
         * A builder for the playlist with that id (its path) and title.
         */
        public PlaylistBuilder(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /**
         * Adds one track for each entry of files (a bundled file name or a uri), with the title,
         * description and type name ("AUDIO" or "LIVE_STREAM", AUDIO when missing) at the same
         * index. Stops adding once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(State.RUNNING);
            if (files != null) {
                for (int n = 0; n < files.length && !cancelled; n++) {
                    final AudioItem item = new AudioItem();
                    item.uri = files[n];
                    item.title = entry(titles, n);
                    item.description = entry(descriptions, n);
                    final String type = entry(types, n).trim();
                    item.type = type.length() == 0 ? AudioItem.Type.AUDIO : AudioItem.Type.valueOf(type);
                    tracks.add(item);
                }
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            return (array != null && index < array.length && array[index] != null) ? array[index] : "";
        }

        /**
         * The playlist with the tracks added so far, or null when the builder was cancelled.
         */
        public Playlist build() {
            moveTo(State.RUNNING);

            final Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = folderOf(path);
            playlist.name = nameOf(path);
            playlist.title = title;
            playlist.source = source;
            playlist.description = description;
            playlist.artist = artist;
            playlist.image = image;
            playlist.album = album;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.items = new ArrayList<>(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

            synchronized (this) {
                if (cancelled) {
                    state = State.CANCELLED;
                    return null;
                }
                state = State.COMPLETED;
            }
            return playlist;
        }

        /**
         * Stops addTracks and makes build return null. Safe to call from another thread.
         */
        public synchronized void cancel() {
            cancelled = true;
            if (state != State.COMPLETED) {
                state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private synchronized void moveTo(State newState) {
            if (!cancelled) {
                state = newState;
            }
        }
    }

    /**
     * A playlist saved as JSON in one of the app's private files. The file holds the time it was
     * written ("timestamp", milliseconds since the epoch) and the playlist.
     */
    public static class PlaylistFile {
        /**
         * Null before the first read or write.
         */
        public enum State {
            READING,
            WRITING,
            COMPLETED,
            FAILED,
            CANCELLED
        }

        /** May be set to CANCELLED from another thread to stop a read. */
        public volatile State state;
        /** When the file was written (read from it, or set by write). */
        public volatile long timestamp;

        private Playlist playlist;

        /**
         * A file to read a playlist from.
         */
        public PlaylistFile() {
        }

        /**
         * A file to write that playlist to.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's private file of that name. The state goes READING, then COMPLETED, or
         * FAILED when it throws; a cancel during the read leaves CANCELLED and no playlist.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or does not hold a saved playlist
         */
        public void read(Context context, String name) throws IOException {
            state = State.READING;
            Reader reader = null;
            try {
                final InputStream in = context.openFileInput(name);
                reader = new InputStreamReader(in, "UTF-8");
                final StringBuilder text = new StringBuilder();
                final char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, read);
                }

                final JSONObject root = new JSONObject(text.toString());
                final long savedTimestamp = root.getLong("timestamp");
                final Playlist savedPlaylist = fromJson(root.getJSONObject("playlist"));
                if (isCancelled()) {
                    return;
                }
                timestamp = savedTimestamp;
                playlist = savedPlaylist;
                state = State.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                failUnlessCancelled();
                throw new IOException("Not a saved playlist: " + name, e);
            } catch (IOException e) {
                failUnlessCancelled();
                throw e;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                        // Everything needed was read.
                    }
                }
            }
        }

        private void failUnlessCancelled() {
            if (!isCancelled()) {
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist as JSON, with the current time as its timestamp. The caller opens,
         * flushes and closes the stream and keeps the state.
         */
        public void write(DataOutputStream out) throws IOException {
            if (isCancelled()) {
                throw new InterruptedIOException("Playlist write cancelled");
            }
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            final long now = System.currentTimeMillis();
            final String json;
            try {
                final JSONObject root = new JSONObject();
                root.put("timestamp", now);
                root.put("playlist", toJson(playlist));
                json = root.toString();
            } catch (JSONException e) {
                throw new IOException("Playlist cannot be written as JSON", e);
            }
            out.write(json.getBytes("UTF-8"));
            timestamp = now;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONObject o = new JSONObject();
            o.put("id", playlist.id);
            o.put("name", playlist.name);
            o.put("title", playlist.title);
            o.put("folder", playlist.folder);
            o.put("source", playlist.source != null ? playlist.source.name() : null);
            o.put("description", playlist.description);
            o.put("artist", playlist.artist);
            o.put("image", playlist.image);
            o.put("album", playlist.album);
            o.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
            o.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            o.put("activityClassName", playlist.activityClassName);
            o.put("currentIndex", playlist.getCurrentIndex());

            final JSONArray order = new JSONArray();
            if (playlist.shuffleOrder != null) {
                for (Integer index : playlist.shuffleOrder) {
                    order.put(index.intValue());
                }
            }
            o.put("shuffleOrder", order);

            final JSONArray tracks = new JSONArray();
            for (int n = 0; n < playlist.size(); n++) {
                final AudioItem item = playlist.items.get(n);
                final JSONObject t = new JSONObject();
                t.put("title", item.title);
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                t.put("uri", item.uri);
                t.put("description", item.description);
                t.put("type", item.type.name());
                tracks.put(t);
            }
            o.put("items", tracks);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            final Playlist playlist = new Playlist();
            playlist.id = text(o, "id");
            playlist.name = text(o, "name");
            playlist.title = text(o, "title");
            playlist.folder = o.has("folder") ? o.getString("folder") : folderOf(playlist.id);
            playlist.source = o.has("source") ? PlaylistSource.valueOf(o.getString("source")) : null;
            playlist.description = text(o, "description");
            playlist.artist = text(o, "artist");
            playlist.image = text(o, "image");
            playlist.album = text(o, "album");
            playlist.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.activityClassName = text(o, "activityClassName");

            final JSONArray tracks = o.getJSONArray("items");
            for (int n = 0; n < tracks.length(); n++) {
                final JSONObject t = tracks.getJSONObject(n);
                final AudioItem item = new AudioItem();
                item.title = text(t, "title");
                item.artist = text(t, "artist");
                item.album = text(t, "album");
                item.year = text(t, "year");
                item.uri = text(t, "uri");
                item.description = text(t, "description");
                item.type = AudioItem.Type.valueOf(t.optString("type", AudioItem.Type.AUDIO.name()));
                playlist.items.add(item);
            }

            final JSONArray order = o.optJSONArray("shuffleOrder");
            if (order != null) {
                for (int n = 0; n < order.length(); n++) {
                    playlist.shuffleOrder.add(order.getInt(n));
                }
            }
            if (!playlist.isShuffleOrderValid()) {
                playlist.shuffleOrder = new ArrayList<>();
            }

            playlist.setCurrentIndex(o.optInt("currentIndex", -1));
            return playlist;
        }

        /**
         * The string under that key, or null when the key is absent (null values are not written).
         */
        private static String text(JSONObject o, String key) throws JSONException {
            return o.has(key) ? o.getString(key) : null;
        }
    }
}
