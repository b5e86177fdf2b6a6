/*
 * A Runnable run on the activity that closes dialog 3, ends the details lookup and clears the busy
 * state. It fills the track fields from the AudioItem's title and description, blanks artist,
 * album, genre and comment, refreshes the details text and shows dialog 2.
 */
package com.solrovio.lagubanyuwangikoplo;

    final class Audioplayer_1588841959_cad90aedaf_NotDownloadedCallback implements Runnable {
    	
        final Audioplayer_1588841959_cad90aedaf outer;
		final AudioItem audioItem;
        
        Audioplayer_1588841959_cad90aedaf_NotDownloadedCallback(final Audioplayer_1588841959_cad90aedaf activity, final AudioItem audioItem) {
			outer = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.endDetailsLookup();
			outer.setBusy(false);
			outer.trackTitle = audioItem.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
			outer.trackComment = "";
			outer.trackDescription = audioItem.description;
			outer.updateDetailsText();
			outer.trackInfoLoaded = true;
			outer.showDialog(2);
		}
	}
