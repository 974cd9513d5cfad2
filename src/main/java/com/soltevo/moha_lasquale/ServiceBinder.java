package com.soltevo.moha_lasquale;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder a service returns from onBind. Clients reach the service through the weak
 * reference, so a binder held after the service is gone does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
