package com.solrovio.lagubanyuwangikoplo;

/**
 * One song of a playlist: its title, description, file address and track type.
 */
public class AudioItem {
    final String title;
    final String description;
    final String address;
    final String trackType;

    AudioItem(String title, String description, String address, String trackType) {
        this.title = title;
        this.description = description;
        this.address = address;
        this.trackType = trackType;
    }
}
