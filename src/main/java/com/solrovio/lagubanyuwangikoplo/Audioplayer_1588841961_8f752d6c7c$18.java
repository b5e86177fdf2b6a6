package com.solrovio.lagubanyuwangikoplo;

/**
 * Inner class.
 *
 */
final class Audioplayer_1588841961_8f752d6c7c$18 implements Runnable {
	final Audioplayer_1588841961_8f752d6c7c outer;
	final AudioItem item;

	Audioplayer_1588841961_8f752d6c7c$18(Audioplayer_1588841961_8f752d6c7c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the info callback, but title, artist and album are always empty, and
		// access$4700 runs before the fields are set.
		outer.removeDialog(3);
		Audioplayer_1588841961_8f752d6c7c.access$4500(outer);
		Audioplayer_1588841961_8f752d6c7c.access$4700(outer);
		outer.infoName = item.title;
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoExtra = "";
		outer.infoDetails = item.description;
		Audioplayer_1588841961_8f752d6c7c.access$4300(outer);
		outer.infoLoaded = true;
		outer.showDialog(2);
	}
}
