/*
 * Shows the info dialog for an item using only its title and description, with artist, album,
 * genre and comment left empty. The steps match AudioItemInfoCallback with null details.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

final class AudioItemInfoRunnable implements Runnable {
    final Audioplayer_1587744809_7c9f2a4916 outer;
    final AudioItem item;

    AudioItemInfoRunnable(Audioplayer_1587744809_7c9f2a4916 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1587744809_7c9f2a4916.clearInfo(outer);
        // Unlike AudioItemInfoCallback, removeInfoDialog runs here before the fields are set.
        Audioplayer_1587744809_7c9f2a4916.removeInfoDialog(outer);
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        // buildInfoText reads the info fields, so it must follow every assignment above.
        Audioplayer_1587744809_7c9f2a4916.buildInfoText(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
