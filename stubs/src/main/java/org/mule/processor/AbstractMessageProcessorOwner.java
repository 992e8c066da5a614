// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.processor;

import java.util.List;

import org.mule.AbstractAnnotatedObject;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Lifecycle;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessorContainer;
import org.mule.api.processor.MessageProcessorPathElement;
import org.mule.util.NotificationUtils;

/** Owns processors: hands them the context and flow construct and takes them through the lifecycle. */
public abstract class AbstractMessageProcessorOwner extends AbstractAnnotatedObject
    implements Lifecycle, MuleContextAware, FlowConstructAware, MessageProcessorContainer
{
    protected MuleContext muleContext;
    protected FlowConstruct flowConstruct;

    @Override
    public void initialise() throws InitialisationException
    {
        for (Object object : owned())
        {
            if (object instanceof MuleContextAware)
            {
                ((MuleContextAware) object).setMuleContext(muleContext);
            }
            if (object instanceof FlowConstructAware)
            {
                ((FlowConstructAware) object).setFlowConstruct(flowConstruct);
            }
            if (object instanceof Initialisable)
            {
                ((Initialisable) object).initialise();
            }
        }
    }

    @Override
    public void start() throws MuleException
    {
        for (Object object : owned())
        {
            if (object instanceof Startable)
            {
                ((Startable) object).start();
            }
        }
    }

    @Override
    public void stop() throws MuleException
    {
        for (Object object : owned())
        {
            if (object instanceof Stoppable)
            {
                ((Stoppable) object).stop();
            }
        }
    }

    @Override
    public void dispose()
    {
        for (Object object : owned())
        {
            if (object instanceof Disposable)
            {
                ((Disposable) object).dispose();
            }
        }
    }

    private List<?> owned()
    {
        List<?> owned = getOwnedObjects();
        // A null list from getOwnedObjects counts as empty here, so the lifecycle methods then do
        // nothing; the runtime class wraps the owned processors in Collections.unmodifiableList,
        // which throws a NullPointerException on null.
        return owned == null ? java.util.Collections.emptyList() : owned;
    }

    protected List<?> getOwnedObjects()
    {
        return getOwnedMessageProcessors();
    }

    protected abstract List<MessageProcessor> getOwnedMessageProcessors();

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    public MuleContext getMuleContext()
    {
        return muleContext;
    }

    @Override
    public void setFlowConstruct(FlowConstruct flowConstruct)
    {
        this.flowConstruct = flowConstruct;
    }

    public FlowConstruct getFlowConstruct()
    {
        return flowConstruct;
    }

    @Override
    public void addMessageProcessorPathElements(MessageProcessorPathElement pathElement)
    {
        NotificationUtils.addMessageProcessorPathElements(getOwnedMessageProcessors(), pathElement);
    }
}
