package com.solrovio.lagubanyuwangikoplo;

    final class Audioplayer_1588841959_cad90aedaf$16 implements StreamResolver.ResultListener {
    	
        final Audioplayer_1588841959_cad90aedaf outer;
		final AudioItem audioItem;
        
        Audioplayer_1588841959_cad90aedaf$16(final Audioplayer_1588841959_cad90aedaf activity, final AudioItem audioItem) {
			outer = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void onStreamResult(StreamResult streamResult) {
			Audioplayer_1588841959_cad90aedaf.access$2900(outer, audioItem, streamResult);
		}

		@Override
		public final void onError(String message, int errorCode) {
			// Only these two codes keep the message; every other error code is ignored here.
			if ((errorCode == -3) || (errorCode == -1))
				outer.errorMessage = message;
		}

	}
