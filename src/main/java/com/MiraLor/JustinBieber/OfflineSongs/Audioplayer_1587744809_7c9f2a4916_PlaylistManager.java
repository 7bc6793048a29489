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
 * Intent service that loads, expands and saves playlists and reports the results
 * through local broadcasts.
 */
public class Audioplayer_1587744809_7c9f2a4916_PlaylistManager extends IntentService {
    /**
     * Loads and saves playlist files.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expands a playlist from string array resources.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Intent actions and extras
     */
    private static final String ACTION_PREFIX = "com.MiraLor.JustinBieber.OfflineSongs.Audioplayer_1587744809_7c9f2a4916.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + ".broadcast";

    // Broadcast when a playlist file fails to load.
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
    // Broadcast when a playlist file loads OK
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
    // Broadcast when a playlist is expanded
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
    // Broadcast when a playlist is saved
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";

    // Broadcast when an error is detected
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";

    /**
     * Extras use a prefix of their own, not ACTION_PREFIX. Receivers must read them through these
     * constants.
     */
    public static final String EXTRA_PREFIX = "com.MiraLor.JustinBieber.OfflineSongs.PlaylistManager.extra";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    // Status keys

    /**
     * Playlist Status
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Current playlist for this application's process.
     */
    private static Playlist currentPlaylist;

    /**
     * Current playlist status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Is set to true if current Playlist Manager job has been cancelled
     */
    private volatile boolean cancelled;

