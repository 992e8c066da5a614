package com.garletia.module.batch.engine;

import com.garletia.module.batch.BatchProcessingListenersOwner;
import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.engine.queue.BatchQueueManager;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;

/**
 * Public interface that sets the operations over the Batch Engine
 */
public interface BatchEngine extends BatchProcessingListenersOwner
{

    /**
     * Creates a new {@link BatchJobInstance} for a given {@link BatchJobAdapter} and origin {@link MuleEvent}
     *
     * @param batchJob the batch job for which the instance is created
     * @param event    the origin event
     * @return batch job instance
     */
    BatchJobInstanceAdapter createNewJobInstance(BatchJobAdapter batchJob, MuleEvent event) throws MuleException;

    /**
     * Creates a transaction context for the given BatchJobInstanceAdapter
     * @param jobInstance jobInstance
     * @return BatchTransactionContext
     */
    BatchTransactionContext createTransactionContext(BatchJobInstanceAdapter jobInstance);

    /**
     * Starts the instance execution.
     *
     * @param jobInstance job instance to start execution
     */
    void startExecution(BatchJobInstanceAdapter jobInstance) throws MuleException;

    /**
     * Stops the instance execution.
     *
     * @param jobInstance job instance to stop execution
     * @param markAsFailed whether the instance ends as failed instead of stopped
     */
    void stopExecution(BatchJobInstanceAdapter jobInstance, boolean markAsFailed) throws MuleException;

    /**
     * Resumes all the instance execution.
     *
     * @param jobInstance job instance to resume execution
     */
    void resumeExecution(BatchJobInstanceAdapter jobInstance) throws MuleException;

    /**
     * Cancels the current instance execution.
     *
     * @param jobInstance job instance to cancel execution
     */
    void cancel(BatchJobInstanceAdapter jobInstance) throws MuleException;


    /**
     * Cancels all the current running instance
     */
    void cancelAllRunningInstance() throws MuleException;

    /**
     * Builds the MuleEvent under which a single record of the given job instance is processed.
     */
    MuleEvent createEvent(Record record, BatchJobInstanceAdapter jobInstance);

    /**
     * @return the result event
     */
    MuleEvent processInput(BatchJobAdapter batchJob, BatchJobInstanceAdapter jobInstance, MuleEvent event) throws MuleException;

    /**
     * Takes an instance and an origin event and returns an instance adapter; callers go on with
     * the returned reference, which the signature allows to differ from the argument.
     */
    BatchJobInstanceAdapter load(BatchJobInstanceAdapter jobInstance, MuleEvent event) throws MuleException;
    
    /**
     * Returns the {@link BatchJobInstanceStore} of this engine
     *
     * @return a {@link BatchJobInstanceStore}
     */
    BatchJobInstanceStore getJobInstanceStore();

    /**
     * @return The {@link BatchQueueManager} for this engine
     */
    BatchQueueManager getBatchQueueManager();

    /**
     * Applies the given records, handled under ctx, to the owning instance and returns that
     * instance as it stands afterwards.
     */
    BatchJobInstanceAdapter updateStatisticsAndRoute(BatchTransactionContext ctx, List<Record> records) throws MuleException;

    /**
     * The dispatcher schedules a BatchRecordWork only when this is greater than zero. With zero
     * and all records processed, it hands the instance to a BatchJobInstanceTerminatorWork
     * instead. Callers pass a context created for the instance being checked.
     */
    long getSteppingQueueSize(BatchTransactionContext ctx);

    /**
     * Notifies that the instance will not longer be used and it's resources must be released
     * @param jobInstance finished instance
     * @param includeFailedRecords whether the instance's failed records are cleared as well
     */
    void releaseResources(BatchJobInstanceAdapter jobInstance, boolean includeFailedRecords);

    /**
     * Returns the {@link BatchJobAdapter} that generated the given {@param jobInstance}
     *
     * @param jobInstance a {@link BatchJobInstance} created by a {@link BatchJob}
     * @return the {@link BatchJobAdapter} that generated the given {@param jobInstance}
     */
    BatchJobAdapter getJobFor(BatchJobInstance jobInstance);

    /**
     * @return all of the {@link BatchJob} that this engine current knows
     */
    Collection<BatchJob> getBatchJobs();

    /**
     * Sets the block size for this engine
     *
     * @param blockSize the block size
     */
    @Deprecated
    void setBlockSize(int blockSize);

    /**
     * Returns the block size to be used for this engine
     *
     * @return the block size to be used for this engine
     */
    @Deprecated
    int getBlockSize();

    /**
     * Returns the block size to be used for running an instance of a {@param batchJobInstance}. If there is a value for
     * the batch instance id parameter this value will over ride all others, otherwise the job block size is used if present
     * or the engine default block size be used.
     *
     * @param batchJobInstance a {@link BatchJobInstance} for which the block size is being calculated
     * @return the block size to be used for running an instance of a {@param batchJobInstance}
     */
    int getBlockSize(BatchJobInstance batchJobInstance);

    /**
     * Returns the {@link Lock} for the given {@link BatchJobInstanceAdapter}
     *
     * @param jobInstance a {@link BatchJobInstanceAdapter}
     * @return the {@link Lock} for the given {@link BatchJobInstanceAdapter}
     */
    Lock getLock(BatchJobInstanceAdapter jobInstance);

    /**
     * This method wraps the transaction that handles terminating the job.
     *
     * @param jobInstance job instance to terminate
     * @param shouldRefresh whether the instance is reloaded from the store first
     */
    BatchJobInstanceAdapter finishExecution(BatchJobInstanceAdapter jobInstance, boolean shouldRefresh) throws MuleException;
}
