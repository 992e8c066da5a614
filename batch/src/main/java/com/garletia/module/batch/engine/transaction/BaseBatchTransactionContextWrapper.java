/*
 * Forwards every BatchTransactionContext call to a wrapped delegate, so subclasses override only
 * the calls they change. The managed factory wrapper does this for begin, commit and rollback.
 * Identity also comes from the delegate, so a wrapper and the context it wraps behave as the same
 * context in sets and maps.
 */
package com.garletia.module.batch.engine.transaction;

import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;

import java.io.Serializable;

import org.mule.util.queue.Queue;
import org.mule.util.xa.ResourceManagerException;

/**
 * Base implementation of a {@link BatchTransactionContext} wrapper which
 * keeps a reference to the provided delegate instance and provides default
 * implementations by forwarding the calls.
 * <p/>
 * Implementers should subclass this class and only provide an implementation
 * for the method/s they need to modify
 */
public abstract class BaseBatchTransactionContextWrapper implements BatchTransactionContext
{

    /**
     * Protected so subclasses can call the wrapped context directly, skipping their own overridden
     * behaviour.
     */
    protected final BatchTransactionContext delegate;

    protected BaseBatchTransactionContextWrapper(BatchTransactionContext delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public void ackProcessedRecords(int howMany)
    {
        delegate.ackProcessedRecords(howMany);
    }

    @Override
    public void ackSingleRecordProcessed()
    {
        delegate.ackSingleRecordProcessed();
    }

    @Override
    public boolean isBlockCompleted()
    {
        return delegate.isBlockCompleted();
    }

    @Override
    public void beginTransaction() throws ResourceManagerException
    {
        delegate.beginTransaction();
    }

    @Override
    public void commit() throws ResourceManagerException
    {
        delegate.commit();
    }

    @Override
    public void rollback() throws ResourceManagerException
    {
        delegate.rollback();
    }

    @Override
    public Serializable getId()
    {
        return delegate.getId();
    }

    @Override
    public BatchJobAdapter getJob()
    {
        return delegate.getJob();
    }

    @Override
    public BatchJobInstanceAdapter getJobInstance()
    {
        return delegate.getJobInstance();
    }

    @Override
    public Queue getQueue(String name)
    {
        return delegate.getQueue(name);
    }

    @Override
    public int getBlockSize()
    {
        return delegate.getBlockSize();
    }

    @Override
    public void updateJobInstance(BatchJobInstanceAdapter jobInstance)
    {
        delegate.updateJobInstance(jobInstance);
    }

    @Override
    public void setBlockSize(int size)
    {
        delegate.setBlockSize(size);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Delegating equality keeps it symmetric with DefaultBatchTransactionContext, which
        // compares ids. The wrapper equals its delegate, and because getId returns the delegate's
        // id, the delegate equals the wrapper.
        return delegate.equals(obj);
    }

    @Override
    public int hashCode()
    {
        // Matches the delegate's hash code, so a wrapper and its delegate find the same entry in a
        // hash-based set such as the factory's tracked contexts.
        return delegate.hashCode();
    }
}
