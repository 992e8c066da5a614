package com.garletia.gateway.processor;

import org.mule.NonBlockingVoidMuleEvent;
import org.mule.OptimizedRequestContext;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Lifecycle;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.FilterUnacceptedException;
import org.mule.api.transport.ReplyToHandler;
import org.mule.config.i18n.CoreMessages;
import org.mule.processor.AbstractInterceptingMessageProcessor;

/**
 * A filter in a flow that may decide later, on another thread. An accepted event goes on to the
 * rest of the flow ({@link #processNext}); an unaccepted one goes to the unaccepted processor, or
 * ends in a {@link FilterUnacceptedException} when there is none. An event that carries a reply
 * handler can be answered later through it: {@link #handleError} runs the unaccepted path there.
 */
public abstract class AbstractNonBlockingFilteringMessageProcessor extends AbstractInterceptingMessageProcessor implements MuleContextAware, Lifecycle
{
    protected MuleContext muleContext;
    protected MessageProcessor unacceptedMessageProcessor;

    @Override
    public abstract MuleEvent process(MuleEvent event) throws MuleException;

    @Override
    public void initialise() throws InitialisationException
    {
    }

    @Override
    public void start() throws MuleException
    {
    }

    @Override
    public void stop() throws MuleException
    {
    }

    @Override
    public void dispose()
    {
    }

    /**
     * True when the event is answered through its reply handler rather than by the returned event.
     */
    protected boolean isNonBlocking(MuleEvent event)
    {
        return event.getReplyToHandler() != null;
    }

    protected MuleEvent handleUnaccepted(MuleEvent event) throws MuleException
    {
        if (unacceptedMessageProcessor != null)
        {
            return unacceptedMessageProcessor.process(event);
        }
        throw new FilterUnacceptedException(CoreMessages.createStaticMessage("Message has been rejected by " + getClass().getSimpleName()), event, null, this);
    }

    /**
     * Binds the event to the thread that goes on processing it.
     */
    protected void resetMuleEventForNewThread(MuleEvent event)
    {
        OptimizedRequestContext.unsafeSetEvent(event);
    }

    /**
     * Runs the unaccepted path and hands its result, or its failure, to the reply handler.
     */
    protected void handleError(MuleEvent event, ReplyToHandler replyToHandler)
    {
        try
        {
            MuleEvent result = handleUnaccepted(event);
            if (!NonBlockingVoidMuleEvent.getInstance().equals(result))
            {
                replyToHandler.processReplyTo(result, null, null);
            }
        }
        catch (MessagingException e)
        {
            replyToHandler.processExceptionReplyTo(e, null);
        }
        catch (MuleException e)
        {
            replyToHandler.processExceptionReplyTo(new MessagingException(event, e), null);
        }
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }

    public MuleContext getMuleContext()
    {
        return muleContext;
    }

    public void setUnacceptedMessageProcessor(MessageProcessor unacceptedMessageProcessor)
    {
        this.unacceptedMessageProcessor = unacceptedMessageProcessor;
    }
}
