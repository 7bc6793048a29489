package com.MiraLor.JustinBieber.OfflineSongs;

/**
 * Keeps the playlist that playback follows, as the playlist managers report it.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
