/*
 * Runs the same player-screen checks against two activity classes, one test instance per class,
 * under Robolectric's parameterized runner. The `first` flag picks the matching class's file name,
 * playlist manager and error field, so each test body stays the same for both screens. Before each
 * test a fresh host is built, the playlist file paths are read from resources, and both managers'
 * static current playlist is cleared. Tests open a screen through StartScreen, touch rows, and
 * check the dialog or toast that results.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each job of the two player screens, run on both.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * The "{0}" name labels each run with its screen class; each row holds the one constructor
     * argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{AudioplayerActivity.class}, {Audioplayer_1587744809_7c9f2a4916.class}});
    }

    private final Class<? extends Activity> screen;
    private final boolean first;
    private AndroidHost host;
    private String[] files;

    public PlayerScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
        // True only for AudioplayerActivity; the other parameter is always
        // Audioplayer_1587744809_7c9f2a4916.
        this.first = screen == AudioplayerActivity.class;
    }

    @Before
    public void setUp() {
        host = new AndroidHost();
        files = host.context.getResources().getStringArray(R.array.playlist_files);
        // The current playlist is static and outlives a test, so both are cleared; otherwise a
        // screen could list a playlist left by an earlier run.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1587744809_7c9f2a4916_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private String playlistFile() {
        return first ? AudioplayerActivity.PLAYLIST_FILE : Audioplayer_1587744809_7c9f2a4916.PLAYLIST_FILE;
    }

    private PlaylistStatus managerStatus() {
        return first ? AudioplayerPlaylistManager.readStatus(host.context) : Audioplayer_1587744809_7c9f2a4916_PlaylistManager.readStatus(host.context);
    }

    /**
     * Title and message are compared as strings through the shadow, and the dialog must still be
     * showing.
     */
    private void assertInfo(AlertDialog info, String title, String text) {
        assertEquals(title, shadowOf(info).getTitle().toString());
        assertEquals(text, shadowOf(info).getMessage().toString());
        assertTrue(info.isShowing());
    }

    @Test
    public void listsPlaylistExpandedOnFirstStartAndLoadedAfter() throws Exception {
        List<String> titles = Arrays.asList(host.context.getResources().getStringArray(R.array.playlist_titles));
        Activity activity = StartScreen.open(host, screen);
        assertEquals(titles, StartScreen.rows(activity));
        // A first start ends with the manager reporting SAVED, after which the screen's playlist
        // file must exist.
        host.await(() -> managerStatus() == PlaylistStatus.SAVED);
        assertTrue(host.context.getFileStreamPath(playlistFile()).exists());
        assertTrue(((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.playlist)).getLayoutManager() instanceof ColumnGridLayoutManager);

        activity.finish();
        // Clearing the in-memory playlists makes the second open read the saved file, and the
        // FRESH status checked next shows it was loaded rather than rebuilt.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1587744809_7c9f2a4916_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(titles, StartScreen.rows(StartScreen.open(host, screen)));
        assertEquals(PlaylistStatus.FRESH, managerStatus());
    }

    @Test
    public void touchingRowShowsTrackTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        AlertDialog info = StartScreen.touch(host, StartScreen.open(host, screen), 0);
        // Tags are joined by newlines, and the last line depends on the screen: the first shows
        // the file location, the other the track description, e.g. "Artist\nAlbum\nGenre\n" +
        // files[0].
        assertInfo(info, "Song One", "Artist\nAlbum\nGenre\n" + (first ? files[0] : "First placeholder song"));
    }

    @Test
    public void unreadableTagsShowTitleAndLocationOrDescription() throws Exception {
        // The tag reader throws for this file, so the dialog falls back to the title plus the
        // location or description alone.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[1]), new IllegalArgumentException("not audio"));
        AlertDialog info = StartScreen.touch(host, StartScreen.open(host, screen), 1);
        assertInfo(info, "Song Two", first ? files[1] : "Second placeholder song");
    }

    @Test
    public void trackThatCannotBeResolvedShowsToastAndKeepsMessage() throws Exception {
        // Writing the screen's own file makes it open this two-item list; an empty location and a
        // missing file are two ways a track fails to resolve.
        Playlist playlist = new Playlist("id", "name");
        playlist.items.add(new AudioItem("", "No location", "", "audio"));
        playlist.items.add(new AudioItem("/gone/song.wav", "Gone", "", "audio"));
        new Playlist.PlaylistLoader(playlist).save(host.context, playlistFile());
        Activity activity = StartScreen.open(host, screen);
        for (int row = 0; row < 2; row++) {
            // A null result means no dialog was shown; the toast and the stored message then say
            // why, "No location" for row 0 and "File not found: /gone/song.wav" for row 1.
            assertNull(StartScreen.touch(host, activity, row));
            assertEquals(host.context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // The two screens keep the last error under differently named fields.
            String message = first ? ((AudioplayerActivity) activity).errorMessage : ((Audioplayer_1587744809_7c9f2a4916) activity).lastErrorMessage;
            assertEquals(row == 0 ? "No location" : "File not found: /gone/song.wav", message);
        }
    }
}
