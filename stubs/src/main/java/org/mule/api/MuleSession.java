// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api;

import java.io.Serializable;

import org.mule.api.construct.FlowConstruct;

/** The session an event belongs to. */
public interface MuleSession extends Serializable
{
    FlowConstruct getFlowConstruct();
}
