/*
 * Keeps an in-memory AudioCacheMap of audio URIs with their on-device paths, statuses and pins,
 * and coordinates separate loader, saver, updater and downloader services through local
 * broadcasts. Callers bind through ServiceBinder or send start intents to switch the current cache
 * file, load or save it, start or cancel downloads, or delete a cached file. Each request starts
 * another service and records which filename or URI is in flight. Four inner receivers take the
 * results back, update the map and the in-flight fields, and rebroadcast AudioCache events. Status
 * changes stamp lastChangeTime and finished saves stamp lastSaveTime; comparing the two decides
 * whether saveCurrentIfChanged writes, while activeDownloads keeps the foreground notification up
 * until it returns to zero.
 */
package com.solrovio.lagubanyuwangikoplo;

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

import com.solrovio.lagubanyuwangikoplo.AudioCacheMap.DeleteListener;
import com.solrovio.lagubanyuwangikoplo.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every receiver is registered with LocalBroadcastManager, which delivers on the main thread, so
 * the receivers and the service callbacks read and write the same plain fields without locking.
 */
public class AudioCacheService extends Service implements StatusObserver {

    /**
     * Handles the three results of a save started by startSaver. Each outcome for the recorded
     * file clears savingFilename, so a later save of that name can start. It then starts the load
     * named in queuedFilename, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.solrovio.lagubanyuwangikoplo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME");
                // Only the save this service started is acknowledged. Stamping lastSaveTime with
                // the save's start makes hasUnsavedChanges false until a status change after it.
                if(filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;

                    // Listeners of the service's AudioCache actions get the same filename the
                    // saver reported.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.solrovio.lagubanyuwangikoplo.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name before loadFile runs matters only to saving. The load is
                    // gated by loadingFilename, not by this field.
                    savingFilename = "";
                    // If loadFile skips because that name is already loading, the queue is still
                    // emptied here, because the running load reports for that name anyway.
                    if(queuedFilename != null && queuedFilename.length() > 0){
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.solrovio.lagubanyuwangikoplo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0){
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.solrovio.lagubanyuwangikoplo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0){
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Loader results come in two kinds that share the same actions: normal loads started by
     * loadFile, and merge loads started by mergeAndDelete. The MERGE_AND_DELETE extra on the
     * result tells them apart, and only normal loads touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solrovio.lagubanyuwangikoplo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge load folds another file's entries into the current map and then
                    // removes that file.
                    if (intent.getBooleanExtra("com.solrovio.lagubanyuwangikoplo.extra.MERGE_AND_DELETE", false)) {
                        boolean broadcast = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFilename))
                                //merge the newly loaded cache map into the current one, delete its
                                //file since it's no longer needed and mark the name in the
                                //preferences so that later merges of this filename are skipped
                            {
                                // The loaded data is read from the static table. When no map is
                                // stored under that name, nothing is merged, deleted, marked or
                                // broadcast.
                                AudioCacheMap newMap = getCacheMap(filename);
                                if (newMap != null) {
                                    if (newMap != null) {
                                        newMap.deleteListener = deleteCallback;
                                        newMap.statusListener = statusListener;
                                        // The current map's entries go into the loaded map, and
                                        // the loaded map then replaces cache. Registering it under
                                        // currentFilename makes the current file resolve to the
                                        // combined map.
                                        if (newMap != cache && cache != null)
                                            newMap.merge(cache);
                                        cache = newMap;
                                        // With no current file selected, putCacheMap ignores the
                                        // empty name, so the combined map is held only in the
                                        // cache field.
                                        putCacheMap(currentFilename, cache);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, which is where the merged file is looked
                                    // for.
                                    File cacheFile = getFileStreamPath(filename);
                                    String cachePath = cacheFile.getAbsolutePath();
                                    if (cacheFile != null && cacheFile.exists()) {
                                        //the result of the delete is not needed
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onComplete(boolean success) {
                                            }
                                        });
                                        task.execute(cachePath);

                                    }

                                    // After this, mergeAndDelete skips the name through the shared
                                    // preference. Removing it from the static table keeps its
                                    // separate map from being found again.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0 && cacheMaps != null)
                                        cacheMaps.remove(filename);
                                    broadcast = true;
                                }
                            }
                            // Only a merge that actually happened stamps a change and announces
                            // LOADED for the merged name.
                            if (broadcast) {
                                //the merged entries count as a change that still has to be saved
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // Only a load of the current file is accepted. A load that finishes after
                        // the service switched to another file is ignored, and a later load of
                        // that file can start again.
                        if (filename.equals(currentFilename)) {
                            //no need to re-load the cache map manually - switch
                            //caches looks for an existing one and uses that
                            switchCache(filename, true);
                            // With a map already stored under the name, switchCache adopts it and
                            // merges the current entries in when it is a different object. Without
                            // one, it creates a fresh map and calls loadFile.
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";

                            // Marking a change makes the next saveCurrentIfChanged write the
                            // loaded and merged state back.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            // loadingFilename is cleared only after switchCache. While the name is
                            // still recorded as loading, any loadFile call that switchCache makes
                            // for it is skipped rather than starting a second load.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.solrovio.lagubanyuwangikoplo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.solrovio.lagubanyuwangikoplo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME");
                if (intent.getBooleanExtra("com.solrovio.lagubanyuwangikoplo.extra.MERGE_AND_DELETE", false)) {
                    //Suppress recurring errors - so if we've tried to process this already and
                    //it failed, don't try every time afterwards
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // A failed normal load leaves cache and currentFilename as they were. Only
                        // the in-flight marker is cleared, so loadFile can retry the name.
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.solrovio.lagubanyuwangikoplo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME");
                // Errors from merge loads are dropped without marking the name, so a later
                // mergeAndDelete for that name tries again. Only a missing file is remembered.
                if (!intent.getBooleanExtra("com.solrovio.lagubanyuwangikoplo.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which this service starts when a download finishes
     * for a cache file other than the current one. For a key this service still tracks as pending,
     * every outcome removes the key and decrements activeDownloads, and the last one saves and
     * leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solrovio.lagubanyuwangikoplo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.PATH");
                    // A cancelled PendingIntent throws CanceledException, which is swallowed.
                    // Playback is then skipped, but the result is still processed.
                    if (intent.getBooleanExtra("com.solrovio.lagubanyuwangikoplo.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.solrovio.lagubanyuwangikoplo.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }

                        }
                    }


                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped once empty. isPendingDownload and
                            // addPendingDownload both handle a null set.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Each decrement pairs with the increment in startForegroundNotification.
                        // Clamping keeps extra results from going negative: a count of 1 followed
                        // by two finishing results ends at 0, not -1.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The save runs while the service is still in the foreground.
                            // stopForeground(true) also removes the download notification.
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key this service did not start is still announced, but the counter is
                        // not touched because no notification increment was made for it.
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.solrovio.lagubanyuwangikoplo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.solrovio.lagubanyuwangikoplo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Handles progress and results from FileDownloader. downloadFile puts the then-current
     * filename in AUDIO_CACHE_FILENAME, so isCurrent says whether the download still belongs to
     * the file in use. Events for other files are accepted only when the current map reports the
     * key as downloaded, or, for cancel and error, when this service has the key pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.solrovio.lagubanyuwangikoplo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.isDownloaded(key))) {
                    final String path = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.TO_PATH");
                    // setStatus fires statusListener, which stamps lastChangeTime and broadcasts
                    // STATUS_CHANGE before the DOWNLOADING event below. Adding the key again is
                    // harmless because the set ignores duplicates.
                    cache.setStatus(key, CacheStatus.DOWNLOADING);
                    addPendingDownload(key);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.solrovio.lagubanyuwangikoplo.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // The action checks are separate ifs rather than an else chain, but each action string
            // matches only one of them.
            if ("com.solrovio.lagubanyuwangikoplo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // countActivity decides whether this result releases a foreground slot taken
                    // by startForegroundNotification.
                    boolean countActivity = true;
                    if (isCurrent || cache.isDownloaded(key)) {
                        final String path = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.TO_PATH");
                        cache.setPinned(key, true); //by definition, downloaded content is kept on this device
                        // The status change stamps lastChangeTime, so the saveCurrentIfChanged
                        // below finds unsaved changes.
                        cache.setStatus(key, CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.solrovio.lagubanyuwangikoplo.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.solrovio.lagubanyuwangikoplo.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // For another file, only a key still pending here counts. For example,
                        // when isCurrent is false and the key is not pending, activeDownloads
                        // stays unchanged.
                        if (!isCurrent && !isPendingDownload(key))
                            countActivity = false;

                        // The key is removed before the broadcast, so a listener that calls
                        // downloadFile again for it is not answered with the early pending return.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);


                        if (countActivity) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }


                    }


                    // Both blocks can run for one event. A key that the current map reports as
                    // downloaded, arriving for another file, is updated here and is also sent to
                    // the updater.
                    if (!isCurrent) {
                        //downloads for another cache file are recorded in that file by the updater
                        final String path = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()) {
                            if (key != null && !key.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.solrovio.lagubanyuwangikoplo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                                    if (intent != null) {
                                        // All the downloader's extras are copied first, including
                                        // the autoplay ones, so the updater can pass them on. The
                                        // explicit puts that follow add the KEY and PATH names
                                        // that the updater results are read with.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }

                                    updaterIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.KEY", key);
                                    updaterIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.PATH", path);

                                    // ContextCompat.startForegroundService uses
                                    // startForegroundService on Android O and later, and
                                    // startService before that.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.solrovio.lagubanyuwangikoplo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.isDownloaded(key))) {
                    final long current_progress = intent.getLongExtra("com.solrovio.lagubanyuwangikoplo.extra.PROGRESS_BYTES", 0);
                    final long total_bytes = intent.getLongExtra("com.solrovio.lagubanyuwangikoplo.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.TO_PATH");
                    // Keeps only the last path segment for the notification text. For example,
                    // "/files/audio/track.mp3" gives "track.mp3". A backslash is tried only when
                    // there is no slash, and a path with neither separator is shown whole.
                    String filepart = "";
                    if (path != null) {
                        int lastslash = path.lastIndexOf('/');
                        if (lastslash < 0)
                            lastslash = path.lastIndexOf('\\');
                        if (lastslash >= 0)
                            filepart = path.substring(lastslash + 1);
                        else
                            filepart = path;
                    }
                    // The builder is shared, so the text and progress set here stay on it for
                    // later builds. The byte counts are cast to int, which is exact only up to
                    // Integer.MAX_VALUE bytes.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(filepart)
                            .setProgress((int) total_bytes, (int) current_progress, false)
                            .build();
                    // Uses the same id as startForeground, so each update replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.solrovio.lagubanyuwangikoplo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FROM_URI");
                // The status is written to the current map even when the key belongs to another
                // file and is accepted only because it is pending here.
                if (key != null && key.length() > 0 && (isCurrent || cache.isDownloaded(key) || isPendingDownload(key))) {
                    cache.setStatus(key, CacheStatus.CANCELLED);
                    if (isCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.solrovio.lagubanyuwangikoplo.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.isDownloaded(key) || isPendingDownload(key))) {
                    {

                        cache.setStatus(key, CacheStatus.ERROR);
                        // A message from the downloader goes out in the FILE extra with no
                        // ERROR_MESSAGE. Without one, broadcastError sends an empty FILE.
                        final String errorMessage = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.solrovio.lagubanyuwangikoplo.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);

                        } else {
                            broadcastError();

                        }

                        // As with cancel, only downloads tied to the current file or still pending
                        // here release a foreground slot.
                        if (isCurrent || isPendingDownload(key)) {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A non-null receiver means it is registered. onCreate registers each one only when its field
     * is null, and onDestroy unregisters and nulls each one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Kept null rather than empty: every removal clears it once the last key goes, and
     * addPendingDownload creates it again.
     */
    private Set<String> pendingDownloads; //downloads started by this service

