// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config;

import org.mule.api.MuleContext;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.util.queue.QueueManager;

/** How a queue is kept: its capacity (0 = unbounded) and whether it survives a restart. */
public class QueueProfile
{
    private final int maxOutstandingMessages;
    private final boolean persistent;

    public QueueProfile(int maxOutstandingMessages, boolean persistent)
    {
        this.maxOutstandingMessages = maxOutstandingMessages;
        this.persistent = persistent;
    }

    public static QueueProfile newInstanceWithPersistentQueueStore(MuleContext muleContext)
    {
        return new QueueProfile(0, true);
    }

    public void configureQueue(MuleContext muleContext, String component, QueueManager queueManager) throws InitialisationException
    {
        queueManager.setQueueConfiguration(component, persistent, maxOutstandingMessages);
    }
}
