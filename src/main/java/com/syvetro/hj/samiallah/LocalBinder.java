package com.syvetro.hj.samiallah;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to clients in the same process. The weak reference lets the service go
 * while a client still holds the binder, so get() may return null.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
