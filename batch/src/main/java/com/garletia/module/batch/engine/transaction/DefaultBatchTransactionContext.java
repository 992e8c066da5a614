/*
 * Tracks one unit of batch processing. It holds a random UUID id, the job, the current job
 * instance snapshot, a QueueSession through which queues are fetched and transactions run, and a
 * count of acknowledged records checked against the block size. beginTransaction starts a session
 * transaction and marks it active. commit and rollback reach the session only if they can flip
 * that mark from true to false, so only the first of them after a begin takes effect. Equality and
 * hashing use the id alone.
 */
package com.garletia.module.batch.engine.transaction;

import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.util.Preconditions;
import org.mule.util.UUID;
import org.mule.util.queue.Queue;
import org.mule.util.queue.QueueSession;
import org.mule.util.xa.ResourceManagerException;

/**
 * Default implementation of {@link BatchTransactionContext}. Keeps track of
 * a {@link QueueSession}, an {@code ackRecordCount} and has the {@code id}
 * and {@code jobInstance} information of the micro process record at hand.
 */
public class DefaultBatchTransactionContext implements BatchTransactionContext
{

    private final Serializable id;
    private final BatchJobAdapter job;
    private final QueueSession queueSession;
    /**
     * Atomic, so acknowledgements from several threads add up without loss. Nothing here resets
     * it.
     */
    private final AtomicInteger ackRecordCount = new AtomicInteger(0);
    /**
     * True only between a successful begin and the first commit or rollback after it.
     */
    private final AtomicBoolean transactionActive = new AtomicBoolean(false);
    private int blockSize;
    private BatchJobInstanceAdapter jobInstance;

    public DefaultBatchTransactionContext(BatchJobAdapter job, BatchJobInstanceAdapter jobInstance, QueueSession queueSession)
    {
        this.id = UUID.getUUID();
        this.job = job;
        this.jobInstance = jobInstance;
        this.queueSession = queueSession;
        // Starts at the job's configured block size until setBlockSize replaces it.
        this.blockSize = job.getBlockSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ackProcessedRecords(int howMany)
    {
        ackRecordCount.addAndGet(howMany);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ackSingleRecordProcessed()
    {
        ackProcessedRecords(1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBlockCompleted()
    {
        // With a block size of 100, the block is incomplete after 99 acks and complete from 100
        // on. Extra acks keep it complete, and a block size of 0 is complete immediately.
        if (ackRecordCount.get() >= blockSize)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void updateJobInstance(BatchJobInstanceAdapter jobInstance)
    {
        // The new snapshot must be non-null, belong to a job of the same name and carry the same
        // instance id. Otherwise the precondition check fails and the current snapshot is kept.
        Preconditions.checkArgument(jobInstance != null && job.getName().equals(jobInstance.getOwnerJobName()) && this.jobInstance.getId().equals(jobInstance.getId()), "Provided jobInstance is null or representing a different execution");
        this.jobInstance = jobInstance;
    }

    @Override
    public int getBlockSize()
    {
        return blockSize;
    }

    @Override
    public void setBlockSize(int blockSize)
    {
        this.blockSize = blockSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void commit() throws ResourceManagerException
    {
        if (shouldToggleTxState())
        {
            queueSession.commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginTransaction() throws ResourceManagerException
    {

        // The session begins before the flag is set. If begin throws, the flag stays false and a
        // later commit or rollback does nothing.
        queueSession.begin();
        transactionActive.set(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rollback() throws ResourceManagerException
    {
        if (shouldToggleTxState())
        {
            queueSession.rollback();
        }
    }

    private boolean shouldToggleTxState()
    {
        // compareAndSet lets only one caller win. Of two concurrent rollbacks, or a commit racing
        // a rollback, exactly one reaches the session. With no active transaction, both calls do
        // nothing.
        return transactionActive.compareAndSet(true, false);
    }

    @Override
    public Serializable getId()
    {
        return id;
    }

    @Override
    public BatchJobAdapter getJob()
    {
        return job;
    }

    @Override
    public BatchJobInstanceAdapter getJobInstance()
    {
        return jobInstance;
    }

    @Override
    public Queue getQueue(String name)
    {
        return queueSession.getQueue(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof BatchTransactionContext)
        {
            // Any BatchTransactionContext with an equal id matches, including a wrapper around
            // this instance.
            return id.equals(((BatchTransactionContext) obj).getId());
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return id.hashCode();
    }
}
