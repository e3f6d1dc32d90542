/*
 * Lets a client bound in the same process reach the service object directly, by casting its
 * IBinder and calling serviceRef.get() on each use.
 */
package com.mivorio.dev245803.app667242;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak so a client holding the binder
 * does not keep a destroyed service alive; get() can return null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
