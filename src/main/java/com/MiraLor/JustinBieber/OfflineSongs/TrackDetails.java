/*
 * Holds a track's artist, album and genre as fixed strings; TrackInfo adds a location.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

/**
 * The tags of a track.
 */
class TrackDetails {
    final String artist;
    final String album;
    final String genre;

    TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
