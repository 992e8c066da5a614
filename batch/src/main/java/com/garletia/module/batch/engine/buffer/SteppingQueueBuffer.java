/*
 * Supplies the job instance's stepping queue, taken from the inherited batchQueueManager, as the
 * delegate of a transactional queue buffer. The buffer name is a fixed constant, so every instance
 * reports the same name.
 */
package com.garletia.module.batch.engine.buffer;

import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.queue.BatchQueueDelegate;

import org.mule.api.MuleContext;

/**
 * A {@link RecordBuffer} which dispatches records to the job instance's
 * stepping queue {@link BatchQueueDelegate}
 */
public class SteppingQueueBuffer extends TransactionalQueueBuffer
{

    private static final String NAME = "batch-stepping-queue-buffer";

    public SteppingQueueBuffer(BatchEngine batchEngine, MuleContext muleContext)
    {
        super(NAME, batchEngine, muleContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BatchQueueDelegate getDelegate(BatchJobInstanceAdapter jobInstance)
    {
        // The queue is looked up from the job instance on every call and is not stored on this
        // buffer.
        return batchQueueManager.steppingQueue(jobInstance);
    }
}
