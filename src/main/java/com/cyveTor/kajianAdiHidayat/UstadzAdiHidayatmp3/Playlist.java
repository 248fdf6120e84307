package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.content.Context;
import android.content.res.Resources;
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
 * An ordered list of tracks with a current index, the order they play in, and how playback
 * repeats. The screens build it from their resource arrays; the playlist managers expand its
 * feeds and save it.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_COMPLETED
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    public String id;
    public String title;
    /** Asset items are opened at folder + "/" + uri. */
    public String folder;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /** Copied from the service so the rows show the right state; never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public ExpandMode expandMode;
    /** The screen the playlist belongs to. */
    public String className;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Item indexes in play order while shuffled; null until shuffle() runs. */
    private int[] shuffleOrder;

    Playlist(List<AudioItem> items, String id, String title, String folder, ExpandMode expandMode,
            ShuffleMode shuffleMode, RepeatMode repeatMode, String className) {
        this.items = items;
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.expandMode = expandMode;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.className = className;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Null for an invalid index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK. At the
     * end of the order the list wraps unless repeat is OFF, when it stays and false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        return moveTo(playPosition() + 1);
    }

    /**
     * Moves to the previous track in play order. At the start the list wraps unless repeat is
     * OFF, when it stays and false is returned.
     */
    public boolean previous() {
        return moveTo(playPosition() - 1);
    }

    private boolean moveTo(int position) {
        if (items.isEmpty()) {
            return false;
        }
        if (position < 0 || position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = position < 0 ? items.size() - 1 : 0;
        }
        currentIndex = shuffled() ? shuffleOrder[position] : position;
        return true;
    }

    private boolean shuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null
                && shuffleOrder.length == items.size();
    }

    private int playPosition() {
        if (shuffled()) {
            for (int i = 0; i < shuffleOrder.length; i++) {
                if (shuffleOrder[i] == currentIndex) {
                    return i;
                }
            }
            return -1;
        }
        return currentIndex;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /** The same playlist: the same id, whichever instance holds it. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /** Only the same instance plays in this instance's shuffle order. */
    public boolean sharesShuffleWith(Playlist other) {
        return this == other;
    }

    /**
     * Called before playlists are compared. Ids are fixed when a playlist is built, so there is
     * nothing to prepare.
     */
    public static void prepare() {
    }

    /** True when any track of the arrays is a feed, which the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromToken(types[i]) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItem.Type.fromToken(trackTypes[i])));
        }
        return items;
    }

    /**
     * Builds a screen's playlist from its resource arrays, or an empty shell for the manager to
     * expand. The name is the playlist's id and its asset folder.
     */
    public static class PlaylistBuilder {
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            items.addAll(toItems(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId)));
            return this;
        }

        public Playlist build() {
            return new Playlist(new ArrayList<>(items), name, name, name, expandMode, shuffleMode,
                    repeatMode, className);
        }
    }

    /**
     * Expands a playlist on the manager's worker thread: each feed entry is fetched and its items
     * become url tracks; other entries stay as they are. It can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public String folder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            running = true;
            pending = false;
            try {
                for (AudioItem item : toItems(files, titles, descriptions, trackTypes)) {
                    if (cancelled) {
                        break;
                    }
                    if (item.type == AudioItem.Type.FEED) {
                        items.addAll(readFeed(item.uri));
                    } else {
                        items.add(item);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            return new Playlist(new ArrayList<>(items), id, title, folder, expandMode, shuffleMode,
                    repeatMode, className);
        }

        public void cancel() {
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

        /** The items of an RSS feed that carry an enclosure, as url tracks. */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> feedItems = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        item = new AudioItem(null, null, null, AudioItem.Type.URL);
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        if ("title".equals(tag)) {
                            item.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (item != null && item.uri != null) {
                            feedItems.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return feedItems;
        }
    }

    /**
     * Saves a playlist, with the time of saving, to a JSON file in the app's private files, and
     * reads it back. The manager's main thread may set state to CANCELLED at any time.
     */
    public static class PlaylistLoader {
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        /** When the opened file was saved, in ms. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject saved;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** A loader cancelled before it starts stays cancelled. */
        private void start() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
        }

        private void finish(State end) {
            if (state == State.RUNNING) {
                state = end;
            }
        }

        /**
         * Reads the saved file and its save time. A missing file throws FileNotFoundException;
         * content that is not a saved playlist fails without an exception.
         */
        public void open(Context context, String filename) throws IOException {
            start();
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && state == State.RUNNING; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state != State.RUNNING) {
                    return;
                }
                saved = new JSONObject(bytes.toString("UTF-8"));
                timestamp = saved.getLong("savedTime");
                finish(State.DONE);
            } catch (JSONException e) {
                // not a saved playlist: finally marks the loader FAILED
            } finally {
                finish(State.FAILED);
            }
        }

        /** The playlist of the opened file. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (saved == null) {
                throw new IOException("No playlist file is open");
            }
            try {
                JSONArray array = saved.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    AudioItem item = new AudioItem(json.getString("uri"),
                            json.optString("title", null), json.optString("description", null),
                            AudioItem.Type.valueOf(json.getString("type")));
                    item.artist = json.optString("artist", null);
                    item.album = json.optString("album", null);
                    item.year = json.optString("year", null);
                    items.add(item);
                }
                Playlist playlist = new Playlist(items, saved.optString("id", null),
                        saved.optString("title", null), saved.optString("folder", null),
                        ExpandMode.valueOf(saved.getString("expandMode")),
                        ShuffleMode.valueOf(saved.getString("shuffleMode")),
                        RepeatMode.valueOf(saved.getString("repeatMode")),
                        saved.optString("className", null));
                playlist.setCurrentIndex(saved.getInt("currentIndex"));
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, with the current time. */
        public void write(Context context, String filename) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("savedTime", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("className", playlist.className)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("expandMode", playlist.expandMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", items);
                out.write(json.toString().getBytes("UTF-8"));
                finish(State.DONE);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(State.FAILED);
            }
        }
    }
}
