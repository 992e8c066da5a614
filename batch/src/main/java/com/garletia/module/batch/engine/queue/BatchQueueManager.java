package com.garletia.module.batch.engine.queue;

import com.garletia.module.batch.BatchProcessingListenersOwner;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;

import org.mule.util.queue.QueueSession;

/**
 * Hands out the queue delegates of each job instance and lets callers dispose of them once the
 * instance no longer needs its queues.
 */
public interface BatchQueueManager extends BatchProcessingListenersOwner
{

    /**
     * Returns the delegate for the common loading and stepping queue
     *
     * @param jobInstance
     * @return a {@link BatchQueueDelegate}
     */
    BatchQueueDelegate steppingQueue(BatchJobInstanceAdapter jobInstance);

    /**
     * Returns the delegate for an input queue for a step with streaming and committing through a mechanism meant to
     * hold information about records being written to the step (not really written yet)
     *
     * @param jobInstance
     *            the batch job instance being processed
     * @param step
     *            the batch step which has streaming and online processing
     * @return a {@link BatchQueueDelegate}
     */
    BatchQueueDelegate streamingCommitInputQueue(BatchJobInstanceAdapter jobInstance, BatchStepAdapter step);

    /**
     * Returns the delegate for an output queue for a step with streaming and committing through a mechanism meant to
     * hold information about records being written from the step. This means they have already been written but the
     * job store needs to keep up with it.
     *
     * @param jobInstance
     *            the batch job instance being processed
     * @param step
     *            the batch step which has streaming and online processing
     * @return a {@link BatchQueueDelegate}
     */
    BatchQueueDelegate streamingCommitOutputQueue(BatchJobInstanceAdapter jobInstance, BatchStepAdapter step);

    /**
     * Opens a session on the underlying queue manager; every call returns a new session.
     */
    QueueSession newQueueSession();

    /**
     * Disposes every queue delegate held for the context's job instance and forgets them.
     */
    void disposeQueues(BatchTransactionContext ctx);

    /**
     * Forgets the job instance's delegates without disposing their queues.
     */
    void disposeBroker(BatchJobInstanceAdapter jobInstace);

    /**
     * @return the number of brokers
     */
    long brokersSize();
}
