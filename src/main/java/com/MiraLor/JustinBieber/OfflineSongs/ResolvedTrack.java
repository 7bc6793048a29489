package com.MiraLor.JustinBieber.OfflineSongs;

/**
 * A track whose location resolved to something that can be played.
 */
final class ResolvedTrack {
    final String location;

    ResolvedTrack(String location) {
        this.location = location;
    }
}
