package com.solrovio.lagubanyuwangikoplo;

import android.app.Application;

/**
 * The app's Application: hands NetworkChecker the application Context.
 */
public class AudioPlayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.setContext(this);
    }
}
