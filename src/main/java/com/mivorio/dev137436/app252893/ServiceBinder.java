package com.mivorio.dev137436.app252893;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service.
 */
public final class ServiceBinder<T> extends Binder
{
	/**
	 * A weak reference, so a client holding this binder does not keep the service from being
	 * collected; callers must allow for get() returning null.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
