/*
 * Fills the activity's info fields for one audio item once track details arrive, then swaps dialog
 * 3 for dialog 2. Title and description come from the item. Artist, album and genre come from the
 * details, or become empty strings when details is null. The comment is always cleared.
 * buildInfoText runs only after every field is set, and infoReady is set before the dialog is
 * shown.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

final class AudioItemInfoCallback implements TrackDetailsListener {
    final Audioplayer_1587744809_7c9f2a4916 outer;
    final AudioItem item;

    AudioItemInfoCallback(Audioplayer_1587744809_7c9f2a4916 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        outer.removeDialog(3);
        Audioplayer_1587744809_7c9f2a4916.clearInfo(outer);
        outer.infoTitle = this.item.title;
        if (details != null) {
            outer.infoArtist = details.artist;
            outer.infoAlbum = details.album;
            outer.infoGenre = details.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        Audioplayer_1587744809_7c9f2a4916.buildInfoText(outer);
        outer.infoReady = true;
        Audioplayer_1587744809_7c9f2a4916.removeInfoDialog(outer);
        outer.showDialog(2);
    }
}
