package com.MiraLor.JustinBieber.OfflineSongs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Player screen: lists the tracks of its playlist, and shows a track's info when its row is
 * touched.
 */
public class Audioplayer_1587744809_7c9f2a4916 extends Activity {

    static final String PLAYLIST_FILE = "Audioplayer_1587744809_7c9f2a4916.playlist";

    // Status message of the last track that could not be resolved
    String lastErrorMessage;

    // The info of the touched track that dialog 2 shows
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    boolean infoReady;
    private String infoText = "";

    private BroadcastReceiver playlistReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        String prefix = Audioplayer_1587744809_7c9f2a4916_PlaylistManager.getPrefix();
        playlistReceiver = AudioplayerActivity.registerPlaylistReceiver(this, prefix, () -> {
            Audioplayer_1587744809_7c9f2a4916_PlaylistManager.setCurrentPlaylist(new Playlist(getLocalClassName(), getTitle().toString()));
            startService(AudioplayerActivity.newExpandIntent(this, Audioplayer_1587744809_7c9f2a4916_PlaylistManager.class, prefix, PLAYLIST_FILE));
        }, () -> AudioplayerActivity.showPlaylist(this, Audioplayer_1587744809_7c9f2a4916_PlaylistManager.getCurrentPlaylist(), this::showTrackInfo));
        startService(Audioplayer_1587744809_7c9f2a4916_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        TrackInfoLoader.load(item.location, new AudioItemResultCallback(this, item));
    }

    /* Reads the tags of a resolved track and shows them on the UI thread */
    static void showResolvedTrack(Audioplayer_1587744809_7c9f2a4916 activity, AudioItem item, TrackInfo track) {
        if (track == null) {
            activity.runOnUiThread(new AudioItemInfoErrorRunnable(activity));
            return;
        }
        TrackDetails details = TrackResolver.readInfo(track.location);
        if (details == null) activity.runOnUiThread(new AudioItemInfoRunnable(activity, item));
        else activity.runOnUiThread(() -> new AudioItemInfoCallback(activity, item).onTrackDetails(details));
    }

    /* Clears the info fields */
    static void clearInfo(Audioplayer_1587744809_7c9f2a4916 activity) {
        activity.infoReady = false;
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoGenre = "";
        activity.infoComment = activity.infoDescription = activity.infoText = "";
    }

    /* Builds dialog 2's text from the info fields */
    static void buildInfoText(Audioplayer_1587744809_7c9f2a4916 activity) {
        activity.infoText = AudioplayerActivity.joinLines(activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoDescription);
    }

    /* Drops the old dialog 2, so that showDialog(2) builds it with the new text */
    static void removeInfoDialog(Audioplayer_1587744809_7c9f2a4916 activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return AudioplayerActivity.createDialog(this, id, infoTitle, infoText);
    }
}
