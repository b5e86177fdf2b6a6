package com.solrovio.lagubanyuwangikoplo;

/**
 * Told the tags read from a song's cached file.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
