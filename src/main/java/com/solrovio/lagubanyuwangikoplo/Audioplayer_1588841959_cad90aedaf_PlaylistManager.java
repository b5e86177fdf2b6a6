package com.solrovio.lagubanyuwangikoplo;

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
 * Runs load, expand and save requests one at a time on the worker thread and reports each outcome
 * through local broadcasts. The last status is also written to shared preferences, so the static
 * getters can read it without a service instance.
 */
public class Audioplayer_1588841959_cad90aedaf_PlaylistManager extends IntentService {
    /** Name of the worker thread. */
    private static final String TAG = "Audioplayer_1588841959_cad90aedaf_PlaylistManager";
    /** Name of the shared preferences that hold the status. */
    private static final String PREFS_NAME = "com.solrovio.lagubanyuwangikoplo.Audioplayer_1588841959_cad90aedaf.PlaylistManager";
    /** Component name prefix for actions and broadcasts. */
    private static final String PREFIX = PREFS_NAME + '.';
    /** Prefix for extras. */
    private static final String EXTRA_PREFIX = "com.solrovio.lagubanyuwangikoplo.PlaylistManager.";

    /** Action to load a file as a playlist. */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /** Action to expand a playlist. */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /** Action to save a playlist to a file. */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /** Action to cancel an ongoing operation. */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /** Extra, the filename for a LOAD, EXPAND, or SAVE action. */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /** Extra, the maximum age in milliseconds for a LOAD action. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /** Extra, the ID of a playlist. */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /** Extra, the status of the PlaylistManager. */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /** Extra, the resource ID of the files to expand. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /** Extra, the resource ID of the titles. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /** Extra, the resource ID of the descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /** Extra, the resource ID of the track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /** Extra, flag to save a playlist to a file after expanding it. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** Broadcast, a playlist was loaded. */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Broadcast, a playlist was not loaded. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast, a playlist was expanded. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast, a playlist was saved. */
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Broadcast, an error occurred during loading, expanding, or saving a playlist. */
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The current playlist. */
    private static Playlist playlist;

    /** The current status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The local broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** The playlist loader. */
    private volatile Playlist.PlaylistFile loader;

    /** The playlist expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** Flag,<code>true</code> if the current operation (load, expand, or save) was cancelled. */
    private volatile boolean cancelled;


    /**
     * The playlist is static, so it outlives any one service instance. Broadcasts of a loaded or
     * expanded playlist replace it.
     */
    static void setPlaylist(Playlist playlist){
        Audioplayer_1588841959_cad90aedaf_PlaylistManager.playlist = playlist;
    }

    static Playlist getPlaylist(){
        return playlist;
    }

    /**
     * Creates the component.
     *
     */
    public Audioplayer_1588841959_cad90aedaf_PlaylistManager() {
        super(TAG);
    }

