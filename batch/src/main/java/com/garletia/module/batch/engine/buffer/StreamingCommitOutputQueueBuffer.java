/*
 * Buffers records for a step and dispatches them into that step's streaming commit output queue
 * for the same job instance; all buffering and flushing behaviour is inherited.
 */
package com.garletia.module.batch.engine.buffer;

import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.queue.BatchQueueDelegate;

import org.mule.api.MuleContext;

public class StreamingCommitOutputQueueBuffer extends AbstractStreamingCommitQueueBuffer {

    public StreamingCommitOutputQueueBuffer(BatchEngine batchEngine, BatchStepAdapter step, MuleContext muleContext) {
        super(String.format("batch-step-%s-streaming-commit-output-queue-buffer", step.getName()), batchEngine, step, muleContext);
    }

    @Override
    protected BatchQueueDelegate getDelegate(BatchJobInstanceAdapter jobInstance) {
        return batchQueueManager.streamingCommitOutputQueue(jobInstance, step);
    }
}
