package com.solrovio.lagubanyuwangikoplo;

/**
 * Hands the resolved stream of a tapped song to the screen, or keeps why it can't play.
 *
 */
final class Audioplayer_1588841961_8f752d6c7c_StreamListener implements StreamResolver.ResultListener {
	final Audioplayer_1588841961_8f752d6c7c outer;
	final AudioItem item;

	Audioplayer_1588841961_8f752d6c7c_StreamListener(Audioplayer_1588841961_8f752d6c7c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamResult(StreamResult result) {
		// Passes the result on to the outer instance together with the item it was requested for.
		outer.startPlaying(item, result);
	}

	@Override
	public final void onError(String source, int error) {
		// Only errors -3 and -1 record the source. Any other error is ignored here.
		if (
			error == -3 ||
			error == -1
		) {
			outer.streamErrorSource = source;
		} //end if
	}
}
