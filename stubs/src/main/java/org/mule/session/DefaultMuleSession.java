// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.session;

import org.mule.api.MuleContext;
import org.mule.api.MuleSession;
import org.mule.api.construct.FlowConstruct;

public class DefaultMuleSession implements MuleSession
{
    private final transient FlowConstruct flowConstruct;

    public DefaultMuleSession(FlowConstruct flowConstruct, MuleContext muleContext)
    {
        this.flowConstruct = flowConstruct;
    }

    @Override
    public FlowConstruct getFlowConstruct()
    {
        return flowConstruct;
    }
}
