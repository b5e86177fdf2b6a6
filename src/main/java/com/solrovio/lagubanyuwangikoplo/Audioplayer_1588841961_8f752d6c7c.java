/*
 * Plugs the second playlist into AudioPlayerActivity through its own manager, resources and
 * per-song callback classes. The info and not-downloaded callbacks fill the info fields, call
 * updateDetailsText and show dialog 2. The stream listener keeps streamErrorSource, which
 * takeStreamError hands out once and clears.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.content.Intent;

/**
 * The second player screen, on the 1588841961 playlist and its manager.
 */
public class Audioplayer_1588841961_8f752d6c7c extends AudioPlayerActivity {
    /** Why the last song could not be played, until it is shown. */
    String streamErrorSource;

    /**
     * Written only by the info and not-downloaded callbacks, right before updateDetailsText
     * composes them.
     */
    String infoName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoExtra;
    String infoDetails;
    /**
     * Set true by both callbacks once the info fields and the details text are in place.
     */
    boolean infoLoaded;

    /** Composes what dialog 2 shows from the fields just set. */
    void updateDetailsText() {
        // Argument order fixes which field fills which slot of the format string.
        setDetailsText(getString(R.string.details_1588841961, infoName, infoTitle, infoArtist,
                infoAlbum, infoExtra, infoDetails));
    }

    @Override
    Intent createLoadIntent(String filename) {
        // Each override forwards to a static method of this screen's own manager class.
        return Audioplayer_1588841961_8f752d6c7c_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1588841961_8f752d6c7c_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1588841961_8f752d6c7c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setBasePlaylist() {
        // Unlike the first screen, this sets description, category, subtitle and artwork and
        // leaves fileBasenamePrefix and fileBasenameSuffix unset.
        final Playlist playlist = new Playlist(getString(R.string.playlist_id_1588841961),
                getString(R.string.playlist_title_1588841961));
        playlist.description = getString(R.string.description_1588841961);
        playlist.category = getString(R.string.category_1588841961);
        playlist.subtitle = getString(R.string.subtitle_1588841961);
        playlist.artwork = getString(R.string.artwork_1588841961);
        Audioplayer_1588841961_8f752d6c7c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getPlaylistArrays() {
        // Same order as expand's parameters; every array is indexed by the files index.
        return new int[] {R.array.files_1588841961, R.array.titles_1588841961,
                R.array.descriptions_1588841961, R.array.track_types_1588841961};
    }

    @Override
    StreamResolver.ResultListener newStreamListener(AudioItem item) {
        return new Audioplayer_1588841961_8f752d6c7c_StreamListener(this, item);
    }

    @Override
    String takeStreamError() {
        // Read and clear, so a stored source is returned once; a second call gives null.
        final String message = streamErrorSource;
        streamErrorSource = null;
        return message;
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        // A fresh callback per song, carrying the item whose tags it reports.
        return new Audioplayer_1588841961_8f752d6c7c_InfoCallback(this, item);
    }

    @Override
    Runnable newNotDownloadedCallback(AudioItem item) {
        return new Audioplayer_1588841961_8f752d6c7c_NotDownloadedCallback(this, item);
    }

    @Override
    Runnable newInfoFailureCallback() {
        return new Audioplayer_1588841961_8f752d6c7c_InfoFailureCallback(this);
    }
}
