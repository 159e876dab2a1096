/*
 * Holds one shared cached thread pool for network work, built lazily on first getInstance. The
 * pool creates threads on demand without an upper bound and reuses idle ones.
 */
package org.telroro.apptranslator.common.executors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Access to the network thread pool
 */
public class NetworkExecutorService {

    private NetworkExecutorService() {
    }

    private static class InstanceHolder {

        private final static ExecutorService instance;

        static {
            instance = Executors.newCachedThreadPool(
                    new NamedThreadFactory("NetworkPool"));
        }
    }

    public static ExecutorService getInstance() {
        return InstanceHolder.instance;
    }
}
