package com.velvevia.laguyelse.fulloffline;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind, so a bound client gets the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
