/*
 * Shows a playlist manager's playlist and, on request, one track's tags in a dialog. onCreate
 * registers a local receiver for the manager's answers before it starts the load job, so the
 * answer cannot arrive unheard. If no playlist was loaded, a new empty one named after the screen
 * is set and the manager is asked to expand it from resource arrays and save it; a loaded or
 * expanded playlist is then listed. Touching a row shows dialog 3, resolves the track, reads its
 * tags, and on the UI thread fills the info fields and shows dialog 2, or a toast when the track
 * cannot be resolved.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.function.Consumer;

/**
 * Player screen: lists the tracks of its playlist, and shows a track's info when its row is
 * touched. Its helpers serve the other player screen too.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Name of the file the playlist is loaded from and, after expanding, saved to.
     */
    static final String PLAYLIST_FILE = "AudioplayerActivity.playlist";
    /**
     * The expand intent's extras always use this prefix, while its action uses the prefix of the
     * manager it is sent to.
     */
    private static final String EXTRA_PREFIX = "com.MiraLor.JustinBieber.OfflineSongs.PlaylistManager.extra.";

    // Status message of the last track that could not be resolved
    String errorMessage;

    // The info of the touched track that dialog 2 shows
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoLocation = "";
    /**
     * False while the fields are being cleared or filled; set true only after infoText is built.
     */
    boolean infoReady;
    /**
     * Built from every info field except the title, which becomes the dialog's title instead.
     */
    private String infoText = "";

    /**
     * Kept so that onDestroy can unregister the same receiver.
     */
    private BroadcastReceiver playlistReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        // After expanding, the manager answers with an expanded playlist, which runs the second
        // callback and lists the tracks.
        playlistReceiver = registerPlaylistReceiver(this, AudioplayerPlaylistManager.getPrefix(), () -> {
            AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(getLocalClassName(), getTitle().toString()));
            startService(newExpandIntent(this, AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getPrefix(), PLAYLIST_FILE));
        }, () -> showPlaylist(this, AudioplayerPlaylistManager.getCurrentPlaylist(), this::showTrackInfo));
        startService(AudioplayerPlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the receiver from running its callbacks on this screen after it is
        // destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showTrackInfo(AudioItem item) {
        // Dialog 3 is shown first; every path of the resolver's answer removes it again.
        showDialog(3);
        TrackResolver.resolve(item.location, new ResolvedTrackListener(this, item));
    }

    /* Reads the tags of a resolved track and shows them on the UI thread */
    static void showResolvedTrack(AudioplayerActivity activity, AudioItem item, ResolvedTrack track) {
        // An unresolved track gives only the error toast; the info fields keep their previous
        // values.
        if (track == null) {
            activity.runOnUiThread(new TrackInfoErrorRunnable(activity));
            return;
        }
        // Tags are read on the thread that calls this method; only the dialog work is posted to
        // the UI thread.
        TrackInfo info = TrackResolver.readInfo(track.location);
        // Without tags, the dialog still shows the item's title and location.
        if (info == null) activity.runOnUiThread(new ItemInfoRunnable(activity, item));
        else activity.runOnUiThread(() -> new TrackInfoCallback(activity, item).onTrackInfo(info));
    }

    /* Clears the info fields */
    static void clearInfo(AudioplayerActivity activity) {
        activity.infoReady = false;
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoGenre = "";
        activity.infoComment = activity.infoLocation = activity.infoText = "";
    }

    /* Builds dialog 2's text from the info fields */
    static void buildInfoText(AudioplayerActivity activity) {
        // Empty fields are skipped, so artist "A", empty album, genre and comment and location
        // "x.mp3" give "A", a line break, then "x.mp3".
        activity.infoText = joinLines(activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoLocation);
    }

    /* Drops the old dialog 2, so that showDialog(2) builds it with the new text */
    static void removeInfoDialog(AudioplayerActivity activity) {
        // showDialog reuses a dialog it created before, so without this the old track's text would
        // be shown again.
        activity.removeDialog(2);
    }

    /**
     * Passes a resolved track, together with the item it was requested for, to showResolvedTrack.
     * Only selected status messages are kept.
     */
    static final class ResolvedTrackListener implements TrackResolver.Listener {
        /**
         * The screen to fill and the playlist item whose title and location are shown.
         */
        final AudioplayerActivity audioPlayer;
        final AudioItem item;

        ResolvedTrackListener(AudioplayerActivity audioPlayer, AudioItem item) {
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

    static final class TrackInfoCallback implements TrackInfoListener {
        final AudioplayerActivity audioPlayer;
        final AudioItem item;

        TrackInfoCallback(AudioplayerActivity audioPlayer, AudioItem item) {
            this.audioPlayer = audioPlayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog goes first; infoReady becomes true only once the text matches
            // the new fields.
            this.audioPlayer.removeDialog(3);
            AudioplayerActivity.clearInfo(this.audioPlayer);
            this.audioPlayer.infoTitle = this.item.title;
            // A null trackInfo gives the same result as ItemInfoRunnable: title and location only.
            if (trackInfo != null) {
                this.audioPlayer.infoArtist = trackInfo.artist;
                this.audioPlayer.infoAlbum = trackInfo.album;
                this.audioPlayer.infoGenre = trackInfo.genre;
            } else {
                this.audioPlayer.infoArtist = "";
                this.audioPlayer.infoAlbum = "";
                this.audioPlayer.infoGenre = "";
            }
            // The comment is always empty here, so joinLines leaves it out.
            this.audioPlayer.infoComment = "";
            this.audioPlayer.infoLocation = this.item.location;
            AudioplayerActivity.buildInfoText(this.audioPlayer);
            this.audioPlayer.infoReady = true;
            AudioplayerActivity.removeInfoDialog(this.audioPlayer);
            this.audioPlayer.showDialog(2);
        }
    }

    static final class ItemInfoRunnable implements Runnable {
        final AudioplayerActivity audioPlayer;
        final AudioItem item;

        ItemInfoRunnable(AudioplayerActivity audioPlayer, AudioItem item) {
            this.audioPlayer = audioPlayer;
            this.item = item;
        }

        @Override
        public final void run() {
            // It removes dialog 2 before filling the fields, unlike TrackInfoCallback, but the
            // result is the same because the dialog is built only at showDialog(2).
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

    /**
     * Removes dialog 3 and shows a long toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final AudioplayerActivity audioPlayer;

        TrackInfoErrorRunnable(AudioplayerActivity audioPlayer) {
            this.audioPlayer = audioPlayer;
        }

        @Override
        public final void run() {
            // Without removing dialog 3 the progress dialog would stay on screen over the toast.
            this.audioPlayer.removeDialog(3);
            Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called only when the dialog is not already cached, so it takes the fields as they are at
        // that moment.
        return createDialog(this, id, infoTitle, infoText);
    }

    /* Dialog 2 shows a track's info, dialog 3 that it is being read */
    static Dialog createDialog(Context context, int id, String title, String text) {
        // Id 3 gives an indeterminate progress dialog without text; every other id, 2 included,
        // gives the info alert.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(context);
            progress.setIndeterminate(true);
            return progress;
        }
        return new AlertDialog.Builder(context).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /* The non-empty lines, one under the other */
    static String joinLines(String... lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            // Null and empty entries are skipped, and a line break goes only between two kept
            // lines; when all are empty the result is "".
            if (line == null || line.isEmpty()) continue;
            if (text.length() > 0) text.append('\n');
            text.append(line);
        }
        return text.toString();
    }

    /**
     * Listens to a playlist manager's answers: a playlist not loaded runs notLoaded, a loaded or
     * expanded one runs ready.
     */
    static BroadcastReceiver registerPlaylistReceiver(Context context, String prefix, Runnable notLoaded, Runnable ready) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Anything other than the not-loaded action runs ready; the filter admits only the
                // loaded and expanded actions besides it.
                if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) notLoaded.run();
                else ready.run();
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    /* Asks a playlist manager to expand its current playlist from the arrays, and save it after */
    static Intent newExpandIntent(Context context, Class<?> manager, String prefix, String filename) {
        // The explicit class makes the manager named here the only receiver, whatever the prefix.
        Intent intent = new Intent(prefix + "action.EXPAND", null, context, manager);
        // Only resource ids are passed; the manager reads the arrays itself.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // Saving means the next load of this file finds the expanded playlist.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /* Lists the titles of the playlist's tracks; touching a row hands its track to onTouch */
    static void showPlaylist(Activity screen, Playlist playlist, Consumer<AudioItem> onTouch) {
        RecyclerView view = screen.findViewById(R.id.playlist);
        // One column, whatever the screen size.
        view.setLayoutManager(new ColumnGridLayoutManager(screen, 1));
        view.setAdapter(new TitleAdapter(playlist.items, onTouch));
    }

    static final class TitleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> items;
        private final Consumer<AudioItem> onTouch;

        TitleAdapter(List<AudioItem> items, Consumer<AudioItem> onTouch) {
            this.items = items;
            this.onTouch = onTouch;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are plain TextViews built in code, with 32 pixels of padding on each side.
            TextView row = new TextView(parent.getContext());
            row.setPadding(32, 32, 32, 32);
            // The empty subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener is set again on every bind, since a recycled row may now show another
            // position's item.
            holder.itemView.setOnClickListener(view -> onTouch.accept(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
