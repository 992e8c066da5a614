/*
 * Adds a step to the shared queue base; all queue work, from lazy configuration to serialization,
 * is inherited unchanged, and subclasses still supply only buildQueueName.
 */
package com.garletia.module.batch.engine.queue;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;

import org.mule.api.MuleContext;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.util.queue.QueueManager;

/**
 * A base class for {@link BatchQueueDelegate} which are special to each
 * {@link BatchStepAdapter}
 */
public abstract class AbstractStreamingCommitQueueDelegate extends AbstractBatchQueueDelegate
{
    /**
     * Kept for subclasses; the base never reads it, so it has no effect on the inherited queue
     * operations.
     */
    protected final BatchStepAdapter step;

    public AbstractStreamingCommitQueueDelegate(BatchJobInstanceAdapter jobInstance,
                                                QueueManager queueManager,
                                                long queueTimeout,
                                                BatchStepAdapter step,
                                                ObjectSerializer serializer,
                                                MuleContext muleContext)
    {
        super(jobInstance, queueManager, queueTimeout, serializer, muleContext);
        this.step = step;
    }
}
