package com.MiraLor.JustinBieber.OfflineSongs;

/**
 * Passes a resolved track, together with the item it was requested for, to access$3300. Only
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
        AudioplayerActivity.access$3300(this.audioPlayer, this.item, track);
    }

    @Override
    public final void onStatus(String message, int code) {
        // only codes -3 and -1 keep their message
        if ((code == -3) || (code == -1))
            this.audioPlayer.errorMessage = message;
    }
}
