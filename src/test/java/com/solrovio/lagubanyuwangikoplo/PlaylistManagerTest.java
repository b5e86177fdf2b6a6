/*
 * Runs three playlist manager services from end to end under Robolectric; each service builds its
 * actions and broadcasts from its own prefix. Every test starts a request intent, waits through
 * Host until a matching local broadcast arrives, then checks the status extra or the playlists the
 * managers and AudioService hold in static fields. setUp registers a single receiver for all five
 * broadcast kinds under all three prefixes, and run reads the last broadcast it collected. Tests
 * set the static playlist state explicitly before each step, because that state outlives a single
 * request.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Requests and broadcasts share this extra-name prefix; STATUS, FILENAME, the resource ids,
     * SAVE_AFTER_EXPANDING and MAX_AGE_MILLISECS are appended to it.
     */
    private static final String EXTRA = "com.solrovio.lagubanyuwangikoplo.PlaylistManager.extra.";
    /**
     * The 1959 manager exposes its prefix as getPrefix, while the other two use getActionPrefix.
     */
    private static final String PREFIX_1959 = Audioplayer_1588841959_cad90aedaf_PlaylistManager.getPrefix();
    private static final String PREFIX_1961 = Audioplayer_1588841961_8f752d6c7c_PlaylistManager.getActionPrefix();
    private static final String PREFIX_1955 = Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.getActionPrefix();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on each delivery and emptied at the start of every run, so its last
     * entry belongs to the current request.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        final IntentFilter filter = new IntentFilter();
        // IntentFilter matches exact action strings, so every action is listed: 3 prefixes × 5
        // broadcasts gives 15 actions.
        for (String prefix : new String[] {PREFIX_1955, PREFIX_1959, PREFIX_1961})
            for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix + "broadcast." + broadcast);
        // A filter must hold every category an intent carries, so adding DEFAULT lets broadcasts
        // that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the request as a screen does and gives the status of the broadcast that ends it. */
    private String run(Intent request, String prefix, String broadcast) {
        broadcasts.clear();
        app.startService(request);
        // The condition checks only the end of the action, so a broadcast sent under the wrong
        // prefix still ends the wait. The next assertion then reports the full mismatched action
        // instead of a timeout.
        assertTrue(host.until(() -> !broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1).getAction().endsWith(broadcast)));
        assertEquals(prefix + "broadcast." + broadcast, broadcasts.get(broadcasts.size() - 1).getAction());
        // Returns the status of the final broadcast, or null if that broadcast has no STATUS
        // extra.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private Intent request(Class<?> manager, String prefix, String action, String filename) {
        // The explicit component sends the intent to the given manager class. FILENAME is set even
        // when it is empty or null, as in the EXPAND and CANCEL requests.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /** The playlist that the audio service plays from. */
    private static Playlist played() {
        // Reads AudioService's private static field by reflection, so assertSame can check that
        // the very object a manager holds was handed to the player.
        return ReflectionHelpers.getStaticField(AudioService.class, "playlist");
    }

    @Test
    public void missingFileIsNotFoundAndSaveWithoutPlaylistFails() {
        // none.json is never written, so the load ends with PLAYLIST_NOT_LOADED and status
        // NOT_FOUND.
        assertEquals("NOT_FOUND", run(Audioplayer_1588841959_cad90aedaf_PlaylistManager.loadIntent(app, "none.json"),
                PREFIX_1959, "PLAYLIST_NOT_LOADED"));
        // With no playlist set, SAVE has nothing to write. It fails with an ERROR broadcast, and
        // getStatus reports the same status afterwards.
        Audioplayer_1588841959_cad90aedaf_PlaylistManager.setPlaylist(null);
        assertEquals("ERROR_SAVING", run(request(Audioplayer_1588841959_cad90aedaf_PlaylistManager.class, PREFIX_1959, "SAVE", "a.json"),
                PREFIX_1959, "ERROR"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1588841959_cad90aedaf_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackWithItsSongsAndMetadata() {
        // Every metadata field is set so the round trip through the saved file can be checked
        // field by field.
        final Playlist base = new Playlist("koplo", "Koplo");
        base.description = "Songs";
        base.category = "Dangdut";
        base.subtitle = "Live";
        base.artwork = "cover.png";
        Audioplayer_1588841961_8f752d6c7c_PlaylistManager.setCurrentPlaylist(base);
        final Intent expand = request(Audioplayer_1588841961_8f752d6c7c_PlaylistManager.class, PREFIX_1961, "EXPAND", "koplo.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.files_1588841961)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.titles_1588841961)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions_1588841961)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types_1588841961)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // run waits for PLAYLIST_SAVED as the last broadcast; the first one must be
        // PLAYLIST_EXPANDED, which proves the expand finished before the save.
        run(expand, PREFIX_1961, "PLAYLIST_SAVED");
        assertEquals(PREFIX_1961 + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertSame(Audioplayer_1588841961_8f752d6c7c_PlaylistManager.getCurrentPlaylist(), played());

        // Clearing the current playlist means the values checked next can only come from
        // koplo.json.
        Audioplayer_1588841961_8f752d6c7c_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1588841961_8f752d6c7c_PlaylistManager.createLoadIntent(app, "koplo.json"), PREFIX_1961, "PLAYLIST_LOADED");
        final Playlist loaded = Audioplayer_1588841961_8f752d6c7c_PlaylistManager.getCurrentPlaylist();
        // The six fields are joined with spaces so one assertion compares them all.
        assertEquals("koplo Koplo Songs Dangdut Live cover.png", loaded.id + " " + loaded.title + " " + loaded.description
                + " " + loaded.category + " " + loaded.subtitle + " " + loaded.artwork);
        // The three items come from the files_1588841961 arrays. The third item's title,
        // description, address and type are compared against the matching resource entries.
        assertEquals(3, loaded.items.size());
        final AudioItem song = loaded.items.get(2);
        assertEquals("Lagu 6|Koplo, sixth song|https://audio.example.com/banyuwangi-koplo-2/lagu-06.mp3|audio/mpeg",
                song.title + "|" + song.description + "|" + song.address + "|" + song.trackType);
    }

    @Test
    public void expandBuildsAddressesFromThePrefixAndSuffix() {
        final Playlist base = new Playlist("koplo", "Koplo");
        base.fileBasenamePrefix = "https://example.com/";
        base.fileBasenameSuffix = ".mp3";
        Audioplayer_1588841959_cad90aedaf_PlaylistManager.setPlaylist(base);
        // The filename is empty and SAVE_AFTER_EXPANDING is absent, so the request ends at
        // PLAYLIST_EXPANDED.
        run(request(Audioplayer_1588841959_cad90aedaf_PlaylistManager.class, PREFIX_1959, "EXPAND", "")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.files_1588841959)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.titles_1588841959)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions_1588841959)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types_1588841959), PREFIX_1959, "PLAYLIST_EXPANDED");
        assertEquals("https://example.com/lagu-01.mp3", Audioplayer_1588841959_cad90aedaf_PlaylistManager.getPlaylist().items.get(0).address);
        assertSame(Audioplayer_1588841959_cad90aedaf_PlaylistManager.getPlaylist(), played());
    }

    @Test
    public void expandedPlaylistGoesToTheAudioService() {
        // The 1955 manager is given the 1959 resource arrays, because the arrays are passed by id
        // in the request.
        Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.setCurrentPlaylist(new Playlist("koplo", "Koplo"));
        run(request(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.class, PREFIX_1955, "EXPAND", "")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.files_1588841959)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.titles_1588841959)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions_1588841959)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types_1588841959), PREFIX_1955, "PLAYLIST_EXPANDED");
        assertSame(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.getCurrentPlaylist(), played());
    }

    @Test
    public void staleFileIsNotLoaded() throws Exception {
        Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.setCurrentPlaylist(new Playlist("old", "Old"));
        run(request(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.class, PREFIX_1955, "SAVE", "old.json"), PREFIX_1955, "PLAYLIST_SAVED");
        // Moves the saved file's modification time two days into the past.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)));
        // The file is 2 days old and the limit is 1 day, so the load is refused as STALE.
        assertEquals("STALE", run(request(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.class, PREFIX_1955, "LOAD", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1)), PREFIX_1955, "PLAYLIST_NOT_LOADED"));
        // The load intent takes a file of any age.
        run(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.createLoadIntent(app, "old.json"), PREFIX_1955, "PLAYLIST_LOADED");
    }

    @Test
    public void unreadableFileIsAnErrorLoading() throws Exception {
        // Writes text that does not parse as a playlist. Each of the three managers must then
        // report ERROR_LOADING for the same file.
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", run(Audioplayer_1588841961_8f752d6c7c_PlaylistManager.createLoadIntent(app, "bad.json"),
                PREFIX_1961, "PLAYLIST_NOT_LOADED"));
        assertEquals("ERROR_LOADING", run(Audioplayer_1588841959_cad90aedaf_PlaylistManager.loadIntent(app, "bad.json"),
                PREFIX_1959, "PLAYLIST_NOT_LOADED"));
        assertEquals("ERROR_LOADING", run(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.createLoadIntent(app, "bad.json"),
                PREFIX_1955, "PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void cancelDuringLoadCancelsIt() {
        // The service's entry points are called directly, not through startService, so the test
        // controls which runs first: the cancel, then the load.
        final Audioplayer_1588841955_cbbea3f0b4_PlaylistManager manager = host.service(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.class);
        // The cancel comes in on the main thread while the worker is still loading.
        manager.onStartCommand(request(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.class, PREFIX_1955, "CANCEL", null), 0, 1);
        // Loading none.json alone would end as NOT_FOUND; the test expects the pending cancel to
        // win and report CANCELLED_LOADING instead.
        manager.onHandleIntent(Audioplayer_1588841955_cbbea3f0b4_PlaylistManager.createLoadIntent(app, "none.json"));
        // Waits for any broadcast, then checks that the first is an ERROR carrying
        // CANCELLED_LOADING.
        assertTrue(host.until(() -> !broadcasts.isEmpty()));
        assertEquals(PREFIX_1955 + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
