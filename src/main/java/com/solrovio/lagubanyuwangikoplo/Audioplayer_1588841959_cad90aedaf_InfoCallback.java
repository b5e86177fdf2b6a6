/*
 * Fills the screen's track fields when the tags of a song's cached file arrive, with empty artist,
 * album and genre when no tags came, then composes the details text and shows dialog 2.
 */
package com.solrovio.lagubanyuwangikoplo;

    final class Audioplayer_1588841959_cad90aedaf_InfoCallback implements InfoCallback {
    	
        final Audioplayer_1588841959_cad90aedaf outer;
		final AudioItem audioItem;
        
        Audioplayer_1588841959_cad90aedaf_InfoCallback(final Audioplayer_1588841959_cad90aedaf activity, final AudioItem audioItem) {
			outer = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is dismissed before dialog 2 is shown with the new details.
			outer.removeDialog(3);
			outer.endDetailsLookup();
			outer.trackTitle = audioItem.title;
			// With null tags the three fields become empty strings, so the details text never
			// carries the previous song's values.
			if (trackInfo != null) {
				outer.trackArtist = trackInfo.artist;
				outer.trackAlbum = trackInfo.album;
				outer.trackGenre = trackInfo.genre;
			} else {
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackGenre = "";
			}
			// The comment field is always emptied; no tag feeds it.
			outer.trackComment = "";
			outer.trackDescription = audioItem.description;
			outer.updateDetailsText();
			outer.trackInfoLoaded = true;
			// Busy is cleared only after the details text is composed, just before dialog 2
			// appears.
			outer.setBusy(false);
			outer.showDialog(2);
		}
	}
