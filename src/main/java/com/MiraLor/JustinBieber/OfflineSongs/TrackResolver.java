package com.MiraLor.JustinBieber.OfflineSongs;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Resolves a track's location and reads its tags, for both player screens.
 */
final class TrackResolver {

    interface Listener {
        void onResolved(ResolvedTrack track);

        void onStatus(String message, int code);
    }

    private TrackResolver() {
    }

    private static boolean isUrl(String location) {
        return location.startsWith("http://") || location.startsWith("https://");
    }

    /**
     * Resolves a location on a worker thread. An empty location gives status -1 and no track, a
     * local file that does not exist status -3 and no track; a URL or an existing file gives a track.
     */
    static void resolve(final String location, final Listener listener) {
        new Thread(() -> {
            if (location == null || location.isEmpty()) {
                listener.onStatus("No location", -1);
                listener.onResolved(null);
            } else if (!isUrl(location) && !new File(location).exists()) {
                listener.onStatus("File not found: " + location, -3);
                listener.onResolved(null);
            } else {
                listener.onResolved(new ResolvedTrack(location));
            }
        }, "TrackResolver").start();
    }

    /* The artist, album and genre tags of a track, empty where missing; null when they can't be read */
    static TrackInfo readInfo(String location) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (isUrl(location)) retriever.setDataSource(location, new HashMap<String, String>());
            else retriever.setDataSource(location);
            return new TrackInfo(location, tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
