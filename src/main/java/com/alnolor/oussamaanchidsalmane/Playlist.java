/*
 * Holds a playlist's metadata and tracks in public mutable fields, and offers two ways to fill
 * one. PlaylistStore round-trips a playlist through a UTF-8 JSON file in app-private storage, with
 * a volatile state that another thread can poll or set to CANCELLED. PlaylistExpander builds a
 * playlist from parallel string arrays, numbering tracks by index, and build() then copies its
 * optional metadata onto the result. Both report progress through lock-free flags that the main
 * thread reads while a worker runs.
 */
package com.alnolor.oussamaanchidsalmane;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A named list of tracks, kept in the app's private files as JSON by PlaylistStore. */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String author;
    public String language;
    public String imageUrl;
    /**
     * The list is final but mutable: load and expand append to it, and save writes it out in list
     * order.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes one playlist file. A manager may set state to CANCELLED from the main
     * thread while load runs on its worker; load then stops at its next step.
     */
    public static class PlaylistStore {
        /**
         * load moves through READING, then PARSING, then LOADED or ERROR. CANCELLED only ever
         * comes from outside, and nothing sets PENDING again.
         */
        public enum LoadState { PENDING, READING, PARSING, LOADED, ERROR, CANCELLED }

        /**
         * Volatile, so a cancel written on the main thread is seen by the worker at its next
         * check.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved (its modification time), set by load. */
        public long savedTime;
        /**
         * Set by the one-argument constructor or replaced by load; it stays null after the
         * no-argument constructor until load parses a file.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file; a file that won't parse sets ERROR. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.READING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // Line breaks are dropped as the lines are joined. save writes its JSON as a
                // single line, so nothing is lost.
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
            }
            // Taken after the read, so even a cancelled load records the file's time. lastModified
            // gives 0 if the file has gone in between.
            savedTime = context.getFileStreamPath(filename).lastModified();
            // First cancellation point: a cancel during the read skips parsing and leaves the
            // state CANCELLED.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.PARSING;
            try {
                JSONObject json = new JSONObject(text.toString());
                // optString with a null fallback leaves absent keys null rather than empty. A
                // fresh Playlist replaces any earlier one before parsing goes on.
                playlist = new Playlist(json.optString("id", null), json.optString("name", null));
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.language = json.optString("language", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                // Unlike the other keys, tracks is required: a missing or non-array value throws
                // and ends in ERROR.
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // One entry that is not an object throws and fails the whole file, not just
                    // that track.
                    playlist.tracks.add(new AudioItem(item.optString("id", null),
                            item.optString("url", null), item.optString("title", null),
                            item.optString("description", null), item.optString("type", null)));
                }
            } catch (JSONException e) {
                // On ERROR the store may already hold a partly filled playlist, because it was
                // replaced before parsing stopped.
                state = LoadState.ERROR;
                return;
            }
            // Second check: a cancel that arrives during parsing wins over LOADED, though the
            // parsed playlist is kept.
            if (state != LoadState.CANCELLED) {
                state = LoadState.LOADED;
            }
        }

        /**
         * The whole JSON text is built before the file is opened, so a JSONException leaves the
         * existing file as it was. MODE_PRIVATE then truncates and rewrites the file.
         */
        public void save(Context context, String filename) throws IOException {
            String text;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    items.put(new JSONObject().put("id", item.id).put("url", item.url)
                            .put("title", item.title).put("description", item.description)
                            .put("type", item.type));
                }
                // put with a null value removes the key, so a null field is absent from the file
                // and load reads it back as null.
                text = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("language", playlist.language).put("imageUrl", playlist.imageUrl)
                        .put("tracks", items).toString();
            } catch (JSONException e) {
                // Wrapped so callers handle one exception type for any save failure.
                throw new IOException(e);
            }
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                writer.write(text);
            }
        }

        /**
         * Returns the instance the store holds, so later changes to it are shared with the store
         * and with a later save.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }

        /**
         * Each of these reads a snapshot of the volatile state, which may change as soon as the
         * call returns.
         */
        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isParsing() {
            return state == LoadState.PARSING;
        }
    }

    /**
     * Makes a playlist of one AudioItem per file from a screen's string-arrays. cancel() may come
     * from the main thread while expand runs on a manager's worker; expand then stops.
     */
    public static class PlaylistExpander {
        /**
         * Optional metadata the caller sets before build(); build copies whatever these fields
         * hold at that moment.
         */
        public String description;
        public String author;
        public String language;
        public String imageUrl;
        private final Playlist playlist;
        /**
         * The three flags are volatile, so the main thread sees the worker's progress without
         * locking.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /** The arrays are index-aligned with files; a track's id is its index. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            started = true;
            // The cancel check runs before each track, so a cancel stops the loop between tracks
            // and leaves a partial list, while finished is still set. For example, cancelling
            // after two of five files leaves tracks 0 and 1.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Every other array must be at least as long as files, or this throws
                // ArrayIndexOutOfBoundsException. The id is the index as text, such as "0" or "1".
                playlist.tracks.add(new AudioItem(String.valueOf(i), files[i], titles[i],
                        descriptions[i], trackTypes[i]));
            }
            finished = true;
            return this;
        }

        /**
         * Can be called at any time, even mid-expand; each call overwrites the playlist's metadata
         * fields.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.language = language;
            playlist.imageUrl = imageUrl;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before expand starts and while no cancel has arrived.
            return !started && !cancelled;
        }

        public boolean isExpanding() {
            // Cancellation takes precedence: after cancel, a running expand no longer counts as
            // expanding, even before its loop exits.
            return started && !finished && !cancelled;
        }
    }
}
