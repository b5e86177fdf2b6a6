package com.solrovio.lagubanyuwangikoplo;

import android.os.Binder;

/**
 * A binder that hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
