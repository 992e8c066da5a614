package com.garletia.module.batch.engine.transaction;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;

/**
 * Provides a central point for {@link BatchTransactionContext} creation.
 */
public interface BatchTransactionContextFactory
{

    /**
     * Creates a new {@link BatchTransactionContext} for the given {@code jobInstance}
     *
     * @param jobInstance a non null {@link BatchJobInstanceAdapter}
     * @return a non null {@link BatchTransactionContext}
     */
    BatchTransactionContext createTransactionContext(BatchJobInstanceAdapter jobInstance);

    /**
     * Closes the factory from accepting more contexts and rolls back all existing track one
     */
    void closeAndRollback();

}
