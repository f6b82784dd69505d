package com.syvetro.hj.samiallah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of the screen with their play order, modes and current position. The id is the
 * playlist's asset folder.
 */
public class Playlist {
    public String title;
    public String playlistId;
    public String source;
    public String folder;
    public String ownerClassName;
    public ShuffleMode shuffleMode;
    public ExpansionMode expansionMode;
    public RepeatMode repeatMode;
    public long lastModified;
    public List<AudioItem> items;
    /**
     * Item indices in the order SHUFFLE plays them.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * The sources the list was expanded from.
     */
    public String[] files, titles, descriptions, types;
    private int currentIndex = -1;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private Playlist() {
    }

    /**
     * Builds the list from the file the loader read. A list saved without a title gets the
     * screen's title.
     */
    Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        title = json.optString("title", context.getString(R.string.Audio621236_activity_title));
        playlistId = json.optString("playlistId", null);
        source = json.optString("source", null);
        folder = json.optString("folder", null);
        ownerClassName = json.optString("ownerClassName", null);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        expansionMode = ExpansionMode.valueOf(json.optString("expansionMode", ExpansionMode.AUTOMATIC.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        lastModified = json.optLong("lastModified");
        items = new ArrayList<>();
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem();
            item.title = o.optString("title", null);
            item.uri = o.optString("uri", null);
            item.description = o.optString("description", null);
            item.composer = o.optString("composer", null);
            item.conductor = o.optString("conductor", null);
            item.issue = o.optString("issue", null);
            item.type = AudioItem.ItemType.valueOf(o.optString("type", AudioItem.ItemType.ASSET.name()));
            items.add(item);
        }
        shuffleOrder = new ArrayList<>();
        JSONArray order = json.optJSONArray("shuffleOrder");
        for (int i = 0; order != null && i < order.length(); i++) {
            shuffleOrder.add(order.optInt(i));
        }
        currentIndex = json.optInt("currentIndex", items.isEmpty() ? -1 : 0);
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", title).put("playlistId", playlistId).put("source", source)
                .put("folder", folder).put("ownerClassName", ownerClassName)
                .put("shuffleMode", shuffleMode == null ? null : shuffleMode.name())
                .put("expansionMode", expansionMode == null ? null : expansionMode.name())
                .put("repeatMode", repeatMode == null ? null : repeatMode.name())
                .put("lastModified", lastModified).put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                    .put("description", item.description).put("composer", item.composer)
                    .put("conductor", item.conductor).put("issue", item.issue)
                    .put("type", item.type.name()));
        }
        json.put("items", array).put("shuffleOrder", new JSONArray(shuffleOrder));
        return json;
    }

    /**
     * True for another instance of the same list.
     */
    boolean isSameAs(Playlist other) {
        return other != null && EqualsUtils.areEqual(playlistId, other.playlistId);
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the next track of the play order and returns its index, or -1 at the end of the
     * list (the index then stays). A track that ended is played again in ONE_TRACK mode.
     */
    int next(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return move(1);
    }

    int previous() {
        return move(-1);
    }

    /**
     * Steps through the list, or through shuffleOrder in SHUFFLE mode. ALL_TRACKS wraps around.
     */
    private int move(int step) {
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        int size = size();
        int position = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + step;
        if (position < 0 || position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size == 0) {
                return -1;
            }
            position = position < 0 ? size - 1 : 0;
        }
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /**
     * Makes a new random play order of all items.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Items compare by value, so there is nothing to prepare before lists are compared.
     */
    static void prepareComparison() {
    }

    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Makes a list from the items given. playlistPath is both the id and the asset folder.
     */
    static class PlaylistBuilder {
        String playlistPath;
        String title;
        volatile BuilderStatus status = BuilderStatus.PENDING;
        List<AudioItem> items;
        long timestamp;
        ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;

        enum BuilderStatus { PENDING, RUNNING, CANCELLED, DONE }

        PlaylistBuilder(Context context) {
            title = context.getString(R.string.Audio621236_activity_title);
        }

        protected PlaylistBuilder() {
        }

        /**
         * The first item is current. A shuffle order is made whatever the mode, so a list switched
         * to SHUFFLE later has one.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistPath;
            playlist.folder = playlistPath;
            playlist.title = title;
            playlist.items = items != null ? items : new ArrayList<AudioItem>();
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.lastModified = timestamp;
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Saves a list as JSON in the app's files folder and reads it back. loadedAt is the time the
     * file was saved.
     */
    static class PlaylistLoader {
        volatile LoaderStatus status = LoaderStatus.PENDING;
        long loadedAt;
        private Playlist playlist;
        private JSONObject json;

        enum LoaderStatus { PENDING, RUNNING, CANCELLED, ERROR, DONE }

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no file, and IOException when it cannot be
         * read as a saved list.
         */
        void load(Context context, String filename) throws IOException {
            status = LoaderStatus.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                json = new JSONObject(out.toString("UTF-8"));
                loadedAt = json.getLong("savedAt");
            } catch (JSONException e) {
                status = LoaderStatus.ERROR;
                throw new IOException("Unreadable playlist " + filename, e);
            } finally {
                in.close();
            }
            if (status == LoaderStatus.RUNNING) {
                status = LoaderStatus.DONE;
            }
        }

        void save(Context context, String filename) throws IOException {
            status = LoaderStatus.RUNNING;
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                JSONObject saved = playlist.toJson().put("savedAt", System.currentTimeMillis());
                out.write(saved.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                status = LoaderStatus.ERROR;
                throw new IOException(e);
            } finally {
                out.close();
            }
            status = LoaderStatus.DONE;
        }

        /**
         * True when the work was cancelled before it finished.
         */
        boolean isDone() {
            return status == LoaderStatus.CANCELLED;
        }
    }

    /**
     * Builds a list from the four track arrays, as the screen's direct build does. Returns null
     * when the arrays are missing or differ in length, or when cancelled.
     */
    static class PlaylistExpander extends PlaylistBuilder {
        String[] files, titles, descriptions, types;

        PlaylistExpander(String id, String title) {
            playlistPath = id;
            this.title = title;
        }

        PlaylistExpander setSources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        void cancel() {
            status = BuilderStatus.CANCELLED;
        }

        /**
         * True when cancel stopped the build before it finished.
         */
        boolean isDone() {
            return status == BuilderStatus.CANCELLED;
        }

        @Override
        Playlist build() {
            if (status == BuilderStatus.CANCELLED || files == null || titles == null
                    || descriptions == null || types == null || files.length != titles.length
                    || files.length != descriptions.length || files.length != types.length) {
                return null;
            }
            status = BuilderStatus.RUNNING;
            items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                if (status == BuilderStatus.CANCELLED) {
                    return null;
                }
                AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                builder.file = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                builder.type = AudioItem.ItemType.valueOf(types[i]);
                items.add(builder.build());
            }
            timestamp = System.currentTimeMillis();
            Playlist playlist = super.build();
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.types = types;
            if (status == BuilderStatus.RUNNING) {
                status = BuilderStatus.DONE;
            }
            return playlist;
        }
    }
}
