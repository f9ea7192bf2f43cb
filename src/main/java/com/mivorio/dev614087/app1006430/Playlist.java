/*
 * Holds an ordered list of tracks, a cursor on the current one, and an optional shuffled play
 * order that next and previous walk through. PlaylistBuilder fills the list from a screen's
 * parallel string arrays. PlaylistExpander fills it the same way, but replaces each podcast entry
 * with the episodes of its RSS feed, fetched over HTTP. PlaylistLoader turns a playlist into a
 * JSON file in private storage and back, tracking its progress in a state that another thread may
 * set to CANCELLED. The twelve header fields travel as one array whose order is fixed by HEADER,
 * header() and setHeader together.
 */
package com.mivorio.dev614087.app1006430;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with a cursor on the current one and a play order. Screens build it
 * from their track arrays; the playlist managers expand, save and load it.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AddMode { MANUAL }

    // The identity of the list: the class name of the screen that owns it.
    String id;
    String title;
    // The asset folder that asset paths are relative to; null when they are relative to the root.
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Read by PlaylistAdapter to pick the icon of the current row, so the owner updates it and
     * then refreshes the adapter.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    String description;
    String author;
    String artwork;
    String link;
    String category;
    String copyright;
    String baseUrl;
    String defaultExtension;
    String album;
    String albumArtist;
    String artist;
    String artists;

    /**
     * Every index in this class, including currentIndex and the entries of order, is a position in
     * this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    // The shuffled play order, as item indexes; null while the list has not been shuffled.
    private List<Integer> order;
    /**
     * -1 means no current track; getCurrentItem then returns null and step starts from an end.
     */
    private int currentIndex = -1;

    /**
     * Key names in the same order as the arrays built by header() and read by setHeader; toJson
     * and fromJson pair them by index, so all three must change together.
     */
    private static final String[] HEADER = {"description", "author", "artwork", "link", "category", "copyright",
            "baseUrl", "defaultExtension", "album", "albumArtist", "artist", "artists"};

    // True when some entry of the arrays must be expanded (fetched) before the list can be shown.
    static boolean isExpandable(Context context, int typesId, int filesId) {
        // Only the types array is read; a name that is not a TrackType constant makes valueOf
        // throw IllegalArgumentException.
        for (String type : context.getResources().getStringArray(typesId)) {
            if (AudioItem.TrackType.valueOf(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    static void prepareComparison() {
    }

    int size() {
        return this.items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    AudioItem getItem(int index) {
        // Any index outside the list, -1 included, gives null rather than an exception.
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    int getCurrentIndex() {
        return this.currentIndex;
    }

    void setCurrentIndex(int index) {
        // Not range-checked; an index outside the list makes getCurrentItem return null.
        this.currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    boolean isCurrentIndex(int index) {
        return index == this.currentIndex;
    }

    String getUrl(int index) {
        AudioItem item = this.getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        // The first track that matches wins, so with duplicates the lowest index is returned.
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            // A null uri never matches, so it always gives -1.
            if (uri != null && uri.equals(this.items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    void shuffle() {
        // Builds a fresh random permutation of 0..size-1 for the tracks present now; it must be
        // rebuilt after tracks change, because step looks the cursor up in it.
        this.order = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            this.order.add(i);
        }
        Collections.shuffle(this.order);
    }

    // Moves the cursor to the next track in play order, wrapping from the last to the first;
    // false when it wrapped.
    boolean next(AddMode mode) {
        return this.step(1);
    }

    void previous() {
        this.step(-1);
    }

    private boolean step(int delta) {
        // Worked example, three tracks in list order, cursor 2, delta 1: position 2, next
        // (2+1+3)%3 = 0, cursor becomes 0 and the result is false because 0 is not 3. With delta
        // -1 from 0, next is 2 and the result is also false.
        int size = this.items.size();
        if (size == 0) {
            return false;
        }
        // SHUFFLE without a built order falls back to list order.
        boolean shuffled = this.shuffleMode == ShuffleMode.SHUFFLE && this.order != null;
        // In shuffle mode this is the cursor's place in the permutation, -1 when the cursor is not
        // in it; the new place is mapped back to a track index below.
        int position = shuffled ? this.order.indexOf(this.currentIndex) : this.currentIndex;
        // An unplaced cursor goes to the first track going forward and to the last going back;
        // adding size keeps the sum non-negative for delta -1.
        int next = position < 0 ? (delta > 0 ? 0 : size - 1) : (position + delta + size) % size;
        this.currentIndex = shuffled ? this.order.get(next) : next;
        // True when the step did not wrap, and also when it started from an unplaced cursor.
        return position < 0 || next == position + delta;
    }

    boolean isSamePlaylist(Playlist other) {
        // Lists without an id are never the same list, not even as themselves.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    // The same list with the same tracks in the same places and the same current track, so the
    // two agree on every index.
    boolean isEqualTo(Playlist other) {
        // Each track is compared with AudioItem.matches, not by identity.
        if (!this.isSamePlaylist(other) || other.items.size() != this.items.size() || other.currentIndex != this.currentIndex) {
            return false;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (!this.items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean hasSameOrder(Playlist other) {
        // The same instance is always true; two different lists must both be shuffled with equal
        // permutations.
        return other == this || (other != null && this.order != null && this.order.equals(other.order));
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays: files, titles, descriptions and
     * track types.
     */
    public static class PlaylistBuilder {
        /**
         * Copied onto the playlist by build: name becomes its title and ownerClassName its id.
         */
        String name;
        String ownerClassName;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final Playlist playlist = new Playlist();
        /**
         * Set by PlaylistExpander when fetching fails or is cancelled.
         */
        private boolean failed;

        PlaylistBuilder(Context context) {
        }

        /**
         * The titles, descriptions and types arrays must be at least as long as files, or indexing
         * throws; tracks are appended after any already added.
         */
        PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            String[] files = context.getResources().getStringArray(filesId);
            String[] titles = context.getResources().getStringArray(titlesId);
            String[] descriptions = context.getResources().getStringArray(descriptionsId);
            String[] types = context.getResources().getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                this.playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        // The playlist, or null when expanding it failed or was cancelled.
        Playlist build() {
            if (this.failed) {
                return null;
            }
            // Each call returns the same Playlist instance, overwriting these fields again.
            this.playlist.title = this.name;
            this.playlist.id = this.ownerClassName;
            this.playlist.shuffleMode = this.shuffleMode;
            this.playlist.repeatMode = this.repeatMode;
            return this.playlist;
        }
    }

    /**
     * Reads a saved playlist from, or writes one to, a JSON file in the app's private storage.
     */
    public static class PlaylistLoader {
        /**
         * PENDING until load or save starts, RUNNING while it works, then DONE or FAILED;
         * CANCELLED is kept once set.
         */
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a state set on one thread is seen by the worker loop on another.
         */
        volatile LoadState state = LoadState.PENDING;
        // When the file was saved, in milliseconds since the epoch.
        long timestamp;
        /**
         * Supplied by the constructor for save and replaced by a successful load.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return this.state == LoadState.PENDING;
        }

        boolean isRunning() {
            return this.state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return this.state == LoadState.FAILED;
        }

        // Throws FileNotFoundException when there is no such file.
        void load(Context context, String fileName) throws IOException {
            // begin runs before the file is opened, so even a missing file moves the state past
            // PENDING before it becomes FAILED.
            this.begin();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // A cancel stops the copy after the current 8 KiB chunk.
                for (int n; (n = in.read(buffer)) > 0 && this.state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns without parsing, leaving playlist and timestamp as they
                // were.
                if (this.state == LoadState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails with JSONException, so the load ends FAILED.
                this.timestamp = json.getLong("timestamp");
                this.playlist = fromJson(json);
                this.end();
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // FAILED is set before rethrowing; JSON errors and unknown track types are wrapped
                // in IOException, and a missing file keeps its own IOException subtype.
                this.state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException("Unreadable playlist " + fileName, e);
            }
        }

        Playlist createPlaylist(Context context) {
            // Null until a load finishes, unless a playlist was given to the constructor.
            return this.playlist;
        }

        void save(Context context, String fileName) throws IOException {
            this.begin();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject json = toJson(this.playlist);
                // The save time is added to the JSON here, not stored on the playlist; load reads
                // it back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                out.write(json.toString().getBytes("UTF-8"));
                this.end();
            } catch (IOException | JSONException e) {
                this.state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException("Unwritable playlist " + fileName, e);
            }
        }

        // A cancel may land at any time from the main thread; it is never overwritten.
        private synchronized void begin() {
            if (this.state != LoadState.CANCELLED) {
                this.state = LoadState.RUNNING;
            }
        }

        private synchronized void end() {
            if (this.state != LoadState.CANCELLED) {
                this.state = LoadState.DONE;
            }
        }

        /**
         * org.json's put with a null value removes the key, so null fields are simply left out of
         * the file.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder);
            // header() returns the values in HEADER order, so HEADER[i] names header[i].
            String[] header = playlist.header();
            for (int i = 0; i < HEADER.length; i++) {
                json.put(HEADER[i], header[i]);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // Only these track fields are written; the cursor, shuffle order, shuffle and
                // repeat modes and player state are not saved.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                        .put("album", item.album).put("artist", item.artist).put("year", item.year).put("trackType", item.trackType.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // A loaded playlist starts with the defaults: SEQUENTIAL, OFF, Stopped and no current
            // track.
            Playlist playlist = new Playlist();
            playlist.id = optString(json, "id");
            playlist.title = optString(json, "title");
            playlist.folder = optString(json, "folder");
            String[] header = new String[HEADER.length];
            for (int i = 0; i < HEADER.length; i++) {
                header[i] = optString(json, HEADER[i]);
            }
            playlist.setHeader(header);
            // The items array is required; without it the load fails.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(optString(entry, "uri"), optString(entry, "title"), optString(entry, "description"),
                        AudioItem.TrackType.valueOf(entry.getString("trackType")));
                item.album = optString(entry, "album");
                item.artist = optString(entry, "artist");
                item.year = optString(entry, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String optString(JSONObject json, String key) {
            // isNull is true for both a missing key and JSON null; without this check optString
            // would turn JSON null into the text "null" and a missing key into an empty string.
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Turns a screen's track arrays into a playlist, fetching each podcast feed and adding its
     * episodes in its place. The header fields set on it are kept on the result.
     */
    public static class PlaylistExpander {
        private final String id;
        String title;
        String description;
        String author;
        String artwork;
        String link;
        String category;
        String copyright;
        // Relative feed entries are resolved against it; bare names take defaultExtension.
        String baseUrl;
        String defaultExtension;
        // Given to the tracks that lack an album or artist of their own.
        String defaultAlbum;
        String defaultAlbumArtist;
        String defaultArtist;
        String defaultArtists;
        /**
         * Volatile because cancel is called from another thread while expand runs; expand checks
         * the flag between entries and between feed events.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            this.cancelled = true;
        }

        boolean isCancelled() {
            return this.cancelled;
        }

        boolean isRunning() {
            return this.running;
        }

        /**
         * Pending means expand has not been called yet.
         */
        boolean isPending() {
            return !this.running && !this.done;
        }

        /**
         * Runs on a worker thread: entries are handled in array order, and the builder's build
         * returns null if a feed failed or the work was cancelled.
         */
        PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.running = true;
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.name = this.title;
            builder.ownerClassName = this.id;
            Playlist playlist = builder.playlist;
            // The values must follow HEADER order; the default album and artist values fill the
            // playlist's album and artist slots.
            playlist.setHeader(new String[]{this.description, this.author, this.artwork, this.link, this.category, this.copyright,
                    this.baseUrl, this.defaultExtension, this.defaultAlbum, this.defaultAlbumArtist, this.defaultArtist, this.defaultArtists});
            try {
                for (int i = 0; i < files.length && !this.cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // A podcast entry adds its feed's episodes at this point in the list and
                        // adds no track of its own.
                        this.addEpisodes(playlist, this.resolve(files[i]));
                    } else {
                        this.add(playlist, new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // One failed feed fails the whole expansion; tracks added so far are dropped
                // because build returns null.
                builder.failed = true;
            }
            // A cancel also makes build return null, even when every entry was handled.
            builder.failed |= this.cancelled;
            this.running = false;
            this.done = true;
            return builder;
        }

        private String resolve(String file) throws IOException {
            // A name with no dot gets the default extension: "news" with extension "rss" becomes
            // "news.rss", while "a.rss" is left as it is.
            if (this.defaultExtension != null && !file.contains(".")) {
                file = file + "." + this.defaultExtension;
            }
            // Relative names are resolved against baseUrl by java.net.URL rules, and absolute URLs
            // pass through; a malformed URL throws MalformedURLException, an IOException.
            return this.baseUrl != null ? new URL(new URL(this.baseUrl), file).toString() : file;
        }

        private void add(Playlist playlist, AudioItem item) {
            if (item.album == null) {
                item.album = this.defaultAlbum;
            }
            if (item.artist == null) {
                // The artist falls back to the default artist, then to the default album artist.
                item.artist = this.defaultArtist != null ? this.defaultArtist : this.defaultAlbumArtist;
            }
            playlist.items.add(item);
        }

        // Adds one track for each item of an RSS feed that has an enclosure.
        private void addEpisodes(Playlist playlist, String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // 15 seconds each to connect and to read; a timeout is an IOException that fails the
            // expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                // episode is the item being read, null outside one; text is the last text seen,
                // which a closing title or description takes.
                AudioItem episode = null;
                String text = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !this.cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    // Each item start replaces episode, so channel-level title and description,
                    // seen while episode is null, are ignored.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag) && episode != null) {
                        // The enclosure's url attribute becomes the track URI; without it the
                        // attribute value is null.
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG && episode != null) {
                        if ("title".equals(tag)) {
                            episode.title = text;
                        } else if ("description".equals(tag)) {
                            episode.description = text;
                        } else if ("item".equals(tag)) {
                            // Items without an enclosure URL are dropped.
                            if (episode.uri != null) {
                                this.add(playlist, episode);
                            }
                            episode = null;
                        }
                    }
                }
            } finally {
                // Runs after success, parse failure or cancel alike.
                connection.disconnect();
            }
        }
    }

    private String[] header() {
        // Same order as HEADER and setHeader.
        return new String[]{this.description, this.author, this.artwork, this.link, this.category, this.copyright,
                this.baseUrl, this.defaultExtension, this.album, this.albumArtist, this.artist, this.artists};
    }

    private void setHeader(String[] header) {
        // The array must hold at least twelve values, in HEADER order.
        this.description = header[0];
        this.author = header[1];
        this.artwork = header[2];
        this.link = header[3];
        this.category = header[4];
        this.copyright = header[5];
        this.baseUrl = header[6];
        this.defaultExtension = header[7];
        this.album = header[8];
        this.albumArtist = header[9];
        this.artist = header[10];
        this.artists = header[11];
    }
}
