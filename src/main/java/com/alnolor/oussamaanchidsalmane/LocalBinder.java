/*
 * A client in the same process casts the IBinder it receives to LocalBinder and calls getService()
 * to reach the service object directly.
 */
package com.alnolor.oussamaanchidsalmane;

import android.os.Binder;

/**
 * Binder for clients in this process: it hands the bound service back to them.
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