    /**
     * When set, it receives each status change after the local broadcast has been sent.
     */
    private StatusListener externalListener;
    /**
     * Attached to every map that becomes cache. Each status change marks the state unsaved and
     * rebroadcasts it with the enum name as the STATUS extra.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.solrovio.lagubanyuwangikoplo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.STATUS", status.name());
            intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            if(externalListener != null)
            {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Static, so maps survive across instances of this service in one process and are reachable
     * from the static accessors. The ConcurrentHashMap is created lazily by putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds. For example, if a save starts at 1200 and a status change arrives
     * at 1300 while it runs, a successful save sets lastSaveTime to 1200, and 1300 > 1200 leaves
     * the state still unsaved.
     */
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * An empty string means no cache file is selected. Saves and loads that fall back to it are
     * then ignored by startSaver and loadFile.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or empty. startSaver refuses to start a second save of this same
     * name.
     */
    private String savingFilename;
    /**
     * Name of the normal load in flight, or empty. loadFile refuses to start a second load of this
     * same name.
     */
    private String loadingFilename;
    private String queuedFilename = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that took a foreground slot and have not yet finished. When it reaches
     * zero, the service saves and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Attached to each map that becomes cache, and reports each per-key delete result as a DELETED
     * broadcast or as an error message.
     */
    private DeleteListener deleteCallback = new DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if(success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created at field initialisation with the default size. onCreate replaces it only when it is
     * null or the shared AudioCacheMap.EMPTY instance.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The "audio_cache" channel must exist on Android O and later before
        // getNotificationBuilder's notifications are posted. It has low importance, is hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence audio_manager_notification_channel_name = getString(R.string.audio_manager_notification_channel);

            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", audio_manager_notification_channel_name,
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);

        }
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        // The listener is attached even to a map created at field initialisation, so its status
        // changes are stamped and broadcast.
        cache.statusListener = statusListener;
        if(downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.solrovio.lagubanyuwangikoplo.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.solrovio.lagubanyuwangikoplo.FileDownloader.broadcast.DOWNLOADING"); //download started
            downloaderFilter.addAction("com.solrovio.lagubanyuwangikoplo.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.solrovio.lagubanyuwangikoplo.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.solrovio.lagubanyuwangikoplo.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.solrovio.lagubanyuwangikoplo.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.solrovio.lagubanyuwangikoplo.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.solrovio.lagubanyuwangikoplo.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The in-flight names start empty only when the receivers are first registered.
                // Fields that stayed null would make the equals checks in startSaver and loadFile
                // compare against null.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.solrovio.lagubanyuwangikoplo.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.solrovio.lagubanyuwangikoplo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.solrovio.lagubanyuwangikoplo.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.solrovio.lagubanyuwangikoplo.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.solrovio.lagubanyuwangikoplo.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.solrovio.lagubanyuwangikoplo.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.solrovio.lagubanyuwangikoplo.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //we can, if we like, return false at this point to indicate that we don't want to
        //get an intent on this service for rebinding later
        return true;
    }

    /**
     * Dispatches on the intent's action and always returns START_NOT_STICKY, so the system does
     * not recreate the service after killing it. For save and load, an empty or missing FILENAME
     * falls back to currentFilename. If both are empty, the request is dropped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if(action.equals("com.solrovio.lagubanyuwangikoplo.AudioCache.action.START"))
            return Service.START_NOT_STICKY;
        else if(action.equals("com.solrovio.lagubanyuwangikoplo.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME");
            if((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED the save depends on the timestamps; without it the save is
            // unconditional. In both cases it is skipped when a save of the same name is already
            // running.
            if(intent.getBooleanExtra("com.solrovio.lagubanyuwangikoplo.extra.ONLY_IF_CHANGED", false)) {
                if(hasUnsavedChanges())
                    saveCache(filename);
            }
            else
                saveCache(filename);

        }else if(action.equals("com.solrovio.lagubanyuwangikoplo.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME");

            if((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            loadFile(filename);
        } else if(action.equals("com.solrovio.lagubanyuwangikoplo.AudioCache.action.SET_ITEM")) {
            //nothing to do for this action
        } else if(action.equals("com.solrovio.lagubanyuwangikoplo.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes overrideExisting in downloadFile, which skips the
            // already-on-disk shortcut.
            final String fromUri = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.solrovio.lagubanyuwangikoplo.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.solrovio.lagubanyuwangikoplo.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.solrovio.lagubanyuwangikoplo.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.solrovio.lagubanyuwangikoplo.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Every call adds one to the count and posts the foreground notification again under the same
     * id. Each receiver path that finishes a download undoes one increment.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFilename only. With no current file, startSaver ignores the call even
     * when changes exist.
     */
    private void saveCurrentIfChanged() {
        if(hasUnsavedChanges()) {
            startSaver(currentFilename, cache);

        }
    }

    /*
     * Save Cache kicks off an async update
     */
    private void saveCache(String filename) {
        // Unlike saveCurrentIfChanged, this does not check the timestamps.
        startSaver(filename, cache);
    }

    private void startSaver(String filename, AudioCacheMap map)
    {
        //Don't save if a save is already in progress
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The map goes into the static table before the saver starts, because the intent
            // carries only the filename.
            putCacheMap(filename, map);
            intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME", filename);

            savingFilename = filename;
            // saveStartTime is taken before the saver starts, so a change made while it runs is
            // newer than the lastSaveTime that a successful save records.
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /*
     * Loading the cache actually kicks off the 'loader', the computation and actual loading
     * of file contents in this case all happens asynchronously.
     */
    final void loadFile(String filename)
    {
        //Don't load if a load is already in progress
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME", filename);

            // Recorded before startService, so a second request for the same name that arrives
            // before the result is skipped.
            loadingFilename = filename;

            startService(intent);

            // The queue entry is cleared only when a load actually starts here.
            if(filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * An empty or null filename is ignored. A null map removes the entry for that name instead of
     * storing null, which ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if(filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if(map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty or null name and before any map has been stored.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename != null && filename.length() > 0 && cacheMaps != null) {

            return cacheMaps.get(filename);
        }
        else
            return null;
    }

    /*
     * Loads the given cache file so that its entries are merged into the current cache
     * and the file is deleted afterwards.
     */
    public final void mergeAndDelete(String filename)
    {
        //Skip files that are already known to be missing
        if(filename.length() > 0) {

            boolean notfound = false;
            int length = filename.length();

            if(length > 0) {
                // Reads the same "AudioCacheService" preference key, "notfound_" plus the
                // filename, that markNotFound writes.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(prefs != null) {
                    String filename_key = "notfound_" + filename;
                    notfound = prefs.getBoolean(filename_key, false);
                }
            }

            // The current file is never merged into itself. The result comes back through
            // AudioCacheLoaderReceiver with the merge flag set.
            if(!notfound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME", filename);
                intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    /**
     * Makes the map for filename the current one, creating and loading it when none is stored. The
     * load flag decides whether entries already known in the current map are carried over into it.
     */
    private void switchCache(String filename, boolean load)
    {
        //1. find the cache with the specified file
        //if there's no CacheMap, create one and load the file
        final AudioCacheMap existing = getCacheMap(filename);
        if(existing == null)
        {
            //we don't have a map for this one yet, create a new one
            final AudioCacheMap previous = cache;
            // The previous map stays where it was stored in the static table; only the cache field
            // moves to the new one.
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            //if the caller asked us to load it, the currently known statuses go into it too
            if(load && previous != null)
                cache.merge(previous);
            cache.statusListener = statusListener;
            // Registering the map before loadFile means the LOADED result for this name finds a
            // stored map in switchCache, rather than creating another one, unless the entry has
            // been replaced in the meantime.
            putCacheMap(filename, cache);

            //and set ourselves off loading the file asynchronously -
            //a standard broadcast of 'Loaded' or 'Error' will be returned
            //from the service when the file has been successfully loaded
            loadFile(filename);

        }
        else
        {
            // A stored map may have had its listeners cleared by onDestroy of an earlier instance,
            // so they are reattached before it becomes current.
            existing.deleteListener = deleteCallback;
            existing.statusListener = statusListener;
            //we already have a map for this - if the caller asked us to load it,
            //we should merge the currently known statuses into it, and then set
            //it as primary
            if(load && cache != null && existing != cache)
                existing.merge(cache);
            cache = existing;
        }
        // currentFilename changes last, after cache already points at the matching map.
        currentFilename = filename;
    }

    /**
     * An empty name is ignored, and the current name is a no-op. With no file selected yet, the
     * current entries move into the new file. Otherwise the old map is stored and saved under its
     * own name, and the switch does not merge, so entries stay with the file they came from.
     */
    public final void setCurrentFile(String filename)
    {
        if(filename.length() > 0)
        {
            if(cache != null)
            {
                if(filename.equals(currentFilename))
                    return;
                if(currentFilename == null || currentFilename.length() <= 0)
                {
                    //there isn't a cache file - we can switch over right now
                    //and merge the current entries into the new one
                    switchCache(filename, true);
                    return;
                }
                putCacheMap(currentFilename, cache); //save the old cache map in case we access it again

                saveCache(currentFilename);
            }
            // When cache is null this still runs. switchCache then either adopts a stored map or
            // builds a new one without merging.
            switchCache(filename, false);
        }
    }
    /**
     * Strictly greater: a change stamped in the same millisecond as the save start does not count
     * as unsaved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    //Download Management

    private void addPendingDownload(String fromUri)
    {
        // ArraySet ignores duplicates, so the receiver's DOWNLOADING event and downloadFile can
        // both add the same URI.
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }
    final boolean isPendingDownload(String fromUri)
    {
        // Null-safe on both the set and the URI, so callers need not check either.
        return ((pendingDownloads != null) && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Returns downloadFile's result: true when the URI is already pending, already on disk, or
     * just started.
     */
    public final boolean download(String fromUri)
    {
        //download without overwriting and without autoplay
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Built once and reused. The "audio_cache" id matches the channel created in onCreate, and
     * later setContentText or setProgress calls change this shared instance.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Returns true in three cases. An already-pending URI returns at once with no new foreground
     * slot. A file already on disk is marked READY and announced as ALREADY_IN_CACHE unless
     * overriding. Otherwise a download starts. It returns false when there is no map, the URI is
     * empty, or NetworkChecker reports no network.
     */
    public final boolean downloadFile(String fromUri, boolean overrideExisting, boolean autoplay, PendingIntent onCompleteIntent)
    {
        if(isPendingDownload(fromUri))
            return true;

        boolean fileinList = false;
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            fileinList = !overrideExisting && cache.isInCache(fromUri);
            if (fileinList) {
                String cachePath = cache.getCachePath(fromUri);
                File cacheFile = new File(cachePath);
                // A map entry whose file is gone is treated as absent and downloaded again.
                if (cacheFile == null || !cacheFile.exists())
                    fileinList = false;
                else {
                    cache.setStatus(fromUri, CacheStatus.READY);

                    broadcastAlreadyInCache(fromUri, cachePath);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                //notification to keep the service running until the downloads have all completed
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setStatus(fromUri, CacheStatus.QUEUED);

                //ensure the directory to be downloaded to exists
                File cacheDir = new File(cache.getCacheDir());
                // The return value of mkdirs is ignored. If the directory cannot be made, the
                // downloader's error result is what reports it.
                cacheDir.mkdirs();

                String cachePath = cache.createCachePath(fromUri);
                // The new path is recorded in the map before the intent reads it back through
                // getCachePath.
                cache.putPath(fromUri, cachePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.TO_PATH", cache.getCachePath(fromUri));
                downloadIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.AUTOPLAY", autoplay);
                // The request is tagged with the file current now. The downloader receiver
                // compares this tag to decide isCurrent when the result arrives.
                downloadIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.TIMESTAMP", System.currentTimeMillis());
                if(onCompleteIntent != null)
                    downloadIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.AUTOPLAY_INTENT", onCompleteIntent);

                // The downloader is always told not to overwrite, whatever overrideExisting was.
                // That flag only bypasses the check against the map above.
                downloadIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();

                // Responses of type text/html are listed as unacceptable for the downloader.
                unacceptableMimeTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.solrovio.lagubanyuwangikoplo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloadIntent);

                // The URI is marked pending after the start request, so a repeated call returns
                // true without taking another foreground slot.
                addPendingDownload(fromUri);

                return true;
            }

        }
        //nothing could be started
        return false;
    }

    /**
     * Sends a cancel only for URIs the current map shows as QUEUED or DOWNLOADING. The status and
     * the foreground count are updated later, when the downloader's CANCELLED result arrives.
     */
    public final void cancelDownload(String fromUri) {
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.solrovio.lagubanyuwangikoplo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FROM_URI", fromUri);
                intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the URI is in the current map and the network check passes, even when
     * nothing needs deleting. It returns false otherwise, without changing anything.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if(cache != null && fromUri != null && fromUri.length() > 0) {

            if(NetworkChecker.isAvailable())
            {
                if (cache.isInCache(fromUri)) {
                    final String path = cache.getCachePath(fromUri);
                    if (path != null && !path.isEmpty()) {
                        File cachedFile = new File(path);
                        if (cachedFile != null && cachedFile.exists()) {
                            // The map is kept, as onDestroy clears the cache field before a late result
                            final AudioCacheMap map = cache;
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        // The entry is unpinned and set back to READY only after
                                        // the file is really gone. On failure the entry keeps its
                                        // pin and status.
                                        map.setPinned(fromUri, false);
                                        map.setStatus(fromUri, CacheStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                            deleteTask.execute(path);
                        } else {
                            //if the file's not there, we're where we want to be
                            cache.setPinned(fromUri, false);
                            cache.setStatus(fromUri, CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    //DELEGATED FUNCTIONS TO ACCESS THE CACHEMAP

    public final String getCacheDirectory()
    {
        // These delegates return neutral values once onDestroy has cleared cache: an empty string,
        // CacheItem.getInstance(), or false.
        if(cache != null)
        {
            return cache.getCacheDir();
        }
        return "";
    }
    public final CacheItem getCacheItem(String fromUri)
    {
        if(cache != null)
        {
            return cache.getCacheItem(fromUri);
        }
        return CacheItem.getInstance();
    }
    public final boolean isDownloaded(String fromUri)
    {
        if(cache != null)
            return cache.isDownloaded(fromUri);
        else
            return false;
    }

    public final boolean isInCache(String fromUri)
    {
        if(cache != null)
            return cache.isInCache(fromUri);
        else
            return false;
    }

    public final void setPinned(String fromUri, boolean pinned)
    {
        if(cache != null)
            cache.setPinned(fromUri, pinned);
    }

    public final void setSize(String fromUri, int size)
    {
        if(cache != null)
            cache.setSize(fromUri, size);
    }

    public final void setStatus(String fromUri, CacheStatus status)
    {
        if(cache != null)
            cache.setStatus(fromUri, status);
    }

    public final void setSizeAndStatus(String fromUri, int size, CacheStatus status)
    {
        if(cache != null)
            cache.setSizeAndStatus(fromUri, size, status);
    }

    public final String getCachePath(String fromUri)
    {
        if(cache != null)
            return cache.getCachePath(fromUri);
        else
            return "";
    }

    public final String getCacheFileName(String fromUri)
    {
        if(cache != null)
            return cache.getCacheFileName(fromUri);
        else
            return "";
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can arrive after the fields below are
        // cleared.
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This may start one last save, but with the saver receiver already gone this instance
        // never sees its result.
        saveCurrentIfChanged();
        if(cache != null) {
            // The map stays in the static table, so its listeners are detached to keep callbacks
            // from reaching this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Every broadcast helper sends through LocalBroadcastManager, so it reaches only receivers
        // in this process. Each one adds CATEGORY_DEFAULT, so filters that require that category
        // match it.
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagubanyuwangikoplo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FROM_URI", fromUri);
        intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagubanyuwangikoplo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FROM_URI", fromUri);
        intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /*
     * AudioCacheLoader broadcasts
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagubanyuwangikoplo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagubanyuwangikoplo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagubanyuwangikoplo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FROM_URI", fromUri);
        intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Carries an empty FILE and no ERROR_MESSAGE, so listeners cannot tell which item failed.
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagubanyuwangikoplo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        // Unlike the downloader error path, this sends both the ERROR_MESSAGE and the FILE extras.
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagubanyuwangikoplo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static and takes a Context, so the inner receivers can call it with the service instance.
     * apply writes the flag asynchronously, and the flag is checked only by mergeAndDelete.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    String filename_key = "notfound_" + filename;
                    editor.putBoolean(filename_key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every map this service creates uses this same size.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }
}
