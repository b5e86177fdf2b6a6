/*
 * Runs on the IntentService worker thread, one request at a time: takes FILENAME from the intent,
 * loads that cache file with the service's default size, registers the map under the same name and
 * reports the outcome as a local broadcast whose action ends in the result.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache map, registers it with AudioCacheService under its filename and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME");
        // Stays LOADED unless one of the catches below replaces it.
        String result = "LOADED";
        try {
            // When load throws, putCacheMap is skipped, so nothing is registered for the name. The
            // FileNotFoundException catch has to come before the IOException one because it is a
            // subclass.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize()));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcastIntent = new Intent("com.solrovio.lagubanyuwangikoplo.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME", filename);
        // The receiver decides what to do with the loaded map, so the flag is only passed through;
        // an absent flag is echoed as false.
        broadcastIntent.putExtra("com.solrovio.lagubanyuwangikoplo.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.solrovio.lagubanyuwangikoplo.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
