package com.solrovio.lagubanyuwangikoplo;

/**
 * The tags of a song's file; a missing tag is empty.
 */
public class TrackInfo {
    String title = "";
    String artist = "";
    String album = "";
    String genre = "";
}
