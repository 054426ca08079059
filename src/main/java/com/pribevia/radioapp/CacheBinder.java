/*
 * A bound client reaches its service through serviceReference, whose get() returns null once the
 * service has been garbage collected.
 */
package com.pribevia.radioapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that AudioService and AudioCacheService return from onBind. It holds its service weakly,
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class CacheBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public CacheBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
