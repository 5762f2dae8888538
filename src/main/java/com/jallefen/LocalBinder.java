package com.jallefen;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