    /**
     * Called when the service is created.
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this manager. onCreate runs before any intent is handled, so
        // it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed.
     *
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // While saving, the loader field holds the writer, so it is left to finish. In any other
        // status an unfinished load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called when the service is started.
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, unlike onHandleIntent. A cancel therefore takes effect
        // while the worker is still busy, instead of waiting in the queue behind the request it
        // should stop.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                if (loader != null){
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                } //end if
                if (expander != null) {
                    expander.cancel();
                } //end if
                stopSelf();
            } //end if
        } //end if

        // The cancel intent is still queued here. onHandleIntent matches none of its branches for
        // it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called when there is work to do.
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (
                    filename == null ||
                    "".equals(filename)
                ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The default max age of 86400000 ms is 24 hours. loadIntent passes 0, which
                    // accepts a file of any age.
                    Playlist localPlaylist = load(filename, maxAge);

                    // A cancel from the flag, the loader or the expander turns the result into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled &&
                    		(loader == null || !loader.isCancelled()) &&
                    		(expander == null || !expander.isCancelled())
                    ) {
                        if (localPlaylist != null) {
                            broadcastPlaylistLoaded(filename, localPlaylist);
                        } else {
                            // The status set in load (NOT_FOUND, STALE or ERROR_LOADING) travels
                            // with this broadcast.
                            broadcastPlaylistNotLoaded(filename, localPlaylist);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so the later steps all work on the same playlist
                // even if another call replaces it meanwhile.
                Playlist localPlaylist = playlist;

                if (localPlaylist != null) {
                    String playlistId = localPlaylist.id;

                    // Callers must supply all four resource IDs. A missing extra gives 0, which
                    // getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. save() then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.fileBasenamePrefix = localPlaylist.fileBasenamePrefix;
                                expander.fileBasenameSuffix = localPlaylist.fileBasenameSuffix;
                                expander.artistName = localPlaylist.artistName;
                                expander.bitrate = localPlaylist.bitrate;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } //end if
                        } else {
                            expandedPlaylist = null;
                        } //end if
                    } //end if

                    // This is checked after expanding because a cancel from onStartCommand or
                    // onDestroy can arrive while expand() runs.
                    if (
                        expander != null &&
                        expander.isCancelled()
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(filename, expandedPlaylist);
                            // Saving happens only after the expanded broadcast, so receivers get
                            // EXPANDED before any SAVING or SAVED status.
                            if (saveAfterExpanding) {
                                save(expandedPlaylist, filename);
                            } //end if
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } //end if
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever static playlist is current. A null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                save(playlist, filename);
            } //end if
        } //end if
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename the filename
     * @param maxAge the maximum age of a playlist file in milliseconds
     *
     * @return the playlist loaded from a file, or <code>null</code> if a playlist cannot be loaded from a file or if the file is stale
     */
    private Playlist load(String filename, long maxAge) {
        loader = new Playlist.PlaylistFile();
        Playlist localPlaylist = null;

        if (loader != null) {
            long now = 0L;
            long timestamp = 0L;
            long age = 0L;

            try {
                now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancel is reported by the caller; content that is not a playlist is an error
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    localPlaylist = null;
                } else {
                    timestamp = loader.lastModified;
                    // Example: now 10,000 and timestamp 4,000 give an age of 6,000, which is
                    // accepted for a maxAge of 6,000 or more. A timestamp later than now gives a
                    // negative age, which counts as stale unless maxAge is 0 or less.
                    age = now - timestamp;

                    if (
                        maxAge <= 0L ||
                        (
                            age >= 0L &&
                            age <= maxAge
                        )
                    ) {
                        localPlaylist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(localPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        localPlaylist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                localPlaylist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                localPlaylist = null;
            }
        } //end if

        return localPlaylist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param localPlaylist the playlist
     * @param filename the filename
     */
    private void save(Playlist localPlaylist, String filename) {
        if (
            localPlaylist != null &&
            filename != null &&
            !"".equals(filename)
        ) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused as the writer. onDestroy checks for SAVING so that it
            // does not mark this write cancelled.
            loader = new Playlist.PlaylistFile(localPlaylist);

            if (loader == null) {
                return;
            } //end if

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename, localPlaylist);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            } //end try
        } //end if

        // Reached for null or empty input and for a failed write, since the success path returns
        // early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status.
     *
     * @param status the status
     */
    private void setStatus(PlaylistStatus status) {
        // The field must be set before any broadcast, because the broadcasts read it. The
        // preferences copy serves the static getters.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Saves the status.
     *
     * @param name the name
     * @param status the status
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            } //end if
        } //end if
    }

    /**
     * Returns the current status.
     *
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Static callers have no service instance, so they read the status from the shared
        // preferences that setStatus writes.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            } else {
                status = PlaylistStatus.UNKNOWN;
            } //end if
        } //end if

        return status;
    }

    /**
     * Returns <code>true</code> if the manager is expanding a playlist.
     *
     * @return <code>true</code> if the manager is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns <code>true</code> if the manager is loading or expanding a playlist.
     *
     * @return <code>true</code> if the manager is loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // These checks see only the last stored status. After a crash mid-operation, LOADING or
        // EXPANDING can remain stored.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns <code>true</code> if the manager is saving or expanding a playlist.
     *
     * @return <code>true</code> if the manager is saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a new intent with the {@link #ACTION_LOAD} action and the given filename.
     *
     * @param context the context
     * @param filename the filename
     *
     * @return a new intent
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588841959_cad90aedaf_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the freshness check off, so a file of any age is loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Broadcasts an intent to indicate that a playlist was loaded.
     *
     * @param filename the filename
     * @param localPlaylist the playlist
     */
    private void broadcastPlaylistLoaded(String filename, Playlist localPlaylist) {
        if (localPlaylist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes the shared one before receivers are told, so they can
            // read it with getPlaylist.
            playlist = localPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);

            broadcastManager.sendBroadcast(intent);
        } //end if
    }

    /**
     * Broadcasts an intent to indicate that a playlist was not loaded.
     *
     * @param filename the filename
     * @param localPlaylist the playlist
     */
    private void broadcastPlaylistNotLoaded(String filename, Playlist localPlaylist) {
        if (localPlaylist == null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver learns why nothing was loaded from the status set in load.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        } //end if
    }

    /**
     * Broadcasts an intent to indicate that a playlist was expanded.
     *
     * @param filename the filename
     * @param localPlaylist the playlist
     */
    private void broadcastPlaylistExpanded(String filename, Playlist localPlaylist) {
        if (localPlaylist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the shared one before receivers are told.
            playlist = localPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);

            broadcastManager.sendBroadcast(intent);
        } //end if
    }

    /**
     * Broadcasts an intent to indicate that a playlist was saved.
     *
     * @param filename the filename
     * @param localPlaylist the playlist
     */
    private void broadcastPlaylistSaved(String filename, Playlist localPlaylist) {
        if (localPlaylist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        } //end if
    }

    /**
     * Broadcasts an intent with information about an error that occurred during loading, expanding, or saving a playlist.
     *
     * @param filename the filename
     * @param playlistId the playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
    	// This is sent even when both filename and playlistId are null. Those extras are simply
    	// left out, and only the status is certain to be present.
    	Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each caller sets the status first, so this carries the specific failure or cancel
        // status.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        } //end if

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        } //end if

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the package and component name prefix for actions and broadcasts.
     *
     * @return the prefix
     */
    public static String getPrefix() {
        return PREFIX;
    }
}
