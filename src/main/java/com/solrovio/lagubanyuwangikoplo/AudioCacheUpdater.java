package com.solrovio.lagubanyuwangikoplo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovio.lagubanyuwangikoplo.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) as downloaded in the cache file named
 * AUDIO_CACHE_FILENAME, which is not the current one, in the foreground, and broadcasts SAVED or
 * ERROR with the extras it was given (AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.KEY");
        String result = "ERROR";
        try {
            // The map in memory, if that file is in use, else the saved one, else a new one.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.putPath(key, intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent broadcastIntent = new Intent("com.solrovio.lagubanyuwangikoplo.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
