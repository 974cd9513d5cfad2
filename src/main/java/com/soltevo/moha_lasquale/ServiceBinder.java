package com.soltevo.moha_lasquale;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder the services return from onBind; clients in this process get the service from it.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}
