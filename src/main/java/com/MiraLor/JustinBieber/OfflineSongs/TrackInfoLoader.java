package com.MiraLor.JustinBieber.OfflineSongs;

/**
 * Resolves a track's location for the second player screen, through TrackResolver.
 */
final class TrackInfoLoader {

    interface Callback {
        void onTrackInfo(TrackInfo info);

        void onError(String message, int code);
    }

    private TrackInfoLoader() {
    }

    /* Tells the callback the resolved track, its tags not read yet, or null with an error first */
    static void load(String location, final Callback callback) {
        TrackResolver.resolve(location, new TrackResolver.Listener() {
            @Override
            public void onResolved(ResolvedTrack track) {
                callback.onTrackInfo(track != null ? new TrackInfo(track.location, "", "", "") : null);
            }

            @Override
            public void onStatus(String message, int code) {
                callback.onError(message, code);
            }
        });
    }
}
