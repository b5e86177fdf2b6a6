/*
 * A started-only service that plays a single stream. PLAY releases any previous player, prepares
 * the new one asynchronously and goes to the foreground. onPrepared starts playback, and
 * completion or STOP stops the service, whose onDestroy releases the player and removes the
 * notification. The playlist title shown in the notification comes from a static field that the
 * playlist managers set through the two static hooks.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The playback service. PLAY plays one stream address with a MediaPlayer, in the foreground with
 * a notification that shows the song and the title of the playlist it plays from; STOP ends it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.solrovio.lagubanyuwangikoplo.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.solrovio.lagubanyuwangikoplo.AudioService.action.STOP";
    static final String EXTRA_ADDRESS = "com.solrovio.lagubanyuwangikoplo.extra.ADDRESS";
    static final String EXTRA_TITLE = "com.solrovio.lagubanyuwangikoplo.extra.TITLE";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist that a playlist manager loaded or expanded last. The managers run on their
     * worker threads, hence volatile.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without a known action, or a null intent, change nothing.
        if (intent != null && ACTION_PLAY.equals(intent.getAction()))
            play(intent.getStringExtra(EXTRA_ADDRESS), intent.getStringExtra(EXTRA_TITLE));
        else if (intent != null && ACTION_STOP.equals(intent.getAction()))
            stopSelf();
        // The service is not recreated after the system kills it; playback simply ends.
        return START_NOT_STICKY;
    }

    private void play(String address, String title) {
        // Releasing first keeps only one MediaPlayer alive, so a new PLAY replaces the song that
        // is playing.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(address);
            // Playback starts in onPrepared once preparation finishes, so this call does not block
            // the main thread.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            release();
            stopSelf();
            return;
        }
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Creating a channel that already exists has no
        // effect, so doing it on every PLAY is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        final Playlist current = playlist;
        // The service goes to the foreground only after preparation has been requested
        // successfully.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(current != null ? current.title : "")
                .setOngoing(true)
                .build());
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The end of the song stops the service, and onDestroy then frees the player.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            // Nulling the field makes later calls, such as the one from onDestroy, do nothing.
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound; it is only ever started.
        return null;
    }
}
