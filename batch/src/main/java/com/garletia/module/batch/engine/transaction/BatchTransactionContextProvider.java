package com.garletia.module.batch.engine.transaction;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;

/**
 * Provides cluster unique {@link BatchTransactionContext} instances
 */
public interface BatchTransactionContextProvider
{

    /**
     * Returns the context currently tracked for this job instance.
     */
    BatchTransactionContext get(BatchJobInstanceAdapter jobInstance);

}
