// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.construct;

public interface FlowConstructAware
{
    void setFlowConstruct(FlowConstruct flowConstruct);
}
