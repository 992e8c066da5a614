// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.context.notification;

import org.mule.api.MuleEvent;

/** Told when an event starts and ends a flow. */
public interface FlowTraceManager
{
    void onFlowStart(MuleEvent event, String flowName);

    void onFlowComplete(MuleEvent event);
}
