package com.solrovio.lagubanyuwangikoplo;

/**
 * The address that AudioService plays a song from: its cached file or its URL.
 */
public class StreamResult {
    final String address;

    StreamResult(String address) {
        this.address = address;
    }
}
