// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.context.notification;

import org.mule.api.MuleEvent;
import org.mule.api.context.notification.FlowTraceManager;

/** Flow tracing is off in the stand-in: it is told of flows and keeps nothing. */
public class NullFlowTraceManager implements FlowTraceManager
{
    @Override
    public void onFlowStart(MuleEvent event, String flowName)
    {
    }

    @Override
    public void onFlowComplete(MuleEvent event)
    {
    }
}
