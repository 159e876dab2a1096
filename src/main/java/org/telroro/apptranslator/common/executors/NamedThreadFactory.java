package org.telroro.apptranslator.common.executors;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of a pool "<name>-<number>". They are daemon threads, so an idle pool does not
 * keep the process alive.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + threadNumber.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
