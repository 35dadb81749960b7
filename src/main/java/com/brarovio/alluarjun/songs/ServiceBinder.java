package com.brarovio.alluarjun.songs;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind; a client that binds takes the service
 * from it.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * getService hands over the object itself, so only a client in the service's own process can
     * use it.
     */
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
