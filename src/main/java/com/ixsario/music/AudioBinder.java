/*
 * A Binder holding a weak reference to the service it was made for; serviceRef.get() returns null
 * once that service has been collected.
 */
package com.ixsario.music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it. The reference is weak so a client holding
 * the binder does not keep a destroyed service alive.
 */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
