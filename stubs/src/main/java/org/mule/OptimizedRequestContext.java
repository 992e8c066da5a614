// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule;

import org.mule.api.MuleEvent;

/** Binds the event being processed to the current thread, where {@link RequestContext#getEvent()} finds it. */
public final class OptimizedRequestContext
{
    private OptimizedRequestContext()
    {
    }

    public static MuleEvent unsafeSetEvent(MuleEvent event)
    {
        RequestContext.currentEvent.set(event);
        return event;
    }
}
