// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Daemon threads named after a prefix and a counter. */
public class NamedThreadFactory implements ThreadFactory
{
    private final String name;
    private final AtomicInteger counter = new AtomicInteger();

    public NamedThreadFactory(String name)
    {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable)
    {
        Thread thread = new Thread(runnable, name + "." + counter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
