/*
 * Drives three IntentService playlist managers through load, expand, save and cancel jobs,
 * checking the broadcast each job sends and the static state left behind. The parameter is a class
 * name; setUp resolves it by reflection, picks that manager's prefix and builds a host that
 * records the manager's five broadcasts. Helper methods map each operation onto the manager's own
 * static methods, so every test body is shared by all three. A job runs by clearing recorded
 * broadcasts, starting the service and waiting for the first broadcast, which must be the expected
 * one. The static current playlist is cleared before each test because it outlives a test.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The three playlist managers share one protocol; each job runs against each of them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one fixed prefix for every manager, while action and broadcast names use
     * the per-manager prefix.
     */
    private static final String X = "com.MiraLor.JustinBieber.OfflineSongs.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{"AudioplayerPlaylistManager"},
                {"Audioplayer_1587683950_f322c735e9_PlaylistManager"}, {"Audioplayer_1587744809_7c9f2a4916_PlaylistManager"}});
    }

    private final String manager;
    private Class<? extends IntentService> managerClass;
    private String prefix;
    private AndroidHost host;

    public PlaylistManagerTest(String manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        // The name is resolved in this test's own package; asSubclass throws ClassCastException at
        // once if the class is not an IntentService.
        managerClass = Class.forName(getClass().getPackage().getName() + "." + manager).asSubclass(IntentService.class);
        // The prefix getter has a different name in one manager, so each is called by name.
        prefix = manager.equals("Audioplayer_1587683950_f322c735e9_PlaylistManager")
                ? Audioplayer_1587683950_f322c735e9_PlaylistManager.getActionPrefix()
                : manager.equals("AudioplayerPlaylistManager") ? AudioplayerPlaylistManager.getPrefix()
                : Audioplayer_1587744809_7c9f2a4916_PlaylistManager.getPrefix();
        // The host is given all five broadcast actions, built as prefix + "broadcast." + name, the
        // same form that first() compares against.
        host = new AndroidHost(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        setCurrent(null);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    // The manager's own helpers, under their names in each manager

    private Intent loadIntent(String filename) {
        switch (manager) {
            case "AudioplayerPlaylistManager": return AudioplayerPlaylistManager.newLoadIntent(host.context, filename);
            case "Audioplayer_1587683950_f322c735e9_PlaylistManager": return Audioplayer_1587683950_f322c735e9_PlaylistManager.createLoadIntent(host.context, filename);
            // The default branch serves Audioplayer_1587744809_7c9f2a4916_PlaylistManager, the
            // third parameter.
            default: return Audioplayer_1587744809_7c9f2a4916_PlaylistManager.createLoadIntent(host.context, filename);
        }
    }

    private void setCurrent(Playlist playlist) {
        switch (manager) {
            case "AudioplayerPlaylistManager": AudioplayerPlaylistManager.setCurrentPlaylist(playlist); break;
            case "Audioplayer_1587683950_f322c735e9_PlaylistManager": Audioplayer_1587683950_f322c735e9_PlaylistManager.setSharedPlaylist(playlist); break;
            default: Audioplayer_1587744809_7c9f2a4916_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist current() {
        switch (manager) {
            case "AudioplayerPlaylistManager": return AudioplayerPlaylistManager.getCurrentPlaylist();
            case "Audioplayer_1587683950_f322c735e9_PlaylistManager": return Audioplayer_1587683950_f322c735e9_PlaylistManager.getSharedPlaylist();
            default: return Audioplayer_1587744809_7c9f2a4916_PlaylistManager.getCurrentPlaylist();
        }
    }

    /* The status, and isLoading, isExpanding and isSaving */
    private String status() {
        // The result reads like "FRESH falsefalsefalse": the status name, a space, then the
        // loading, expanding and saving flags joined with no separator.
        switch (manager) {
            case "AudioplayerPlaylistManager": return AudioplayerPlaylistManager.readStatus(host.context) + " "
                    + AudioplayerPlaylistManager.isLoading(host.context) + AudioplayerPlaylistManager.isExpanding(host.context) + AudioplayerPlaylistManager.isSaving(host.context);
            case "Audioplayer_1587683950_f322c735e9_PlaylistManager": return Audioplayer_1587683950_f322c735e9_PlaylistManager.getStatus(host.context) + " "
                    + Audioplayer_1587683950_f322c735e9_PlaylistManager.isLoading(host.context) + Audioplayer_1587683950_f322c735e9_PlaylistManager.isExpanding(host.context) + Audioplayer_1587683950_f322c735e9_PlaylistManager.isSaving(host.context);
            default: return Audioplayer_1587744809_7c9f2a4916_PlaylistManager.readStatus(host.context) + " "
                    + Audioplayer_1587744809_7c9f2a4916_PlaylistManager.isLoading(host.context) + Audioplayer_1587744809_7c9f2a4916_PlaylistManager.isExpanding(host.context) + Audioplayer_1587744809_7c9f2a4916_PlaylistManager.isSaving(host.context);
        }
    }

    private Intent run(Intent intent, String broadcast) throws Exception {
        // Clearing first means the awaited broadcast belongs to this job and not to an earlier
        // run.
        host.broadcasts.clear();
        host.context.startService(intent);
        return first(broadcast);
    }

    /* The first broadcast that comes, which must be the given one */
    private Intent first(String broadcast) throws Exception {
        host.await(() -> !host.broadcasts.isEmpty());
        // Only index 0 is checked, so order matters: if any other broadcast comes first the test
        // fails even when the expected one follows.
        assertEquals(prefix + "broadcast." + broadcast, host.broadcasts.get(0).getAction());
        return host.broadcasts.get(0);
    }

    private Intent action(String action, String filename) {
        // An explicit intent to the manager class with action prefix + "action." + name and no
        // data URI; the filename may be null, as for CANCEL.
        return new Intent(prefix + "action." + action, null, host.context, managerClass).putExtra(X + "FILENAME", filename);
    }

    /**
     * Every field gets its own value so a round trip can catch any field that is dropped; the
     * dates 1 to 4 sum to 10, the total the expand test checks.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("id", "name");
        playlist.title = "title";
        playlist.description = "description";
        playlist.creator = "creator";
        playlist.image = "image";
        playlist.createdDate = 1;
        playlist.modifiedDate = 2;
        playlist.publishedDate = 3;
        playlist.checkedDate = 4;
        playlist.items.add(new AudioItem("/song.mp3", "Song", "A song", "audio"));
        return playlist;
    }

    private void save(Playlist playlist, String filename) throws Exception {
        // Files are written straight through the loader rather than a manager, so load tests start
        // from a known file.
        new Playlist.PlaylistLoader(playlist).save(host.context, filename);
    }

    @Test
    public void loadsSavedPlaylist() throws Exception {
        save(playlist(), "list.json");
        // The loaded broadcast echoes the filename and the playlist id.
        Intent loaded = run(loadIntent("list.json"), "PLAYLIST_LOADED");
        assertEquals("list.json", loaded.getStringExtra(X + "FILENAME"));
        assertEquals("id", loaded.getStringExtra(X + "PLAYLIST_ID"));
        // After a load the status is FRESH and no job flag is still set.
        assertEquals("FRESH falsefalsefalse", status());
        assertEquals("Song", current().items.get(0).title);
        // The manager hands the very same instance to AudioService, not a copy.
        assertSame(current(), AudioService.playlist);
    }

    @Test
    public void playlistThatCannotBeLoadedSaysWhy() throws Exception {
        // A missing file is reported as NOT_FOUND.
        assertEquals("NOT_FOUND", run(loadIntent("none.json"), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        save(playlist(), "old.json");
        // The file is dated two days back and the maximum age below is one day (86400000 ms), so
        // the load is refused as STALE.
        assertTrue(host.context.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("STALE", run(loadIntent("old.json").putExtra(X + "MAX_AGE_MILLISECS", 86400000L), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // Truncated JSON makes the load fail with ERROR_LOADING on the not-loaded broadcast.
        Files.write(host.context.getFileStreamPath("bad.json").toPath(), "{\"id\":".getBytes());
        assertEquals("ERROR_LOADING", run(loadIntent("bad.json"), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // An empty filename is reported on the ERROR broadcast instead, with the same status.
        assertEquals("ERROR_LOADING", run(loadIntent(""), "ERROR").getStringExtra(X + "STATUS"));

        // an empty file is abandoned: an error, and the manager is no longer loading
        Files.write(host.context.getFileStreamPath("empty.json").toPath(), new byte[0]);
        assertEquals("ERROR_LOADING", run(loadIntent("empty.json"), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals("ERROR_LOADING falsefalsefalse", status());
        assertNull(current());
    }

    @Test
    public void expandsCurrentPlaylistFromArraysAndSavesIt() throws Exception {
        Playlist source = playlist();
        setCurrent(source);
        // The activity's expand factory takes the manager class and prefix, so one factory serves
        // all three managers.
        Intent expand = AudioplayerActivity.newExpandIntent(host.context, managerClass, prefix, "expanded.json");
        assertEquals("id", run(expand, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        // Expanding and saving are reported separately: EXPANDED comes first, then this waits for
        // SAVED.
        host.await(() -> host.received(prefix + "broadcast.PLAYLIST_SAVED") != null);
        assertEquals("SAVED falsefalsefalse", status());

        // playback follows the expanded playlist, not the one it was expanded from
        Playlist expanded = current();
        assertNotSame(source, expanded);
        assertSame(expanded, AudioService.playlist);
        String[] files = host.context.getResources().getStringArray(R.array.playlist_files);
        // The expanded items come from the resource arrays, not from the source's single item, so
        // their count is the number of files.
        assertEquals(files.length, expanded.items.size());
        AudioItem last = expanded.items.get(files.length - 1);
        assertEquals(files[files.length - 1], last.location);
        assertEquals("Song Three", last.title);
        assertEquals("Third placeholder song", last.description);
        assertEquals("audio", last.trackType);
        assertEquals("name", expanded.name);
        // each manager copies its own fields
        if (manager.equals("Audioplayer_1587683950_f322c735e9_PlaylistManager")) {
            // The sum is 1 + 2 + 3 + 4 = 10, matching the four dates set on the source.
            assertEquals(1 + 2 + 3 + 4, expanded.createdDate + expanded.modifiedDate + expanded.publishedDate + expanded.checkedDate);
        } else {
            assertEquals("title creator description", expanded.title + " " + expanded.creator + " " + expanded.description);
        }
        // A new loader reads the written file back to show the save held every expanded item.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.context, "expanded.json");
        assertEquals(files.length, loader.getPlaylist(host.context).items.size());
    }

    @Test
    public void expandWithNoCurrentPlaylistIsAnError() throws Exception {
        // setUp cleared the current playlist, so there is nothing to expand and ERROR_EXPANDING
        // comes on the ERROR broadcast.
        Intent expand = AudioplayerActivity.newExpandIntent(host.context, managerClass, prefix, "expanded.json");
        assertEquals("ERROR_EXPANDING", run(expand, "ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void savesCurrentPlaylistSoThatItLoadsBackTheSame() throws Exception {
        setCurrent(playlist());
        // SAVE is built by hand with action(); the saved broadcast echoes the filename.
        assertEquals("saved.json", run(action("SAVE", "saved.json"), "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        // Clearing the current playlist before loading proves the values compared below come from
        // the file.
        setCurrent(null);
        run(loadIntent("saved.json"), "PLAYLIST_LOADED");
        Playlist read = current();
        Playlist saved = playlist();
        // All header fields are compared in one list; category is never set in playlist(), so both
        // sides carry whatever default it has.
        assertEquals(Arrays.asList(saved.id, saved.name, saved.title, saved.description, saved.creator, saved.image, saved.category,
                        saved.createdDate, saved.modifiedDate, saved.publishedDate, saved.checkedDate),
                Arrays.asList(read.id, read.name, read.title, read.description, read.creator, read.image, read.category,
                        read.createdDate, read.modifiedDate, read.publishedDate, read.checkedDate));
        AudioItem item = read.items.get(0);
        assertEquals(Arrays.asList("/song.mp3", "Song", "A song", "audio"), Arrays.asList(item.location, item.title, item.description, item.trackType));

        // An empty filename fails with ERROR_SAVING, and so does saving with no current playlist,
        // which must also leave no file behind.
        assertEquals("ERROR_SAVING", run(action("SAVE", ""), "ERROR").getStringExtra(X + "STATUS"));
        setCurrent(null);
        assertEquals("ERROR_SAVING", run(action("SAVE", "none.json"), "ERROR").getStringExtra(X + "STATUS"));
        assertFalse(new File(host.context.getFilesDir(), "none.json").exists());
    }

    @Test
    public void cancelStopsRunningLoadAndExpand() throws Exception {
        save(playlist(), "list.json");
        setCurrent(playlist());
        // Both a load job and an expand job must stop when cancelled.
        for (Intent job : new Intent[] {loadIntent("list.json"), AudioplayerActivity.newExpandIntent(host.context, managerClass, prefix, "x.json")}) {
            // the manager's worker is held while the job and the cancel arrive
            IntentService service = host.service(managerClass);
            CountDownLatch held = new CountDownLatch(1);
            // A task that blocks on the latch is posted to the service's private worker looper,
            // read by reflection, so the job and the cancel both arrive before the worker can
            // begin the job.
            new Handler(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).post(() -> {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            host.broadcasts.clear();
            host.context.startService(job);
            host.context.startService(action("CANCEL", null));
            host.runStartedServices();
            // Releasing the latch lets the worker reach the job only after the cancel has been
            // delivered.
            held.countDown();
            // The expected status follows from the job's action: a load action ending in LOAD
            // gives CANCELLED_LOADING, and the expand job gives CANCELLED_EXPANDING.
            String expected = job.getAction().endsWith("LOAD") ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING";
            assertEquals(expected, first("ERROR").getStringExtra(X + "STATUS"));
        }
    }
}
