/*
 * Binder that hands back the service object that created it. The service is held only through a
 * weak reference, so getService returns null once the service has been collected.
 */
package com.welvavia.feedly.utils;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder in the same process as the service
 *
 * @param <S> the "Service" class in your process that owns the binder
 */
public class LocalBinder<S> extends Binder {

    private final WeakReference<S> fService;

    public LocalBinder(S service) {
        fService = new WeakReference<S>(service);
    }

    public S getService() {
        return fService.get();
    }

}
