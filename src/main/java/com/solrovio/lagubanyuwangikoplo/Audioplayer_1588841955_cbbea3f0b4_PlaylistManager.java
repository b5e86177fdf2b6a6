/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: loading goes through loadPlaylist, expanding builds a new playlist from four resource
 * string arrays, and saving goes through savePlaylist. A loaded or expanded playlist is kept in a
 * static field shared across the process. Every status change is also written to shared
 * preferences, so readStatus and its helpers can report progress without touching the service.
 * ACTION_CANCEL is acted on in onStartCommand on the main thread, because a queued intent would
 * only run after the current work ends.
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
import java.util.concurrent.TimeUnit;

public class Audioplayer_1588841955_cbbea3f0b4_PlaylistManager extends IntentService
{

	private static final String ACTION_PREFIX = "com.solrovio.lagubanyuwangikoplo.Audioplayer_1588841955_cbbea3f0b4.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX +	"broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX =
			"com.solrovio.lagubanyuwangikoplo.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREFS_FILENAME = "com.solrovio.lagubanyuwangikoplo.Audioplayer_1588841955_cbbea3f0b4.PlaylistManager";
	private static final String STATUS_SETTING = "STATUS";

	/**
	 * Written only after a successful load or expand, and read by ACTION_EXPAND and ACTION_SAVE,
	 * so an expand or save needs a playlist set first by a load or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * The current load or save helper and the current expander; volatile because onStartCommand
	 * and onDestroy reach them from the main thread while the worker uses them.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast
	 * report its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	public Audioplayer_1588841955_cbbea3f0b4_PlaylistManager()
	{
		super("Audioplayer_1588841955_cbbea3f0b4_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone; only a running or pending load is
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || (loader.isPending())))
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			// The worker may still be busy with an earlier intent, so cancellation is flagged here
			// for the running load or expansion to notice; the intent still goes to super and is
			// queued, where onHandleIntent ignores it.
			if (Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check in loadPlaylist off.
				final long maxAge =
						intent.getLongExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						TimeUnit.DAYS.toMillis(1));
				Playlist playlist = null;
				// A null or empty filename ends the request at once with ERROR_LOADING and
				// ACTION_ERROR.
				if ((filename != null) && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAge);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a cancelled request reports CANCELLED_LOADING even
				// when loadPlaylist returned a playlist; an expander left from an earlier expand
				// on this instance also counts.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Broadcast completion or error in loading
				if (playlist != null) {
					// Broadcast playlist loaded
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success, so a receiver can fetch
						// it with getCurrentPlaylist and match it against EXTRA_PLAYLIST_ID.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcast not loaded
					final Intent broadcastIntent = new Intent();
					// STALE, NOT_FOUND and ERROR_LOADING all end here; EXTRA_STATUS tells a
					// receiver which one.
					broadcastIntent.setAction(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}

			if (Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String currentPlaylistId = playlist.id;

				// All four ids are needed: each is passed straight to getStringArray, and a
				// missing extra becomes 0.
				final int filesResId = intent.getIntExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename =
						intent.getStringExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_FILENAME);
				// Saving needs a non-empty filename and an explicit true extra; a null filename
				// passes this test, and savePlaylist then rejects it with ERROR_SAVING and
				// ACTION_ERROR.
				final boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander takes the current playlist's id, title, image, url,
						// thumbnail and author; expand gets the four arrays and build produces the
						// new playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descs = resources.getStringArray(descsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.imageUrl = playlist.imageUrl;
							expander.url = playlist.url;
							expander.thumbnailUrl = playlist.thumbnailUrl;
							expander.author = playlist.author;
							newPlaylist = expander.expand(files, titles, descs, trackTypes).
									build();
						}
					}
				}
				// Cancellation wins over a successfully built playlist, and the error carries the
				// id of the playlist that was being expanded.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService learns of the new playlist before the broadcast goes out and
					// before the shared playlist is replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					// Broadcast expanded
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						broadcastIntent.putExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Save playlist if requested
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				return;
			}
			if (Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename =
						intent.getStringExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_FILENAME);
				// The shared playlist may be null here, in which case savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
				return;
			}
			if (Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Do nothing.  Used in onStartCommand() above
				return;
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough; otherwise returns null
	 * with the reason in status. Example: maxAge is one day (86,400,000 ms) and the file was
	 * modified 30 hours ago, so its age is 108,000,000 ms, the status becomes STALE and null is
	 * returned. A negative age, a modification time later than now, is stale too; a maxAge of 0 or
	 * less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The current time is taken before the load, and the file's age is measured from
				// it.
				final long localFileDate = System.currentTimeMillis();
				loader.load(this, filename);
				// A load that was cancelled without failing leaves the status at LOADING;
				// onHandleIntent then reports it as CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long localFileAge = localFileDate - loader.lastModified;
					if ((maxAgeMillis > 0) && ((localFileAge < 0) || (localFileAge > maxAgeMillis)))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file is told
				// apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}
		return playlist;
	}

	/**
	 * Reuses the loader field, and onDestroy skips it while the status is SAVING. Any path other
	 * than a successful save ends in ERROR_SAVING and an ACTION_ERROR broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && ((filename != null) && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change also goes to shared preferences, so readStatus in other components sees
	 * it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_SETTING, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus made after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_SETTING))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_SETTING, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * The max age of 0 means a file loaded through this intent is never treated as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.class);
		loadIntent.putExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXTRA_STATUS is read from the status field, so setStatus has to run before this call for the
	 * broadcast to give the right reason; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {return ACTION_PREFIX; }
}
