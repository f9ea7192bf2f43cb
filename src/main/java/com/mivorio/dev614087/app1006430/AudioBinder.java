/*
 * Wraps one service instance, fixed at construction, for the local clients of a binding.
 */
package com.mivorio.dev614087.app1006430;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it gives them the service itself. The reference
 * is weak, so a client holding the binder does not keep a destroyed service alive.
 */
public class AudioBinder<T> extends Binder {
    /**
     * The reference is cleared once the service is collected, so get() can return null to a
     * reader.
     */
    final WeakReference<T> serviceReference;

    AudioBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
