// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.processor.chain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.processor.InterceptingMessageProcessor;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessorChain;
import org.mule.api.processor.MessageProcessorPathElement;
import org.mule.util.NotificationUtils;

/**
 * Runs processors in order; an intercepting processor gets the rest of the chain as its listener
 * and decides whether it runs. A null event ends the chain. Lifecycle, context and flow reach every
 * processor.
 */
public class DefaultMessageProcessorChain implements MessageProcessorChain, MuleContextAware, FlowConstructAware
{
    private final List<MessageProcessor> processors;

    public DefaultMessageProcessorChain(List<? extends MessageProcessor> processors)
    {
        this.processors = processors == null ? new ArrayList<MessageProcessor>() : new ArrayList<MessageProcessor>(processors);
        // Only the first intercepting processor is linked here, to a new chain of the processors
        // after it, so process hands control to it and returns what it gives back. This linking
        // happens inside this constructor; in the runtime it is done by the chain builder, not by
        // the chain's constructor.
        for (int i = 0; i < this.processors.size(); i++)
        {
            if (this.processors.get(i) instanceof InterceptingMessageProcessor)
            {
                ((InterceptingMessageProcessor) this.processors.get(i)).setListener(
                    new DefaultMessageProcessorChain(this.processors.subList(i + 1, this.processors.size())));
                break;
            }
        }
    }

    public List<MessageProcessor> getMessageProcessors()
    {
        return Collections.unmodifiableList(processors);
    }

    @Override
    public void addMessageProcessorPathElements(MessageProcessorPathElement pathElement)
    {
        NotificationUtils.addMessageProcessorPathElements(processors, pathElement);
    }

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        for (MessageProcessor processor : processors)
        {
            if (event == null)
            {
                return null;
            }
            event = processor.process(event);
            if (processor instanceof InterceptingMessageProcessor)
            {
                return event;
            }
        }
        return event;
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        for (MessageProcessor processor : processors)
        {
            if (processor instanceof MuleContextAware)
            {
                ((MuleContextAware) processor).setMuleContext(context);
            }
        }
    }

    @Override
    public void setFlowConstruct(FlowConstruct flowConstruct)
    {
        for (MessageProcessor processor : processors)
        {
            if (processor instanceof FlowConstructAware)
            {
                ((FlowConstructAware) processor).setFlowConstruct(flowConstruct);
            }
        }
    }

    @Override
    public void initialise() throws InitialisationException
    {
        for (MessageProcessor processor : processors)
        {
            if (processor instanceof Initialisable)
            {
                ((Initialisable) processor).initialise();
            }
        }
    }

    @Override
    public void start() throws MuleException
    {
        for (MessageProcessor processor : processors)
        {
            if (processor instanceof Startable)
            {
                ((Startable) processor).start();
            }
        }
    }

    @Override
    public void stop() throws MuleException
    {
        for (MessageProcessor processor : processors)
        {
            if (processor instanceof Stoppable)
            {
                ((Stoppable) processor).stop();
            }
        }
    }

    @Override
    public void dispose()
    {
        for (MessageProcessor processor : processors)
        {
            if (processor instanceof Disposable)
            {
                ((Disposable) processor).dispose();
            }
        }
    }
}
