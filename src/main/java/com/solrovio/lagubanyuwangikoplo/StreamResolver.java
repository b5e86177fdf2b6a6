package com.solrovio.lagubanyuwangikoplo;

import android.content.Context;

/**
 * Turns a song into the address it is played from: its cached file when the cache has it, else
 * its URL. Error -3: the song has no address; error -1: no network and no cached copy.
 */
public final class StreamResolver {
    interface ResultListener {
        void onStreamResult(StreamResult streamResult);

        void onError(String message, int errorCode);
    }

    private StreamResolver() {
    }

    static void resolve(Context context, StatusObserver cache, AudioItem item, ResultListener listener) {
        if (item.address == null || item.address.length() == 0)
            listener.onError(context.getString(R.string.stream_error_no_address, item.title), -3);
        else if (cache != null && cache.isDownloaded(item.address))
            listener.onStreamResult(new StreamResult(cache.getCachePath(item.address)));
        else if (!NetworkChecker.isAvailable())
            listener.onError(context.getString(R.string.stream_error_no_network, item.title), -1);
        else
            listener.onStreamResult(new StreamResult(item.address));
    }
}
