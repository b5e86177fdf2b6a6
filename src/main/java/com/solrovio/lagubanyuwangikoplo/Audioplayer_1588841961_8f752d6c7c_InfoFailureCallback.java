package com.solrovio.lagubanyuwangikoplo;

import android.widget.Toast;

/**
 * Tells the user that a song's tags could not be read.
 *
 */
final class Audioplayer_1588841961_8f752d6c7c_InfoFailureCallback implements Runnable {
	final Audioplayer_1588841961_8f752d6c7c outer;

	Audioplayer_1588841961_8f752d6c7c_InfoFailureCallback(Audioplayer_1588841961_8f752d6c7c outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast in place of the info dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
