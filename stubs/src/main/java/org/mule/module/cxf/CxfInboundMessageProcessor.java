// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.cxf;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;

/** The web-service front of a flow (type only: no web-service stack is part of the stand-in). */
public abstract class CxfInboundMessageProcessor implements MessageProcessor
{
    public abstract MuleEvent process(MuleEvent event) throws MuleException;
}
