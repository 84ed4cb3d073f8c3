package com.quaritec.djremixindia2020;

import android.os.Binder;

/**
 * Hands a bound local client its service.
 */
class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Gives the object itself, so it works only for clients in the same process.
     */
    T getService() {
        return service;
    }
}
