/*
 * Names the per-step streaming-commit output queue of a job instance; all queue behaviour comes
 * from AbstractStreamingCommitQueueDelegate.
 */
package com.garletia.module.batch.engine.queue;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;

import org.mule.api.MuleContext;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.util.queue.QueueManager;

public class StreamingCommitOutputQueueDelegate extends AbstractStreamingCommitQueueDelegate
{
    
    /**
     * DefaultBatchQueueManager builds this reflectively, so this parameter order must match the
     * arguments it passes.
     */
    public StreamingCommitOutputQueueDelegate(BatchJobInstanceAdapter jobInstance, QueueManager queueManager, long queueTimeout,
                                             BatchStepAdapter step, ObjectSerializer serializer, MuleContext muleContext)
    {
        super(jobInstance, queueManager, queueTimeout, step, serializer, muleContext);        
    }
    
    @Override
    protected String buildQueueName()
    {
        // Only the prefix differs from the input queue, so a step's two queues never share a name:
        // "orders", "42", "s1" give "BSCOQ-orders-42-s1".
        return String.format("BSCOQ-%s-%s-%s", jobInstance.getOwnerJobName(), jobInstance.getId(), step.getName());
    }

}
