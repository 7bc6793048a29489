package com.MiraLor.JustinBieber.OfflineSongs;

/**
 * Fallback that fills only title and location from the item and leaves the other info fields empty
 * before showing dialog 2.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity audioPlayer;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audioPlayer.removeDialog(3);
        AudioplayerActivity.clearInfo(this.audioPlayer);
        AudioplayerActivity.removeInfoDialog(this.audioPlayer);
        this.audioPlayer.infoTitle = this.item.title;
        this.audioPlayer.infoArtist = "";
        this.audioPlayer.infoAlbum = "";
        this.audioPlayer.infoGenre = "";
        this.audioPlayer.infoComment = "";
        this.audioPlayer.infoLocation = this.item.location;
        AudioplayerActivity.buildInfoText(this.audioPlayer);
        this.audioPlayer.infoReady = true;
        this.audioPlayer.showDialog(2);
    }
}
