package com.MiraLor.JustinBieber.OfflineSongs;

/**
 * Shows item info with only title and description. All other fields are blanked.
 */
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
        Audioplayer_1587744809_7c9f2a4916.access$5300(outer);
        // Unlike AudioItemInfoCallback, access$5500 runs here before the fields are set.
        Audioplayer_1587744809_7c9f2a4916.access$5500(outer);
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        Audioplayer_1587744809_7c9f2a4916.access$5100(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
