/*
 * Keeps an ordered track list with a current item index, repeat and shuffle modes, and a play
 * order that next and previous navigation follow instead of the item order. Lists come only from
 * PlaylistBuilder, which fills items from resource arrays or by downloading station playlists, or
 * from PlaylistLoader, which parses the JSON it wrote to the app's files directory. Both helpers
 * keep a volatile state that another thread may set to CANCELLED, and their private setState
 * leaves that value in place. The play order starts as the identity and is reshuffled only when
 * SHUFFLE is set at build or read time.
 */
package com.garnerix.djremixkawenimerry;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a current index and a play order. The play order
 * is the identity in SEQUENTIAL mode and a random permutation (made by {@link #shuffle()}) in
 * SHUFFLE mode.
 */
public class Playlist {

    /**
     * When a track ends, OFF stops after the last item, ONE_TRACK stays on the current item and
     * ALL_TRACKS wraps to the first; see moveToNext.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum CreationMode { AUTOMATIC }

    /** Why the list advances: the user asked for it, or the playing track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    // The header fields
    public String title;
    public String creator;
    public String description;
    public String version;
    /** Class name of the activity that owns this list; the notification opens it. */
    public String ownerClassName;
    /** Asset folder of the ASSET items; null or "" means the assets root. */
    public String audioFolder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistLoader does not write this field, so a list read back from JSON starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * One generator shared by every list; only shuffle() uses it.
     */
    private static final Random RANDOM = new Random();
    /**
     * Used both for downloaded station playlists and for the JSON file, so the file is read back
     * in the same encoding it was written in.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * This is the list object passed to the constructor, and build() passes the builder's own list
     * rather than a copy.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current item. setCurrentIndex and the saved currentIndex accept any value, and
     * the getters and moves use isValidIndex to treat out-of-range values as no item.
     */
    private int currentIndex = -1;
    /** A permutation of the item indexes; used in SHUFFLE mode. */
    private int[] playOrder;

    /**
     * Starts with the identity play order, so three items give {0, 1, 2}. SEQUENTIAL mode needs
     * nothing more, and shuffle() has a full permutation to rearrange.
     */
    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        playOrder = new int[items.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = i;
        }
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Returns -1 when there is no current item.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check here; an out-of-range value behaves like -1 in getCurrentItem,
        // moveToNext and moveToPrevious.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null when there is no current item.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Index of the first item that is the same as the given one (see {@link AudioItem#areSame}),
     * or -1.
     */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first item with the given uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first item
            // whose uri is also null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The uri of the item, which keys it in the audio cache; null for an invalid index.
     */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The same list whatever the object: a reloaded or expanded copy has the same id.
     */
    public boolean isSameList(Playlist other) {
        // A null id never matches, not even another list whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Identity test.
     */
    public boolean isIdentical(Object o) {
        return this == o;
    }

    /**
     * True when both lists have the same play order, and always for the same object.
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares array contents, so two unshuffled lists of the same size count as equal. A
        // different object passed as other must not be null, because its playOrder is read.
        return this == other || Arrays.equals(playOrder, other.playOrder);
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        // Fisher-Yates: walking i down from the end, each slot swaps with a random slot at or
        // below it. For {0, 1, 2}, i = 2 draws j from 0 to 2, then i = 1 draws j from 0 to 1.
        // currentIndex is not touched, so it still names the same item.
        for (int i = playOrder.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = playOrder[i];
            playOrder[i] = playOrder[j];
            playOrder[j] = swap;
        }
    }

    /**
     * Moves the current index to the next item in play order. MANUAL wraps at the end. On
     * TRACK_ENDED, ONE_TRACK stays on the same item, ALL_TRACKS wraps, and OFF at the last item
     * returns false with the index unchanged. Without a current item the first in play order
     * becomes current.
     *
     * @return true when there is a track to play after the move
     */
    public boolean moveToNext(AdvanceReason reason) {
        int count = items.size();
        // An empty list has nothing to play whatever the mode, and the index is left as it is.
        if (count == 0) {
            return false;
        }
        // An out-of-range index, including -1, restarts at play-order position 0 whatever the
        // reason and the repeat mode.
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        // This is tested before the end-of-list check, so ONE_TRACK repeats even the last item; a
        // MANUAL move still advances.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // The item index is converted to its play-order position first. With SHUFFLE, playOrder
        // {2, 0, 1} and current item 0, the position is 1 and the next item is playOrder[2] = 1.
        int position = positionOf(currentIndex);
        if (position + 1 < count) {
            currentIndex = indexAt(position + 1);
            return true;
        }
        // At the last position: with SEQUENTIAL, three items, current 2 and TRACK_ENDED, OFF
        // returns false with 2 still current, while ALL_TRACKS or a MANUAL move goes back to index
        // 0.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
            return true;
        }
        return false;
    }

    /**
     * Moves the current index back in play order, wrapping from the first to the last. Without a
     * current item the last in play order becomes current.
     *
     * @return true when there is a track to play after the move
     */
    public boolean moveToPrevious() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(count - 1);
            return true;
        }
        int position = positionOf(currentIndex);
        // Position 0 wraps to the last position, so SEQUENTIAL with four items and current 0 gives
        // 3. The repeat mode plays no part here.
        currentIndex = indexAt(position > 0 ? position - 1 : count - 1);
        return true;
    }

    /** The item index at a position of the play order. */
    private int indexAt(int position) {
        // SEQUENTIAL ignores the array and uses the position as the index. Switching shuffleMode
        // at run time therefore changes the order without reshuffling, and switching back to
        // SHUFFLE restores the earlier shuffled order.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder[position] : position;
    }

    /** The position of an item index in the play order. */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // A linear search over the permutation; -1 comes back only when the index does not occur
        // in playOrder.
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * True when some entry of the types array is a station playlist, which the playlist manager
     * must fetch and resolve on its worker thread.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        for (String type : types) {
            // The match is exact, so "Playlist" does not count here even though fromWord
            // upper-cases other type words.
            if (PlaybackType.WORD_PLAYLIST.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consistency check before a list is handed to the service; nothing to check.
     */
    static void validate() {
    }

    /**
     * Builds a Playlist: on the UI thread from the resource arrays ({@link #loadResources}), or on
     * the playlist manager's worker thread, where station playlists are fetched and resolved
     * ({@link #expand}). Expansion can be cancelled from another thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        // The header fields
        public String title;
        public String creator;
        public String description;
        public String version;
        public String ownerClassName;
        public CreationMode creationMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * Filled by loadResources and expand in call order, then handed to the Playlist by
         * build().
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /** Written by cancel() on another thread. */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        /**
         * The activity passes itself; the fields are set by the caller.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one item per entry of the four parallel arrays, without fetching anything. A
         * station playlist entry is added as a STREAM item.
         */
        public PlaylistBuilder loadResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            // The state is left untouched, so a builder filled only this way is still PENDING when
            // built.
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] types = context.getResources().getStringArray(typesResId);
            // The arrays are parallel, with entry i of each describing one track. titles,
            // descriptions and types must be at least as long as files, or the loop throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                // A "playlist" entry becomes a STREAM item whose uri is the station playlist
                // address itself, not a resolved stream.
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        PlaybackType.fromWord(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries of the four parallel arrays. A station playlist entry is fetched and
         * each of its URLs is added as a STREAM item with the entry's title and description.
         * Stops when cancelled; a fetch failure marks the builder failed.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Becomes RUNNING only when not already cancelled; a cancel that arrived before this
            // call is kept, and the loop below then adds nothing.
            setState(PlaylistLoader.State.RUNNING);
            // The cancel flag is checked once per entry and once per line in the fetch loop, so a
            // cancel cannot interrupt a connect or read that is already blocking.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (PlaybackType.WORD_PLAYLIST.equals(types[i])) {
                    try {
                        // One entry may add no items or several: each URL found in the station
                        // file becomes its own STREAM item with the entry's title and description.
                        for (String url : fetchStationUrls(files[i])) {
                            items.add(new AudioItem(url, titles[i], descriptions[i],
                                    PlaybackType.STREAM));
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // A single failed fetch stops the remaining entries. Items added so far
                        // stay in the list, but build() returns null for a FAILED builder.
                        setState(PlaylistLoader.State.FAILED);
                        return this;
                    }
                }
                else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            PlaybackType.fromWord(types[i])));
                }
            }
            // After a cancel this write is skipped, so build() still sees CANCELLED.
            setState(PlaylistLoader.State.DONE);
            return this;
        }

        /**
         * Fetches a PLS or M3U station playlist and returns its stream URLs.
         */
        private List<String> fetchStationUrls(String playlistUrl) throws IOException {
            List<String> lines = new ArrayList<String>();
            // When the server answers with an HTTP error status, getInputStream throws an
            // IOException, which reaches expand and marks the builder failed.
            HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
            try {
                connection.setRequestMethod("GET");
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), UTF_8));
                try {
                    String line;
                    while (!isCancelled() && (line = reader.readLine()) != null) {
                        // Blank lines are dropped after trimming, so the format test below looks
                        // at the first line that has text.
                        line = line.trim();
                        if (line.length() > 0) {
                            lines.add(line);
                        }
                    }
                }
                finally {
                    reader.close();
                }
            }
            finally {
                connection.disconnect();
            }

            List<String> urls = new ArrayList<String>();
            // A file counts as PLS only when its first non-blank line is "[playlist]", in any
            // case; every other file is read as M3U.
            if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                // PLS: the entries are FileN=url
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    // Keys match "file" plus digits in any case, so "File1=abc" yields "abc" while
                    // Title1= and Length1= lines are skipped. equals > 0 rejects a line that
                    // begins with '='.
                    if (equals > 0 && line.substring(0, equals).trim().matches("(?i)file\\d+")) {
                        urls.add(line.substring(equals + 1).trim());
                    }
                }
            }
            else {
                // M3U: every line that is not a comment
                for (String line : lines) {
                    // Lines starting with # are skipped; every other line is taken as a URL
                    // without any check of its form.
                    if (!line.startsWith("#")) {
                        urls.add(line);
                    }
                }
            }
            return urls;
        }

        /**
         * The list with the id, name, header fields, creation mode, owner and modes set; null
         * when cancelled or failed.
         */
        public Playlist build() {
            // A builder filled only by loadResources is still PENDING and builds normally; only
            // CANCELLED and FAILED give null.
            if (isCancelled() || state == PlaylistLoader.State.FAILED) {
                return null;
            }
            // The builder's item list is not copied, so anything later added to this builder would
            // also show up in this playlist.
            Playlist playlist = new Playlist(id, name, items);
            playlist.title = title;
            playlist.creator = creator;
            playlist.description = description;
            playlist.version = version;
            playlist.ownerClassName = ownerClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // currentIndex starts at -1, so after a shuffled build the first moveToNext makes
            // playOrder[0] current.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * May be called from another thread while expanding.
         */
        public void cancel() {
            // A plain volatile write with no lock; expand and fetchStationUrls see it at their
            // next check.
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        /** A cancel is never overwritten. */
        private void setState(PlaylistLoader.State newState) {
            if (state != PlaylistLoader.State.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * Reads and writes a Playlist as JSON in the app's files directory. The managers set
     * {@link #state} to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Starts PENDING. open, read and write move it to RUNNING, DONE or FAILED, unless it has
         * already been set to CANCELLED.
         */
        public volatile State state = State.PENDING;
        /** Modification time of the opened file, in epoch milliseconds. */
        public long lastModified;

        /**
         * Null when made with the no-argument constructor, so only the one-argument form can be
         * used for write().
         */
        private final Playlist playlist;
        /** The text read by open(). */
        private String text;

        /**
         * For loading.
         */
        public PlaylistLoader() {
            this(null);
        }

        /**
         * For saving the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file's text and its modification time. Stops early when cancelled.
         *
         * @throws FileNotFoundException when the file does not exist
         */
        public void open(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            File file = context.getFileStreamPath(filename);
            // A missing file is caught before anything is read: the state becomes FAILED, the
            // exception carries the full path, and lastModified keeps its old value.
            if (!file.exists()) {
                setState(State.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            // Taken before the contents are read, so it describes the file as it was when opened.
            lastModified = file.lastModified();
            try {
                Reader reader = new InputStreamReader(context.openFileInput(filename), UTF_8);
                try {
                    StringBuilder builder = new StringBuilder();
                    char[] buffer = new char[4096];
                    int read;
                    // A cancel ends the loop early, but the partial text read so far is still
                    // stored.
                    while (!isCancelled() && (read = reader.read(buffer)) != -1) {
                        builder.append(buffer, 0, read);
                    }
                    text = builder.toString();
                }
                finally {
                    reader.close();
                }
            }
            catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        /**
         * Parses the text read by {@link #open}.
         */
        public Playlist read(Context context) throws IOException {
            try {
                // Needs the layout that write() produces. A missing items, repeatMode, shuffleMode
                // or currentIndex raises a JSONException, which becomes an IOException with state
                // FAILED; the header fields are optional.
                JSONObject json = new JSONObject(text);
                JSONArray jsonItems = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    // uri and type are required for each item. type must be an exact constant name
                    // such as REMOTE, since this valueOf does no upper-casing, and an unknown name
                    // throws IllegalArgumentException, which the JSONException catch does not
                    // handle.
                    AudioItem item = new AudioItem(jsonItem.getString("uri"),
                            jsonItem.optString("title", null),
                            jsonItem.optString("description", null),
                            PlaybackType.valueOf(jsonItem.getString("type")));
                    item.artist = jsonItem.optString("artist", null);
                    item.album = jsonItem.optString("album", null);
                    item.year = jsonItem.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null),
                        json.optString("name", null), items);
                loaded.title = json.optString("title", null);
                loaded.creator = json.optString("creator", null);
                loaded.description = json.optString("description", null);
                loaded.version = json.optString("version", null);
                loaded.audioFolder = json.optString("audioFolder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // Restored as written, with no range check; it is an item index, so the reshuffle
                // below still leaves it on the same track.
                loaded.currentIndex = json.getInt("currentIndex");
                // The shuffled order itself is not saved, so a SHUFFLE list gets a new random
                // order on every read.
                if (loaded.shuffleMode == ShuffleMode.SHUFFLE) {
                    loaded.shuffle();
                }
                setState(State.DONE);
                return loaded;
            }
            catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor.
         */
        public void write(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            try {
                JSONObject json = new JSONObject();
                // Keys match the ones read() expects, and enums are stored by name() so that
                // valueOf can turn them back into constants.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("creator", playlist.creator);
                json.put("description", playlist.description);
                json.put("version", playlist.version);
                json.put("audioFolder", playlist.audioFolder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // Stored as an item index, not a play-order position, so read() can reshuffle
                // without losing the current track.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItem.put("type", item.playbackType.name());
                    jsonItems.put(jsonItem);
                }
                json.put("items", jsonItems);

                // MODE_PRIVATE replaces any existing file of this name. The whole JSON is built
                // before the file is opened, so a JSONException leaves the old file untouched.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(UTF_8));
                }
                finally {
                    out.close();
                }
                setState(State.DONE);
            }
            catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            }
            catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** A cancel is never overwritten. */
        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }
    }
}
