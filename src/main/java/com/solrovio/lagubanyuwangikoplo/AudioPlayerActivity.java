/*
 * onCreate registers one local receiver for the manager's playlist broadcasts and the cache
 * broadcasts, starts and binds AudioCacheService, shows the busy indicator and asks the subclass's
 * manager to load the playlist file named after the screen class. If no saved playlist exists, the
 * receiver hands over the base playlist and asks for an EXPAND. Any other manager broadcast copies
 * the current playlist into the list the adapter shows. Row state, the long-press dialog and the
 * details lookup all read the bound cacheService, which stays null until the connection arrives.
 * The subclass's factories supply the callbacks that finish playback and the details dialogs.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovio.lagubanyuwangikoplo.CacheItem.CacheStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * What the two player screens share: the song list of the screen's playlist, which its own
 * playlist manager loads or, on the first run, expands from the screen's string arrays; playing a
 * song through AudioService; and, on a long press, the song's details and its download, cancel
 * or delete through the bound AudioCacheService. Each screen keeps its own fields, manager,
 * resources and dialog callbacks.
 */
abstract class AudioPlayerActivity extends Activity {
    /**
     * Prefix of the four resource-ID extras and the save flag sent with the EXPAND request.
     */
    private static final String EXTRA_PREFIX = "com.solrovio.lagubanyuwangikoplo.PlaylistManager.extra.";
    /**
     * Prefix of the START action sent to the cache service and of the four cache broadcasts the
     * receiver listens for.
     */
    private static final String AUDIO_CACHE_PREFIX = "com.solrovio.lagubanyuwangikoplo.AudioCache.";

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Each use in this class
     * checks for null, except playItem, which passes it to StreamResolver as it is.
     */
    AudioCacheService cacheService;
    /**
     * A copy of the manager's playlist items, replaced as a whole whenever a manager broadcast
     * arrives with a playlist.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private final SongAdapter adapter = new SongAdapter();
    /**
     * Set in onCreate, so setBusy only works from then on.
     */
    private View progress;
    /**
     * Set by a long press just before showDialog(1). onCreateDialog reads it to build the menu for
     * that song.
     */
    private AudioItem selectedItem;
    /** What dialog 2 shows, as updateDetailsText last composed it. */
    private String detailsText = "";
    /**
     * Null until dialog 2 is first created. It is kept so that setDetailsText can change the
     * message of a dialog that already exists.
     */
    private AlertDialog detailsDialog;
    /** The running details lookup, if any. */
    private AsyncTask<Void, Void, TrackInfo> detailsLookup;

    /** The manager's load intent for the given file. */
    abstract Intent createLoadIntent(String filename);

    /** The prefix of the manager's actions and broadcasts. */
    abstract String getManagerPrefix();

    /** The manager's current playlist. */
    abstract Playlist getPlaylist();

    /** Hands the manager the screen's base playlist, from its string resources. */
    abstract void setBasePlaylist();

    /** The screen's files, titles, descriptions and track types arrays. */
    abstract int[] getPlaylistArrays();

    /**
     * playItem calls takeStreamError right after resolve returns, so an error this listener
     * records before then is shown at once as a toast.
     */
    abstract StreamResolver.ResultListener newStreamListener(AudioItem item);

    /** The message that the stream listener kept, which is then cleared. */
    abstract String takeStreamError();

    /**
     * Receives the tags on the main thread, from onPostExecute, once the lookup succeeds. The busy
     * indicator is left on for it to handle.
     */
    abstract InfoCallback newInfoCallback(AudioItem item);

    /**
     * Run at once by showDetails, with dialog 3 and the busy indicator already showing, when the
     * service is unbound or the song is not downloaded.
     */
    abstract Runnable newNotDownloadedCallback(AudioItem item);

