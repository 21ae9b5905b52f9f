/*
 * Holds one service instance, fixed at construction, and hands it unchanged to any bound client
 * that calls getService.
 */
package com.quatelin.offline;

import android.os.Binder;

/**
 * Returned from onBind; hands the bound client the service itself.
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
