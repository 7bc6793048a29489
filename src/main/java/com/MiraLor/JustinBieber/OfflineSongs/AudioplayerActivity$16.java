package com.MiraLor.JustinBieber.OfflineSongs;

/**
 * Passes a resolved track, together with the item it was requested for, to showResolvedTrack. Only
 * selected status messages are kept.
 */
final class AudioplayerActivity$16 implements TrackResolver.Listener {
    final AudioplayerActivity audioPlayer;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        AudioplayerActivity.showResolvedTrack(this.audioPlayer, this.item, track);
    }

    @Override
    public final void onStatus(String message, int code) {
        // only codes -3 and -1 keep their message
        if ((code == -3) || (code == -1))
            this.audioPlayer.errorMessage = message;
    }
}
