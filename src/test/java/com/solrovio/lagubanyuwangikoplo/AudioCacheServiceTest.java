/*
 * Tests AudioCacheService against a real HTTP server on the loopback address, with Host running
 * the service as Android would. Each test starts and binds the service as a screen does and points
 * it at cache.json. It then watches the local broadcasts the service sends. Downloads run on real
 * threads, so each check waits through Host.until instead of reading state at once. The server
 * sends half of each song; for paths beginning with /slow it holds back the rest until the shared
 * latch is released, so a test can catch a download part way.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovio.lagubanyuwangikoplo.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action the service broadcasts starts with this prefix; setUp also builds the START
     * action from it by replacing its last part.
     */
    private static final String BROADCAST = "com.solrovio.lagubanyuwangikoplo.AudioCache.broadcast.";
    /**
     * Only the length matters: 20000 bytes, sent in two halves of 10000.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast the receiver gets, in arrival order; tests clear it to look only at what
     * comes after a step.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds the second half of each /slow response; a test or tearDown releases it, and once
     * released it stays open for the rest of the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String url;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // A song, a web page, and a song that stops half way until the test releases it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only a path ending in .html is served as a web page; every other path is labelled
            // audio/mpeg, which the refusal test depends on.
            final boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared before any bytes go out, so a held /slow response stays
            // unfinished instead of ending short.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, SONG.length / 2);
                out.flush();
                // Waits at most 10 s before sending the rest anyway.
                if (exchange.getRequestURI().getPath().startsWith("/slow"))
                    release.await(10, TimeUnit.SECONDS);
                out.write(SONG, SONG.length / 2, SONG.length / 2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        // Port 0 in the bind lets the system choose a free port, which is read back here.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        host = new Host();
        final IntentFilter filter = new IntentFilter();
        // The filter must list every category an intent carries for that intent to match, so
        // DEFAULT is added next to the six actions.
        for (String broadcast : new String[] {"DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED", "STATUS_CHANGE"})
            filter.addAction(BROADCAST + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // As a screen starts it: START, then bind.
        final Intent start = new Intent(BROADCAST.replace("broadcast.", "action.START"), null, app, AudioCacheService.class);
        // The start is queued until Host drains it, and the bind callback runs only when Host
        // turns the main looper, so service stays null until the wait below.
        app.startService(start);
        app.bindService(start, new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is the one Host registered from its own instance, so service is the
                // same object that Host sends starts to.
                service = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        assertTrue(host.until(() -> service != null));
        // Every test reads and writes the map for cache.json.
        service.setCurrentFile("cache.json");
        // On the first run there is no saved cache map to load.
        await("ERROR");
        // Cleared so that each test sees only the broadcasts caused by its own steps.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // Frees any server thread still held on a /slow path before the server stops.
        release.countDown();
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** The first broadcast of that name, once it has come. */
    private Intent await(String broadcast) {
        // Fails after Host.until's 10 s, with the broadcast's name as the message.
        assertTrue(broadcast, host.until(() -> find(broadcast) != null));
        // Looked up again instead of being kept from the lambda; the list only grows until
        // cleared, so this finds the same intent.
        return find(broadcast);
    }

    private Intent find(String broadcast) {
        for (Intent intent : new ArrayList<>(broadcasts))
            if (intent.getAction().equals(BROADCAST + broadcast))
                return intent;
        return null;
    }

    /**
     * Checks the STATUS extra on every broadcast caught, whatever its action.
     */
    private boolean hasStatus(CacheStatus status) {
        for (Intent intent : new ArrayList<>(broadcasts))
            if (status.name().equals(intent.getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.STATUS")))
                return true;
        return false;
    }

    @Test
    public void downloadIsKeptSavedFoundAfterARestartAndDeleted() throws Exception {
        final String song = url + "song.mp3";
        // The service is handed this broadcast PendingIntent; it is later found as the first
        // broadcast the application saw.
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // true only means the request was taken; the download itself finishes later, hence the
        // waits that follow.
        assertTrue(service.downloadFile(song, false, true, autoplay));
        assertEquals(song, await("DOWNLOADED").getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FROM_URI"));
        // Waiting for SAVED makes sure the map is on disk before the restart below relies on it.
        await("SAVED");

        final File file = new File(service.getCachePath(song));
        // The cached file lies directly in the cache directory and holds both halves of the song.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(SONG.length, file.length());
        assertTrue(service.isDownloaded(song));
        assertTrue(service.getCacheItem(song).pinned);
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(song).status);
        // After the download the service has left the foreground and its notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A new process: the saved map is all that is left.
        service.onDestroy();
        // Dropping the static map for cache.json, as the end of a process would, leaves the saved
        // file as the only source for the restarted service.
        AudioCacheService.putCacheMap("cache.json", null);
        // Built outside Host, so Host never sends it starts and never destroys it.
        final AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentFile("cache.json");
        // The map is read back some time after setCurrentFile returns, hence the wait.
        assertTrue(host.until(() -> restarted.isDownloaded(song)));

        broadcasts.clear();
        assertTrue(restarted.deleteCachedFile(song));
        // DELETED carries the path of the file that was removed.
        assertEquals(file.getPath(), await("DELETED").getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(restarted.isDownloaded(song));
    }

    @Test
    public void webPageIsRefusedAndNothingStartsWithoutNetwork() throws Exception {
        final String page = url + "page.html";
        // true only means the download was taken; the refusal comes later as an ERROR broadcast.
        assertTrue(service.download(page));
        // The FILE extra of the ERROR broadcast names the content type that was refused.
        assertTrue(await("ERROR").getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FILE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getCacheItem(page).status);
        // No partial file is left behind for the refused page.
        assertFalse(new File(service.getCachePath(page)).exists());

        // With no active network, a new download is refused at once with false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url + "song.mp3"));
        // A song whose file is kept is not downloaded again.
        final File kept = new File(app.getFilesDir(), "kept.mp3");
        new FileOutputStream(kept).close();
        // A path put straight into the static map counts as cached, so download returns true
        // without any network.
        AudioCacheService.getCacheMap("cache.json").putPath("kept", kept.getPath());
        assertTrue(service.download("kept"));
        // Nothing downloads, so no download notification stays up.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsARunningDownload() {
        // A /slow path keeps the download stalled after its first half until release.
        final String song = url + "slow.mp3";
        assertTrue(service.download(song));
        // DOWNLOADING shows that the transfer has begun before the cancel is sent.
        assertTrue(host.until(() -> hasStatus(CacheStatus.DOWNLOADING)));
        // The cancel reaches the downloader as a service start that Host has to deliver.
        service.cancelDownload(song);
        // The downloader has taken the cancel before the rest of the song comes.
        assertTrue(host.until(() -> shadowOf(app).peekNextStartedService() == null));
        release.countDown();
        // CANCELLED comes only once the stalled read goes on, so the latch is released first.
        assertTrue(host.until(() -> hasStatus(CacheStatus.CANCELLED)));
        assertEquals(CacheStatus.CANCELLED, service.getCacheItem(song).status);
        // The part of the file already written is removed.
        assertFalse(new File(service.getCachePath(song)).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The slow- prefix keeps this download running while the cache file is switched.
        final String song = url + "slow-other.mp3";
        assertTrue(service.download(song));
        assertTrue(host.until(() -> hasStatus(CacheStatus.DOWNLOADING)));
        // The switch saves the map of cache.json before the download ends.
        service.setCurrentFile("other.json");
        await("SAVED");
        release.countDown();
        await("DOWNLOADED");
        // The finished download went into the map of cache.json, where it began, not into the map
        // of other.json.
        assertFalse(service.isDownloaded(song));
        // Read from disk, not from the static map, so what is checked is what was written.
        final AudioCacheMap saved = AudioCacheMap.load(app, "cache.json", 10);
        assertTrue(saved.isDownloaded(song));
        assertTrue(saved.getCacheItem(song).pinned);
    }

    @Test
    public void mergeAndDeleteTakesInAnOlderCacheFile() throws Exception {
        // An empty file is enough, since only its path is recorded.
        final File file = new File(app.getFilesDir(), "old.mp3");
        new FileOutputStream(file).close();
        final AudioCacheMap old = new AudioCacheMap(10, null);
        old.putPath("old-song", file.getPath());
        old.setStatus("old-song", CacheStatus.DOWNLOADED);
        old.save(app, "old.json");

        // Merges old.json into the current map and then deletes it; the deletion finishes later
        // and is waited for below.
        service.mergeAndDelete("old.json");
        assertEquals("old.json", await("LOADED").getStringExtra("com.solrovio.lagubanyuwangikoplo.extra.FILENAME"));
        assertTrue(service.isDownloaded("old-song"));
        assertTrue(host.until(() -> !app.getFileStreamPath("old.json").exists()));

        // Statuses known before a cache file is set go into that file's map.
        final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // The status is set before any cache file is given, and setCurrentFile then carries it
        // into the map of fresh.json.
        fresh.setStatus("early-song", CacheStatus.QUEUED);
        fresh.setCurrentFile("fresh.json");
        assertEquals(CacheStatus.QUEUED, fresh.getCacheItem("early-song").status);
    }

    @Test
    public void deleteThatEndsAfterTheServiceStopsIsRecorded() throws Exception {
        final File file = new File(app.getFilesDir(), "kept.mp3");
        new FileOutputStream(file).close();
        final AudioCacheMap map = AudioCacheService.getCacheMap("cache.json");
        map.putPath("kept", file.getPath());
        map.setPinned("kept", true);
        // The deletion starts while the service runs and ends after onDestroy, yet the result
        // still reaches the static map for cache.json.
        assertTrue(service.deleteCachedFile("kept"));
        service.onDestroy();
        await("DELETED");
        assertFalse(file.exists());
        // Deleting the file also clears its pin.
        assertFalse(map.getCacheItem("kept").pinned);
    }

    @Test
    public void fullMapDropsItsLeastRecentlyUsedUnpinnedEntry() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The listener records each dropped key together with its success flag.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        final File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getFilesDir(), i + ".mp3");
            new FileOutputStream(files[i]).close();
        }
        map.putPath("a", files[0].getPath());
        // Pinned, so a is kept even though it is the least recently used entry.
        map.setPinned("a", true);
        map.putPath("b", files[1].getPath());
        // A third entry goes over a capacity of 2, so b, the least recently used unpinned entry,
        // is dropped and its file deleted.
        map.putPath("c", files[2].getPath());
        assertEquals("[b true]", deleted.toString());
        assertFalse(files[1].exists());
        assertTrue(map.isInCache("a") && map.isInCache("c") && !map.isInCache("b"));
    }
}
