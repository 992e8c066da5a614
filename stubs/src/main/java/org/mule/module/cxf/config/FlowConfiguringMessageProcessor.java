// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.cxf.config;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;

/** Wraps a processor that a flow configures. */
public class FlowConfiguringMessageProcessor implements MessageProcessor
{
    private final MessageProcessor wrapped;

    public FlowConfiguringMessageProcessor(MessageProcessor wrapped)
    {
        this.wrapped = wrapped;
    }

    public MessageProcessor getWrappedMessageProcessor()
    {
        return wrapped;
    }

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        return wrapped.process(event);
    }
}
