/*
 * Runs HTTP downloads from service intents on the IntentService worker thread, one request at a
 * time, and reports each stage through local broadcasts. A cancel intent is handled on the main
 * thread in onStartCommand, which records a cancel time for the URI in a concurrent map. The
 * worker reads that map before connecting, after every buffer and after the streams close. Any
 * download whose request timestamp is not later than the cancel time stops there. Bytes go
 * straight into the target path, and that file is deleted when a started write is cancelled or
 * fails.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file over HTTP for each intent, one at a time, and reports each step by local
 * broadcast. Every broadcast echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    /**
     * Intents with this action only mark a URI as cancelled; they never start a download.
     */
    private static final String ACTION_CANCEL = "com.MiraLor.JustinBieber.OfflineSongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.MiraLor.JustinBieber.OfflineSongs.FileDownloader.broadcast.";
    /**
     * Request extras and broadcast extras both use this prefix.
     */
    private static final String EXTRA_PREFIX = "com.MiraLor.JustinBieber.OfflineSongs.extra.";

    // Time of the last cancel of each URI; downloads asked for before it are cancelled
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The name is given to the IntentService worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, so that it reaches the running download and those queued behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without FROM_URI records nothing.
            String from = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (from != null) {
                // Without a TIMESTAMP the cancel takes the current time, so every request for that
                // URI stamped earlier counts as cancelled.
                cancelTimes.put(from, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued like any other intent, and onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when its URI has a cancel time at or after the request's timestamp.
     * For example, with a request at 1000, a cancel at 1000 cancels it and a cancel at 999 does
     * not. A request sent without TIMESTAMP has 0, so any recorded cancel for its URI cancels it.
     */
    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancelTimes.get(from);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents arrive here too, because super.onStartCommand queued them.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String from = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String to = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        if (isCancelled(from, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File file = new File(to);
        // An existing target is kept unless OVERWRITE is set, and no connection is opened in that
        // case.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + to);
            return;
        }
        // DOWNLOADING is sent before connecting, so receivers see it even when the connection then
        // fails.
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        // Becomes true only just before the file is opened, so a failure earlier than that never
        // deletes an existing file.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Codes of 400 and above end the download as an error, and the file is not touched.
            if (code >= 400) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
                return;
            }
            String type = connection.getContentType();
            // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
            // "audio/mpeg". A missing type becomes "" and matches only an "" entry in the list.
            type = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcastError(intent, "Unacceptable content type " + type + ": " + from);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            writing = true;
            // FileOutputStream truncates the target, so an overwritten file starts empty.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // The check comes after each read, so a cancel takes effect within one 64 KiB
                    // buffer, and the bytes just read are not written.
                    if (isCancelled(from, timestamp)) break;
                    out.write(buffer, 0, n);
                    progress += n;
                    // One PROGRESS broadcast goes out per buffer, carrying the running total. For
                    // example, a 200000-byte body takes at least four reads, and the last one
                    // reports 200000.
                    Intent progressIntent = withEcho(intent, "PROGRESS");
                    progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
                    progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                }
            }
            // Checking again after the streams close means a cancel that arrived during the final
            // read still removes the finished file.
            if (isCancelled(from, timestamp)) {
                file.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
        } catch (IOException e) {
            // leaves no partial file
            if (writing) file.delete();
            // e.toString() includes the exception class name, so ERROR_MESSAGE is never empty.
            broadcastError(intent, e.toString());
            return;
        } finally {
            // Runs on every way out of the try, including the early returns.
            if (connection != null) connection.disconnect();
        }
        // Only a complete write that was not cancelled reaches this point.
        Intent downloaded = withEcho(intent, "DOWNLOADED");
        downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        // AUTOPLAY and its PendingIntent are only forwarded here; this service never fires them.
        downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", intent.<PendingIntent>getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
    }

    // A broadcast that echoes the download's URI, path and cache file
    private static Intent withEcho(Intent request, String broadcast) {
        // A receiver's filter must include CATEGORY_DEFAULT to match these broadcasts.
        Intent intent = new Intent(BROADCAST_PREFIX + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An extra missing from the request is copied as null.
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        return intent;
    }

    private void broadcast(Intent request, String broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(withEcho(request, broadcast));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = withEcho(request, "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
