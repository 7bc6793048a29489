package com.MiraLor.JustinBieber.OfflineSongs;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity audioPlayer;
    final AudioItem val$_currentItem;

    AudioplayerActivity$17(AudioplayerActivity audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.val$_currentItem = item;
    }

    /**
     * Replaces dialog 3 with dialog 2. Every info field is filled before showDialog. Artist, album
     * and genre become empty strings when trackInfo is null, and the comment is always empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioPlayer.removeDialog(3);
        AudioplayerActivity.clearInfo(this.audioPlayer);
        this.audioPlayer.infoTitle = this.val$_currentItem.title;
        if (trackInfo != null) {
            this.audioPlayer.infoArtist = trackInfo.artist;
            this.audioPlayer.infoAlbum = trackInfo.album;
            this.audioPlayer.infoGenre = trackInfo.genre;
        } else {
            this.audioPlayer.infoArtist = "";
            this.audioPlayer.infoAlbum = "";
            this.audioPlayer.infoGenre = "";
        }
        this.audioPlayer.infoComment = "";
        this.audioPlayer.infoLocation = this.val$_currentItem.location;
        AudioplayerActivity.buildInfoText(this.audioPlayer);
        this.audioPlayer.infoReady = true;
        AudioplayerActivity.removeInfoDialog(this.audioPlayer);
        this.audioPlayer.showDialog(2);
    }
}
