package com.garletia.module.batch.processor;

import com.garletia.module.batch.ImmutableBatchJobInstance;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.engine.BatchJobAdapter;

import org.mule.AbstractAnnotatedObject;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.processor.MessageProcessor;
import org.mule.config.i18n.CoreMessages;

/**
 * Executes a batch by name as a mule MessageProcessor
 */
public class BatchExecuteMessageProcessor extends AbstractAnnotatedObject implements MessageProcessor, MuleContextAware
{
    private MuleContext muleContext;

    private String name;

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        // The name may be an expression, so it is resolved for each event. A null result is
        // rejected before the registry lookup.
        String batchName = muleContext.getExpressionManager().parse(this.name, event);

        if (batchName == null)
        {
            throw new MessagingException(CoreMessages.createStaticMessage("name expression evaluation return null."), event, this);
        }

        // Any object registered under this name is assumed to be a BatchJobAdapter; any other
        // type fails with ClassCastException.
        BatchJobAdapter batchJob = muleContext.getRegistry().get(batchName);

        if (batchJob == null)
        {
            throw new MessagingException(CoreMessages.createStaticMessage("There's no name job with name " + batchName), event, this);
        }

        BatchJobInstance result = batchJob.execute(event);
        //This ensure that the result of this operation is an immutable
        //version of the BatchJobInstance providing a decoupled view of
        //the status of the job
        event.getMessage().setPayload(new ImmutableBatchJobInstance(result));

        // The same event is returned, with its original payload replaced by the job instance
        // snapshot.
        return event;
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }


    public void setName(String name)
    {
        this.name = name;
    }

}
