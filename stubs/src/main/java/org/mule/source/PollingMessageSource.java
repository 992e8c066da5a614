// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.source;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.source.MessageSource;
import org.mule.transport.NullPayload;

/**
 * The core {@code poll}: every {@code frequency} milliseconds it runs its processor on an empty
 * message and hands the result, unless it is empty, to its listener, one way. A failure is logged and
 * the next poll goes on.
 */
public class PollingMessageSource implements MessageSource, Startable, Stoppable, MuleContextAware, FlowConstructAware
{
    private static final Log LOGGER = LogFactory.getLog(PollingMessageSource.class);

    private long frequency = 1000;
    private MessageProcessor messageProcessor;
    private MessageProcessor listener;
    private MuleContext muleContext;
    private FlowConstruct flowConstruct;
    private ScheduledExecutorService executor;

    @Override
    public synchronized void start()
    {
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, "poll." + (flowConstruct == null ? "" : flowConstruct.getName()));
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.scheduleWithFixedDelay(this::poll, frequency, frequency, TimeUnit.MILLISECONDS);
    }

    private void poll()
    {
        try
        {
            MuleEvent event = new DefaultMuleEvent(new DefaultMuleMessage(NullPayload.getInstance(), muleContext), flowConstruct);
            MuleEvent result = messageProcessor == null ? event : messageProcessor.process(event);
            if (result != null && !(result.getMessage().getPayload() instanceof NullPayload))
            {
                listener.process(result);
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Poll of " + (flowConstruct == null ? "" : flowConstruct.getName()) + " failed", e);
        }
    }

    @Override
    public synchronized void stop()
    {
        if (executor != null)
        {
            executor.shutdownNow();
            executor = null;
        }
    }

    public void setFrequency(long frequency)
    {
        this.frequency = frequency;
    }

    public void setMessageProcessor(MessageProcessor messageProcessor)
    {
        this.messageProcessor = messageProcessor;
    }

    @Override
    public void setListener(MessageProcessor listener)
    {
        this.listener = listener;
    }

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
        if (messageProcessor instanceof MuleContextAware)
        {
            ((MuleContextAware) messageProcessor).setMuleContext(muleContext);
        }
    }

    @Override
    public void setFlowConstruct(FlowConstruct flowConstruct)
    {
        this.flowConstruct = flowConstruct;
    }
}
