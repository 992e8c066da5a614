package com.garletia.module.batch.engine.transaction;

import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;

import java.io.Serializable;

import org.mule.util.queue.Queue;
import org.mule.util.xa.ResourceManagerException;

/**
 * Holds the initial information of a batch process, like the job instance and
 * the block size
 */
public interface BatchTransactionContext
{

    /**
     * Acknowledges that {@code howMany} records were processed and should count
     * against the block size
     *
     * @param howMany a positive number
     */
    void ackProcessedRecords(int howMany);

    /**
     * Acknowledges that a single record was processed and should count against the
     * block size
     */
    void ackSingleRecordProcessed();

    /**
     * @return whether this block is completed or not
     */
    boolean isBlockCompleted();

    /**
     * Begins a new transaction, meaning the current thread will start enlisting all queue
     * operations to it.
     *
     * @throws org.mule.util.xa.ResourceManagerException if it fails to start the transaction
     */
    void beginTransaction() throws ResourceManagerException;

    /**
     * Commits the current transaction
     *
     * @throws org.mule.util.xa.ResourceManagerException if it fails to commit the transaction
     */
    void commit() throws ResourceManagerException;

    /**
     * Rolls back the current transaction
     *
     * @throws org.mule.util.xa.ResourceManagerException if it fails to rollback the transaction
     */
    void rollback() throws ResourceManagerException;

    /**
     * @return a unique id for the micro process from which this context is from
     */
    Serializable getId();

    /**
     * @return the real {@link BatchJobAdapter} to which this context belongs
     *         at this moment
     */
    BatchJobAdapter getJob();

    /**
     * @return a cluster unique {@link BatchJobInstanceAdapter}
     */
    BatchJobInstanceAdapter getJobInstance();

    /**
     * @return a batch {@link Queue} with the given {@code name}
     */
    Queue getQueue(String name);

    /**
     * @return the block size for the current processing block
     */
    int getBlockSize();

    /**
     * Updates the tracked {@link BatchJobInstanceAdapter} instance
     *
     * @param jobInstance a non {@code null} {@link BatchJobInstanceAdapter} which represents
     *                    the same execution that this context tracks
     */
    void updateJobInstance(BatchJobInstanceAdapter jobInstance);

    /**
     * Replaces the size returned by getBlockSize. In the default implementation it also moves the
     * threshold that isBlockCompleted compares acknowledgements against. For example, if a job's
     * block size is 100 and only 37 records are polled, setting 37 makes the block complete after
     * 37 acknowledgements instead of never reaching 100. It has no guard, so a zero or negative
     * value makes the block count as completed at once.
     */
    void setBlockSize(int blockSize);

}
