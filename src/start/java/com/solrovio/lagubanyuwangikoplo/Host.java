package com.solrovio.lagubanyuwangikoplo;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves undone, for the start and the tests: it runs the
 * services that the app starts as Android would (one instance of each, onStartCommand for each
 * start, onDestroy once a service has stopped itself after its last start), and hands
 * AudioCacheService's binder to whoever binds it. Background threads run for real, so
 * {@link #until} runs the main looper and the started services until a condition holds.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;

    Host() {
        // Each host is a new process: no singletons or cache maps are left from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    /** The running instance of the service, created if there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type))
            services.put(type, Robolectric.buildService(type).create());
        return (T) services.get(type).get();
    }

    /** Runs the main looper and the started services until done holds; false after 10 s. */
    boolean until(BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            step();
            if (done.getAsBoolean())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    private void step() {
        ShadowLooper.idleMainLooper();
        final Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> running = services.entrySet().iterator();
        while (running.hasNext()) {
            final Map.Entry<Class<?>, ServiceController<? extends Service>> entry = running.next();
            final ShadowService shadow = shadowOf(entry.getValue().get());
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0
                    || Integer.valueOf(shadow.getStopSelfId()).equals(lastStartIds.get(entry.getKey())))) {
                entry.getValue().destroy();
                running.remove();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
                lastStartIds.put(type, startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
