/*
 * Plugs one playlist into AudioPlayerActivity: the overrides hand the base class this playlist's
 * manager, its string resources and the callback classes it creates per song. The callbacks write
 * the track fields below, then call updateDetailsText and show dialog 2. The stream listener
 * stores errorMessage, and takeStreamError hands it out once and clears it.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.content.Intent;

/**
 * The first player screen, on the 1588841959 playlist and its manager.
 */
public class Audioplayer_1588841959_cad90aedaf extends AudioPlayerActivity {
    /** Why the last song could not be played, until it is shown. */
    String errorMessage;

    /**
     * Set only by the info and not-downloaded callbacks, each time just before they call
     * updateDetailsText.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Turned true by both callbacks only after every track field and the details text are set.
     */
    boolean trackInfoLoaded;

    /** Composes what dialog 2 shows from the fields just set. */
    void updateDetailsText() {
        // The six fields fill the format arguments in this order, so reordering them changes which
        // value lands in which slot of the details string.
        setDetailsText(getString(R.string.details_1588841959, trackTitle, trackArtist,
                trackAlbum, trackGenre, trackComment, trackDescription));
    }

    @Override
    Intent createLoadIntent(String filename) {
        // Each manager call is a static method on the manager class, so every instance of this
        // screen goes through the same manager.
        return Audioplayer_1588841959_cad90aedaf_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1588841959_cad90aedaf_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1588841959_cad90aedaf_PlaylistManager.getPlaylist();
    }

    @Override
    void setBasePlaylist() {
        // The prefix and suffix set here wrap each file entry into a song address in
        // PlaylistExpander.expand, e.g. prefix "songs/", file "a", suffix ".mp3" gives
        // "songs/a.mp3".
        final Playlist playlist = new Playlist(getString(R.string.playlist_id_1588841959),
                getString(R.string.playlist_title_1588841959));
        playlist.fileBasenamePrefix = getString(R.string.file_basename_prefix_1588841959);
        playlist.fileBasenameSuffix = getString(R.string.file_basename_suffix_1588841959);
        playlist.artistName = getString(R.string.artist_name_1588841959);
        playlist.bitrate = getString(R.string.bitrate_1588841959);
        Audioplayer_1588841959_cad90aedaf_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    int[] getPlaylistArrays() {
        // Files, titles, descriptions, track types: the same order as expand's parameters, which
        // reads titles[i] and the rest for each file index i.
        return new int[] {R.array.files_1588841959, R.array.titles_1588841959,
                R.array.descriptions_1588841959, R.array.track_types_1588841959};
    }

    @Override
    StreamResolver.ResultListener newStreamListener(AudioItem item) {
        return new Audioplayer_1588841959_cad90aedaf_StreamListener(this, item);
    }

    @Override
    String takeStreamError() {
        // Read then clear, so a stored message is returned at most once and later calls get null
        // until the listener records a new one.
        final String message = errorMessage;
        errorMessage = null;
        return message;
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        // A new callback per request, bound to the item it was made for, so its result is written
        // for that song.
        return new Audioplayer_1588841959_cad90aedaf_InfoCallback(this, item);
    }

    @Override
    Runnable newNotDownloadedCallback(AudioItem item) {
        return new Audioplayer_1588841959_cad90aedaf_NotDownloadedCallback(this, item);
    }

    @Override
    Runnable newInfoFailureCallback() {
        return new Audioplayer_1588841959_cad90aedaf_InfoFailureCallback(this);
    }
}
