package com.garletia.module.batch.engine.queue;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;

import java.util.List;

import org.mule.api.MuleException;

/**
 * Base contract for a class which knows how to manage an
 * {@link BatchTransactionContext}. This interface represents a facility which
 * decouples the {@link BatchQueueDelegate}s from the actual underlying way that
 * the {@link BatchTransactionContext}s are managed
 */
public interface BatchContextTransactionManager
{

    /**
     * Commits the underlying physical transaction being managed by
     * {@code ctx}, if appropriate
     *
     * @param ctx an {@link BatchTransactionContext}
     */
    void commit(BatchTransactionContext ctx);

    /**
     * Rolls back the underlying physical transaction being managed by
     * {@code ctx}, if appropriate, and does whatever error handling is
     * required
     *
     * @param ctx     an {@link BatchTransactionContext}
     * @param jobInstance the instance for which the rollback is taking place
     * @param records the {@link Record}s involved in the rolled back operation
     * @param cause   the {@link MuleException} which caused the rollback, if any
     */
    void rollback(BatchTransactionContext ctx, BatchJobInstanceAdapter jobInstance, List<Record> records, MuleException cause);

}
