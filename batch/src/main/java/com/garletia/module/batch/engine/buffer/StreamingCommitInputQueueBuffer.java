/*
 * Buffers records for the step's streaming commit input queue and keeps a running count, per job
 * instance id, of records already dispatched there. The count grows after each dispatch and is
 * discarded when the instance is forgotten, so a later lookup starts again at zero.
 */
package com.garletia.module.batch.engine.buffer;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.queue.BatchQueueDelegate;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.mule.api.MuleContext;

public class StreamingCommitInputQueueBuffer extends AbstractStreamingCommitQueueBuffer {

    /**
     * Counters keyed by instance id; the loader creates a zero counter on first lookup, and no
     * size or time limit is set, so entries stay until doForget invalidates them.
     */
    private LoadingCache<String, AtomicLong> flushedRecordsCount = CacheBuilder.newBuilder().build(new CacheLoader<String, AtomicLong>() {

        @Override
        public AtomicLong load(String key) throws Exception {
            return new AtomicLong(0);
        }
    });


    public StreamingCommitInputQueueBuffer(BatchEngine batchEngine, BatchStepAdapter step, MuleContext muleContext) {
        super(String.format("batch-step-%s-streaming-commit-input-queue-buffer", step.getName()), batchEngine, step, muleContext);
    }

    @Override
    protected BatchQueueDelegate getDelegate(BatchJobInstanceAdapter jobInstance) {
        return batchQueueManager.streamingCommitInputQueue(jobInstance, step);
    }

    /**
     * Returns 0 for an instance that has had no dispatch yet.
     */
    public long getFlushedRecordCount(BatchJobInstance jobInstance) {
        return getFlushedRecordsCount(jobInstance).get();
    }

    @Override
    protected void doFlush(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, List<Record> records) {
        // The count is added only after the dispatch returns, so a dispatch that throws leaves it
        // unchanged.
        super.doFlush(jobInstance, ctx, records);
        getFlushedRecordsCount(jobInstance).addAndGet(records.size());
    }

    @Override
    protected void doForget(BatchJobInstanceAdapter jobInstance) {
        super.doForget(jobInstance);
        flushedRecordsCount.invalidate(jobInstance.getId());
    }

    private AtomicLong getFlushedRecordsCount(BatchJobInstance jobInstance) {
        return flushedRecordsCount.getUnchecked(jobInstance.getId());
    }
}
