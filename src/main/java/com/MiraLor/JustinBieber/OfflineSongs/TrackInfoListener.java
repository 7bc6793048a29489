package com.MiraLor.JustinBieber.OfflineSongs;

/**
 * Told the tags of a track.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
