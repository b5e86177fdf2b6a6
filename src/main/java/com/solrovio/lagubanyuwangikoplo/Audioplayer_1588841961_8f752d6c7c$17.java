package com.solrovio.lagubanyuwangikoplo;

/**
 * Inner class.
 *
 */
final class Audioplayer_1588841961_8f752d6c7c$17 implements InfoCallback {
	final Audioplayer_1588841961_8f752d6c7c outer;
	final AudioItem item;

	Audioplayer_1588841961_8f752d6c7c$17(Audioplayer_1588841961_8f752d6c7c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the new info fields.
		outer.removeDialog(3);
		Audioplayer_1588841961_8f752d6c7c.access$4500(outer);
		outer.infoName = item.title;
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
		Audioplayer_1588841961_8f752d6c7c.access$4300(outer);
		// The flag is set only after every info field is filled.
		outer.infoLoaded = true;
		Audioplayer_1588841961_8f752d6c7c.access$4700(outer);
		outer.showDialog(2);
	}
}
