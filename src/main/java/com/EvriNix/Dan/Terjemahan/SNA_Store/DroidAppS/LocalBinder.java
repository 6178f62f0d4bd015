/*
 * Hands the service object straight to a client that binds to it, which works only for clients in
 * the same process.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.os.Binder;

/** The binder of a local service: it hands the service itself to a bound caller. */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
