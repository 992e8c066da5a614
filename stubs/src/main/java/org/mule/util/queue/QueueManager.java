// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.queue;

public interface QueueManager
{
    /** A new session; each session has its own transaction. */
    QueueSession getQueueSession();

    /** How the named queue is kept: persistent queues live in files; capacity 0 means unbounded. */
    void setQueueConfiguration(String queueName, boolean persistent, int capacity);
}
