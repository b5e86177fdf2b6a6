/*
 * Drives both player screens from a launcher start, with Host running AudioCacheService and
 * AudioService, and checks the song rows, taps and the details dialog. Each test loops over
 * SCREENS inside one Host and one application, so files and static maps written for the first
 * screen are still there for the second. The cache and playlist names carry the screen's class
 * name to keep them apart. ShadowMediaPlayer gives every source media info, so a tap can play
 * without real audio.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.solrovio.lagubanyuwangikoplo.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreenTest {
    private static final Class<?>[] SCREENS = {Audioplayer_1588841959_cad90aedaf.class, Audioplayer_1588841961_8f752d6c7c.class};

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // Each data source reports a duration of 60 s and no preparation delay, so playback starts
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Starts the screen as the launcher does and waits for its three songs. */
    private ActivityController<? extends AudioPlayerActivity> start(Class<?> screen) {
        final ActivityController<? extends AudioPlayerActivity> controller = Robolectric.buildActivity(
                screen.asSubclass(AudioPlayerActivity.class),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        final RecyclerView songs = controller.get().findViewById(R.id.songs);
        // Waits for three laid-out rows and for the screen's binding to AudioCacheService; both
        // arrive only after setup returns.
        assertTrue(host.until(() -> songs.getChildCount() == 3 && controller.get().cacheService != null));
        return controller;
    }

    private static String row(AudioPlayerActivity activity, int position) {
        final RecyclerView songs = activity.findViewById(R.id.songs);
        // Reads the laid-out row view, so the position must be one that is on screen.
        return ((TextView) songs.getChildAt(position).findViewById(R.id.song_title)).getText() + " | "
                + ((TextView) songs.getChildAt(position).findViewById(R.id.song_state)).getText();
    }

    /** Puts a file for the song in the screen's cache, as a finished download does. */
    private String cache(AudioPlayerActivity activity, AudioItem song) throws Exception {
        final File file = new File(app.getFilesDir(), song.title + ".mp3");
        assertTrue(file.createNewFile());
        // The screen's cache map is named after its class; writing to the static map changes what
        // the bound service reports, without any download.
        final AudioCacheMap map = AudioCacheService.getCacheMap(activity.getClass().getSimpleName() + "_cache.json");
        map.putPath(song.address, file.getPath());
        map.setStatus(song.address, CacheStatus.DOWNLOADED);
        return file.getPath();
    }

    @Test
    public void firstStartExpandsTheSongsAndTheNextLoadsThem() throws Exception {
        for (Class<?> screen : SCREENS) {
            final ActivityController<? extends AudioPlayerActivity> first = start(screen);
            // The first start asks for storage permission.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(first.get()).getLastRequestedPermission().requestedPermissions[0]);
            final String title = first.get().getPlaylist().items.get(0).title;
            // A song that is not cached shows Online while the network is up.
            assertEquals(title + " | Online", row(first.get(), 0));
            // The first instance is closed before its playlist is edited and saved again.
            first.pause().stop().destroy();

            // The saved file, not the string arrays, gives the songs now.
            final Playlist saved = first.get().getPlaylist();
            // Only the title changes and the address stays, so the row still reads Online.
            saved.items.set(0, new AudioItem("Saved song", "", saved.items.get(0).address, ""));
            // Saved under the name the screen reads at start.
            new Playlist.PlaylistFile(saved).save(app, screen.getSimpleName() + "_playlist.json");
            assertEquals("Saved song | Online", row(start(screen).get(), 0));
        }
    }

    @Test
    public void tapPlaysTheCachedFileOrTellsWhyItCannot() throws Exception {
        for (Class<?> screen : SCREENS) {
            final AudioPlayerActivity activity = start(screen).get();
            final AudioItem song = activity.getPlaylist().items.get(0);
            final String path = cache(activity, song);
            final RecyclerView songs = activity.findViewById(R.id.songs);
            // Rebinds the rows so they read the cache status just written.
            songs.getAdapter().notifyDataSetChanged();
            assertTrue(host.until(() -> row(activity, 0).equals(song.title + " | Downloaded")));
            // Tapping the cached song makes AudioService play the local path instead of the URL.
            songs.getChildAt(0).performClick();
            final AudioService service = host.service(AudioService.class);
            assertTrue(host.until(() -> service.player != null && service.player.isPlaying()));
            assertEquals(DataSource.toDataSource(path), shadowOf(service.player).getDataSource());

            final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo online = connectivity.getActiveNetworkInfo();
            // With no network, the uncached second song cannot be resolved, and the screen shows
            // the no-network toast instead of playing.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            songs.getChildAt(1).performClick();
            final AudioItem uncached = activity.getPlaylist().items.get(1);
            assertEquals(activity.getString(R.string.stream_error_no_network, uncached.title), ShadowToast.getTextOfLatestToast());
            // Restored because the next screen in the loop runs in the same application.
            shadowOf(connectivity).setActiveNetworkInfo(online);
        }
    }

    /** Long-presses the song, picks Details and gives what dialog 2 shows, or null. */
    private String details(AudioPlayerActivity activity, int position) {
        final RecyclerView songs = activity.findViewById(R.id.songs);
        // The long press opens a list dialog whose first item opens the details; the details come
        // in a second alert dialog.
        songs.getChildAt(position).performLongClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // The details dialog appears only after the tags are read, so the wait ends once the
        // latest alert is showing with its positive button.
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void detailsShowTheTagsOrTheSongOrWhyNot() throws Exception {
        for (Class<?> screen : SCREENS) {
            final AudioPlayerActivity activity = start(screen).get();
            final AudioItem tagged = activity.getPlaylist().items.get(0);
            final String path = cache(activity, tagged);
            // The tags are registered for the cached path, so the details read them from the file.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artis Koplo");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album Koplo");
            final String shown = details(activity, 0);
            assertTrue(shown, shown.contains("Artis Koplo") && shown.contains("Album Koplo"));

            final AudioItem plain = activity.getPlaylist().items.get(1);
            final String plainShown = details(activity, 1);
            // A song with no cached file shows its playlist title and description instead.
            assertTrue(plainShown, plainShown.contains(plain.title) && plainShown.contains(plain.description));

            // Cleared so that the toast checked below is the one for this song.
            ShadowToast.reset();
            final AudioItem broken = activity.getPlaylist().items.get(2);
            // Reading tags from this cached file throws, which has to end in the
            // unable-to-get-track-info toast.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache(activity, broken)), new IllegalArgumentException());
            details(activity, 2);
            assertTrue(host.until(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast())));
        }
    }
}
