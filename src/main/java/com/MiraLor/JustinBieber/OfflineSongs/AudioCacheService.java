/*
 * Keeps an in-memory map of audio items keyed by source URI, persisted under a cache filename, and
 * drives worker services to fill and store it. Callers reach it through start intents handled in
 * onStartCommand or the bound CacheServiceApi methods. Work is sent to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater by intents, and four inner receivers
 * take their local broadcasts, update currentMap and re-announce results as AudioCache broadcasts.
 * A counter of active downloads keeps the service in the foreground, and each download end calls
 * finishDownload, which saves changed state once none is left. The loading, saving and pending
 * filenames serialize the loader and saver, so a load asked for during a save waits until the
 * saver reports back.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service which downloads songs into the audio cache and keeps the audio cache maps.
 */
public class AudioCacheService extends Service implements CacheServiceApi {

    /* Local broadcast receiver for FileDownloader messages */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Takes every FileDownloader broadcast and applies it to currentMap only when it belongs
         * here: either the download was started for the current cache file, or the URI is already
         * an item of the current map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.AUDIO_CACHE_FILENAME");
            // A download started while another cache file was current carries that file's name, so
            // it fails this test; a null name also counts as not current.
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);

            // DOWNLOADING marks the item, tracks it as pending and forwards the event as
            // AudioCache DOWNLOADING with the same URI and target path.
            if ("com.MiraLor.JustinBieber.OfflineSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(from)) {
                        String to = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.TO_PATH");
                        currentMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // track the pending download
                        addPending(from);
                        // send notification
                        Intent notification = new Intent();
                        notification.setAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.broadcast.DOWNLOADING");
                        notification.addCategory(Intent.CATEGORY_DEFAULT);
                        notification.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FROM_URI", from);
                        notification.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.TO_PATH", to);
                        broadcastManager.sendBroadcast(notification);
                    }
                }
            }

            // This if starts the else-if chain that also covers PROGRESS, CANCELLED and ERROR, so
            // those are tested only when the action is not DOWNLOADED.
            if ("com.MiraLor.JustinBieber.OfflineSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(from)) {
                        String to = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.TO_PATH");
                        // The item is flagged stored before its status becomes DOWNLOADED.
                        currentMap.setStored(from, true);
                        currentMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        // check autoplay
                        boolean autoplay = intent.getBooleanExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is the one handed to download(); a cancelled
                        // intent is swallowed so the rest of the completion handling still runs.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePending, because removing the key would make isPending
                        // false and finishDownload would then be skipped, leaving the
                        // active-download count raised.
                        boolean isPending = isCurrentFile || isPending(from);
                        // no longer pending
                        removePending(from);
                        // send notification
                        broadcastDownloaded(from, to);
                        // stop foreground
                        if (isPending) finishDownload();
                    }
                    // A completed download that belongs to another cache file is handed to
                    // AudioCacheUpdater to be recorded in that file's saved map. This runs whether
                    // or not the current map also holds the URI, and startUpdaterSave ignores it
                    // when the filename, URI or path is null or empty.
                    if (!isCurrentFile) {
                        String to = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.TO_PATH");
                        startUpdaterSave(filename, from, to, intent);
                    }
                }
            }
            else
                if ("com.MiraLor.JustinBieber.OfflineSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(from)) {
                        long progressBytes = intent.getLongExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.TOTAL_BYTES", 0);
                        String to = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.TO_PATH");
                        // The text is only the base name, e.g. a target path ending in
                        // "/songs/track.mp3" shows as "track.mp3".
                        String toName = to != null ? fileNameOf(to) : "";
                        // update notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(toName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Posting under the same id that startForeground uses replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else
                if ("com.MiraLor.JustinBieber.OfflineSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(from)) {
                        currentMap.setStatus(from, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isPending(from)) {
                            // no longer pending
                            removePending(from);
                            // stop foreground
                            finishDownload();
                        }
                    }
                }
            }
            else
                if ("com.MiraLor.JustinBieber.OfflineSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(from)) {
                        currentMap.setStatus(from, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.ERROR_MESSAGE");
                        // A non-empty message is sent under ERROR_MESSAGE, with the URI under
                        // FILE; otherwise a generic error is broadcast.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(from, errorMessage);
                        }
                        else
                            broadcastError();
                        if (isCurrentFile || isPending(from)) {
                            // no longer pending
                            removePending(from);
                            // stop foreground
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /* Local broadcast receiver for AudioCacheUpdater messages */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receives the results of startUpdaterSave, where KEY is the source URI; the extras of the
         * downloader's broadcast were copied into the updater intent, which is how AUTOPLAY and
         * AUTOPLAY_INTENT arrive here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String to = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.PATH");
                    // check autoplay
                    boolean autoplay = intent.getBooleanExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way, but only a key still tracked ends a
                    // foreground download; when the downloader receiver already removed the key,
                    // only the broadcast is sent.
                    boolean isPending = isPending(key);
                    if (isPending) {
                        // no longer pending
                        removePending(key);
                        // send notification
                        broadcastDownloaded(key, to);
                        // stop foreground
                        finishDownload();
                    }
                    else {
                        // send notification
                        broadcastDownloaded(key, to);
                    }
                }
            }
            else
                if ("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater send no AudioCache broadcast; they only
                // untrack the key so the foreground count can fall.
                String key = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // no longer pending
                        removePending(key);
                        // stop foreground
                        finishDownload();
                    }
                }
            }
            else
                if ("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // no longer pending
                        removePending(key);
                        // stop foreground
                        finishDownload();
                    }
                }
            }
        }
    }

    /* Local broadcast receiver for AudioCacheSaver messages */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Receives the saver's results and acts only on the filename currently being saved, so a
         * result for any other name is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping lastSaveTime makes hasPendingChanges false until the next
                    // markChanged.
                    markSaved();
                    // send notification
                    Intent notification = new Intent();
                    notification.setAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.broadcast.SAVED");
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    notification.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notification);
                    // savingFilename is cleared before the deferred load starts, so a LOAD_CACHE
                    // arriving afterwards is no longer held back. pendingFilename is reset
                    // explicitly as well, which also covers startLoader declining because the same
                    // file is already loading.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // send notification
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /* Local broadcast receiver for AudioCacheLoader messages */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Receives loader results. MERGE_AND_DELETE loads come from loadCacheIfNotFound and fold
         * an old saved map into the current one; plain loads come from startLoader and apply only
         * to the file that is still current.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // markChanged and LOADED follow only when a map for the filename was found
                        // in cacheMaps and merged; loadingFilename is not involved, because merge
                        // loads never set it.
                        if (mergeAndDelete(filename)) {
                            markChanged();
                            // send notification
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // With reset true, switchCurrent looks the file up in cacheMaps and merges
                        // the items of the map in use into it, so items set during the load are
                        // kept.
                        switchCurrent(filename, true);
                        if (filename.equals(pendingFilename)) pendingFilename = "";
                        markChanged();
                        // send notification
                        broadcastLoaded(filename);
                        // Only a plain load of the current file clears loadingFilename; a LOADED
                        // for a file that is no longer current leaves it and changes nothing.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge load, a missing file is recorded in SharedPreferences so
                // loadCacheIfNotFound will not try that name again; for a plain load it is
                // reported as an error.
                String filename = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME");
                // Errors of merge loads are dropped without marking the name, so a later
                // loadCacheIfNotFound will try the same file again.
                boolean mergeAndDelete = intent.getBooleanExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Lookup audio cache maps by filename
    private static Map<String,AudioCacheMap> cacheMaps = null;

    // Default cache size
    static int defaultCacheSize() {
        return 1024;
    }

    // FileDownloader receiver
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;

    // AudioCacheSaver receiver
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;

    // AudioCacheLoader receiver
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;

    // AudioCacheUpdater receiver
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    // Time of the last change to the cache..
    private long lastChangeTime;

    // .. and of the last save of the cache
    private long lastSaveTime;

    // Return true if there are changes not saved yet
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // Mark changes
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    // Mark saving
    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    // No current file
    private String currentFilename = "";

    // No pending load
    private String pendingFilename = "";

    // Currently loading filename
    private String loadingFilename;

    // Currently saving filename
    private String savingFilename;

    // Status change listener (null by default)
    private StatusListener statusListener;

    // Listener for removed cache files
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        // Set on each map this service adopts; a removed item whose file was deleted is announced
        // as DELETED, otherwise an ERROR carrying a message with the path is sent.
        @Override
        public final void onRemoved(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    // Current AudioCacheMap
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), removalListener);

    // Status listener for the current AudioCacheMap
    private CacheServiceApi.StatusListener serviceListener = new CacheServiceApi.StatusListener() {
        // Set as the status listener of each map this service adopts. markChanged here is what
        // makes a later saveCurrentIfChanged actually start the saver.
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            /* Broadcast status */
            markChanged();
            // send notification
            Intent intent = new Intent();
            intent.setAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.STATUS", status.name());
            // The key travels under FILE, not FROM_URI, with the status as its enum name.
            intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    // Notification manager
    private NotificationManager notificationManager;

    // And the notification builder
    private NotificationCompat.Builder notificationBuilder;

    // Return the notification builder
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and then reused, so each caller overwrites the content text and progress left
        // by the previous one; download() resets the text to "" for that reason. The "audio_cache"
        // channel is the one created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Local broadcast manager
    LocalBroadcastManager broadcastManager;

    // Pending downloads
    private Set<String> pendingDownloads;

    // Add a pending download
    private void addPending(String key) {
        // Created lazily; adding a key twice leaves one entry, which is why DOWNLOADING can add a
        // key that download() already added.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    // Remove a pending download
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            // Dropping the empty set keeps isPending's null check the only empty test needed.
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    // Return true if a download is pending
    final boolean isPending(String key) {
        // Null-safe on both the set and the key, so a null URI is never pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    // Number of active downloads
    private int activeDownloads;

    // Show notification in foreground
    private void showForeground(Notification notification) {
        // Every call is counted, so each path through download() that does not leave a download
        // running must call finishDownload once.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Called when a download ends; saves changes and leaves the foreground once none is active
    private void finishDownload() {
        activeDownloads--;
        // Clamped to 0 so extra end events cannot push the count negative and delay the next stop.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            /* Detect changes and save */
            saveCurrentIfChanged();
            // true removes the download notification together with the foreground state.
            stopForeground(true);
        }
    }

    // Extract base file name
    static String fileNameOf(String path) {
        if (path == null) return "";
        // A backslash is tried only when the path has no forward slash. For example,
        // "dir/song.mp3" gives "song.mp3", "C:\\x\\y.mp3" gives "y.mp3", a name without separators
        // comes back unchanged and null gives "".
        int slash = path.lastIndexOf('/');
        if (slash < 0)
            slash = path.lastIndexOf('\\');
        if (slash >= 0) path = path.substring(slash + 1);
        return path;
    }

    /* CacheServiceApi interface */

    /* Queue a new download */
    public final boolean download(
            String from,
            boolean overwrite,
            boolean autoPlay,
            PendingIntent autoplayIntent) {
        // This return comes before showForeground, so a repeated request does not raise the
        // active-download count.
        if (isPending(from)) return true; // Ignored: already pending
        // setup initial notification
        showForeground(getNotificationBuilder()
                .setContentText("")
                .build());
        if (currentMap != null && from != null && from.length() > 0) {
            // With overwrite false a stored item whose file still exists is reported as already
            // cached instead of being fetched again.
            if (!overwrite && currentMap.isStored(from)) {
                // skip query if we assume that file exists.
                String to = currentMap.getPath(from);
                // A file that is flagged stored but missing on disk is downloaded again, even
                // without overwrite.
                if (new File(to).exists()) {
                    // already in the cache
                    currentMap.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, to);
                    finishDownload();
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                /* Set the queued status */
                currentMap.setStatus(from, CacheItem.Status.QUEUED);
                // create download directory
                new File(currentMap.getDirectory()).mkdirs();
                // assign the target file
                String fileName = currentMap.newFileName(from);
                currentMap.setFileName(from, fileName);
                // start download
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FROM_URI", from);
                intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.TO_PATH", currentMap.getPath(from));
                intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.AUTOPLAY", autoPlay);
                // The current cache filename lets the receivers tell, when the download ends,
                // whether the current file changed meanwhile; if it did, the result goes to
                // AudioCacheUpdater.
                intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // Each request carries its creation time in milliseconds.
                intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // text/html is listed as an unacceptable MIME type for the downloader.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Tracked only after the downloader service has been started.
                addPending(from);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /* Return the directory of the cached files */
    public final String getCacheDirectory() {
        // Returns "" once onDestroy has dropped the map.
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    /* Merge a saved audio cache map into the current one */
    public final void loadCacheIfNotFound(String filename) {
        // Starts a merge load of an old saved map unless the name is empty, is the current file,
        // or was earlier marked not found under the preference key "notfound_" plus the name, e.g.
        // "notfound_cache2".
        if (filename.length() > 0) {
            // check whether the file was marked as not found before
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                // start loader
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME", filename);
                intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /* Loads the given file into the current cache map */
    public final void setCurrentFile(String filename) {
        // Three cases: the same name does nothing; with no current file the name is adopted and
        // the existing items are merged in; otherwise the current map is registered and saved
        // under its old name, then the new file is switched to without merging.
        if (filename.length() > 0) {
            if (currentMap != null) {
                boolean sameFile = filename.equals(currentFilename);
                if (sameFile) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCurrent(filename, true);
                    return;
                }
                // For example, switching from "a" to "b" stores the map under "a", starts the
                // saver for "a", then uses the map registered for "b", or a new one plus a loader.
                putCacheMap(currentFilename, currentMap);
                saveCache(currentFilename);
            }
            switchCurrent(filename, false);
        }
    }

    /* Save the current cache map if it has changed. */
    private void saveCurrentIfChanged() {
        // The saver is not started when the current filename is empty, so changes made before a
        // file is chosen stay unsaved.
        if (hasPendingChanges()) {
            startSaver(currentFilename, currentMap);
        }
    }

    /* Merge and deletes an unused saved cachemap. */
    private boolean mergeAndDelete(String filename) {
        // Returns true only when cacheMaps holds a map for a name other than the current one. The
        // current map's items are merged into that map, which becomes current and is registered
        // under the current filename; its saved file is deleted in the background, the name is
        // marked not found and its cacheMaps entry is removed.
        boolean res = false;
        if (filename != null && filename.length() > 0) {

            // not same as current
            boolean sameFile = filename.equals(currentFilename);

            if (!sameFile) {

                AudioCacheMap otherMap = getCacheMap(filename);

                if (otherMap != null) {
                    if (otherMap != null) {
                        //  Merge with the loaded map if the loaded cache is different than the current
                        otherMap.removalListener = removalListener;
                        otherMap.statusListener = serviceListener;
                        if (otherMap != currentMap && currentMap != null) {
                            // Skipped when the found map is already the current one, which would
                            // merge a map into itself.
                            otherMap.merge(currentMap);
                        }

                        currentMap = otherMap;

                        // store current map to current key
                        putCacheMap(currentFilename, currentMap);
                    }

                    // also delete the cacheMap file
                    res = true;
                    File mapFile = getFileStreamPath(filename);
                    if (mapFile.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean deleted) {
                            }
                        });
                        // The deletion result is ignored; the not-found mark below is written
                        // whether or not the file existed.
                        task.execute(mapFile.getAbsolutePath());
                    }

                    // mark in SharedPreferences that filename does not exist
                    markNotFound(this, filename);

                    // remove map from hashmap
                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Sets or clears the stored flag of the item in the current map; does nothing once the map is
     * gone.
     */
    public final void setItemFlag(String key, boolean stored) {
        if (currentMap != null) {
            currentMap.setStored(key, stored);
        }
    }

    /**
     * Same as download() with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    public final CacheItem getCacheItem(String key) {
        // CacheItem.empty() stands in for every lookup once the map is gone.
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }

    public final void setItemSize(String key, int size) {
        if (currentMap != null) {
            currentMap.setSize(key, size);
        }
    }

    /**
     * Uses the map's combined setter, so size and status change in one call.
     */
    public final void setItemSizeStatus(String key, int size, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setSizeAndStatus(key, size, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    /**
     * The request only reaches FileDownloader; the item's status changes later, when the CANCELLED
     * broadcast comes back.
     */
    public final void cancelDownload(String key) {
        // cancel only if queued or downloading
        if (currentMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = currentMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.MiraLor.JustinBieber.OfflineSongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FROM_URI", key);
                intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the item is stored, even if its path is empty or the background delete
     * later fails. Nothing happens without a network or for an item that is not stored.
     */
    public final boolean deleteCached(String key) {
        // delete only if stored
        if (currentMap != null && key != null && key.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (currentMap.isStored(key)) {
                    String path = currentMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The result arrives later; success clears the stored flag, sets READY
                            // and sends DELETED, and failure sends an ERROR with a message.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        currentMap.setStored(key, false);
                                        currentMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // A stored item whose file is already gone is reset at once, without
                            // any broadcast.
                            currentMap.setStored(key, false);
                            currentMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false once the map is gone.
     */
    public final boolean hasItem(String key) {
        return currentMap != null ? currentMap.hasItem(key) : false;
    }

    public final boolean isStored(String key) {
        return currentMap != null ? currentMap.isStored(key) : false;
    }

    public final String getItemPath(String key) {
        return currentMap != null ? currentMap.getPath(key) : "";
    }

    /**
     * Returns "" once the map is gone.
     */
    public final String getItemFile(String key) {
        return currentMap != null ? currentMap.getFile(key) : "";
    }

    /***************
     * Internals:
     ***************/

    @Override
    public void onDestroy() {
        // Each receiver is unregistered only if it was registered, and the saving and loading
        // names are reset so the final save below is not blocked by an unfinished one.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        /* Detect changes and save */
        saveCurrentIfChanged();
        // Listeners are detached because the map can stay reachable through the static cacheMaps
        // after the service ends.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.removalListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * The <code>onStartCommand</code> handles commands from intents sent to
     * the service.
     * @param intent the <code>Intent</code> with command
     * @param flags the flags
     * @param startId the start ID
     * @return the return code
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the service is not restarted for this
        // command.
        int ret_code = START_NOT_STICKY;
        String action = intent.getAction();
        // START only brings the service up so its receivers are registered.
        if (action.equals("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.action.START")) {
            // do nothing
        }
        else if (action.equals("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.action.SAVE_CACHE")) {
            // save cache
            String filename = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; when both are empty
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last save.
            // Whatever the filename, the map saved is currentMap.
            boolean checkChanges = intent.getBooleanExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.ONLY_IF_CHANGED", false);
            if (checkChanges) {
                // only if changed
                if (hasPendingChanges()) {
                    saveCache(filename);
                }
            }
            else {
                saveCache(filename);
            }
        }
        else
            if (action.equals("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.action.LOAD_CACHE")) {
            // load cache
            String filename = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // A load asked for while a save runs waits for the save to end.
            if (savingFilename != null && savingFilename.length() > 0)
                pendingFilename = filename;
            else
                startLoader(filename);
        }
        else
            if (action.equals("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.action.SET_ITEM")) {
            // set item
            String fromUri = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FROM_URI");
            // The STATUS extra must hold an exact enum name; an unknown name makes valueOf throw
            // IllegalArgumentException and a missing one throws NullPointerException.
            CacheItem.Status status = CacheItem.Status.valueOf(intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.STATUS"));
            // The presence of SIZE, not its value, chooses the combined setter, so a SIZE of 0
            // still sets the size.
            if (intent.hasExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.SIZE"))
                setItemSizeStatus(fromUri, intent.getIntExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.SIZE", 0), status);
            else
                setItemStatus(fromUri, status);
        }
        else
            if (action.equals("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.action.DOWNLOAD")) {
            // download from uri
            String fromUri = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.AUTOPLAY_INTENT");
            // OVERWRITE true forces a new download even when the file is cached.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else
            if (action.equals("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.action.DELETE")) {
            // The result of deleteCached is not reported back to the sender.
            String fromUri = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return ret_code;
    }

    // Get audio cache map
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before the first put, or when nothing is
        // registered under the name.
        AudioCacheMap res = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            res = cacheMaps.get(filename);
        }
        return res;
    }

    // Set audio cache map
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // Empty names are ignored and a null map removes the entry; the ConcurrentHashMap allows
        // access from the worker services.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    // Convenience broadcast methods

    private void broadcastAlreadyInCache(String from, String to) {
        // Each helper sends a local broadcast with CATEGORY_DEFAULT, which the filters registered
        // in onCreate also require.
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FROM_URI", from);
        intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FROM_URI", from);
        intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FROM_URI", from);
        intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE, unlike broadcastErrorMessage, which names the
        // key.
        intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void startLoader(String filename) {
        // A request for the name already loading is dropped, so repeated LOAD_CACHE or
        // switchCurrent calls start only one loader.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // start loader
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME", filename);
            // Set before startService so the loader receiver can match the result to this load.
            loadingFilename = filename;
            startService(intent);
            // A started load also satisfies a deferred request for the same name.
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    private void startSaver(String currentFilename, AudioCacheMap currentMap) {
        // Ignored for an empty name, a null map, or a save of the same name already running.
        if (currentFilename != null && currentFilename.length() > 0 && currentMap != null && !currentFilename.equals(savingFilename)) {
            boolean sameFile = currentFilename.equals(savingFilename);
            if (!sameFile) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // store current map to current key
                putCacheMap(currentFilename, currentMap);
                intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME", currentFilename);
                savingFilename = currentFilename;
                // ContextCompat uses startForegroundService on Android O and later, and
                // startService below it.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private void saveCache(String filename) {
        // Saves currentMap even when the given name is not the current filename.
        startSaver(filename, currentMap);
    }

    private void startUpdaterSave(String audioFileName, String mediaKey, String path, Intent downloaderIntent) {
        // Every part is required; an empty filename, key or path means nothing is recorded.
        if (audioFileName != null && !audioFileName.isEmpty() && mediaKey != null && !mediaKey.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
            if (downloaderIntent != null) {
                // The downloader's extras come first so that KEY, PATH and the filename written
                // after them take precedence.
                intent.putExtras(downloaderIntent.getExtras());
            }
            intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.AUDIO_CACHE_FILENAME", audioFileName);
            intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.KEY", mediaKey);
            intent.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * reset true merges the outgoing map into the file's map: into an already-loaded map, or into
     * the new map that a file with no loaded map gets (registered in cacheMaps before its loader
     * starts), whose items the loader's LOADED then merges into the loaded map.
     */
    private void switchCurrent(String filename, boolean reset) {
        AudioCacheMap otherMap = getCacheMap(filename);

        // No registered map: a fresh map is registered before the loader starts, so the loader's
        // result can be matched to it.
        if (otherMap == null) {
            // create new map, holding the outgoing items when reset
            AudioCacheMap outgoingMap = currentMap;
            currentMap = new AudioCacheMap(defaultCacheSize(), removalListener);
            currentMap.statusListener = serviceListener;
            if (reset && outgoingMap != null) currentMap.merge(outgoingMap);
            // store new map
            putCacheMap(filename, currentMap);
            // load from file
            startLoader(filename);
        }
        else {
            // use loaded
            otherMap.removalListener = removalListener;
            otherMap.statusListener = serviceListener;

            if (reset) {
                //  merge with the loaded map if the loaded cache is different than the current
                if (otherMap != currentMap && currentMap != null) {
                    // Without reset the registered map is adopted as is and the outgoing items
                    // stay only in the map they came from.
                    otherMap.merge(currentMap);
                }
            }

            currentMap = otherMap;
        }

        // Set last, after any loader start, so the loader receiver's test against currentFilename
        // sees the new name.
        currentFilename = filename;
    }

    /**
     * Static so the loader receiver can call it with the service as context; apply writes the
     * preference in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // mark in SharedPreferences that filename does not exist
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel is low importance, hidden
        // on the lock screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // setup defaults
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(defaultCacheSize(), removalListener);
        currentMap.statusListener = serviceListener;
        // setup FileDownloader receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.JustinBieber.OfflineSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.MiraLor.JustinBieber.OfflineSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.MiraLor.JustinBieber.OfflineSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.MiraLor.JustinBieber.OfflineSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.JustinBieber.OfflineSongs.FileDownloader.broadcast.ERROR");
            // Each filter requires CATEGORY_DEFAULT, which every worker broadcast must carry to be
            // received.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // setup AudioCacheSaver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The saving and loading names start as "" only here, once their receivers are
                // registered.
                savingFilename = "";
            }
        }
        // setup AudioCacheLoader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // setup AudioCacheUpdater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, instead of onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Nothing is saved or stopped when the task is removed; state is saved only when downloads
        // end, on SAVE_CACHE and in onDestroy.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        // No cached maps are released on low memory.
        super.onLowMemory();
    }

}