    /**
     * Local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor of Playlist Manager.
     */
     public Audioplayer_1587744809_7c9f2a4916_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1587744809_7c9f2a4916_PlaylistManager");
    }

    public static String getPrefix() {
        return ACTION_PREFIX + ".";
    }
    /**
     * Reads the current Playlist Manager status
     * @param contextWrapper context wrapper
     * @return Playlist Manager's status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status is kept in SharedPreferences named ACTION_PREFIX rather than only in the field.
        // That lets the static helpers read it without a service instance.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant; only a missing key falls back to UNKNOWN.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Generates an Intent to start Playlist Manager service and load a playlist from a file
     * @param context context of PlaylistManager service
     * @param filename filename
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1587744809_7c9f2a4916_PlaylistManager.class);

        // Adds location in phone storage to read playlist from
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 disables the age check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns this application's previously loaded or expanded playlist
     * @return this application's previously loaded or expanded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets current this application's playlist
     * @param playlist playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns true if Playlist Manager is currently expanding a playlist
     * @return true if Playlist Manager is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(final String statusKey, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // Write synchronously
                editor.commit();
            }
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is marked cancelled only while status is not SAVING, so a save in progress is not
	 * flagged. The expander is cancelled whenever it is started or running.
	 */
	@Override
	public void onDestroy() {
        // Cancel running jobs
        if (status != PlaylistStatus.SAVING && (loader != null) &&
                (loader.isStarted() || loader.isRunning())) {
            // Cancel only if not saving
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String locationInPhoneStorage = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (locationInPhoneStorage == null || "".equals(locationInPhoneStorage)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(locationInPhoneStorage, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(locationInPhoneStorage, maxAgeMillisecs);
                    // A cancel that arrives during load() is seen here either through the flag or
                    // through the loader's own state. When that happens, any result is dropped,
                    // even a playlist that loaded fine.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // On a null result, status holds whatever loadPlaylist left: NOT_FOUND,
                        // STALE or ERROR_LOADING. broadcastNotLoaded forwards that value.
                        if (loadedPlaylist != null) {
                            // Setting current playlist BEFORE broadcasting avoids synchronization
                            currentPlaylist = loadedPlaylist;
                            // Broadcast success
                            broadcastLoaded(locationInPhoneStorage);
                        } else {
                            // Broadcast error
                            broadcastNotLoaded(locationInPhoneStorage);
                        }
                    } else {
                        // This overwrites any FRESH or STALE status that loadPlaylist set before
                        // the cancel was noticed.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(locationInPhoneStorage, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read into a local once, so the whole job works on one snapshot
                // even if currentPlaylist is replaced meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // All four resource IDs must be supplied. The default 0 is not a valid
                    // resource ID, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String locationInPhoneStorage = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. If saving was requested, savePlaylist
                    // then rejects the null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(locationInPhoneStorage) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Create expander
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (expander != null) {
                                    // Obtain resources from resource IDs
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.creator = playlistToExpand.creator;
                                    expander.title = playlistToExpand.title;
                                    expander.description = playlistToExpand.description;
                                    expander.image = playlistToExpand.image;
                                    // Expand playlist
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast error
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Update status
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Broadcast success
                            broadcastExpanded(expandedPlaylist);
                            // broadcastExpanded has already made expandedPlaylist current, so a
                            // later SAVE request writes the expanded version.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, locationInPhoneStorage);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                final String locationInPhoneStorage = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is current, savePlaylist reports ERROR_SAVING with the filename.
                savePlaylist(playlistToSave, locationInPhoneStorage);
            } else {
                if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand
                }
            }
        }
    }

    /**
     * Loads a playlist from a location in phone storage.
     * @param locationInPhoneStorage location in phone storage
     * @param maxAgeMillisecs maximum age of the playlist file, 0 to disable the check
     * @return the loaded playlist, or null if it was not found, is stale or could not be read
     */
    private Playlist loadPlaylist(final String locationInPhoneStorage, final long maxAgeMillisecs) {
        Playlist playlistToLoad = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                long now = System.currentTimeMillis();
                loader.load(this, locationInPhoneStorage);
                if (!loader.isCancelled() && !loader.isAbandoned()) {
                    long age = now - loader.lastModified;
                    // Ignore playlists older than the expiry time. Max age = 0 means no checking performed
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlistToLoad = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlistToLoad);
                    } else {
                        // Playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isAbandoned()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlistToLoad;
    }

    private void savePlaylist(final Playlist playlistToSave,
                              final String locationInPhoneStorage) {
        if (playlistToSave == null || locationInPhoneStorage == null || "".equals(locationInPhoneStorage)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(locationInPhoneStorage, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel request or onDestroy acts on this save
            // loader rather than an earlier load loader.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, locationInPhoneStorage);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(locationInPhoneStorage);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(locationInPhoneStorage, null);
                }
            }
        }
    }

    private void broadcastError(final String locationInPhoneStorage, final String playlistId) {
        // Broadcast error
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcast actual status
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (locationInPhoneStorage != null) {
            errorIntent.putExtra(EXTRA_FILENAME, locationInPhoneStorage);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // broadcastManager is set in onCreate. Broadcasts are only valid after the service has
        // been created.
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastSaved(final String locationInPhoneStorage) {
        // Broadcast success
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, locationInPhoneStorage);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastNotLoaded(final String locationInPhoneStorage) {
        // Broadcast failure
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcast actual status
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        // Broadcast filename to client
        notLoadedIntent.putExtra(EXTRA_FILENAME, locationInPhoneStorage);
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    private void broadcastExpanded(final Playlist expandedPlaylist) {
        // Broadcast success
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting current playlist BEFORE broadcasting avoids synchronization
        currentPlaylist = expandedPlaylist;
        // Broadcast expanded playlist ID only.
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(expandedIntent);
    }

    private void broadcastLoaded(final String locationInPhoneStorage) {
        // Broadcast success
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcast playlist ID and filename to client
        loadedIntent.putExtra(EXTRA_FILENAME, locationInPhoneStorage);
        // Precondition: currentPlaylist is non-null. The load path assigns it just before calling
        // this method.
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Playlist Manager intent service to receive request to cancel Playlist Manager.
     * @param intent intent
     * @param flags flags
     * @param startId start Id
     * @return the result of the superclass
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as soon as the request arrives, while onHandleIntent works
        // through queued intents one at a time on the worker thread. A cancel therefore has to be
        // handled here to reach a job already in progress. The intent is still passed to super, so
        // it is queued, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Mark the loader as cancelled so no results are delivered.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
