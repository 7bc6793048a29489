/*
 * Tests AudioCacheService under Robolectric against an HTTP server on a free loopback port. The
 * server counts every request and answers paths ending .mp3 with a fixed 200000-byte song typed
 * audio/mpeg, and any other path with a six-byte HTML page. It returns 404 for paths starting
 * /missing, and for /slow paths it sends 1000 bytes and then blocks on a latch until it is
 * released. AndroidHost delivers started service intents and records the cache broadcasts. Each
 * test drives the bound service through direct calls or start intents, then polls statuses or
 * broadcasts until they settle.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix, X the extra prefix that FileDownloader also uses, and CACHE the
     * cache service's broadcast prefix.
     */
    private static final String P = "com.MiraLor.JustinBieber.OfflineSongs.";
    private static final String X = P + "extra.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    /**
     * setUp fills the song with a repeating byte pattern, so a truncated or reordered file fails
     * assertArrayEquals.
     */
    private static final byte[] SONG = new byte[200000];

    private AndroidHost host;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * Counts every request, including 404s and HTML pages; tests compare it to show that a cached
     * song was not fetched again.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * A single countDown lets every blocked /slow response finish, and any later /slow response
     * passes without waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // The (byte) cast wraps, so the values repeat every 256 bytes.
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        // Port 0 lets the system choose a free port, and url() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            fetches.incrementAndGet();
            boolean song = path.endsWith(".mp3");
            exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html");
            // A length of 0 makes the server send the /slow body chunked with no declared length.
            // /missing.mp3 gets a 404 status but is still sent a song body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 0 : song ? SONG.length : 6);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(SONG, 0, 1000);
                    out.flush();
                    // Blocks this server thread until the test or tearDown releases the latch.
                    release.await();
                }
                // After release, /slow sends the remaining bytes, so the complete body still
                // equals SONG.
                if (song) out.write(SONG, path.startsWith("/slow") ? 1000 : 0, path.startsWith("/slow") ? SONG.length - 1000 : SONG.length);
                else out.write("<html>".getBytes());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Only these actions are recorded; one test listens for FileDownloader's PROGRESS on its
        // own receiver.
        host = new AndroidHost(CACHE + "DOWNLOADED", CACHE + "DOWNLOADING", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
                CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED", CACHE + "STATUS_CHANGE",
                P + "AudioCacheUpdater.broadcast.SAVED");
        // java.io.tmpdir is the app's cache folder on Android
        System.setProperty("java.io.tmpdir", host.context.getCacheDir().getPath());
        // bound as a client binds it
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(null);
        // Tests call the service object returned by onBind, as a bound client would.
        service = binder.getService();
    }

    @After
    public void tearDown() {
        // Released before the server stops, so no handler stays blocked on the latch.
        release.countDown();
        server.stop(0);
        host.destroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String action) {
        // The explicit component lets AndroidHost route the intent by class name.
        return new Intent(P + "AudioCache.action." + action, null, host.context, AudioCacheService.class);
    }

    private void download(String uri, boolean overwrite) throws Exception {
        host.context.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", uri).putExtra(X + "OVERWRITE", overwrite));
        // Delivers the intent to onStartCommand at once, but the fetch finishes later, so callers
        // still have to wait.
        host.runStartedServices();
    }

    private void awaitStatus(String uri, CacheItem.Status status) throws Exception {
        // Each poll also delivers newly started intents and idles the main looper.
        host.await(() -> service.getCacheItem(uri).status == status);
    }

    /* A cache map file holding one downloaded song */
    private void saveMap(String filename, String key) throws Exception {
        // The map written here holds one key marked DOWNLOADED and no song file.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.save(host.context, filename);
    }

    private boolean foregroundStopped() {
        return shadowOf(service).isForegroundStopped();
    }

    @Test
    public void downloadStoresSongReportsProgressAutoplaysAndSavesMap() throws Exception {
        // Names the map file that the finished download is saved into.
        service.setCurrentFile("download.map");
        List<Integer> progress = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(host.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the notification as it is at each PROGRESS broadcast; the last reading
                // must equal the song length in bytes.
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, new IntentFilter(P + "FileDownloader.broadcast.PROGRESS") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        String uri = url("/song.mp3");
        // The test later finds an "autoplay" broadcast among the context's sent intents, which
        // shows that this PendingIntent was fired.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.context.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", autoplay));
        // Waits until the map is saved, then checks the download broadcast, the file and the map.
        host.await(() -> host.received(CACHE + "SAVED") != null);

        Intent downloaded = host.received(CACHE + "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(X + "FROM_URI"));
        String path = downloaded.getStringExtra(X + "TO_PATH");
        assertEquals(service.getItemPath(uri), path);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isStored(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertEquals(SONG.length, (int) progress.get(progress.size() - 1));
        assertTrue(shadowOf(host.context).getBroadcastIntents().stream().anyMatch(sent -> "autoplay".equals(sent.getAction())));
        assertTrue(foregroundStopped());
        // Reads the map back from disk, not from the service's memory.
        assertTrue(AudioCacheMap.load(host.context, "download.map").isStored(uri));
    }

    @Test
    public void songAlreadyCachedIsNotFetchedUnlessOverwritten() throws Exception {
        String uri = url("/song.mp3");
        assertTrue(service.queueDownload(uri));
        awaitStatus(uri, CacheItem.Status.DOWNLOADED);

        // Without overwrite, the cached song is reported as ALREADY_IN_CACHE and the fetch count
        // stays at 1.
        download(uri, false);
        host.await(() -> host.received(CACHE + "ALREADY_IN_CACHE") != null);
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertEquals(uri, host.received(CACHE + "ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertEquals(1, fetches.get());
        assertTrue(foregroundStopped());

        // With overwrite the song is fetched again, which brings the count to 2.
        download(uri, true);
        awaitStatus(uri, CacheItem.Status.DOWNLOADED);
        assertEquals(2, fetches.get());
    }

    @Test
    public void refusedOrFailedDownloadIsAnErrorWithNoFile() throws Exception {
        // the first name of the map, taken by a file from elsewhere, is skipped and that file kept
        File taken = new File(service.getCacheDirectory(), "a1.mp3");
        // "a1.mp3" is the first name a new map hands out, as
        // cacheMapReadsBackWhatItWritesAndRefusesBadLines shows.
        taken.getParentFile().mkdirs();
        Files.write(taken.toPath(), "kept".getBytes());
        service.queueDownload(url("/taken.mp3"));
        awaitStatus(url("/taken.mp3"), CacheItem.Status.DOWNLOADED);
        assertEquals("kept", new String(Files.readAllBytes(taken.toPath())));
        // The downloaded song lands under a different name from the file that was already there.
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(url("/taken.mp3"))).toPath()));

        for (String uri : new String[] {url("/page.html"), url("/missing.mp3")}) {
            // Both requests are accepted, and each one ends as ERROR.
            assertTrue(service.download(uri, false, false, null));
            awaitStatus(uri, CacheItem.Status.ERROR);
            Intent error = host.received(CACHE + "ERROR");
            // The error broadcast names the URI under FILE rather than FROM_URI.
            assertEquals(uri, error.getStringExtra(X + "FILE"));
            assertFalse(error.getStringExtra(X + "ERROR_MESSAGE").isEmpty());
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertTrue(foregroundStopped());
        }
    }

    @Test
    public void noNetworkFetchesNothing() throws Exception {
        // NetworkChecker's flag is static and shared by all tests, so the finally block restores
        // it.
        host.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        host.await(() -> !NetworkChecker.isAvailable());
        try {
            // With no network the download is refused before any request, and fetches stays 0.
            assertFalse(service.download(url("/song.mp3"), false, false, null));
            host.runStartedServices();
            assertEquals(0, fetches.get());
            assertTrue(foregroundStopped());
        } finally {
            host.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            host.await(NetworkChecker::isAvailable);
        }
    }

    @Test
    public void cancelStopsRunningDownloadAndLeavesNoFile() throws Exception {
        // The /slow song stalls after 1000 bytes, so the download is still DOWNLOADING when the
        // cancel arrives.
        String uri = url("/slow.mp3");
        service.queueDownload(uri);
        awaitStatus(uri, CacheItem.Status.DOWNLOADING);
        service.cancelDownload(uri);
        // Delivers the cancel intent while the download worker is blocked on its read.
        host.runStartedServices();
        // Unblocks the read so the worker reaches its next cancel check and deletes the partial
        // file.
        release.countDown();
        awaitStatus(uri, CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(service.isStored(uri));
        host.await(this::foregroundStopped);
    }

    @Test
    public void deleteRemovesCachedSongOrReportsWhyNot() throws Exception {
        String uri = url("/song.mp3");
        String other = url("/other.mp3");
        service.queueDownload(uri);
        service.queueDownload(other);
        // Waits on both URIs, so the test does not depend on which download finishes first.
        awaitStatus(other, CacheItem.Status.DOWNLOADED);
        awaitStatus(uri, CacheItem.Status.DOWNLOADED);

        host.context.startService(action("DELETE").putExtra(X + "FROM_URI", uri));
        host.await(() -> host.received(CACHE + "DELETED") != null);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(service.isStored(uri));

        // a non-empty folder in place of the file can't be deleted
        File blocked = new File(service.getItemPath(other));
        // Replaces the song with a non-empty folder so that File.delete fails.
        assertTrue(blocked.delete() && blocked.mkdir() && new File(blocked, "x").createNewFile());
        // deleteCached returns true even though the delete then fails; the failure arrives as an
        // ERROR broadcast and the item stays stored.
        assertTrue(service.deleteCached(other));
        host.await(() -> host.received(CACHE + "ERROR") != null);
        assertEquals(host.context.getString(R.string.unable_to_delete_file, blocked.getPath()),
                host.received(CACHE + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isStored(other));
    }

    @Test
    public void saveWritesMapOnlyIfChangedWhenAsked() throws Exception {
        service.setCurrentFile("save.map");
        host.await(() -> host.received(CACHE + "ERROR") != null); // no such file yet
        // With nothing changed, ONLY_IF_CHANGED starts no save job at all.
        service.onStartCommand(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(host.context).peekNextStartedService());

        // This change lets the next ONLY_IF_CHANGED save go ahead.
        service.setItemStatus("song", CacheItem.Status.QUEUED);
        host.context.startService(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        host.await(() -> host.received(CACHE + "SAVED") != null);
        assertEquals("save.map", host.received(CACHE + "SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(AudioCacheMap.load(host.context, "save.map").hasItem("song"));

        // FILENAME writes the map to another file, here without ONLY_IF_CHANGED.
        host.context.startService(action("SAVE_CACHE").putExtra(X + "FILENAME", "copy.map"));
        host.await(() -> "copy.map".equals(host.received(CACHE + "SAVED").getStringExtra(X + "FILENAME")));
        assertTrue(AudioCacheMap.load(host.context, "copy.map").hasItem("song"));
    }

    @Test
    public void loadAskedDuringSaveStartsAfterIt() throws Exception {
        saveMap("load.map", "song");
        service.setCurrentFile("load.map");
        host.await(() -> host.received(CACHE + "LOADED") != null);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("song").status);
        // Cleared so that actions() below holds only the broadcasts of the save and the load.
        host.broadcasts.clear();

        // The save and load are asked for one after the other with different start ids; no loader
        // starts while the save is running.
        service.onStartCommand(action("SAVE_CACHE"), 0, 1);
        service.onStartCommand(action("LOAD_CACHE"), 0, 2);
        for (Intent started : shadowOf(host.context).getAllStartedServices()) {
            assertFalse(started.getComponent().getClassName().endsWith("AudioCacheLoader"));
        }
        host.await(() -> host.received(CACHE + "LOADED") != null);
        // The exact list shows that the load waited for the save and that no other cache broadcast
        // came between them.
        assertEquals(List.of(CACHE + "SAVED", CACHE + "LOADED"), host.actions());
    }

    @Test
    public void songsAddedBeforeFirstFileIsChosenAreKeptInIt() throws Exception {
        saveMap("chosen.map", "saved song");
        String uri = url("/song.mp3");
        String slow = url("/slow.mp3");
        // One song finishes before the map file is chosen and another is still downloading.
        service.queueDownload(uri);
        awaitStatus(uri, CacheItem.Status.DOWNLOADED);
        service.queueDownload(slow);
        awaitStatus(slow, CacheItem.Status.DOWNLOADING);

        service.setCurrentFile("chosen.map");
        // Right after the switch and before the load ends, the song fetched earlier is still
        // stored.
        assertTrue(service.isStored(uri));
        host.await(() -> host.received(CACHE + "LOADED") != null);
        assertTrue(service.hasItem("saved song"));
        assertTrue(service.isStored(uri));
        release.countDown();
        // Checks FROM_URI because the first song's DOWNLOADED broadcast is already recorded.
        host.await(() -> slow.equals(host.received(CACHE + "DOWNLOADED").getStringExtra(X + "FROM_URI")));
        assertTrue(service.isStored(slow));
        host.await(this::foregroundStopped);
    }

    @Test
    public void switchingFilesSavesOutgoingMapAndKeepsItemsAddedMeanwhile() throws Exception {
        saveMap("next.map", "next song");
        service.setCurrentFile("first.map");
        // first.map does not exist yet, so loading it ends in ERROR.
        host.await(() -> host.received(CACHE + "ERROR") != null);
        service.setItemStatus("first song", CacheItem.Status.QUEUED);

        service.setCurrentFile("next.map");
        // Added after the switch while next.map is still loading; it has to survive the merge into
        // the loaded map.
        service.setItemStatus("added meanwhile", CacheItem.Status.QUEUED);
        host.await(() -> host.received(CACHE + "LOADED") != null && host.received(CACHE + "SAVED") != null);
        assertTrue(service.hasItem("next song"));
        assertTrue(service.hasItem("added meanwhile"));
        assertFalse(service.hasItem("first song"));
        // The outgoing map was saved to first.map with its own item.
        assertTrue(AudioCacheMap.load(host.context, "first.map").hasItem("first song"));
    }

    @Test
    public void oldCacheFileIsMergedAndDeletedOrMarkedMissing() throws Exception {
        saveMap("old.map", "old song");
        service.setItemStatus("current song", CacheItem.Status.QUEUED);

        // Merges old.map into the current items and then deletes the file.
        service.loadCacheIfNotFound("old.map");
        host.await(() -> host.received(CACHE + "LOADED") != null && !host.context.getFileStreamPath("old.map").exists());
        assertTrue(service.hasItem("old song"));
        assertTrue(service.hasItem("current song"));

        service.loadCacheIfNotFound("gone.map");
        // A missing file is recorded in the "AudioCacheService" preferences under "notfound_" plus
        // the file name.
        host.await(() -> host.context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone.map", false));
        service.loadCacheIfNotFound("gone.map");
        // Once recorded as missing, the file is not tried again, and no service is started.
        assertNull(shadowOf(host.context).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterSwitchIsWrittenIntoItsOwnMap() throws Exception {
        service.setCurrentFile("before.map");
        host.await(() -> host.received(CACHE + "ERROR") != null);
        String uri = url("/slow.mp3");
        service.queueDownload(uri);
        awaitStatus(uri, CacheItem.Status.DOWNLOADING);
        // Switches maps while the /slow download is blocked.
        service.setCurrentFile("after.map");
        release.countDown();
        host.await(() -> host.received(CACHE + "DOWNLOADED") != null);

        List<String> actions = host.actions();
        // The outgoing map is saved before the download ends, and the finished song is then
        // written into before.map rather than the current map.
        assertTrue(actions.indexOf(P + "AudioCacheUpdater.broadcast.SAVED") < actions.indexOf(CACHE + "DOWNLOADED"));
        AudioCacheMap before = AudioCacheMap.load(host.context, "before.map");
        assertTrue(before.isStored(uri));
        assertTrue(new File(before.getPath(uri)).exists());
        assertFalse(service.hasItem(uri));
        host.await(this::foregroundStopped);
    }

    @Test
    public void itemSettersQueriesAndSetItemBroadcastStatusChanges() throws Exception {
        // The flag makes isStored true without a file, so getItemFile gives "".
        service.setItemSizeStatus("song", 10, CacheItem.Status.QUEUED);
        service.setItemFlag("song", true);
        assertTrue(service.hasItem("song"));
        assertTrue(service.isStored("song"));
        assertEquals(10, service.getCacheItem("song").size);
        assertEquals("", service.getItemFile("song"));

        host.context.startService(action("SET_ITEM").putExtra(X + "FROM_URI", "song").putExtra(X + "STATUS", "DOWNLOADING").putExtra(X + "SIZE", 20));
        // This request has no SIZE, and the size of 20 from the previous one is kept.
        host.context.startService(action("SET_ITEM").putExtra(X + "FROM_URI", "song").putExtra(X + "STATUS", "ERROR"));
        host.await(() -> service.getCacheItem("song").status == CacheItem.Status.ERROR);
        assertEquals(20, service.getCacheItem("song").size);
        List<String> changes = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            assertEquals("song", intent.getStringExtra(X + "FILE"));
            changes.add(intent.getStringExtra(X + "STATUS"));
        }
        // Each recorded broadcast is a status change for "song"; setItemFlag adds none, leaving
        // three in order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), changes);
        assertFalse(service.hasItem("other"));
        // An unknown key gives a READY item instead of null.
        assertEquals(CacheItem.Status.READY, service.getCacheItem("other").status);
    }

    @Test
    public void fullCacheDropsEldestSongAndItsFile() throws Exception {
        // With this map built with 1, queueing a second song drops the first along with its file,
        // reported as DELETED.
        AudioCacheService.putCacheMap("small.map", new AudioCacheMap(1, null));
        service.setCurrentFile("small.map");
        String first = url("/first.mp3");
        service.queueDownload(first);
        awaitStatus(first, CacheItem.Status.DOWNLOADED);
        String path = service.getItemPath(first);

        service.queueDownload(url("/second.mp3"));
        host.await(() -> host.received(CACHE + "DELETED") != null);
        assertEquals(first, host.received(CACHE + "DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(first));
    }

    @Test
    public void cacheMapReadsBackWhatItWritesAndRefusesBadLines() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setSizeAndStatus("http://h/a.mp3?x=1", 5, CacheItem.Status.DOWNLOADED);
        map.setFileName("http://h/a.mp3?x=1", map.newFileName("http://h/a.mp3?x=1"));
        map.setStored("http://h/a.mp3?x=1", true);
        assertEquals("a1.mp3", map.getFile("http://h/a.mp3?x=1"));
        // The next name is "a2.mp3" although the URL ends in b.mp3, so names do not come from the
        // URL.
        assertEquals("a2.mp3", map.newFileName("http://h/b.mp3"));
        map.save(host.context, "round.map");
        AudioCacheMap read = AudioCacheMap.load(host.context, "round.map");
        CacheItem item = read.getItem("http://h/a.mp3?x=1");
        assertEquals("a1.mp3", item.fileName);
        assertEquals(5, item.size);
        // Size, file name, stored flag and status all survive the write and read, and so does the
        // key with its query string.
        assertTrue(item.stored);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);

        // A line of only three tab-separated fields makes load throw an IOException.
        Files.write(host.context.getFileStreamPath("bad.map").toPath(), "only\tthree\tfields\n".getBytes());
        try {
            AudioCacheMap.load(host.context, "bad.map");
            // AssertionError is not an IOException, so it escapes the catch and fails the test.
            throw new AssertionError("a bad line was read");
        } catch (java.io.IOException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
