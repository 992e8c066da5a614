package com.garletia.module.batch.engine.queue;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.mule.api.MuleException;

/**
 * Encapsulates access to a {@link BatchJob}'s working queues
 */
public interface BatchQueueDelegate
{

    /**
     * Dispatch the given {@code records} into a working queue
     * 
     * @param ctx
     *            an {@link BatchTransactionContext}
     * @param records
     *            a {@link Collection} with the {@link Record}s to dispatch
     * @throws MuleException
     *             if a dispatching error occurs
     */
    void dispatch(BatchTransactionContext ctx, Collection<Record> records) throws MuleException;

    /**
     * Dispatch the given {@code records} into a working queue and commits
     * through the given {@code manager}. If the dispatch fails, the
     * {@code manager} is asked to roll back instead
     *
     * @param ctx
     *            an {@link BatchTransactionContext}
     * @param jobInstance
     *            the {@link BatchJobInstanceAdapter} the records belong to
     * @param records
     *            a {@link List} with the {@link Record}s to dispatch
     * @param manager
     *            an {@link BatchContextTransactionManager}
     *
     */
    void dispatchAndCommit(BatchTransactionContext ctx,
                     BatchJobInstanceAdapter jobInstance,
                     List<Record> records,
                     BatchContextTransactionManager manager);

    /**
     * Retrieves a {@link List} of {@link Record}s which are waiting for being
     * processed from a working queue
     * 
     * @param ctx
     *            an {@link BatchTransactionContext}
     * @return {@code null} or a {@link List} of {@link Record}s if there are
     *         pending record blocks in the queue
     * @throws MuleException
     *             if an error occurs
     */
    List<Record> poll(BatchTransactionContext ctx) throws MuleException;

    /**
     * Determines how many records are pending to be processed in the queue
     * 
     * @param ctx
     *            an {@link BatchTransactionContext}
     * @return the number of records
     */
    long size(BatchTransactionContext ctx) throws MuleException;

    /**
     * Returns an {@link Iterator} over the pending to process records
     * 
     * @param ctx
     *            an {@link BatchTransactionContext}
     * @return an {@link Iterator}
     * @throws MuleException
     *             if an error occurs
     */
    Iterator<List<Record>> iterator(BatchTransactionContext ctx) throws MuleException;

    /**
     * Disposes the underlying queue. This operation should be called once a job
     * instance is done executing in order to release resources
     * 
     * @param ctx
     *            an {@link BatchTransactionContext}
     */
    void dispose(BatchTransactionContext ctx);

    /**
     * @return the name of the queue being managed by this
     *         {@link BatchQueueDelegate}
     */
    String getQueueName();

}
