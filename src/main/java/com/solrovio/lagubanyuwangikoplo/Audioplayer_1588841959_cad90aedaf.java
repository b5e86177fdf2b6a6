package com.solrovio.lagubanyuwangikoplo;

import android.content.Intent;

/**
 * The first player screen, on the 1588841959 playlist and its manager.
 */
public class Audioplayer_1588841959_cad90aedaf extends AudioPlayerActivity {
    /** Why the last song could not be played, until it is shown. */
    String errorMessage;

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoLoaded;

    static void access$2900(Audioplayer_1588841959_cad90aedaf activity, AudioItem audioItem, StreamResult streamResult) {
        activity.startPlaying(audioItem, streamResult);
    }

    static void access$4300(Audioplayer_1588841959_cad90aedaf activity) {
        activity.setDetailsText(activity.getString(R.string.details_1588841959, activity.trackTitle,
                activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment,
                activity.trackDescription));
    }

    static void access$4500(Audioplayer_1588841959_cad90aedaf activity) {
        activity.endDetailsLookup();
    }

    static void access$4700(Audioplayer_1588841959_cad90aedaf activity) {
        activity.setBusy(false);
    }

    @Override
    Intent createLoadIntent(String filename) {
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
        return new int[] {R.array.files_1588841959, R.array.titles_1588841959,
                R.array.descriptions_1588841959, R.array.track_types_1588841959};
    }

    @Override
    StreamResolver.ResultListener newStreamListener(AudioItem item) {
        return new Audioplayer_1588841959_cad90aedaf$16(this, item);
    }

    @Override
    String takeStreamError() {
        final String message = errorMessage;
        errorMessage = null;
        return message;
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1588841959_cad90aedaf$17(this, item);
    }

    @Override
    Runnable newNotDownloadedCallback(AudioItem item) {
        return new Audioplayer_1588841959_cad90aedaf$18(this, item);
    }

    @Override
    Runnable newInfoFailureCallback() {
        return new Audioplayer_1588841959_cad90aedaf$19(this);
    }
}
