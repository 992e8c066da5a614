// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.queue;

import java.io.Serializable;

import org.mule.api.MuleException;
import org.mule.api.store.ObjectStoreException;

/** A named queue as a session sees it: inside a transaction its polls and offers wait for the commit. */
public interface Queue
{
    int size();

    /** False when the queue stays full for the whole timeout. */
    boolean offer(Serializable item, long timeout) throws InterruptedException, ObjectStoreException;

    /** The head of the queue, waiting up to the timeout; null when nothing came. */
    Serializable poll(long timeout) throws InterruptedException;

    String getName();

    /** Drops the queue and what it holds. */
    void dispose() throws MuleException, InterruptedException;
}
