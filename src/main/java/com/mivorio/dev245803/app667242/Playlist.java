/*
 * Holds podcast playlists. PlaylistExpander turns a variant's resource arrays into items, fetching
 * and parsing RSS feeds over HTTP, and build freezes them into a Playlist. PlaylistLoader writes a
 * Playlist to app-private JSON and reads it back. A Playlist is a cursor over its items: previous
 * and advance move it by the order and repeat settings, and -1 means no current item. The expander
 * and loader status flags are volatile, so another thread can cancel or poll them while work runs.
 */
package com.mivorio.dev245803.app667242;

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
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a cursor, built by a PlaylistExpander from a variant's track
 * arrays and kept between runs by a PlaylistLoader.
 */
public class Playlist {

    /** Track type words of the PodcastNNNNN_track_types arrays. */
    static final String TYPE_FEED = "feed";
    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";
    static final String TYPE_URL = "url";
    static final String TYPE_LIVE = "live";

    /**
     * OFF stops at both ends, ONE_TRACK keeps the cursor when a track completes, and ALL_TRACKS
     * wraps in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum OrderMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the listener picks the next track; AUTOMATIC: the next one plays on completion. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * advance treats TRACK_COMPLETED differently under ONE_TRACK; a MANUAL advance always moves.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * One generator for all lists, so shuffle picks are not reseeded on every call.
     */
    private static final Random RANDOM = new Random();

    /** The storage path the list was built for; lists with the same id are the same podcast. */
    public String id;
    public String title;
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    /** Asset sub-folder that asset item uris are relative to. */
    public String folder;
    /** Class name of the episode screen that shows this list's items; never null. */
    public String activityClassName;
    public OrderMode orderMode = OrderMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceMode advanceMode = AdvanceMode.MANUAL;
    /** The player's state while this list is the service's; set by AudioService. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Filled only by PlaylistExpander.build and PlaylistLoader.read, and nothing adds to it later,
     * so a built list's contents stay fixed.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means nothing is current. Any other out-of-range value stored here makes getCurrentItem
     * return null.
     */
    private int currentIndex = -1;

    /**
     * Private: only the nested expander and loader create lists.
     */
    private Playlist() {
    }

