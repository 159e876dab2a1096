/*
 * Process-wide singleton bus that accepts calls from any thread but refuses to post from the main
 * thread. It throws a RuntimeException in that case, so background events are never dispatched on
 * the UI thread.
 */
package org.telroro.apptranslator.common.bus;

import android.os.Looper;

import com.squareup.otto.ThreadEnforcer;

public class BackgroundBus extends AndroidBus {

    /**
     * The holder class is initialized on the first getInstance call, which creates the bus lazily
     * and exactly once.
     */
    private static class InstanceHolder {
        private final static BackgroundBus instance = new BackgroundBus();
    }

    private BackgroundBus() {
        super(BackgroundBus.class.getSimpleName(), ThreadEnforcer.ANY);
    }

    public static BackgroundBus getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void post(String posterName, final Object event) {
        // Comparing loopers detects the main thread; posting from it is treated as a programming
        // error.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("BackgroundBus posting on main thread");
        }
        super.post(posterName, event);
    }
}
