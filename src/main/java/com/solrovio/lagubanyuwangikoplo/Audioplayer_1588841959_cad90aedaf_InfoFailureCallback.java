package com.solrovio.lagubanyuwangikoplo;

import android.widget.Toast;

    final class Audioplayer_1588841959_cad90aedaf_InfoFailureCallback implements Runnable {
    	
        final Audioplayer_1588841959_cad90aedaf outer;
        
        Audioplayer_1588841959_cad90aedaf_InfoFailureCallback(final Audioplayer_1588841959_cad90aedaf activity) {
			outer = activity;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			// Dialog 3 is dismissed first so it does not stay on screen.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