    /**
     * Run on the main thread after setBusy(false) when the tags could not be read.
     */
    abstract Runnable newInfoFailureCallback();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unchecked cast; it relies on AudioCacheService returning a ServiceBinder from
            // onBind.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Each screen class gets its own cache file: a screen class named SongsActivity would
            // use SongsActivity_cache.json.
            cacheService.setCurrentFile(AudioPlayerActivity.this.getClass().getSimpleName() + "_cache.json");
            // Rows bound before the connection showed READY, because cacheService was null;
            // rebinding them now shows their real cache state.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Rows keep their last text until the next rebind, which then shows READY.
            cacheService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // No saved playlist exists yet. The base playlist goes to the manager first, then the
            // manager is asked to expand it from the string arrays and save the result.
            if (action.equals(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED")) {
                setBasePlaylist();
                // Indexes 0 to 3 are the files, titles, descriptions and track types arrays, in
                // the order getPlaylistArrays returns them.
                final int[] arrays = getPlaylistArrays();
                // The load intent names the manager and the file; it is sent on as an EXPAND.
                startService(createLoadIntent(getPlaylistFilename())
                        .setAction(getManagerPrefix() + "action.EXPAND")
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0])
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1])
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2])
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3])
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
            } else if (action.startsWith(getManagerPrefix())) {
                // A manager broadcast with no playlist leaves the list and the busy indicator as
                // they are.
                if (getPlaylist() != null) {
                    // Clearing first makes the list mirror the playlist's order and length, not
                    // add to it.
                    items.clear();
                    items.addAll(getPlaylist().items);
                    setBusy(false);
                }
            }
            // Every broadcast ends in a full refresh, the cache ones included, so row states
            // follow status changes, downloads and deletions.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * The same name is used for the first load and for the EXPAND, so the expanded playlist is
     * saved where the next load looks for it.
     */
    private String getPlaylistFilename() {
        return getClass().getSimpleName() + "_playlist.json";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        // Cached songs are written under the shared Music directory, which needs the storage
        // permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        progress = findViewById(R.id.progress);
        final RecyclerView songs = findViewById(R.id.songs);
        songs.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        songs.setAdapter(adapter);

        // The receiver is registered before the services are started and the load is requested, so
        // none of their replies can arrive unheard.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        for (String broadcast : new String[] {"LOADED", "STATUS_CHANGE", "DOWNLOADED", "DELETED"})
            filter.addAction(AUDIO_CACHE_PREFIX + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Started as well as bound, so the service keeps running after this screen unbinds;
        // binding is what fills cacheService.
        final Intent cacheIntent = new Intent(AUDIO_CACHE_PREFIX + "action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, connection, Context.BIND_AUTO_CREATE);
        // The indicator stays on until a manager broadcast delivers a playlist.
        setBusy(true);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops broadcasts from reaching a screen that is going away. Ending
        // the lookup means its onPostExecute will not touch this screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        endDetailsLookup();
        super.onDestroy();
    }

    final void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /** Sets what dialog 2 shows, there already if it was shown before. */
    final void setDetailsText(String text) {
        // Kept so that a dialog 2 created later starts with this text.
        detailsText = text;
        if (detailsDialog != null)
            detailsDialog.setMessage(text);
    }

    final void endDetailsLookup() {
        // cancel(true) interrupts the background read and keeps onPostExecute from running.
        // Nulling the field makes a second call do nothing.
        if (detailsLookup != null)
            detailsLookup.cancel(true);
        detailsLookup = null;
    }

    /**
     * A tap plays the song from its resolved stream, or shows why it can't.
     */
    final void playItem(AudioItem item) {
        StreamResolver.resolve(this, cacheService, item, newStreamListener(item));
        // The error is cleared as it is taken, so a stale message cannot show on the next tap.
        final String error = takeStreamError();
        if (error != null)
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * AudioService plays the resolved stream address, which can differ from the item's own
     * address, with the song title for its notification.
     */
    final void startPlaying(AudioItem item, StreamResult streamResult) {
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_ADDRESS, streamResult.address)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    /**
     * Dialog 3 shows while the tags of the song's cached file are read off the main thread; a
     * song that is not downloaded shows its own title and description.
     */
    final void showDetails(AudioItem item) {
        // Dialog 3 and the busy indicator go up before the check, so both are showing on either
        // path.
        showDialog(3);
        setBusy(true);
        // An unbound service counts as not downloaded.
        if (cacheService == null || !cacheService.isDownloaded(item.address)) {
            newNotDownloadedCallback(item).run();
            return;
        }
        // The path and both callbacks are fixed on the main thread; the background work uses only
        // the captured path.
        final String path = cacheService.getCachePath(item.address);
        final InfoCallback callback = newInfoCallback(item);
        final Runnable failure = newInfoFailureCallback();
        // Stored so that endDetailsLookup can cancel it.
        detailsLookup = new AsyncTask<Void, Void, TrackInfo>() {
            @Override
            protected TrackInfo doInBackground(Void... voids) {
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // A path the retriever cannot open throws a RuntimeException, which the catch
                    // turns into a null result.
                    retriever.setDataSource(path);
                    final TrackInfo trackInfo = new TrackInfo();
                    trackInfo.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
                    trackInfo.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    trackInfo.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    trackInfo.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                    return trackInfo;
                } catch (RuntimeException e) {
                    return null;
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackInfo trackInfo) {
                // A null result means failure. Only the failure path clears the busy indicator
                // here.
                if (trackInfo != null) {
                    callback.onTrackInfo(trackInfo);
                } else {
                    setBusy(false);
                    failure.run();
                }
            }
        }.execute();
    }

    /**
     * A missing tag becomes "", so the TrackInfo fields are never null.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The choices and the downloaded and downloading flags are captured when the dialog is
        // built, and onLongClick removes the dialog first, so each long press gets a fresh build
        // for the selected song.
        if (id == 1) {
            final AudioItem item = selectedItem;
            final boolean downloaded = cacheService != null && cacheService.isDownloaded(item.address);
            final CacheStatus status = cacheService != null ? cacheService.getCacheItem(item.address).status : CacheStatus.READY;
            // With downloaded checked first, a song that is downloaded offers Delete even if its
            // status is also QUEUED or DOWNLOADING.
            final boolean downloading = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
            final String[] choices = {getString(R.string.action_details), getString(downloaded
                    ? R.string.action_delete : downloading ? R.string.action_cancel : R.string.action_download)};
            return new AlertDialog.Builder(this)
                    .setTitle(item.title)
                    .setItems(choices, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choice 0 is always Details. Choice 1 acts on the flags captured at
                            // build time, not on the song's current state.
                            if (which == 0)
                                showDetails(item);
                            else if (cacheService == null)
                                return;
                            else if (downloaded)
                                cacheService.deleteCachedFile(item.address);
                            else if (downloading)
                                cacheService.cancelDownload(item.address);
                            else
                                cacheService.download(item.address);
                        }
                    })
                    .create();
        } else if (id == 2) {
            // Kept for setDetailsText; its message starts as the last composed detailsText.
            detailsDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.action_details)
                    .setMessage(detailsText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return detailsDialog;
        } else if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        // Ids other than 1 to 3 go to the platform.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu has only one entry, so onOptionsItemSelected does not check which item was
        // chosen.
        menu.add(R.string.action_stop);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends STOP, which ends AudioService and its playback.
        startService(new Intent(AudioService.ACTION_STOP, null, this, AudioService.class));
        return true;
    }

    private final class SongAdapter extends RecyclerView.Adapter<SongHolder> {
        @Override
        public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.song, parent, false));
        }

        @Override
        public void onBindViewHolder(SongHolder holder, int position) {
            final AudioItem item = items.get(position);
            holder.item = item;
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // A file that exists wins. Otherwise any status other than DOWNLOADED is shown as it
            // is, and a DOWNLOADED entry whose file fails the check shows READY. For example, a
            // song marked DOWNLOADED whose file was removed shows READY.
            CacheStatus status = CacheStatus.READY;
            if (cacheService != null && cacheService.isDownloaded(item.address))
                status = CacheStatus.DOWNLOADED;
            else if (cacheService != null && cacheService.getCacheItem(item.address).status != CacheStatus.DOWNLOADED)
                status = cacheService.getCacheItem(item.address).status;
            // Indexes by ordinal, so the cache_states array needs one entry for each CacheStatus,
            // in declaration order.
            holder.state.setText(getResources().getStringArray(R.array.cache_states)[status.ordinal()]);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private final class SongHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView description;
        final TextView state;
        /**
         * Reassigned on every bind, so a recycled row acts on the song it currently shows.
         */
        AudioItem item;

        SongHolder(View view) {
            super(view);
            title = view.findViewById(R.id.song_title);
            description = view.findViewById(R.id.song_description);
            state = view.findViewById(R.id.song_state);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            playItem(item);
        }

        @Override
        public boolean onLongClick(View view) {
            selectedItem = item;
            // Without removeDialog, showDialog would reuse the first dialog it built, with that
            // song's title and choices.
            removeDialog(1);
            showDialog(1);
            return true;
        }
    }
}
