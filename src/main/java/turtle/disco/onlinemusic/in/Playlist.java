/*
 * Holds tracks with the index of the current one, a sequential or shuffled order and a repeat
 * mode, and steps through them with next and previous. Play order is kept apart from storage
 * order: in SHUFFLE, shuffleOrder maps each play position to an item index, and it is rebuilt
 * whenever its size no longer matches the items. PlaylistLoader.load parses the JSON file first,
 * and the Playlist(loader, context) constructor then copies that parsed object into fields. A
 * loader made with a playlist writes it back under the same keys. Builder and PlaylistExpander
 * fill a playlist from parallel resource arrays; the expander writes straight into the builder's
 * private playlist and stops early once cancelled.
 */
package turtle.disco.onlinemusic.in;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A list of tracks with its play order, repeat mode and current track. */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Order { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    public enum AdvanceMode { MANUAL, TRACK_ENDED }

    public String id, name, title, description, folder, source, type;
    public Order order = Order.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order, used only in SHUFFLE. It is null until shuffle runs or a saved
     * order is loaded, and indexAt replaces it when its size differs from items.
     */
    public List<Integer> shuffleOrder;
    /**
     * -1 means no current track. setCurrentIndex turns any out-of-range value into -1, while next
     * and previous assign values from indexAt directly.
     */
    private int currentIndex = -1;

    /**
     * Used only by Builder, which fills the fields itself.
     */
    private Playlist() {
    }

    /** The playlist read by the loader. */
    public Playlist(PlaylistLoader loader, Context context) {
        // json is set only by PlaylistLoader.load, so the loader must have finished load before
        // this constructor runs.
        JSONObject o = loader.json;
        // A null fallback keeps absent keys as null rather than empty strings, matching write,
        // which leaves null fields out.
        id = o.optString("id", null);
        name = o.optString("name", null);
        title = o.optString("title", null);
        description = o.optString("description", null);
        folder = o.optString("folder", null);
        source = o.optString("source", null);
        type = o.optString("type", null);
        // A missing key falls back to SEQUENTIAL, and to OFF below; a stored name that is not a
        // constant makes valueOf throw IllegalArgumentException.
        order = Order.valueOf(o.optString("order", Order.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
        JSONArray a = o.optJSONArray("items");
        // A missing items array leaves the list empty. Each entry's type defaults to FILE when
        // absent.
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject j = a.optJSONObject(i);
            AudioItem item = new AudioItem(j.optString("uri", null), j.optString("title", null),
                    j.optString("description", null), AudioItem.Type.valueOf(j.optString("type", "FILE")));
            item.artist = j.optString("artist", null);
            item.album = j.optString("album", null);
            item.year = j.optString("year", null);
            items.add(item);
        }
        // The saved shuffle order is restored as written, and optInt reads a non-number entry as
        // 0. Its length is not checked here; indexAt regenerates the order on first use if it
        // differs from items.
        a = o.optJSONArray("shuffleOrder");
        if (a != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                shuffleOrder.add(a.optInt(i));
            }
        }
        // Applied after the items are read, so the index is checked against them; a missing or
        // out-of-range index becomes -1.
        setCurrentIndex(o.optInt("currentIndex", -1));
    }

    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    public int size() {
        // items is public and can be reassigned, so a null list counts as empty.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps an index of -1 from matching while there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSame(Playlist other) {
        // Compares ids only, so two playlists that both lack an id count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Starts from 0..size-1 and permutes it, so each item appears exactly once in play order.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** Index of the track at the given place in play order. */
    private int indexAt(int position) {
        // In sequential order a position is already an item index. Callers keep position within
        // 0..size-1 and call this only when the list is non-empty. Example: with shuffleOrder [2,
        // 0, 1], position 0 plays item 2.
        if (order != Order.SHUFFLE) {
            return position;
        }
        // A missing mapping, or one whose size no longer matches, for example after items were
        // added, is replaced with a fresh random one.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder.get(position);
    }

    /** Place of the current track in play order. */
    private int currentPosition() {
        // indexAt(0) runs only so that shuffleOrder exists and matches size before indexOf, and
        // its result is discarded. Example: with [2, 0, 1] and currentIndex 0 the position is 1.
        // When currentIndex is not in the mapping, indexOf gives -1, so next moves to position 0.
        indexAt(0);
        return order == Order.SHUFFLE ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    /** Moves to the next track; false when playback should end instead. */
    public boolean next(AdvanceMode mode) {
        int n = size();
        if (n == 0) {
            return false;
        }
        // With no current track, playback starts at the first position in play order, whatever the
        // mode.
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        // When a track ends under ONE_TRACK it replays, so the index stays the same; a MANUAL skip
        // still moves on.
        if (mode == AdvanceMode.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = currentPosition() + 1;
        // Past the last position, an ended track with repeat OFF ends playback and leaves the
        // index unchanged; ALL_TRACKS, or any MANUAL skip, wraps to position 0. Example: with
        // three sequential tracks and current index 2, TRACK_ENDED with OFF returns false, while
        // MANUAL sets the index to 0.
        if (position >= n) {
            if (mode == AdvanceMode.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last. */
    public boolean previous() {
        int n = size();
        if (n == 0) {
            return false;
        }
        // Ignores the repeat mode. With no current track, position 0 is used, so the step lands on
        // the last position. Adding n before the modulo keeps the result non-negative: with n = 3
        // and position 0, (0 + 3 - 1) % 3 = 2.
        int position = currentIndex == -1 ? 0 : currentPosition();
        currentIndex = indexAt((position + n - 1) % n);
        return true;
    }

    /** Makes a playlist from resource arrays. */
    public static class Builder {

        public enum Origin { RESOURCES }

        public String path;
        public Origin origin;
        public UpdateMode updateMode;
        public Order order = Order.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /**
         * Filled in place by addTracks and, through PlaylistExpander, directly. build returns this
         * same instance, so one builder yields one playlist.
         */
        private final Playlist playlist = new Playlist();

        public Builder(Context context) {
        }

        /**
         * Appends rather than replaces, and passes no expander, so nothing can cancel the loop.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addTracks(files, titles, descriptions, types, null);
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types,
                PlaylistExpander expander) {
            // files sets the track count. The expander is checked before each track, so after a
            // cancel no more tracks are added and those already added stay.
            for (int i = 0; i < files.length && (expander == null || !expander.isCancelled()); i++) {
                playlist.items.add(new AudioItem(AudioItem.normalizeUri(files[i]), at(titles, i),
                        at(descriptions, i), AudioItem.Type.parse(at(types, i))));
            }
        }

        private static String at(String[] a, int i) {
            // A missing or shorter array gives null for the remaining tracks instead of throwing.
            return a != null && i < a.length ? a[i] : null;
        }

        public Playlist build() {
            // path serves as both id and folder. order and repeatMode are copied at build time;
            // shuffleOrder stays null and the current index stays -1.
            playlist.id = playlist.folder = path;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /** Reads a playlist from, and writes it to, a JSON file. */
    public static class PlaylistLoader {

        public enum LoadState { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED while load runs. load only
         * turns LOADING into LOADED, so a CANCELLED set meanwhile is kept.
         */
        public volatile LoadState state;
        /** When the file was written. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Parsed file contents, set by load and read by the Playlist(loader, context) constructor.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** True only when the load was stopped. */
        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            // openFileInput reads from the app's private files directory; a missing file throws
            // FileNotFoundException, an IOException, to the caller.
            InputStream in = context.openFileInput(filename);
            try {
                // The whole file is collected in memory first, because JSONObject parses only
                // complete text.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // Unlike the opt methods, getLong throws when timestamp is absent or not a number,
                // so such a file ends as FAILED.
                timestamp = json.getLong("timestamp");
                if (state == LoadState.LOADING) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                // Only parse errors set FAILED, and they are wrapped so callers handle one
                // exception type.
                state = LoadState.FAILED;
                throw new IOException(e);
            } finally {
                // Closes the stream on every path, including the rethrow above.
                in.close();
            }
        }

        /**
         * The loader must have been made with a playlist. Each write stamps the current time,
         * which a later load reads back as timestamp.
         */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            try {
                JSONArray a = new JSONArray();
                for (AudioItem item : p.items) {
                    // Android's JSONObject.put removes a key whose value is null, so null fields
                    // are left out and read back as null by optString.
                    a.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                JSONObject o = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", p.id).put("name", p.name).put("title", p.title)
                        .put("description", p.description).put("folder", p.folder).put("source", p.source)
                        .put("type", p.type).put("order", p.order.name()).put("repeatMode", p.repeatMode.name())
                        .put("currentIndex", p.currentIndex).put("items", a);
                if (p.shuffleOrder != null) {
                    // Written only when it exists, so a playlist that was never shuffled loads
                    // back with it null.
                    o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                // Raw UTF-8 bytes rather than writeUTF, so the file holds plain JSON text with no
                // length prefix, which load can parse as is.
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist's items from the four resource arrays. */
    public static class PlaylistExpander {

        public enum ExpanderState { WAITING, RUNNING, FINISHED, CANCELLED }

        /**
         * cancel can come from another thread while expand loops; volatile lets addTracks see it
         * before the next track.
         */
        public volatile ExpanderState state = ExpanderState.WAITING;
        public String name, title, description, type;
        private final String id, source;

        public PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        /**
         * RUNNING and FINISHED are set only when not cancelled, so a cancel before or during
         * expand stays CANCELLED. Each call makes a new Builder, so two calls give two separate
         * playlists.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            // Passing null is harmless because the Builder constructor ignores its context.
            Builder b = new Builder(null);
            // id becomes the playlist's id and folder only when build runs. expand returns the
            // builder unbuilt, so the caller must still call build.
            b.path = id;
            b.origin = Builder.Origin.RESOURCES;
            // Writes straight into the builder's private playlist; build does not touch these
            // fields, so they survive it.
            Playlist p = b.playlist;
            p.name = name;
            p.title = title;
            p.description = description;
            p.type = type;
            p.source = source;
            // Passing this lets addTracks stop between tracks once cancel is called.
            b.addTracks(files, titles, descriptions, types, this);
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return b;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
