/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a local broadcast. onHandleIntent dispatches on the intent action.
 * A load fills the static sharedPlaylist, an expansion reads and replaces it, and a save writes it
 * out, so expand and save depend on it having been set earlier by a load or setSharedPlaylist.
 * Each step records a PlaylistStatus both in a volatile field and in shared preferences, which the
 * static isLoading, isSaving and isExpanding queries read. A cancel intent is acted on in
 * onStartCommand, flagging the running loader and expander without waiting in the queue.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link IntentService} subclass for loading, expanding and saving playlists in a background thread
 * and returning the result to the UI thread with a broadcast message.
 */
public class Audioplayer_1587683950_f322c735e9_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names; getActionPrefix returns it to other classes. The
     * extras use a different prefix, EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX =
            "com.MiraLor.JustinBieber.OfflineSongs.Audioplayer_1587683950_f322c735e9.PlaylistManager.";

    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    // Broadcasts sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    // Actions handled by this service.
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // Parameters
    private static final String EXTRA_PREFIX =
            "com.MiraLor.JustinBieber.OfflineSongs.PlaylistManager.extra.";

    // The name of the playlist file.
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    // Sent with BROADCAST_PLAYLIST_LOADED and other broadcast messages
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    // Sent with broadcast messages BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED,
    // the name of the PlaylistStatus as a String.
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    // To ACTION_LOAD, the maximum age of the saved playlist
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // The following extras are for ACTION_EXPAND only
    // The res_id of the string array of files to be loaded.
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    // The res_id of the string array of descriptions of the files to be loaded.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    // The res_id of the string array of titles of the files to be loaded.
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    // The res_id of the string array the track types of the files to be loaded.
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // Optional, boolean indicating whether to save after expanding.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * changes it on the worker thread. setStatus keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Preferences file that holds the last status under PREFS_STATUS, so the static getters can
     * read it from any context, with or without a service instance.
     */
    private static final String PREFS_NAME =
            "com.MiraLor.JustinBieber.OfflineSongs.Audioplayer_1587683950_f322c735e9.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Set only by a cancel intent and never cleared for the life of this instance; both LOAD and
     * EXPAND check it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance. It is written by a successful load or
     * expansion and by setSharedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;

    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy can reach the job in
     * progress. Each load or save replaces the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate; every broadcast helper dereferences it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age check; without
     * that extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1587683950_f322c735e9_PlaylistManager.class);
        intent.putExtra(
                Audioplayer_1587683950_f322c735e9_PlaylistManager.EXTRA_FILENAME,
                filename);
        intent.putExtra(
                Audioplayer_1587683950_f322c735e9_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * Load a playlist. This method is synchronous and sets the status
     * according to the result.
     * @param filename the name of the file to load the playlist from
     * @param maxAgeMillis maximum age of the playlist in milliseconds
     *                     <= 0 if not to check
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        // Stored in the field before loading, so a cancel that arrives meanwhile can mark this
        // loader CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if(loader!=null) {
            Playlist playlist = null;
            try {
                // Taken before the load. Example: lastModified two hours before timeNow gives an
                // age of 7,200,000 ms.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // If the header read was cancelled, no status is set here and null is returned.
                // onHandleIntent then reports the cancel. A failed header read is ERROR_LOADING.
                if(!loader.isCancelled() && !loader.isAbandoned()) {
                    long age = timeNow - loader.lastModified;

                    // A negative age, meaning a modification time later than timeNow, also counts
                    // as stale. Example: maxAge 86,400,000 and age 90,000,000 gives STALE and
                    // null, while maxAge 0 skips the check entirely.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Playlist not loaded because too old.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Only a fresh playlist reaches AudioService; the caller then publishes it as
                    // sharedPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if(loader.isAbandoned())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass; the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e){
                e.printStackTrace();
                // Error loading the playlist
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // Non-null only on the FRESH path; every other path has set a failure status, except a
            // cancel, which sets none.
            return playlist;
        }
        return null;
    }

    /**
     * Reads the persisted value rather than the field, so it works without a running service, and
     * gives UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException if the stored
     * name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sharedPrefs!=null)
            if(sharedPrefs.contains(PREFS_STATUS))
                status = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Supplies the playlist that a later EXPAND or SAVE request works on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it and broadcasts SAVED on success. A null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy leaves the loader alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader==null)
                return;
            try {
                loader.save(this, filename);
                setStatus( PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            }
            catch(IOException e){
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field and commits the same value synchronously, so a getStatus call right
     * afterwards already sees it.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename){
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME,
                filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus value){
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sharedPrefs!=null){
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor!=null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Always sends the current status name, so callers set the status first. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        if(filename!=null)
            i.putExtra(EXTRA_FILENAME, filename);
        if(playlistId!=null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getSharedPlaylist(){
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper c){
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report busy during an
     * expansion.
     */
    static boolean isLoading(ContextWrapper c){
        PlaylistStatus s = getStatus(c);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper c){
        PlaylistStatus s = getStatus(c);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1587683950_f322c735e9_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1587683950_f322c735e9_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the service is destroyed, then cancel the playlist loader (unless saving)
        // and the expander if they are still working.
        if(status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly, whereas the expander below is
            // stopped through its cancel method.
            if (this.loader != null && (this.loader.isStarted() || this.loader.isRunning()))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation, so observers see the service as busy even when
            // the filename check fails at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // A missing or empty filename fails immediately, without creating a loader.
            if(filename == null || "".equals(filename)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // These flags are checked whichever request set them, so an expander left cancelled by
            // an earlier expansion in this instance also ends a load as CANCELLED_LOADING.
            if(cancelled || (loader!=null && loader.isCancelled())
                    || (expander!=null && expander.isCancelled())){
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist!=null){
                if(playlist!=null) {
                    // sharedPlaylist is assigned before sendBroadcast, so a receiver can fetch it
                    // through getSharedPlaylist using the id in the extras.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set the shared playlist
                    sharedPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME,
                            filename);
                    // Notify the caller who's listening for the Broadcast that the
                    // playlist has been loaded.
                    i.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else{
                // The reason is in EXTRA_STATUS, as set by loadPlaylist: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Pass back the error status as a String
                i.putExtra(EXTRA_STATUS, this.status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            // Works on sharedPlaylist; if there is none, it fails with ERROR_EXPANDING before
            // reading any extras.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = getSharedPlaylist();
            if(sourcePlaylist==null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = sourcePlaylist;
            // Kept so that the cancel and error broadcasts can name the source playlist after
            // playlist has been reassigned or set to null.
            String playlistId = playlist.id;
            // All four resource ids are needed: a missing one reads as 0, and getStringArray
            // throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this empty-string test, so with the save flag set,
            // savePlaylist is still called and ends in ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Resources r = null;
            if(cancelled) { // Already cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                playlist = null;
                return;
            }
            else if(playlist!=null &&
                    (r = getResources())!=null) {
                // Built from the source id, name and dates, so the expanded copy keeps the
                // source's identity. sharedPlaylist is not replaced unless expansion succeeds.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if(expander!=null) {
                    String[] files = r.getStringArray(filesResId);
                    String[] titles = r.getStringArray(titlesResId);
                    String[] descriptions = r.getStringArray(descriptionsResId);
                    String[] tracktypes = r.getStringArray(tracktypesResId);
                    // Get an expanded playlist from the given playlist.
                    // The currently loaded playlist is NOT changed.
                    expander.createdDate = playlist.createdDate;
                    expander.modifiedDate = playlist.modifiedDate;
                    expander.publishedDate = playlist.publishedDate;
                    expander.checkedDate = playlist.checkedDate;

                    playlist = expander.expand(files, titles, descriptions, tracktypes)
                            .build();
                }
                else
                    playlist = null;
            }
            else
                playlist = null;
            // A cancel that arrived during expand takes precedence over a built result, which is
            // then dropped.
            if(expander!=null && expander.isCancelled()){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if(playlist!=null) {
                // Order on success: status EXPANDED, AudioService notified, sharedPlaylist
                // replaced and broadcast, then the optional save, which moves the status on to
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                if(playlist!=null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set the shared playlist
                    sharedPlaylist = playlist;
                    i.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(i);
                }

                if(saveAfterExpanding){
                    savePlaylist(playlist, filename);
                }
            }
            else{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again for valid input. A null sharedPlaylist or a missing
            // filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getSharedPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if(ACTION_CANCEL.equals(action)){
            // Nothing to do here, cancelling is handled in onStartCommand.
            ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        if(intent != null){
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)){
                cancelled = true;
                if(loader!=null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander!=null){
                    expander.cancel();
                }
                // stopSelf without a start id ends the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The superclass queues every intent, including a cancel, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
