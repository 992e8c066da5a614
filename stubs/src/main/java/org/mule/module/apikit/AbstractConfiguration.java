// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.apikit;

import org.mule.api.MuleEvent;
import org.mule.api.construct.FlowConstruct;

/** An APIkit router's configuration, as an application's registry holds it. */
public abstract class AbstractConfiguration
{
    /** The flow holding the router that handed the event on, or null when it did not. */
    public abstract FlowConstruct getParentFlow(MuleEvent event);
}
