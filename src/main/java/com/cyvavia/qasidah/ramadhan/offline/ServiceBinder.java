/*
 * Gives a bound client its service through serviceRef. The reference is weak, so the binder does
 * not keep the service alive, and get() can return null once the service is gone.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services; it only holds a reference to the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
