/*
 * Sends AudioService an ACTION_PLAY start carrying an address and a title, as a screen would. It
 * checks the player's data source and the title and playlist on the foreground notification, then
 * sends ACTION_STOP and waits for the player to be cleared. Host delivers both starts to the same
 * service instance.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void playRequestPlaysTheAddressAndShowsTheSongAndPlaylist() {
        final Application app = RuntimeEnvironment.getApplication();
        final Host host = new Host();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The notification's text comes from the playlist given here, before the play request.
        AudioService.onPlaylistExpanded(new Playlist("koplo", "Koplo hits"));
        // The address is never fetched, since ShadowMediaPlayer answers any source with 60 s of
        // media info.
        final String address = "https://audio.example.com/lagu-01.mp3";
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_ADDRESS, address).putExtra(AudioService.EXTRA_TITLE, "Lagu 1"));
        final AudioService service = host.service(AudioService.class);
        assertTrue(host.until(() -> service.player != null && service.player.isPlaying()));
        assertEquals(DataSource.toDataSource(address), shadowOf(service.player).getDataSource());
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Lagu 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Koplo hits", notification.extras.getString(Notification.EXTRA_TEXT));

        app.startService(new Intent(AudioService.ACTION_STOP, null, app, AudioService.class));
        // Waits until Host has delivered the stop and the service has dropped its player.
        assertTrue(host.until(() -> service.player == null));
    }
}
