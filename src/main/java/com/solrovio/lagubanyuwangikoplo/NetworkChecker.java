package com.solrovio.lagubanyuwangikoplo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected, from the application Context that
 * AudioPlayerApplication hands in when the app starts.
 */
final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
