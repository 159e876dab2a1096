/*
 * Holds one shared fixed-size worker pool, created the first time getInstance is called through
 * the holder idiom. Its threads come from NamedThreadFactory with the name LocalPool.
 */
package org.telroro.apptranslator.common.executors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Access to the worker thread pool
 */
public class LocalExecutorService {

    private LocalExecutorService() {
    }

    private static class InstanceHolder {

        private final static ExecutorService instance;

        static {
            // Sizes the pool at four threads per reported processor and never below four, for
            // example 8 processors give 32 threads.
            instance = Executors.newFixedThreadPool(4 *
                            Math.max(1, Runtime.getRuntime().availableProcessors()),
                    new NamedThreadFactory("LocalPool"));
        }
    }

    public static ExecutorService getInstance() {
        return InstanceHolder.instance;
    }
}
