/*
 * Runs queued download and cancel intents one at a time on the IntentService worker thread.
 * onStartCommand marks a cancelled address in a shared concurrent set before queuing the intent,
 * so the running download sees it between reads. onHandleIntent streams the response to TO_PATH,
 * broadcasts progress at most every PROGRESS_INTERVAL_MILLIS, and deletes the file when it stops
 * on a cancel or an error. Every broadcast goes through result, which copies all extras of the
 * request.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one file at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras it was given. A response
 * whose type is in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops the download of
 * its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.solrovio.lagubanyuwangikoplo.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.solrovio.lagubanyuwangikoplo.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.solrovio.lagubanyuwangikoplo.extra.";
    /**
     * nextProgressTime starts at 0, so the first chunk always sends PROGRESS; after that at most
     * one every 500 ms.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Addresses whose download is to stop. onStartCommand adds them on the main thread, because
     * onHandleIntent takes one intent at a time and would only see the cancel after the download.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * The name is used for the IntentService worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped; the mark is added here, on the main thread, while a download
        // may still be running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        // The cancel intent is still queued, so onHandleIntent later clears any mark it left
        // behind.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // A cancel that is still set when its own intent comes up had nothing left to stop.
        if (cancelled.remove(fromUri) || ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel intent itself broadcasts nothing; only a download whose address was
            // marked before it started reports CANCELLED.
            if (!ACTION_CANCEL.equals(intent.getAction()))
                send(result("CANCELLED", intent));
            return;
        }
        send(result("DOWNLOADING", intent));
        final File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            // Any status outside 200 to 299 fails, e.g. 404 / 100 = 4, and goes to the ERROR
            // broadcast with code and message.
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ";" is compared, trimmed and lower-cased, e.g.
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list entries must be lower case
            // to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException(getString(R.string.unacceptable_mime_type, type));
            // -1 when the server sends no length, so TOTAL_BYTES can be -1.
            final long total = connection.getContentLength();
            long progress = 0;
            long nextProgressTime = 0;
            boolean stopped;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The cancel is checked before each read; remove also clears the mark so a later
                // download of the same address runs normally. Reaching end of stream leaves
                // stopped false.
                while (!(stopped = cancelled.remove(fromUri)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (SystemClock.elapsedRealtime() >= nextProgressTime) {
                        nextProgressTime = SystemClock.elapsedRealtime() + PROGRESS_INTERVAL_MILLIS;
                        send(result("PROGRESS", intent)
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                    }
                }
            }
            // A cancelled download leaves no partial file at TO_PATH.
            if (stopped)
                file.delete();
            send(result(stopped ? "CANCELLED" : "DOWNLOADED", intent));
        } catch (IOException e) {
            e.printStackTrace();
            // The partial file is removed on any I/O failure; a null exception message is sent as
            // the text "null".
            file.delete();
            send(result("ERROR", intent).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            // Runs on success, cancel and error alike.
            if (connection != null)
                connection.disconnect();
        }
    }

    private static Intent result(String broadcast, Intent request) {
        // Receivers get FROM_URI, TO_PATH and the other request extras back, letting them tell
        // which download a broadcast is about.
        return new Intent(BROADCAST_PREFIX + broadcast).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcastIntent) {
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
