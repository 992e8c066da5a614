// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.routing;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.api.routing.filter.FilterUnacceptedException;
import org.mule.config.i18n.CoreMessages;
import org.mule.processor.AbstractInterceptingMessageProcessor;

/**
 * Lets an accepted message on to the rest of the flow. An unaccepted one goes to the unaccepted
 * processor when there is one, and otherwise ends in {@link #filterUnacceptedException}.
 */
public class MessageFilter extends AbstractInterceptingMessageProcessor implements MuleContextAware, FlowConstructAware, Initialisable
{
    protected Filter filter;
    protected MessageProcessor unacceptedMessageProcessor;
    protected MuleContext muleContext;
    protected FlowConstruct flowConstruct;

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        if (filter.accept(event.getMessage()))
        {
            return processNext(event);
        }
        if (unacceptedMessageProcessor != null)
        {
            return unacceptedMessageProcessor.process(event);
        }
        // Without an unaccepted processor this stub always throws, whereas Mule's own message
        // filter throws only when throwOnUnaccepted is set and otherwise ends the flow quietly
        // without an error.
        throw filterUnacceptedException(event);
    }

    protected MuleException filterUnacceptedException(MuleEvent event)
    {
        return new FilterUnacceptedException(CoreMessages.createStaticMessage("Message has been rejected by filter " + filter), event, filter, this);
    }

    public Filter getFilter()
    {
        return filter;
    }

    public void setFilter(Filter filter)
    {
        this.filter = filter;
    }

    public void setUnacceptedMessageProcessor(MessageProcessor unacceptedMessageProcessor)
    {
        this.unacceptedMessageProcessor = unacceptedMessageProcessor;
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
        if (filter instanceof MuleContextAware)
        {
            ((MuleContextAware) filter).setMuleContext(context);
        }
    }

    @Override
    public void setFlowConstruct(FlowConstruct flowConstruct)
    {
        this.flowConstruct = flowConstruct;
    }

    @Override
    public void initialise() throws InitialisationException
    {
        if (filter instanceof Initialisable)
        {
            ((Initialisable) filter).initialise();
        }
    }
}
