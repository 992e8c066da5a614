// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.processor.chain;

import java.util.ArrayList;
import java.util.List;

import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessorChain;

public class DefaultMessageProcessorChainBuilder
{
    protected final List<MessageProcessor> processors = new ArrayList<MessageProcessor>();

    /** Adds the processors; a null list adds none. */
    public DefaultMessageProcessorChainBuilder chain(List<? extends MessageProcessor> processors)
    {
        if (processors != null)
        {
            this.processors.addAll(processors);
        }
        return this;
    }

    public MessageProcessorChain build() throws MuleException
    {
        return new DefaultMessageProcessorChain(processors);
    }
}
