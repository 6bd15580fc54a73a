/*
 * Gives a client bound in the same process direct access to the service object through the binder
 * it receives.
 */
package com.melvilia.dupahit;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands a bound client its service. The reference is weak, so get() can yield
 * null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
