package com.torbevan.pashaei.habibullahapp;

import android.os.Binder;

/**
 * The binder that a local service returns from onBind, so that a client bound to it in the same
 * process can reach the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
