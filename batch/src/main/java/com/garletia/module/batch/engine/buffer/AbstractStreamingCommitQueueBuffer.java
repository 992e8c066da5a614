package com.garletia.module.batch.engine.buffer;

import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchStepAdapter;

import org.mule.api.MuleContext;

/**
 * Base class for transactional queue buffers which are bound to a batch step.
 */
public abstract class AbstractStreamingCommitQueueBuffer extends TransactionalQueueBuffer
{
    /**
     * The batch step this buffer is bound to. It is only stored here, for subclasses to use.
     */
    protected final BatchStepAdapter step;

    public AbstractStreamingCommitQueueBuffer(String name, BatchEngine batchEngine, BatchStepAdapter step, MuleContext muleContext)
    {
        super(name, batchEngine, muleContext);
        this.step = step;
    }
}
