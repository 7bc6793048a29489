/*
 * Runs playlist work on one background worker as an IntentService: LOAD reads a playlist file and
 * checks its age, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Queued intents are handled one at a
 * time in onHandleIntent, while a CANCEL intent takes effect at once in onStartCommand by flagging
 * the running loader or expander. Results go out as local broadcasts, and every status change is
 * also written to shared preferences so other components can query it through the static
 * isLoading, isExpanding and isSaving helpers. The loaded or expanded playlist lives in a static
 * field, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist.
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

public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Intent actions that onHandleIntent dispatches on; ACTION_CANCEL is package-visible so other
     * classes in the package can build a cancel request.
     */
    private static final String ACTION_LOAD = "com.MiraLor.JustinBieber.OfflineSongs.Audioplayer_1587683950_2f126f931f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.MiraLor.JustinBieber.OfflineSongs.Audioplayer_1587683950_2f126f931f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.MiraLor.JustinBieber.OfflineSongs.Audioplayer_1587683950_2f126f931f.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.MiraLor.JustinBieber.OfflineSongs.Audioplayer_1587683950_2f126f931f.PlaylistManager.action.CANCEL";
    /**
     * Extra keys shared by request and broadcast intents; EXTRA_MAX_AGE is in milliseconds, and a
     * value of 0 or less turns the age check off.
     */
    private static final String EXTRA_FILENAME = "com.MiraLor.JustinBieber.OfflineSongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.MiraLor.JustinBieber.OfflineSongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.MiraLor.JustinBieber.OfflineSongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE = "com.MiraLor.JustinBieber.OfflineSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.MiraLor.JustinBieber.OfflineSongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.MiraLor.JustinBieber.OfflineSongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MiraLor.JustinBieber.OfflineSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RES_ID = "com.MiraLor.JustinBieber.OfflineSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_AUTOSAVE = "com.MiraLor.JustinBieber.OfflineSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions sent through the local broadcast manager, each with CATEGORY_DEFAULT;
     * package-visible so receivers can register for them.
     */
    static final String BROADCAST_PLAYLISTLOADED = "com.MiraLor.JustinBieber.OfflineSongs.Audioplayer_1587683950_2f126f931f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLISTNOTLOADED = "com.MiraLor.JustinBieber.OfflineSongs.Audioplayer_1587683950_2f126f931f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLISTEXPANDED = "com.MiraLor.JustinBieber.OfflineSongs.Audioplayer_1587683950_2f126f931f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLISTSAVED = "com.MiraLor.JustinBieber.OfflineSongs.Audioplayer_1587683950_2f126f931f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.MiraLor.JustinBieber.OfflineSongs.Audioplayer_1587683950_2f126f931f.PlaylistManager.broadcast.ERROR";

    /**
     * Created in onCreate, which runs before any intent is handled, so every send in this class
     * finds it set.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the preferences file; under KEY_PLAYLISTSTATUS it holds the enum constant name of
     * the last status.
     */
    private static final String PREFS_KEY_PLAYLISTMANAGER = "com.MiraLor.JustinBieber.OfflineSongs.Audioplayer_1587683950_2f126f931f.PlaylistManager";
    private static final String KEY_PLAYLISTSTATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader is active, for loading or for saving, so onStartCommand and onDestroy
     * can flag it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; nothing in this class clears it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Creates an intent that asks this service to load the given playlist file,
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent newLoadIntent(Context context, String playlistFilename) {
        // Explicit component intent, so it can only start this service.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);

        // A max age of 0 skips the age check in loadPlaylist, so a file of any age is accepted.
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    public AudioplayerPlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audioplayer_1587683950_2f126f931f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so handling cancel here reaches the job already running instead of waiting behind it in
        // the queue.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Stopping leads to onDestroy, which also cancels a loader or expander that is still
            // running.
            stopSelf();
        }

        // The cancel intent is still queued; onHandleIntent reaches it later and does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING, so a write going through playlistStore is not cut
        // off; the expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && (playlistStore.isStarted() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isStarted() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms;
                // newLoadIntent always passes 0 instead.
                final long maxPlaylistAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000); //24h in milliseconds

                Playlist playlist = null;
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxPlaylistAgeInMillis);

                    // Cancellation wins even when loadPlaylist returned a playlist: it is dropped,
                    // currentPlaylist is left unchanged and an error broadcast carrying
                    // CANCELLED_LOADING is sent.
                    if (cancelled || ((playlistStore != null) && (playlistStore.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist == null) {
                                return;
                            }

                            final Intent playlistBroadcastIntent = new Intent();
                            playlistBroadcastIntent.setAction(BROADCAST_PLAYLISTLOADED);
                            playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast goes out, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;

                            playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistBroadcastIntent);
                        } else {
                            final Intent playlistBroadcastIntent = new Intent();
                            playlistBroadcastIntent.setAction(BROADCAST_PLAYLISTNOTLOADED);
                            playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // This is the status left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            playlistBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistBroadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so later changes to the static field do not affect this expansion.
                final Playlist playlist = currentPlaylist;

                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final Resources res = getResources();
                    // All four IDs must name real string-array resources; a missing extra gives 0,
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int FilesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TitlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DescID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TrackTypesID = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty check, so autosave can be
                    // true and savePlaylist then reports ERROR_SAVING.
                    boolean autosave = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_AUTOSAVE, false)));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(FilesID);
                                String[] titles = res.getStringArray(TitlesID);
                                String[] descriptions = res.getStringArray(DescID);
                                String[] trackTypes = res.getStringArray(TrackTypesID);

                                // Metadata of the source playlist is copied onto the expander
                                // before expand, so the built playlist keeps it.
                                expander.title = playlist.title;
                                expander.creator = playlist.creator;
                                expander.description = playlist.description;
                                expander.category = playlist.category;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a playlist built while a cancel arrived is
                    // discarded and reported as CANCELLED_EXPANDING.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // expanded broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent playlistBroadcastIntent = new Intent();
                            playlistBroadcastIntent.setAction(BROADCAST_PLAYLISTEXPANDED);
                            playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistBroadcastIntent);
                        }

                        // With autosave the status goes on to SAVED or ERROR_SAVING, and a saved
                        // or error broadcast follows the expanded one; without it the status stays
                        // EXPANDED.
                        if (autosave) {
                            savePlaylist(expandedPlaylist, filename);

                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sends an error broadcast when there is no current playlist or no
                // filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from the given file. Returns null if the file is missing,
     * older than maxAge (when maxAge is positive), or could not be read.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        Playlist loadedPlaylist = null;

        // Stored in the field so a cancel request can set its state while load or getPlaylist runs.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        try {
            // Taken before load, so the time spent loading does not count toward the age.
            final long timestamp = System.currentTimeMillis();

            playlistStore.load(this, playlistFileName);
            // A cancelled load leaves the status at LOADING; onHandleIntent then sees isCancelled
            // and sets CANCELLED_LOADING. Only an abandoned load is marked ERROR_LOADING here.
            if ((playlistStore.isCancelled()) || (playlistStore.isAbandoned())) {
                if (playlistStore.isAbandoned()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Example: with maxAge 86,400,000 and a file last modified 30 hours before timestamp,
            // the age is 108,000,000, which exceeds the limit, so the result is STALE.
            long playlistAge = timestamp - playlistStore.lastModified; //in milliseconds

            // A negative age, meaning lastModified is later than timestamp, counts as stale as
            // well; with maxAge 0 neither case is checked.
            if ((maxAge > 0L) && ((playlistAge < 0L) || (playlistAge > maxAge))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The only path that sets FRESH and notifies AudioService; the playlist is built only
            // after the age test passes.
            loadedPlaylist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Writes the playlist to the given file and reports the result by broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ((playlist != null) && (playlistFileName != null) && (!"".equals(playlistFileName))) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader; since the status is already SAVING, onDestroy will not
            // cancel this one.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(playlistFileName);

                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(playlistFileName, null);
    }

    /**
     * Sets the current status and persists it in the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before anything else happens, so sendErrorBroadcast, which reads it,
        // must be called after setStatus to report the new value.
        status = newStatus;

        saveStatus(KEY_PLAYLISTSTATUS, newStatus);
    }

    /**
     * Reads the last persisted status, or UNKNOWN if none was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY_PLAYLISTMANAGER, Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(KEY_PLAYLISTSTATUS))) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name;
            // saveStatus only ever writes such names.
            loadedStatus = PlaylistStatus.valueOf(prefs.getString(KEY_PLAYLISTSTATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return loadedStatus;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_KEY_PLAYLISTMANAGER, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus from another component right after
                // setStatus sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status. File name and playlist id
     * are only added when not null.
     */
    private void sendErrorBroadcast(String playlistFileName, String playlistId) {
        final Intent playlistBroadcastIntent = new Intent();
        playlistBroadcastIntent.setAction(BROADCAST_ERROR);
        playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell the cause apart, for example CANCELLED_LOADING
        // versus ERROR_SAVING.
        playlistBroadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFileName != null) {
            playlistBroadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }

        if (playlistId != null) {
            playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(playlistBroadcastIntent);
    }

    /**
     * Sends BROADCAST_PLAYLISTSAVED.
     */
    private void sendSavedBroadcast(String playlistFileName) {
        final Intent playlistBroadcastIntent = new Intent();
        playlistBroadcastIntent.setAction(BROADCAST_PLAYLISTSAVED);
        playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        playlistBroadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(playlistBroadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Based on the persisted status, so it reflects the last value written even when no service
     * instance is running.
     */
    static boolean isLoading(ContextWrapper anyContext) {
        PlaylistStatus status = readStatus(anyContext);

        // EXPANDING also counts as loading here.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper anyContext) {
        return (readStatus(anyContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper anyContext) {
        PlaylistStatus status = readStatus(anyContext);

        // EXPANDING also counts as saving, matching the autosave that an expand may go on to run.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The same text that begins every action and broadcast name above and the preferences file
     * name, followed by a dot.
     */
    public static String getPrefix() {
        return "com.MiraLor.JustinBieber.OfflineSongs.Audioplayer_1587683950_2f126f931f.PlaylistManager.";
    }
}
