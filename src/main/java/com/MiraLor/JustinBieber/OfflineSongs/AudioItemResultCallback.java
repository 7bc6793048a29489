/*
 * Passes a resolved TrackInfo for one item to the activity's showResolvedTrack. On error, it keeps
 * the message in lastErrorMessage only for codes -3 and -1 and ignores every other code.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

final class AudioItemResultCallback implements TrackInfoLoader.Callback {
    final Audioplayer_1587744809_7c9f2a4916 outer;
    final AudioItem item;

    AudioItemResultCallback(Audioplayer_1587744809_7c9f2a4916 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        Audioplayer_1587744809_7c9f2a4916.showResolvedTrack(outer, this.item, info);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            outer.lastErrorMessage = message;
        }
    }
}
