package com.garletia.module.batch.engine.buffer;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.engine.transaction.BatchTransactionContextProvider;
import com.garletia.module.batch.record.Record;

import org.mule.api.NamedObject;

/**
 * Buffer of records which can be flushed when it reaches a certain size
 * or manually at anytime.
 */
public interface RecordBuffer extends NamedObject
{

    /**
     * Adds a {@link Record} to the given {@code jobInstance}'s queue. The transaction
     * context is obtained from {@code ctxProvider}
     *
     * @param jobInstance the instance which owns the item
     * @param ctxProvider provides the {@link BatchTransactionContext} of the {@code jobInstance}
     * @param item        the item to be buffered
     * @return a number greater or equals than zero indicating the buffer's new size
     */
    int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContextProvider ctxProvider, Record item);

    /**
     * Same as {@link #add(BatchJobInstanceAdapter, BatchTransactionContextProvider, Record)} except
     * that the {@link Record} is associated to a particular transaction
     *
     * @param jobInstance the instance which owns the item
     * @param ctx         a {@link BatchTransactionContext}
     * @param item        the item to be buffered
     * @return a number greater or equals than zero indicating the buffer's new size
     */
    int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, Record item);

    /**
     * Flush the buffer assigned to {@code jobInstance} if it's not empty.
     *
     * @param jobInstance the owner instance
     */
    void flush(BatchJobInstanceAdapter jobInstance);

    /**
     * Calls {@link #flush(BatchJobInstanceAdapter)} and then destroys the buffer for the given {@code jobInstance}'s
     *
     * @param jobInstance the owner instance
     */
    void flushAndForget(BatchJobInstanceAdapter jobInstance);

    /**
     * Destroys the buffer for the given {@code jobInstance}'s
     *
     * @param jobInstance the owner instance
     */
    void forget(BatchJobInstanceAdapter jobInstance);

    /**
     * Returns the buffer's size for the given {@code jobInstance}
     *
     * @param jobInstance the owner instance
     * @return a numeric value greater or equals than zero
     */
    long size(BatchJobInstanceAdapter jobInstance);
}
