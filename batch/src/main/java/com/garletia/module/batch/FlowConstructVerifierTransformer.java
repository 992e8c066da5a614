/*
 * Passes an event through unchanged only when its flow construct is a BatchJob, and otherwise
 * throws a RuntimeException.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchJob;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;

public class FlowConstructVerifierTransformer implements MessageProcessor
{

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        if (!(event.getFlowConstruct() instanceof BatchJob))
        {
            throw new RuntimeException("Not a batch!");
        }

        return event;
    }
}
