// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.queue;

import org.mule.util.xa.ResourceManagerException;

/**
 * Reaches queues; between {@link #begin()} and {@link #commit()} what is polled and offered is
 * undone by {@link #rollback()}. Outside a transaction each operation takes effect at once.
 */
public interface QueueSession
{
    Queue getQueue(String name);

    void begin() throws ResourceManagerException;

    void commit() throws ResourceManagerException;

    void rollback() throws ResourceManagerException;
}
