package com.garletia.module.batch.engine.transaction;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;

import org.mule.util.xa.ResourceManagerException;

/**
 * A {@link BatchTransactionContextProvider} that creates a new {@link BatchTransactionContext}
 * on the first time that a specific job instance is requested and then treat the
 * subsequent attempts to create a same instance context as an attempt to retrieve
 * the previous created one.
 * <p/>
 * When transactional, newly created contexts begin a transaction. Any commit or
 * rollback removes the context from the cache, so the next request for the same
 * job instance creates a new one.
 */
public class ManagedBatchTransactionContextProvider implements BatchTransactionContextProvider
{

    /**
     * Keyed by the job instance's equals and hashCode. It holds at most one live context per
     * instance.
     */
    private final LoadingCache<BatchJobInstanceAdapter, BatchTransactionContext> contexts;

    public ManagedBatchTransactionContextProvider(final BatchEngine batchEngine, final boolean transactional)
    {
        contexts = CacheBuilder.newBuilder().build(new CacheLoader<BatchJobInstanceAdapter, BatchTransactionContext>()
        {
            @Override
            public BatchTransactionContext load(BatchJobInstanceAdapter jobInstance) throws Exception
            {
                // When transactional, the context is cached inside a begun transaction. If begin
                // throws, nothing is cached and get rethrows the failure as an unchecked
                // exception.
                BatchTransactionContext ctx = batchEngine.createTransactionContext(jobInstance);
                if (transactional)
                {
                    ctx.beginTransaction();
                }

                // The wrapper lets commit and rollback evict this job instance's entry.
                return new BatchTransactionContextWrapper(ctx, jobInstance);
            }
        });
    }

    @Override
    public BatchTransactionContext get(BatchJobInstanceAdapter jobInstance)
    {
        return contexts.getUnchecked(jobInstance);
    }

    public long size()
    {
        return contexts.size();
    }

    private void forget(BatchJobInstanceAdapter jobInstance)
    {
        contexts.invalidate(jobInstance);
    }

    private class BatchTransactionContextWrapper extends BaseBatchTransactionContextWrapper
    {

        private final BatchJobInstanceAdapter jobInstance;

        private BatchTransactionContextWrapper(BatchTransactionContext delegate, BatchJobInstanceAdapter jobInstance)
        {
            super(delegate);
            this.jobInstance = jobInstance;
        }

        @Override
        public void rollback() throws ResourceManagerException
        {
            // The entry is forgotten before delegating, so it is dropped even if the rollback
            // throws, and the next get builds a fresh context.
            forget(jobInstance);
            delegate.rollback();
        }

        @Override
        public void commit() throws ResourceManagerException
        {
            // The entry is forgotten first for the same reason as in rollback.
            forget(jobInstance);
            delegate.commit();
        }
    }
}
