/*
 * Groups records per job instance and transaction context, and dispatches each group to a queue
 * chosen by the subclass once it reaches its context's block size or on an explicit flush.
 * Dispatch passes this buffer as the transaction manager, so the delegate's commit and rollback
 * callbacks return to the commit and rollback methods here. The table is guarded by its own
 * monitor, while a group that fills up in add is dispatched after the lock is released.
 */
package com.garletia.module.batch.engine.buffer;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.queue.BatchContextTransactionManager;
import com.garletia.module.batch.engine.queue.BatchQueueDelegate;
import com.garletia.module.batch.engine.queue.BatchQueueManager;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.BatchUtils;
import com.garletia.module.batch.record.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TransactionalQueueBuffer extends AbstractRecordBuffer implements BatchContextTransactionManager {

    private static final Logger logger = LoggerFactory.getLogger(TransactionalQueueBuffer.class);
    private final BatchEngine batchEngine;
    protected final BatchQueueManager batchQueueManager;
    /**
     * Rows are job instances, columns are transaction contexts, and each cell holds the records
     * gathered so far for that pair.
     */
    private final Table<BatchJobInstanceAdapter, BatchTransactionContext, List<Record>> buffer = HashBasedTable.create();

    public TransactionalQueueBuffer(String name, BatchEngine batchEngine, MuleContext muleContext) {
        super(name, muleContext);
        this.batchEngine = batchEngine;
        this.batchQueueManager = batchEngine.getBatchQueueManager();
    }

    @Override
    public int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, Record record) {

        List<Record> records;
        synchronized (buffer) {
            records = buffer.get(jobInstance, ctx);
            if (records == null) {
                // Capacity comes from the engine's block size for the instance, while the flush
                // threshold below comes from the context.
                records = new ArrayList<>(batchEngine.getBlockSize(jobInstance));
                buffer.put(jobInstance, ctx, records);
            }

            records.add(record);
            // E.g. with a block size of 3, the first two adds return 1 and 2, and the third
            // removes the list and dispatches it.
            if (ctx.getBlockSize() != records.size()) {
                return records.size();
            }

            // The full list is unlinked under the lock and dispatched outside it, so a later add
            // for the same pair starts a fresh list while the dispatch runs.
            buffer.remove(jobInstance, ctx);
        }

        doFlush(jobInstance, ctx, records);
        return records.size();
    }

    @Override
    public void flush(BatchJobInstanceAdapter jobInstance) {
        synchronized (buffer) {
            doFlush(jobInstance);
        }
    }

    /**
     * Callers hold the buffer lock.
     */
    private void doFlush(BatchJobInstanceAdapter jobInstance) {
        // row returns a live view, so clearing it in finally removes this instance's groups from
        // the table even when a dispatch throws.
        Map<BatchTransactionContext, List<Record>> contexts = buffer.row(jobInstance);

        try {
            for (Map.Entry<BatchTransactionContext, List<Record>> entry : contexts.entrySet()) {
                doFlush(jobInstance, entry.getKey(), entry.getValue());
            }
        } finally {
            contexts.clear();
        }
    }

    protected void doFlush(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, List<Record> records) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Will flush %d records from instance %s of job %s", records.size(), jobInstance.getId(), jobInstance.getOwnerJobName()));
        }

        getDelegate(jobInstance).dispatchAndCommit(ctx, jobInstance, records, this);
    }


    @Override
    public void forget(BatchJobInstanceAdapter jobInstance) {
        synchronized (buffer) {
            doForget(jobInstance);
        }
    }

    protected void doForget(BatchJobInstanceAdapter jobInstance) {
        // Copies the row first, because removing cells while iterating the live view would change
        // it underneath the loop.
        Map<BatchTransactionContext, List<Record>> contexts = new HashMap<>(buffer.row(jobInstance));
        for (Map.Entry<BatchTransactionContext, List<Record>> entry : contexts.entrySet()) {
            buffer.remove(jobInstance, entry.getKey());
        }
    }

    @Override
    public void flushAndForget(BatchJobInstanceAdapter jobInstance) {
        synchronized (buffer) {
            doFlush(jobInstance);
            doForget(jobInstance);
        }
    }

    /**
     * Sum of records in the instance's pending groups; 0 when it has none.
     */
    @Override
    public long size(BatchJobInstanceAdapter jobInstance) {
        int size = 0;
        synchronized (buffer) {
            for (List<Record> records : buffer.row(jobInstance).values()) {
                size += records.size();
            }

            return size;
        }
    }

    protected abstract BatchQueueDelegate getDelegate(BatchJobInstanceAdapter jobInstance);


    @Override
    public void commit(BatchTransactionContext context) {
        BatchUtils.commit(context);
    }

    /**
     * Called back when queueing fails: every record is marked failed with no step, then routed and
     * committed in the same context; if routing or commit fails, the context is rolled back
     * instead.
     */
    @Override
    public void rollback(BatchTransactionContext ctx, BatchJobInstanceAdapter jobInstance, List<Record> records, MuleException e) {
        logger.error(String.format("Could not queue %d records for instance '%s' of job '%s' on buffer '%s'. Records will be marked as failed. Processing block id is '%s'",
                                   records.size(), jobInstance.getId(), jobInstance.getOwnerJobName(), getName(), ctx.getId()), e);
        for (Record record : records) {
            record.markAsFailedInStep(null, e);
        }


        try {
            batchEngine.updateStatisticsAndRoute(ctx, records);
            commit(ctx);
        } catch (Exception e2) {
            logger.error(String.format("Could not queue %d records for instance '%s' of job '%s' on buffer '%s'. To avoid record loss, they will be queued back. Processing block id is '%s'",
                                       records.size(), jobInstance.getId(), jobInstance.getOwnerJobName(), getName(), ctx.getId()), e2);
            BatchUtils.rollback(ctx);
        }
    }
}
