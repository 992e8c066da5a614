// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule;

import org.mule.api.MuleEvent;

/** The event being processed on the current thread. */
public class RequestContext
{
    protected static final ThreadLocal<MuleEvent> currentEvent = new ThreadLocal<MuleEvent>();

    public static MuleEvent getEvent()
    {
        return currentEvent.get();
    }
}
