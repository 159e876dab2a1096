/*
 * Holds one shared pool for Realm work, built lazily on first getInstance. With one thread,
 * submitted tasks run one at a time in submission order.
 */
package org.telroro.apptranslator.common.executors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Access to the Realm thread pool
 */
public class RealmExecutorService {

    /**
     * Read only once, when the holder class initializes, so changing it after the first
     * getInstance call has no effect.
     */
    private static int NUMBER_OF_THREADS = 1;

    private RealmExecutorService() {
    }

    private static class InstanceHolder {

        private final static ExecutorService instance;

        static {
            instance = Executors.newFixedThreadPool(NUMBER_OF_THREADS,
                            new NamedThreadFactory("RealmPool"));
        }
    }

    public static ExecutorService getInstance() {
        return InstanceHolder.instance;
    }
}
