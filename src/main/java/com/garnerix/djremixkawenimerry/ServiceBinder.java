/*
 * Wraps a service in a binder that holds it only weakly, so a client reaches the service only
 * while it still exists.
 */
package com.garnerix.djremixkawenimerry;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services (AudioService, AudioCacheService). A bound
 * activity takes the service with serviceRef.get() and a cast. The reference is weak, so a
 * connection that outlives the service does not keep it in memory.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        // Once the service has been collected, get() returns null, so a bound client must check
        // the result before using it.
        this.serviceRef = new WeakReference<S>(service);
    }
}
