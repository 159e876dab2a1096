/*
 * Process-wide singleton bus whose Otto enforcer requires the main thread. post, register and
 * unregister run immediately when called on the main thread. From any other thread they are queued
 * on a main-looper Handler, so they take effect later and the caller returns before the event is
 * delivered or the subscriber is (un)registered.
 */
package org.telroro.apptranslator.common.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.ThreadEnforcer;

public class UIBus extends AndroidBus {

    /**
     * Bound to the main looper, so posted runnables always execute on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private static class InstanceHolder {
        private final static UIBus instance = new UIBus();
    }

    private UIBus() {
        super(UIBus.class.getSimpleName(), ThreadEnforcer.MAIN);
    }

    public static UIBus getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void post(final String posterName, final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(posterName, event);
        } else {
            // Deferring the work to the main thread keeps the MAIN enforcer from rejecting a post
            // made on a worker thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // UIBus.super targets the AndroidBus method, so the queued call does not
                    // re-enter this override.
                    UIBus.super.post(posterName, event);
                }
            });
        }
    }

    @Override
    public void register(final Object object) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.register(object);
        } else {
            // Registration is deferred, so events posted before this runnable runs do not reach
            // the object.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    UIBus.super.register(object);
                }
            });
        }
    }

    @Override
    public void unregister(final Object object) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.unregister(object);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    UIBus.super.unregister(object);
                }
            });
        }
    }
}
