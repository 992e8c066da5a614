/*
 * Creates transaction contexts for job instances. Each is a DefaultBatchTransactionContext on a
 * new queue session, wrapped so the factory tracks it from begin until commit or rollback. The
 * tracked set is what closeAndRollback rolls back. Closing happens once, and afterwards creating a
 * context or beginning a transaction fails the precondition check.
 */
package com.garletia.module.batch.engine.transaction;

import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.record.BatchUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mule.util.Preconditions;
import org.mule.util.xa.ResourceManagerException;

public class DefaultBatchTransactionContextFactory implements BatchTransactionContextFactory
{

    /**
     * A concurrent set holding the delegates, not the wrappers. Because equality is by id,
     * removing through either one finds the same entry.
     */
    private final Set<BatchTransactionContext> contexts = Collections.newSetFromMap(new ConcurrentHashMap<BatchTransactionContext, Boolean>());
    private final BatchEngine batchEngine;
    private final AtomicBoolean closing = new AtomicBoolean(false);

    public DefaultBatchTransactionContextFactory(BatchEngine batchEngine)
    {
        this.batchEngine = batchEngine;
    }

    public int getTrackedContextsCount()
    {
        return contexts.size();
    }

    @Override
    public BatchTransactionContext createTransactionContext(BatchJobInstanceAdapter jobInstance)
    {
        checkNotClosed();
        BatchTransactionContext ctx = new DefaultBatchTransactionContext(batchEngine.getJobFor(jobInstance), jobInstance, batchEngine.getBatchQueueManager().newQueueSession());
        return new ManagedBatchTransactionContext(ctx);
    }

    @Override
    public void closeAndRollback()
    {
        // Only the first call flips closing and rolls back. Later calls return without doing
        // anything.
        if (closing.compareAndSet(false, true))
        {
            for (BatchTransactionContext ctx : contexts)
            {
                // The rollback goes to the delegate directly, bypassing the wrapper, so entries
                // are not removed one by one here. The clear below removes them all.
                BatchUtils.rollback(ctx);
            }
            contexts.clear();
        }
    }

    /**
     * Checks how many transactions have not yet been committed or rolled back.
     *
     * @return the number of tracked open transactions
     */
    public int countOpenTransactions()
    {
        return contexts.size();
    }

    private void checkNotClosed()
    {
        Preconditions.checkState(!closing.get(), "Can't create new contexts after factory is closed");
    }

    private class ManagedBatchTransactionContext extends BaseBatchTransactionContextWrapper
    {

        private ManagedBatchTransactionContext(BatchTransactionContext wrapped)
        {
            super(wrapped);
        }

        @Override
        public void beginTransaction() throws ResourceManagerException
        {
            checkNotClosed();
            delegate.beginTransaction();
            // Tracking starts only after the delegate's begin succeeds, so a context whose begin
            // threw is never rolled back by close.
            contexts.add(delegate);
            // A close that started meanwhile may have missed it, so it is rolled back and refused.
            if (closing.get())
            {
                // This wrapper's rollback also removes the context from the set. The check that
                // follows then fails, refusing the begin.
                rollback();
                checkNotClosed();
            }
        }

        @Override
        public void commit() throws ResourceManagerException
        {
            try
            {
                delegate.commit();
            }
            finally
            {
                // Removal is in finally, so a context whose commit throws stops being tracked
                // anyway.
                contexts.remove(delegate);
            }
        }

        @Override
        public void rollback() throws ResourceManagerException
        {
            try
            {
                delegate.rollback();
            }
            finally
            {
                // As with commit, a failed rollback still leaves the context untracked.
                contexts.remove(delegate);
            }
        }
    }
}
