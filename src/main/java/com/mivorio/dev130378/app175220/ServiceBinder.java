package com.mivorio.dev130378.app175220;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 * The reference is weak, so a client that keeps the binder does not keep a destroyed service.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		// get() returns null once the service is collected, so clients must check it.
		serviceRef = new WeakReference<S>(service);
	}
}
