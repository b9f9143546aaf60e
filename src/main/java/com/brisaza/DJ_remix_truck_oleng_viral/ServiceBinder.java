/*
 * A client bound in the same process casts the binder and calls getService to reach the service
 * object itself, typed as T.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; it hands back the service itself.
 * @param <T> the type through which the service is used
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
