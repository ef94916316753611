package com.pelralor.acc;

import android.content.Context;
import android.content.res.Resources;

import com.pelralor.acc.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its cursor (the current index, -1 for none), its repeat and
 * shuffle modes and the copy of the player's state that its rows show.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Who moves the cursor: the user (MANUAL) or the end of a track (AUTOMATIC). */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The screens build their lists with AUTOMATIC; nothing reads the mode. */
    public enum UpdateMode { MANUAL, AUTOMATIC }

    /** The owner screen's class name: two lists with one id are the same playlist. */
    public String id;
    public String title;
    /** The asset folder that asset tracks' uris are relative to. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    // Descriptive data that the playlist managers hand from a playlist to its expansion.
    public String creator, info, annotation, image, author, version, description, created,
            imageUrl, format, mode, order;
    /** Used for entries that leave a value empty. */
    public String defaultFile, defaultDescription, defaultTitle, defaultTrackType;
    /** Entries that an expansion adds before the ones it is given. */
    public String[] files, titles, descriptions, trackTypes;

    final List<AudioItem> items = new ArrayList<>();
    int currentIndex = -1;
    /** The shuffled play order: item indexes, the current one first when shuffled. */
    private int[] playOrder;

    private static Playlist matchedPlaylist;
    private static Object matchedWith;
    private static boolean matched;

    /**
     * Whether the list named by the resource arrays has an entry of type "playlist", which only
     * the playlist manager can expand, on its worker thread.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) == TrackType.PLAYLIST && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /** Forgets the result that {@link #matches} keeps of its last comparison. */
    public static void reset() {
        matchedPlaylist = null;
        matchedWith = null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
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
        return index != -1 && index == currentIndex;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    /** The first index with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** Draws a new random play order. The current track comes first in it. */
    public void shuffle() {
        List<Integer> others = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex)
                others.add(i);
        }
        Collections.shuffle(others);
        playOrder = new int[items.size()];
        int position = 0;
        if (isValidIndex(currentIndex))
            playOrder[position++] = currentIndex;
        for (int index : others)
            playOrder[position++] = index;
    }

    /** The item indexes in the order in which they play; a shuffled list without an order draws one. */
    private int[] sequence() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (playOrder == null || playOrder.length != items.size())
                shuffle();
            return playOrder;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++)
            sequence[i] = i;
        return sequence;
    }

    private static int positionOf(int[] sequence, int index) {
        for (int position = 0; position < sequence.length; position++) {
            if (sequence[position] == index)
                return position;
        }
        return -1;
    }

    /** Whether both lists play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        int[] mine = sequence();
        int[] theirs = other.sequence();
        for (int i = 0; i < mine.length; i++) {
            if (!AudioItem.areSame(items.get(mine[i]), other.items.get(theirs[i])))
                return false;
        }
        return true;
    }

    /** The same playlist by identity: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Whether the other object is this playlist with the same tracks in the same places, so that
     * an index into one is an index into the other. Call {@link #reset} before a new comparison.
     */
    public boolean matches(Object other) {
        if (matchedPlaylist == this && matchedWith == other)
            return matched;
        boolean result = other == this;
        if (!result && other instanceof Playlist) {
            Playlist playlist = (Playlist) other;
            result = isSamePlaylist(playlist) && playlist.size() == size();
            for (int i = 0; result && i < items.size(); i++)
                result = AudioItem.areSame(items.get(i), playlist.items.get(i));
        }
        matchedPlaylist = this;
        matchedWith = other;
        matched = result;
        return result;
    }

    /**
     * Moves the cursor to the next track in play order. At the end of the list it wraps around,
     * except at the end of a track (AUTOMATIC) with repeat OFF, where nothing is current any
     * more; at the end of a track with repeat ONE_TRACK the cursor stays.
     */
    public void advance(AdvanceMode mode) {
        if (items.isEmpty())
            return;
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return;
        int[] sequence = sequence();
        int position = positionOf(sequence, currentIndex) + 1;
        if (position >= sequence.length) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = sequence[position];
    }

    /** Moves the cursor to the previous track in play order; from the first it goes to the last. */
    public void previous() {
        if (items.isEmpty())
            return;
        int[] sequence = sequence();
        int position = positionOf(sequence, currentIndex);
        currentIndex = sequence[position <= 0 ? sequence.length - 1 : position - 1];
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, track
     * types). A screen builds with it on the main thread (path, modes, owner and, for a list that
     * is not expandable, the resource arrays); a playlist manager expands on its worker thread,
     * where each "playlist" entry, a remote M3U file, becomes the tracks that it lists.
     */
    public static class PlaylistExpander extends Playlist {

        private enum Step { PENDING, RUNNING, DONE }

        /** The asset folder of the playlist that is built. */
        public String path;
        /** The id of the playlist that is built. */
        public String ownerClassName;

        private volatile Step step = Step.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the entries of the resource arrays; "playlist" entries need {@link #expand}. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            try {
                addEntries(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                        res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId),
                        false);
            } catch (IOException e) {
                failed = true;
            }
            return this;
        }

        /**
         * Adds the entries of the given arrays, after those of this expander's own arrays, and
         * expands each "playlist" entry. Blocks on the network; stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            step = Step.RUNNING;
            try {
                addEntries(join(this.files, files), join(this.titles, titles),
                        join(this.descriptions, descriptions), join(this.trackTypes, trackTypes), true);
            } catch (IOException e) {
                if (!cancelled)
                    e.printStackTrace();
                failed = true;
            }
            step = Step.DONE;
            return this;
        }

        /** The playlist, or null if an entry could not be expanded. */
        public Playlist build() {
            if (failed)
                return null;
            if (path != null)
                folder = path;
            if (ownerClassName != null)
                id = ownerClassName;
            return this;
        }

        /** Stops a running expansion; called from the main thread. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection running = connection;
            if (running != null)
                running.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return step == Step.PENDING;
        }

        public boolean isRunning() {
            return step == Step.RUNNING;
        }

        private static String[] join(String[] first, String[] second) {
            if (first == null || second == null)
                return first == null ? second : first;
            String[] joined = new String[first.length + second.length];
            System.arraycopy(first, 0, joined, 0, first.length);
            System.arraycopy(second, 0, joined, first.length, second.length);
            return joined;
        }

        private static String valueAt(String[] values, int i, String defaultValue) {
            return values != null && i < values.length && values[i].length() > 0 ? values[i] : defaultValue;
        }

        private void addEntries(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes, boolean expanding) throws IOException {
            for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                String file = valueAt(files, i, defaultFile);
                String description = valueAt(descriptions, i, defaultDescription);
                TrackType type = TrackType.parse(valueAt(trackTypes, i, defaultTrackType));
                if (type != TrackType.PLAYLIST)
                    items.add(new AudioItem(file, valueAt(titles, i, defaultTitle), description, type));
                else if (expanding)
                    addPlaylistFile(file, description);
            }
        }

        /**
         * Adds the tracks of a remote M3U file. An #EXTINF line gives the next track's title; its
         * length -1 marks a live stream. Relative lines are resolved against the file's URL.
         */
        private void addPlaylistFile(String url, String description) throws IOException {
            URL base = new URL(url);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            connection = c;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                String line;
                String title = null;
                boolean live = false;
                while (!cancelled && (line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        live = line.substring(8).trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(base, line).toString(),
                                title != null ? title : line, description,
                                live ? TrackType.STREAM : TrackType.REMOTE));
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's private files, and loads one back together
     * with the time the file was written. One loader serves one load or one save; a playlist
     * manager cancels it from the main thread by setting its state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was written, in milliseconds since the epoch. */
        public long lastModified;

        private final Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Moves to the next state unless the loader was cancelled. */
        private synchronized boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED)
                return false;
            state = next;
            return true;
        }

        /**
         * Reads the named file. Unreadable JSON leaves the loader failed; a missing file throws
         * FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.LOADING))
                return;
            File file = context.getFileStreamPath(filename);
            StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                char[] buffer = new char[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (state == LoaderState.CANCELLED)
                        return;
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            lastModified = file.lastModified();
            try {
                loaded = new JSONObject(text.toString());
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        /** The playlist that was loaded, or null. */
        public Playlist getPlaylist(Context context) {
            if (loaded == null)
                return null;
            Playlist result = new Playlist();
            result.id = loaded.optString("id", null);
            result.title = loaded.optString("title", null);
            result.folder = loaded.optString("folder", null);
            result.repeatMode = RepeatMode.valueOf(loaded.optString("repeatMode", RepeatMode.OFF.name()));
            result.shuffleMode = ShuffleMode.valueOf(loaded.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            JSONArray tracks = loaded.optJSONArray("items");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), TrackType.valueOf(track.optString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                item.actor = track.optString("actor", null);
                item.composer = track.optString("composer", null);
                item.genre = track.optString("genre", null);
                result.items.add(item);
            }
            int index = loaded.optInt("currentIndex", -1);
            result.currentIndex = result.isValidIndex(index) ? index : -1;
            return result;
        }

        /** Writes the playlist given to the constructor to the named file. */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.SAVING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("actor", item.actor);
                    track.put("composer", item.composer);
                    track.put("genre", item.genre);
                    tracks.put(track);
                }
                json.put("items", tracks);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                moveTo(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            moveTo(LoaderState.DONE);
        }
    }
}
