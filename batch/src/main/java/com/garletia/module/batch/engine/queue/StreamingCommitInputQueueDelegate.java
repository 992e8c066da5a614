/*
 * Names the per-step streaming-commit input queue of a job instance; all queue behaviour comes
 * from AbstractStreamingCommitQueueDelegate.
 */
package com.garletia.module.batch.engine.queue;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;

import org.mule.api.MuleContext;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.util.queue.QueueManager;

public class StreamingCommitInputQueueDelegate extends AbstractStreamingCommitQueueDelegate
{
    /**
     * DefaultBatchQueueManager builds this reflectively, so this parameter order must stay in step
     * with the arguments it passes.
     */
    public StreamingCommitInputQueueDelegate(BatchJobInstanceAdapter jobInstance, QueueManager queueManager, long queueTimeout,
                                             BatchStepAdapter step, ObjectSerializer serializer, MuleContext muleContext)
    {
        super(jobInstance, queueManager, queueTimeout, step, serializer, muleContext);        
    }
    
    @Override
    protected String buildQueueName()
    {
        // Job "orders", instance "42" and step "s1" give "BSCIQ-orders-42-s1".
        return String.format("BSCIQ-%s-%s-%s", jobInstance.getOwnerJobName(), jobInstance.getId(), step.getName());
    }

}
