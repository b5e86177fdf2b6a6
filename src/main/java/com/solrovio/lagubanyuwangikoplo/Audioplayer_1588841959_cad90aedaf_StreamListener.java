/*
 * Bound to one song; passes its resolved stream to the screen to start playing, or keeps the error
 * message for takeStreamError.
 */
package com.solrovio.lagubanyuwangikoplo;

    final class Audioplayer_1588841959_cad90aedaf_StreamListener implements StreamResolver.ResultListener {
    	
        final Audioplayer_1588841959_cad90aedaf outer;
		final AudioItem audioItem;
        
        Audioplayer_1588841959_cad90aedaf_StreamListener(final Audioplayer_1588841959_cad90aedaf activity, final AudioItem audioItem) {
			outer = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void onStreamResult(StreamResult streamResult) {
			// The item captured at creation is passed along, so the stream starts for the song
			// that was requested.
			outer.startPlaying(audioItem, streamResult);
		}

		@Override
		public final void onError(String message, int errorCode) {
			// Only these two codes keep the message; every other error code is ignored here.
			if ((errorCode == -3) || (errorCode == -1))
				outer.errorMessage = message;
		}

	}
