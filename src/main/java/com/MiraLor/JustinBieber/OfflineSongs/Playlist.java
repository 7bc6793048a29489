/*
 * Holds a playlist's details and track list, and moves them to and from JSON files in the app's
 * private files folder. PlaylistLoader works in stages: load checks the file and records its name
 * and time, getPlaylist parses that file, and save writes the playlist it holds. Each stage first
 * tries to move to RUNNING, which fails once the state is CANCELLED, so a cancelled loader stops
 * at its next stage. PlaylistExpander is itself a Playlist whose fields the caller sets; expand
 * appends tracks from parallel arrays, and build copies the result into a plain Playlist.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist and its tracks. A file of the app's files folder holds one playlist as JSON.
 */
class Playlist {
    /**
     * id and name are fixed at construction, and copies keep them as they are.
     */
    final String id;
    final String name;
    String title;
    String description;
    String creator;
    String image;
    String category;
    // dates in milliseconds
    long createdDate;
    long modifiedDate;
    long publishedDate;
    long checkedDate;
    /**
     * The list reference is final but its contents can change.
     */
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    // A copy of the playlist's fields and items
    private Playlist(Playlist other) {
        // The copy gets its own ArrayList holding the same AudioItem objects, so adding to one
        // playlist's list leaves the other's unchanged.
        this(other.id, other.name);
        title = other.title;
        description = other.description;
        creator = other.creator;
        image = other.image;
        category = other.category;
        createdDate = other.createdDate;
        modifiedDate = other.modifiedDate;
        publishedDate = other.publishedDate;
        checkedDate = other.checkedDate;
        items.addAll(other.items);
    }

    /**
     * Loads and saves a playlist file. A loader set to CANCELLED does no more work.
     */
    static final class PlaylistLoader {

        /**
         * STARTED is the state at creation and RUNNING holds during any stage. DONE follows a
         * finished getPlaylist or save, and ABANDONED follows loading an empty file. Nothing in
         * this class sets CANCELLED; it is written to state from outside.
         */
        enum LoaderState { STARTED, RUNNING, DONE, CANCELLED, ABANDONED }

        /**
         * Volatile, so a state written on one thread is seen by a stage running on another.
         */
        volatile LoaderState state = LoaderState.STARTED;
        // time the loaded file was last written, in milliseconds
        long lastModified;
        /**
         * Set by the saving constructor or by getPlaylist; save needs it to be non-null.
         */
        private Playlist playlist;
        /**
         * Set only by load, and getPlaylist opens this name, so load must come first.
         */
        private String filename;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isAbandoned() {
            return state == LoaderState.ABANDONED;
        }

        // Moves to newState unless cancelled; returns false when cancelled
        private boolean moveTo(LoaderState newState) {
            // CANCELLED is never replaced here, so every later stage returns early without
            // throwing.
            if (isCancelled()) return false;
            state = newState;
            return true;
        }

        /* Opens a playlist file: its time, and whether it holds anything (an empty file is abandoned) */
        void load(Context context, String file) throws IOException {
            if (!moveTo(LoaderState.RUNNING)) return;
            File path = context.getFileStreamPath(file);
            // A missing path or a folder gives FileNotFoundException naming the full path.
            if (!path.isFile()) throw new FileNotFoundException(path.getPath());
            lastModified = path.lastModified();
            filename = file;
            // An empty file still returns normally, and the caller has to check isAbandoned. A
            // later getPlaylist would move the state back to RUNNING.
            if (path.length() == 0) moveTo(LoaderState.ABANDONED);
        }

        /* Reads the playlist of the loaded file; null once cancelled */
        Playlist getPlaylist(Context context) throws IOException {
            if (!moveTo(LoaderState.RUNNING)) return null;
            try (InputStream in = context.openFileInput(filename)) {
                // With the \A delimiter, next() returns the whole stream as one token. An empty
                // stream throws NoSuchElementException, which the catch below turns into an
                // IOException.
                JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                // id and items are required and throw when missing; every other string field reads
                // as null when absent.
                Playlist read = new Playlist(json.getString("id"), json.optString("name", null));
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.creator = json.optString("creator", null);
                read.image = json.optString("image", null);
                read.category = json.optString("category", null);
                // A missing date reads as 0.
                read.createdDate = json.optLong("createdDate");
                read.modifiedDate = json.optLong("modifiedDate");
                read.publishedDate = json.optLong("publishedDate");
                read.checkedDate = json.optLong("checkedDate");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    read.items.add(new AudioItem(item.optString("location", null), item.optString("title", null),
                            item.optString("description", null), item.optString("trackType", null)));
                }
                playlist = read;
            } catch (JSONException | RuntimeException e) {
                throw new IOException("Unreadable playlist " + filename, e);
            }
            // If the loader was cancelled while parsing, the parsed playlist stays in the loader
            // but null is returned.
            return moveTo(LoaderState.DONE) ? playlist : null;
        }

        /* Writes the loader's playlist to a file */
        void save(Context context, String file) throws IOException {
            if (!moveTo(LoaderState.RUNNING)) return;
            // MODE_PRIVATE replaces whatever the file held before.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose value is put as null, so null fields are left out
                    // of the file and read back as null.
                    items.put(new JSONObject().put("location", item.location).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                writer.write(new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("creator", playlist.creator).put("image", playlist.image)
                        .put("category", playlist.category).put("createdDate", playlist.createdDate)
                        .put("modifiedDate", playlist.modifiedDate).put("publishedDate", playlist.publishedDate)
                        .put("checkedDate", playlist.checkedDate).put("items", items).toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // A cancel during the write leaves the written file in place, with the state
            // CANCELLED.
            moveTo(LoaderState.DONE);
        }
    }

    /**
     * Builds a new playlist from the fields set on it and one track per file.
     */
    static final class PlaylistExpander extends Playlist {
        /**
         * This state is separate from any loader but uses the same enum; ABANDONED is never set
         * here.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.STARTED;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        boolean isStarted() {
            return state == PlaylistLoader.LoaderState.STARTED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /* Adds one track per file, with its title, description and track type */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only files.length entries are read, so each of the other arrays must have at least
            // that many entries.
            if (!isCancelled()) state = PlaylistLoader.LoaderState.RUNNING;
            // A cancel stops the loop before the next track, and tracks already added stay in the
            // list.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        /* The new playlist, or null once cancelled */
        Playlist build() {
            // The copy is a plain Playlist with its own list, so later expand calls on this object
            // do not change it.
            return isCancelled() ? null : new Playlist(this);
        }
    }
}
