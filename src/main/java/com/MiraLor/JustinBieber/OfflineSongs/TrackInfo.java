package com.MiraLor.JustinBieber.OfflineSongs;

/**
 * A track's location and its tags, empty until they are read.
 */
final class TrackInfo extends TrackDetails {
    final String location;

    TrackInfo(String location, String artist, String album, String genre) {
        super(artist, album, genre);
        this.location = location;
    }
}
