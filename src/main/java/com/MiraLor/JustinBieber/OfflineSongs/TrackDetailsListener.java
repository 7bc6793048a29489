package com.MiraLor.JustinBieber.OfflineSongs;

/**
 * Told the tags of a track.
 */
interface TrackDetailsListener {
    void onTrackDetails(TrackDetails details);
}
