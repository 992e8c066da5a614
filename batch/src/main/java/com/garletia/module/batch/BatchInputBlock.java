/*
 * Runs the input phase of a batch job, made of an optional chain of message processors and an
 * optional message source, at least one of which must be configured. Initialisation initialises
 * the source, rejects an inbound endpoint whose exchange pattern has a response, and hands the
 * source to the job. Start, stop and dispose act first on the parent's processors and then on the
 * source.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.engine.BatchJobAdapter;

import org.apache.commons.collections.CollectionUtils;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.source.MessageSource;
import org.mule.config.i18n.MessageFactory;

/**
 * Input phase block of a batch job: message processors plus an optional one-way message source.
 */
public class BatchInputBlock extends BatchMessageBlock
{

    /**
     * When null, the source is neither checked for being one-way nor handed to any job.
     */
    private BatchJobAdapter batchJob;
    private MessageSource messageSource;


    @Override
    public void initialise() throws InitialisationException
    {
        super.initialise();

        // An empty processor list is allowed when a source is present, so a block holding only an
        // inbound endpoint passes this check.
        if (CollectionUtils.isEmpty(getMessageProcessors()) && messageSource == null)
        {
            throw new InitialisationException(MessageFactory.createStaticMessage("Input block must have at least one message processor or one message source. Block cannot be empty"), this);
        }

        if (messageSource instanceof Initialisable)
        {
            ((Initialisable) messageSource).initialise();
        }

        if (batchJob != null && messageSource != null)
        {
            // Sources that are not inbound endpoints skip the exchange pattern check and are
            // accepted by the job as they are.
            if (messageSource instanceof InboundEndpoint)
            {
                if (((InboundEndpoint) messageSource).getExchangePattern().hasResponse())
                {
                    throw new InitialisationException(MessageFactory.createStaticMessage(String.format("Invalid message source found on input phase for job %s. Only one-way message sources are allowed", batchJob.getName())), this);
                }
            }

            // Only reached once the source is initialised and validated, so the job receives a
            // ready source.
            batchJob.acceptMessageSource(messageSource);
        }

    }

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        // Without a built chain the event is returned unchanged instead of reaching the parent,
        // whose process calls the chain directly.
        return getMessageProcessorChain() != null ? super.process(event) : event;
    }

    @Override
    public void start() throws MuleException
    {
        if (getMessageProcessorChain() != null)
        {
            super.start();
        }
        // The source is started after the processors, so anything it emits meets a started chain.
        if (messageSource instanceof Startable)
        {
            ((Startable) messageSource).start();
        }
    }

    @Override
    public void stop() throws MuleException
    {
        if (getOwnedMessageProcessors() != null)
        {
            super.stop();
        }

        if (messageSource instanceof Stoppable)
        {
            ((Stoppable) messageSource).stop();
        }
    }

    @Override
    public void dispose()
    {
        if (getOwnedMessageProcessors() != null)
        {
            super.dispose();
        }
        if (messageSource instanceof Disposable)
        {
            ((Disposable) messageSource).dispose();
        }
    }

    public void setMessageSource(MessageSource messageSource)
    {
        this.messageSource = messageSource;
    }

    public void setBatchJob(BatchJobAdapter batchJob)
    {
        this.batchJob = batchJob;
    }
}
