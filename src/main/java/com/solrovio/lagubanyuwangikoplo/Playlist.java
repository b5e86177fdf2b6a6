/*
 * Holds a playlist's id, title, twelve metadata fields and its songs. PlaylistFile loads and saves
 * it as a JSON object in the app's files dir, tracking a volatile state that another thread can
 * set to CANCELLED to drop the result. PlaylistExpander builds songs from parallel string arrays,
 * joining each file entry with the basename prefix and suffix, and build copies it into a plain
 * Playlist. Adding a metadata field means updating copyMetadata, toJson and fromJson together.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist: its id and title, the metadata that the playlist managers keep, and its songs.
 * A {@link PlaylistFile} reads and writes it as JSON in the app's files dir, and a
 * {@link PlaylistExpander} builds it from a playlist's string arrays.
 */
public class Playlist {
    /**
     * Required when loading: fromJson reads it with getString, so a file without id fails to load.
     */
    final String id;
    final String title;

    String imageUrl;
    String url;
    String thumbnailUrl;
    String author;

    /**
     * Used by PlaylistExpander.expand to wrap each file entry into a song address.
     */
    String fileBasenamePrefix;
    String fileBasenameSuffix;
    String artistName;
    String bitrate;

    String description;
    String category;
    String subtitle;
    String artwork;

    /**
     * The list reference is final but its contents grow as songs are loaded or expanded.
     */
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Copies the twelve metadata fields only; id and title come from the constructor and items are
     * added separately.
     */
    private void copyMetadata(Playlist from) {
        imageUrl = from.imageUrl;
        url = from.url;
        thumbnailUrl = from.thumbnailUrl;
        author = from.author;
        fileBasenamePrefix = from.fileBasenamePrefix;
        fileBasenameSuffix = from.fileBasenameSuffix;
        artistName = from.artistName;
        bitrate = from.bitrate;
        description = from.description;
        category = from.category;
        subtitle = from.subtitle;
        artwork = from.artwork;
    }

    /**
     * Reads a playlist from, or writes it to, a file in the app's files dir. Setting
     * {@link #state} to CANCELLED stops a load or save that has not yet finished.
     */
    static class PlaylistFile {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set on another thread is seen by a running load, save or check.
         */
        volatile State state = State.PENDING;
        /** The modification time of the file last loaded, in milliseconds. */
        long lastModified;
        /**
         * Null until a load succeeds, unless the constructor was given a playlist.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() { return state == State.PENDING; }
        boolean isRunning() { return state == State.RUNNING; }
        boolean isCancelled() { return state == State.CANCELLED; }
        boolean hasFailed() { return state == State.FAILED; }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is not a
         * playlist makes the load fail without throwing.
         */
        void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts returns without changing state or the held
            // playlist.
            if (isCancelled())
                return;
            state = State.RUNNING;
            // File.lastModified gives 0 for a missing file; openFileInput then throws
            // FileNotFoundException.
            lastModified = context.getFileStreamPath(filename).lastModified();
            final String text;
            try (InputStream in = context.openFileInput(filename)) {
                // The "\A" delimiter reads the whole stream as one token; an empty file gives "",
                // which fails to parse and marks the load FAILED.
                final Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                text = scanner.hasNext() ? scanner.next() : "";
            }
            try {
                final Playlist loaded = fromJson(new JSONObject(text));
                // A cancel that arrives while parsing discards the result and leaves the state
                // CANCELLED.
                if (!isCancelled()) {
                    playlist = loaded;
                    state = State.DONE;
                }
            } catch (JSONException e) {
                // Also reached when id, items or a song's address is missing, since those are read
                // with getString or getJSONArray.
                state = State.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            // Unlike load, a cancelled save throws so the caller sees it did not write.
            if (isCancelled())
                throw new InterruptedIOException("cancelled");
            state = State.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors mark the save FAILED and reach the caller as an IOException.
                state = State.FAILED;
                throw new IOException(e);
            }
            state = State.DONE;
        }

        Playlist getPlaylist(Context context) {
            // Null if no playlist was given or loaded.
            return playlist;
        }

        /**
         * org.json drops a key whose value is null, so unset fields are left out and fromJson
         * reads them back as null through optString.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
                items.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("address", item.address)
                        .put("trackType", item.trackType));
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("imageUrl", playlist.imageUrl)
                    .put("url", playlist.url)
                    .put("thumbnailUrl", playlist.thumbnailUrl)
                    .put("author", playlist.author)
                    .put("fileBasenamePrefix", playlist.fileBasenamePrefix)
                    .put("fileBasenameSuffix", playlist.fileBasenameSuffix)
                    .put("artistName", playlist.artistName)
                    .put("bitrate", playlist.bitrate)
                    .put("description", playlist.description)
                    .put("category", playlist.category)
                    .put("subtitle", playlist.subtitle)
                    .put("artwork", playlist.artwork)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Only id is required at top level; every other metadata field falls back to null.
            final Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null));
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.url = json.optString("url", null);
            playlist.thumbnailUrl = json.optString("thumbnailUrl", null);
            playlist.author = json.optString("author", null);
            playlist.fileBasenamePrefix = json.optString("fileBasenamePrefix", null);
            playlist.fileBasenameSuffix = json.optString("fileBasenameSuffix", null);
            playlist.artistName = json.optString("artistName", null);
            playlist.bitrate = json.optString("bitrate", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.subtitle = json.optString("subtitle", null);
            playlist.artwork = json.optString("artwork", null);
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);
                // Each song needs an address; title, description and trackType may be absent and
                // come back null.
                playlist.items.add(new AudioItem(item.optString("title", null),
                        item.optString("description", null), item.getString("address"),
                        item.optString("trackType", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the string arrays of its resources. It carries the playlist's
     * metadata while it builds, and {@link #cancel()} stops it between songs.
     */
    static class PlaylistExpander extends Playlist {
        /**
         * Kept apart from PlaylistFile's state but uses the same values.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        boolean isPending() { return state == PlaylistFile.State.PENDING; }
        boolean isRunning() { return state == PlaylistFile.State.RUNNING; }
        boolean isCancelled() { return state == PlaylistFile.State.CANCELLED; }

        /**
         * Can be called from another thread; expand sees it before the next song.
         */
        void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }

        /**
         * Adds one song per file, whose address is fileBasenamePrefix + file +
         * fileBasenameSuffix, with null parts taken as empty.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // An expander cancelled before it starts returns with no songs added.
            if (isCancelled())
                return this;
            state = PlaylistFile.State.RUNNING;
            // Null parts become empty, e.g. null prefix, file "a", suffix ".mp3" gives the address
            // "a.mp3".
            final String prefix = fileBasenamePrefix != null ? fileBasenamePrefix : "";
            final String suffix = fileBasenameSuffix != null ? fileBasenameSuffix : "";
            // Each other array needs at least files.length entries, or indexing throws. A cancel
            // stops the loop but keeps the songs already added.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                items.add(new AudioItem(titles[i], descriptions[i], prefix + files[i] + suffix, trackTypes[i]));
            // After a cancel mid-way the state stays CANCELLED with a partial song list.
            if (!isCancelled())
                state = PlaylistFile.State.DONE;
            return this;
        }

        Playlist build() {
            // Returns a plain Playlist with its own list holding the same AudioItem objects, so
            // later changes to the expander's list do not reach it.
            final Playlist playlist = new Playlist(id, title);
            playlist.copyMetadata(this);
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
