/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Every step is
 * recorded by setStatus, both in a field and in SharedPreferences, so other components can read it
 * through getStatus without binding to the service. Loaded and expanded playlists are stored in
 * the static sCurrentPlaylist, and expand and save both read from it. A playlist must therefore be
 * loaded or set through setCurrentPlaylist first; otherwise expand ends in ERROR_EXPANDING and
 * save ends in ERROR_SAVING. The loader and expander fields hold the running job, so a cancel
 * request on the main thread can stop it.
 */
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

import static com.solrovio.lagubanyuwangikoplo.PlaylistStatus.*;

/**
 * <p>An {@link IntentService} subclass for loading, expanding and saving the playlist
 * on a separate handler thread.</p>
 */
public class Audioplayer_1588841961_8f752d6c7c_PlaylistManager extends IntentService {
    /**
     * Also the name of the worker thread, passed to the IntentService constructor.
     */
    private static final String TAG = Audioplayer_1588841961_8f752d6c7c_PlaylistManager.class.getSimpleName();

    /**
     * Prefix for the request actions and, through BROADCAST_BASE, for the result broadcasts;
     * getActionPrefix exposes it to receivers.
     */
    private static final String ACTION_BASE = "com.solrovio.lagubanyuwangikoplo.Audioplayer_1588841961_8f752d6c7c.PlaylistManager.";
    private static final String EXTRA_BASE = "com.solrovio.lagubanyuwangikoplo.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE+"action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE+"PLAYLIST_SAVED";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

    private static final String BROADCAST_ERROR = BROADCAST_BASE+"ERROR";

    /**
     * Name of the private SharedPreferences file where the last status is stored under STATUS_KEY.
     */
    private static final String sSettingsName = "com.solrovio.lagubanyuwangikoplo.Audioplayer_1588841961_8f752d6c7c.PlaylistManager";

    /**
     * The current playlist. This may be null if none has been loaded.
     */
    private static Playlist sCurrentPlaylist;
    /**
     * Lets other code supply the playlist that a later expand or save request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) { sCurrentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return sCurrentPlaylist; }

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set again for every load and every save, so it may hold a save job; onDestroy checks the
     * status so it does not cancel a save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1588841961_8f752d6c7c_PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is marked cancelled when the service is destroyed, but a write that
        // is still in progress is left to complete.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the main thread, because onHandleIntent runs queued intents one after
        // another and would only see the cancel once the running job had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day).
                // createLoadIntent always sends 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result, so a playlist loaded just before a cancel
                    // is thrown away and is not broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast loaded playlist if one was loaded
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist already get the new playlist.
                            sCurrentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // didn't find or load a playlist so broadcast not loaded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename skips the load and is reported as ERROR_LOADING.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String expandedPlaylistId = null;
                // Local copy, so this request keeps working on one playlist even if the static
                // field is replaced partway through.
                final Playlist currentPlaylist = sCurrentPlaylist;
                if (currentPlaylist != null) {
                    expandedPlaylistId = currentPlaylist.id;
                    // Each resource id falls back to 0 when its extra is missing, so the caller
                    // has to supply all four arrays.
                    final int filesResourceId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save runs only when the flag is set and the filename is not empty. A null
                    // filename still passes this check, and savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;
                    // A cancel that arrived before expansion started stops the request here, and
                    // the error broadcast is sent with the playlist id.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        expandedPlaylist = (currentPlaylist != null
                                ? expandPlaylist(currentPlaylist, filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId)
                                : null);
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService is notified before sCurrentPlaylist is replaced and before
                        // the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // broadcast expanded playlist if one was expanded
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sCurrentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the broadcast, so the
                        // status moves on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves the playlist that is current when this intent is handled, which is not
                // always the one current when the intent was queued.
                final Playlist saveThisPlaylist = sCurrentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(saveThisPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Load the playlist from {@code filename}.
     * @param filename The file to load the playlist from.
     * @param maxAgeMillis The maximum age of the file, or 0 or less for no limit.
     * @return The playlist loaded from the file, or null if none was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the load, so the file's age is measured from the moment
                // the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When the load was cancelled but did not fail, no status is set here; the caller
                // sees the cancellation and sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a limit of 86,400,000 and a file modified 25 hours ago,
                    // elapsed is 90,000,000, so the status is STALE and null is returned. A
                    // modification time in the future gives a negative elapsed, which is also
                    // STALE unless the limit is 0 or less.
                    final long elapsed = now - loader.lastModified;
                    if (maxAgeMillis <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            }  catch (FileNotFoundException fnf) {
                // Path does not exist
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Expand the current playlist.
     * @param currentPlaylist The current playlist.
     * @return The expanded playlist.
     */
    private Playlist expandPlaylist(Playlist currentPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        final Resources resources = getResources();
        if (resources != null) {
            // expand playlist
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);

                final String[] titles = resources.getStringArray(titlesResId);

                final String[] descriptions = resources.getStringArray(descriptionsResId);

                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                // The expanded playlist takes its metadata from the current one; only the track
                // data comes from the four resource arrays.
                expander.description = currentPlaylist.description;
                expander.category = currentPlaylist.category;
                expander.subtitle = currentPlaylist.subtitle;
                expander.artwork = currentPlaylist.artwork;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * Save the playlist to file.
     * @param saveThisPlaylist The playlist to save to file.
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(Playlist saveThisPlaylist, String filename) {
        // A null playlist, a null filename or an empty filename skips to the ERROR_SAVING path
        // below and sends an error broadcast.
        if (saveThisPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // save playlists to file
            loader = new Playlist.PlaylistFile(saveThisPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
                // Returns so that a successful save does not reach the error handling after the if
                // block.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the status of playlist manager and persist it.
     * @param status The status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field drives error broadcasts and onDestroy, while the stored copy serves getStatus
        // callers in other components.
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private static final String STATUS_KEY = "STATUS";

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(sSettingsName, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // reads the new value; it is called from the worker thread, not the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored value and not the field, so it works while the service is stopped. It
     * returns UNKNOWN only if no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(sSettingsName, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Return true if the playlist is being expanded.
     * @param contextWrapper The context.
     * @return True when expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == EXPANDING;
    }

    /**
     * Return true if the playlist is being loaded or expanded.
     * @param contextWrapper The context.
     * @return True when loading or expanding, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    /**
     * Return true if the playlist is being saved or expanded.
     * @param contextWrapper The context.
     * @return True when saving or expanding, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Creates an intent for loading playlist files.
     * <p>Always uses max age of 0.</p>
     * @param context The context to create the intent for.
     * @param filename The file to load the playlist from.
     * @return The load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588841961_8f752d6c7c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Written as a long because the load handler reads it with getLongExtra; an int extra
        // would not be read, and the one-day default would apply instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast that playlists were saved.
     */
    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that an error occurred with a playlist operation.
     * @param filename The filename in question or null if none.
     * @param playlistId The playlist ID in question or null if none.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at the time of sending tells receivers which step failed, for example
        // CANCELLED_LOADING, ERROR_EXPANDING or ERROR_SAVING.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * Lets receivers build or match the action and broadcast strings, which all begin with this
     * prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

}