    /**
     * True when the arrays name at least one feed with an address, which only the manager can
     * expand over the network. Missing arrays give false.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // A missing array resource throws NotFoundException, which is caught below and counts as
        // no list.
        try {
            Resources resources = context.getResources();
            String[] types = resources.getStringArray(typesRes);
            String[] files = resources.getStringArray(filesRes);
            // Walks only as far as the shorter array, so a type with no matching file entry is
            // ignored.
            for (int i = 0; i < types.length && i < files.length; i++) {
                // A feed entry with an empty address does not count.
                if (TYPE_FEED.equals(types[i]) && files[i] != null && files[i].length() > 0) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // no track list
        }
        return false;
    }

    /** Nothing to set up: the comparisons that follow need no shared state. */
    static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current index; true when it names an item of the list. */
    public boolean setCurrentIndex(int index) {
        // The index is stored even when invalid; the return value tells the caller, and
        // getCurrentItem then gives null.
        currentIndex = index;
        return isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of the item, first as the same object, then as an item with the same uri; -1 if none. */
    public int indexOf(AudioItem item) {
        int index = items.indexOf(item);
        // When List.indexOf finds no equal item, the search falls back to the uri. A null item
        // never reaches item.uri.
        return index != -1 || item == null ? index : indexOf(item.uri);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, so indexOf(null) gives -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same podcast: reloaded or re-expanded lists are new objects with the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Lists without an id never match, not even themselves.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same list object. */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /** Steps back one track, wrapping to the last only when all tracks repeat. */
    public void previous() {
        // On an empty list the cursor is left as it is.
        if (items.isEmpty()) {
            return;
        }
        // Shuffle ignores the repeat mode and picks any index other than the current one.
        if (orderMode == OrderMode.SHUFFLE) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || currentIndex < 0) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves the cursor on. A finished track is played again in ONE_TRACK mode. Past the end the
     * cursor wraps in ALL_TRACKS mode and otherwise stays. Returns whether another track is current.
     */
    public boolean advance(AdvanceReason reason) {
        // Under ONE_TRACK a completed track returns false with the cursor unchanged. A MANUAL
        // advance still moves in that mode.
        if (items.isEmpty()
                || (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK)) {
            return false;
        }
        int next = orderMode == OrderMode.SHUFFLE ? randomOtherIndex() : currentIndex + 1;
        // With size 3 at index 2, next is 3: it wraps to 0 under ALL_TRACKS, and otherwise returns
        // false with the cursor still at 2.
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        // moved is false when the wrap lands on the same index, as in a one-item ALL_TRACKS list
        // at 0.
        boolean moved = next != currentIndex;
        currentIndex = next;
        return moved;
    }

    private int randomOtherIndex() {
        // With fewer than two items there is no other index, so 0 is returned.
        if (items.size() < 2) {
            return 0;
        }
        // Draws from size-1 slots and steps over the current one. With size 4 and current 1, draws
        // 0, 1, 2 map to 0, 2, 3, so every other index is equally likely.
        int index = RANDOM.nextInt(items.size() - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    /**
     * Builds a Playlist from track arrays: asset, file, url and live entries become one item each;
     * a feed entry is fetched (RSS 2.0) and becomes one item per episode with an enclosure.
     */
    public static class PlaylistExpander {
        public String path;
        public String title;
        public String description;
        public String link;
        public String author;
        public String imageUrl;
        public String itemClassName;
        public OrderMode orderMode = OrderMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AdvanceMode advanceMode = AdvanceMode.MANUAL;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile, so a cancel from another thread is seen by the loops in expand and parseRss,
         * and status checks see started and finished.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * Only build reads failed, once expand has finished.
         */
        private boolean failed;

        /**
         * path stays null, so build gives a null id and an empty folder.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String path, String title) {
            this.path = path;
            this.title = title;
        }

        /** Adds the tracks of the variant's resource arrays (files, titles, descriptions, types). */
        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes,
                                           int descriptionsRes, int typesRes) {
            // getStringArray throws NotFoundException for a missing id, and nothing here catches
            // it.
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Turns each entry into items, in order. A feed that cannot be fetched or read is skipped;
         * when nothing could be added after such a failure, build returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // Set before any work, so isPending turns false at once; finished is set even when the
            // loop ends by cancel.
            started = true;
            // files decides the count. Shorter titles, descriptions or types arrays fall back to
            // "", "" and url.
            for (int i = 0; i < files.length && !cancelled; i++) {
                String entryTitle = i < titles.length ? titles[i] : "";
                String entryDescription = i < descriptions.length ? descriptions[i] : "";
                String type = i < types.length ? types[i] : TYPE_URL;
                if (TYPE_FEED.equals(type)) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // The feed is skipped and the loop goes on. Items added earlier stay.
                        failed = true;
                    }
                    // parseRss replaces title with a feed's own channel title. The array entry's
                    // title is used only if title is still empty after that, even when the fetch
                    // failed.
                    if (title == null || title.length() == 0) {
                        title = entryTitle;
                    }
                } else {
                    // Unknown type words become REMOTE, like url.
                    AudioItem.Source source = TYPE_ASSET.equals(type) ? AudioItem.Source.ASSET
                            : TYPE_FILE.equals(type) ? AudioItem.Source.FILE
                            : TYPE_LIVE.equals(type) ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE;
                    items.add(new AudioItem(files[i], entryTitle, entryDescription, source));
                }
            }
            finished = true;
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s connect and read timeouts; any status other than 200 fails the feed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // Prefixed names such as "itunes:duration" are matched as written.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                parseRss(parser);
            } finally {
                // Runs on parse errors too.
                connection.disconnect();
            }
        }

        /** Channel title, link, description, author and image; one AudioItem per enclosure item. */
        private void parseRss(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Episodes are collected here and added to items only after the loop. A feed that
            // throws mid-way adds nothing, while a cancel keeps the episodes read so far.
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            AudioItem item = null;
            boolean inImage = false;
            String channelTitle = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    // Closing image leaves the channel image block. Closing item keeps the item
                    // only when an enclosure gave it a uri.
                    if ("image".equals(name)) {
                        inImage = false;
                    } else if ("item".equals(name) && item != null) {
                        // Items without an enclosure url, including an enclosure with no url
                        // attribute, are dropped.
                        if (item.uri != null) {
                            episodes.add(item);
                        }
                        item = null;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("item".equals(name)) {
                    // A new item takes only the channel author seen before it; an author tag
                    // inside the item overrides it.
                    item = new AudioItem(null, "", "", AudioItem.Source.REMOTE);
                    item.author = author;
                } else if ("image".equals(name) && item == null) {
                    inImage = true;
                } else if ("enclosure".equals(name) && item != null) {
                    // The last enclosure in an item wins.
                    item.uri = parser.getAttributeValue(null, "url");
                } else if ("itunes:image".equals(name) && item == null) {
                    // itunes:image and a later image url overwrite each other: the last one seen
                    // wins.
                    imageUrl = parser.getAttributeValue(null, "href");
                } else if (inImage) {
                    if ("url".equals(name)) {
                        imageUrl = parser.nextText().trim();
                    }
                } else if (item != null) {
                    if ("title".equals(name)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        item.description = parser.nextText().trim();
                    } else if ("pubDate".equals(name)) {
                        item.date = parser.nextText().trim();
                    } else if ("itunes:duration".equals(name)) {
                        item.duration = parseDuration(parser.nextText());
                    } else if ("itunes:author".equals(name) || "author".equals(name)) {
                        item.author = parser.nextText().trim();
                    }
                } else if ("title".equals(name)) {
                    channelTitle = parser.nextText().trim();
                } else if ("link".equals(name)) {
                    link = parser.nextText().trim();
                } else if ("description".equals(name)) {
                    description = parser.nextText().trim();
                } else if ("itunes:author".equals(name) || "author".equals(name)) {
                    author = parser.nextText().trim();
                }
            }
            // A missing or empty channel title keeps the earlier title.
            if (channelTitle != null && channelTitle.length() > 0) {
                title = channelTitle;
            }
            for (AudioItem episode : episodes) {
                // Each episode gets the final title, which may come from the constructor when the
                // feed has none.
                episode.channel = title;
                items.add(episode);
            }
        }

        /** Seconds from "hh:mm:ss", "mm:ss" or "ss"; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // Each colon part shifts the total by 60: "1:02:03" gives (1*60+2)*60+3 =
                    // 3723, and "90" gives 90.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Any part that is not a number, including empty text, gives 0.
                return 0;
            }
            return seconds;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not yet expanding. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        /** The playlist, or null when a feed failed and nothing else could be added. */
        public Playlist build() {
            // failed alone does not stop build: a failed feed next to other entries still gives a
            // list, just without its episodes.
            if (failed && items.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist();
            // The id is the path, which isSamePlaylist compares.
            playlist.id = path;
            playlist.title = title;
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            // The folder is the first segment of the path, "Podcast25646" in
            // "Podcast25646/podcast_playlist_...", and names the variant's episode screen.
            playlist.folder = path == null ? "" : path.split("/")[0];
            // Without itemClassName the screen class comes from the folder: "Podcast25646/x" gives
            // com.mivorio.dev245803.app667242.Podcast25646_Episode.
            playlist.activityClassName = itemClassName != null ? itemClassName
                    : Playlist.class.getPackage().getName() + "." + playlist.folder + "_Episode";
            playlist.orderMode = orderMode;
            playlist.repeatMode = repeatMode;
            playlist.advanceMode = advanceMode;
            // Items are copied into the new list, so later expand calls do not change a built
            // Playlist, though the AudioItem objects are shared.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Saves a Playlist as JSON to an app-private file together with the save time, and reads it
     * back: load reads the file and its time, read makes the Playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile: another thread can set CANCELLED, which load checks between reads
         * and finish keeps.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * save writes only the playlist given to the constructor; read returns a new Playlist
         * instead of setting this.
         */
        private Playlist playlist;
        /**
         * Set by load and required by read.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException when it is missing. */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader returns without touching the state or the file.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancel is checked between 8 KiB reads. A cancel mid-file returns without parsing
                // and leaves json as it was.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                // Decoded as UTF-8, matching save.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A missing savedAt throws JSONException, which is reported as an unreadable file.
                timestamp = json.getLong("savedAt");
                // finish keeps CANCELLED if it was set while parsing.
                finish();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                // state becomes FAILED, and the exception is rethrown unchanged, so a
                // FileNotFoundException reaches the caller as that type.
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        /** The Playlist of the file that load read. */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file loaded");
            }
            try {
                Playlist result = new Playlist();
                // put drops null values in save, and optString with a null fallback brings them
                // back as null rather than an empty string.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.link = json.optString("link", null);
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.folder = json.optString("folder", null);
                // Required fields: a missing key or an unknown enum name throws, and the whole
                // read fails.
                result.activityClassName = json.getString("activityClassName");
                result.orderMode = OrderMode.valueOf(json.getString("orderMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                // Restored as saved, including -1.
                result.currentIndex = json.getInt("currentIndex");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // uri and source are required for every item, so one bad entry fails the whole
                    // read.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.date = o.optString("date", null);
                    // A missing duration reads as 0.
                    item.duration = o.optInt("duration");
                    item.author = o.optString("author", null);
                    item.channel = o.optString("channel", null);
                    result.items.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            // Opening with MODE_PRIVATE replaces any earlier file of that name.
            state = LoaderState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The whole JSON is built in memory, then written as UTF-8 bytes.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                finish();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist not writable", e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                // The source is stored by enum name so read can restore it with valueOf.
                array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("date", item.date)
                        .put("duration", item.duration).put("author", item.author)
                        .put("channel", item.channel).put("source", item.source.name()));
            }
            // savedAt is the write time that load later reads into timestamp.
            return new JSONObject().put("savedAt", System.currentTimeMillis()).put("id", p.id)
                    .put("title", p.title).put("description", p.description).put("link", p.link)
                    .put("author", p.author).put("imageUrl", p.imageUrl).put("folder", p.folder)
                    .put("activityClassName", p.activityClassName)
                    .put("orderMode", p.orderMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("advanceMode", p.advanceMode.name()).put("currentIndex", p.currentIndex)
                    .put("items", array);
        }

        private void finish() {
            // DONE never overwrites CANCELLED.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Made but not yet loading or saving. */
        public boolean isPending() {
            return state == LoaderState.IDLE;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }
    }
}
