/*
 * Replaces dialog 3 with dialog 2 once a song's tags arrive: it ends the lookup, copies the item's
 * title and description plus any tag values onto the outer screen, refreshes its text and clears
 * the busy state.
 */
package com.solrovio.lagubanyuwangikoplo;

/**
 * Fills the details fields from the tags read off a song's cached file.
 *
 */
final class Audioplayer_1588841961_8f752d6c7c_InfoCallback implements InfoCallback {
	final Audioplayer_1588841961_8f752d6c7c outer;
	final AudioItem item;

	Audioplayer_1588841961_8f752d6c7c_InfoCallback(Audioplayer_1588841961_8f752d6c7c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.endDetailsLookup();
		outer.infoName = item.title;
		// A null info still marks the details as loaded, leaving title, artist and album empty
		// instead of keeping the previous song's values.
		if (info != null) {
			outer.infoTitle = info.title;
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
		} else {
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		} //end if
		outer.infoExtra = "";
		outer.infoDetails = item.description;
		outer.updateDetailsText();
		outer.infoLoaded = true;
		outer.setBusy(false);
		outer.showDialog(2);
	}
}
