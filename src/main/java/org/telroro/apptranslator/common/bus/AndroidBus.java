/*
 * Otto bus that keeps at most one registered subscriber per simple class name and logs each post,
 * register and unregister under the bus name. register and unregister route through doRegister and
 * doUnregister. Any IllegalArgumentException from Otto is caught and logged rather than rethrown.
 * Registering a second instance of a class first unregisters the earlier instance, so a subscriber
 * that is recreated replaces its old copy.
 */
package org.telroro.apptranslator.common.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.telroro.apptranslator.common.Logger;

public class AndroidBus extends Bus {

    /**
     * Maps a simple class name to the subscriber currently registered under it; classes in
     * different packages that share a simple name replace each other here.
     */
    private ConcurrentMap<String, Object> mRegisteredObjects = new ConcurrentHashMap<>();
    private String busName;

    protected AndroidBus(String busName, ThreadEnforcer enforcer) {
        super(enforcer);
        this.busName = busName;
    }

    protected void post(String posterName, final Object event) {
        Logger.log(posterName, busName + " post " + event);
        super.post(event);
    }

    private void doRegister(Object object) throws IllegalArgumentException {
        String registeredObjectName = object.getClass().getSimpleName();

        // An object of the same simple class name is already on the bus, so it is dropped from
        // Otto before the new one takes its map slot.
        Object prevRegisteredObject = mRegisteredObjects.get(registeredObjectName);
        if (prevRegisteredObject != null) {
            super.unregister(prevRegisteredObject);
            Logger.log(busName, "removing duplicate registered \"" + registeredObjectName + "\"");
        }

        mRegisteredObjects.put(registeredObjectName, object);
        Logger.log(busName, "registration of \"" + registeredObjectName + "\" " +
                "(" + mRegisteredObjects.size() + " total registered objects)");

        super.register(object);
    }

    private void doUnregister(Object object) throws IllegalArgumentException {
        String registeredObjectName = object.getClass().getSimpleName();
        // Removes whatever object is stored under this class name, then asks Otto to unregister
        // the object that was passed in.
        mRegisteredObjects.remove(registeredObjectName);
        Logger.log(busName, "unregistration of \"" + registeredObjectName + "\" " +
                "(" + mRegisteredObjects.size() + " total registered objects)");
        super.unregister(object);
    }

    @Override
    public void register(Object object) {
        try {
            doRegister(object);
        } catch (IllegalArgumentException e) {
            Logger.log(busName, "registration of \"" + object + " failed with " + e);
        }
    }

    @Override
    public void unregister(Object object) {
        try {
            doUnregister(object);
        } catch (IllegalArgumentException e) {
            Logger.log(busName, "unregistration of \"" + object + " failed with " + e);
        }
    }
}
