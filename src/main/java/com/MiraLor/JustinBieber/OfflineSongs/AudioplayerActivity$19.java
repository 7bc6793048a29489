package com.MiraLor.JustinBieber.OfflineSongs;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
 */
final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity audioPlayer;

    AudioplayerActivity$19(AudioplayerActivity audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void run() {
        this.audioPlayer.removeDialog(3);
        Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, 1).show();
    }
}
