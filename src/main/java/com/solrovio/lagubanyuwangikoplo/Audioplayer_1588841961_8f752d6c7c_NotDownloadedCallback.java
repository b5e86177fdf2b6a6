package com.solrovio.lagubanyuwangikoplo;

/**
 * Fills the details fields of a song that is not downloaded from its title and description.
 *
 */
final class Audioplayer_1588841961_8f752d6c7c_NotDownloadedCallback implements Runnable {
	final Audioplayer_1588841961_8f752d6c7c outer;
	final AudioItem item;

	Audioplayer_1588841961_8f752d6c7c_NotDownloadedCallback(Audioplayer_1588841961_8f752d6c7c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the info callback, but title, artist and album are always empty, and
		// the busy state is cleared before the fields are set.
		outer.removeDialog(3);
		outer.endDetailsLookup();
		outer.setBusy(false);
		outer.infoName = item.title;
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoExtra = "";
		outer.infoDetails = item.description;
		outer.updateDetailsText();
		outer.infoLoaded = true;
		outer.showDialog(2);
	}
}
