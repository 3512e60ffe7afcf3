/*
 * Binder that carries a weak reference to the service that created it.
 */
package com.mivorio.dev396765.app388447;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What AudioService and AudioCacheService hand to the screens that bind to them. The service is
 * held weakly, so a binder that outlives its service does not keep it alive: serviceRef.get()
 * may be null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Callers must check get() for null before using the service.
        serviceRef = new WeakReference<T>(service);
    }
}
