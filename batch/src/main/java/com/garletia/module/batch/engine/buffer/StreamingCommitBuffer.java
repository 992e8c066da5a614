/*
 * Runs a batch step whose chain receives its records as one stream instead of record by record.
 * Incoming records are buffered per job instance and dispatched into the step's streaming commit
 * input queue. On flush, that queue is read as an iterator of record blocks, which becomes the
 * chain's payload, and each record the chain reads is passed on to an output buffer and queue.
 * After the chain finishes, the output queue is drained block by block into the engine's
 * statistics and routing. Input, output and stepping stages each take their transaction context
 * from their own provider, so each stage commits or rolls back on its own.
 */
package com.garletia.module.batch.engine.buffer;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garletia.module.batch.BatchProperties;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchProcessingTemplate;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.DefaultBatchEngine;
import com.garletia.module.batch.engine.commit.CommitRecordWrapper;
import com.garletia.module.batch.engine.queue.BatchQueueManager;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.engine.transaction.BatchTransactionContextProvider;
import com.garletia.module.batch.engine.transaction.ManagedBatchTransactionContextProvider;
import com.garletia.module.batch.record.BatchUtils;
import com.garletia.module.batch.record.Record;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.Closeable;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;
import org.mule.streaming.ProvidesTotalHint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingCommitBuffer extends CommitRecordBuffer {

    private static final Logger logger = LoggerFactory.getLogger(StreamingCommitBuffer.class);

    private final StreamingCommitInputQueueBuffer inputQueueBuffer;
    private final RecordBuffer outputQueueBuffer;
    private BatchQueueManager queueManager;

    /**
     * Job instances with a flush in progress; a concurrent set lets flush claim an instance
     * atomically from several threads.
     */
    private Set<BatchJobInstanceAdapter> flushingInstances = Collections.newSetFromMap(new ConcurrentHashMap<BatchJobInstanceAdapter, Boolean>());
    /**
     * Per-instance contexts for buffering into and reading from the input queue, committed on the
     * template's success path and rolled back on its exception path.
     */
    private BatchTransactionContextProvider inputContexts;
    /**
     * Per-instance contexts for buffering into and reading back from the output queue.
     */
    private BatchTransactionContextProvider outputContexts;
    /**
     * Per-instance contexts used when a block is handed to the engine for statistics and routing,
     * committed once per block.
     */
    private BatchTransactionContextProvider steppingContexts;

    public StreamingCommitBuffer(BatchEngine batchEngine, BatchStepAdapter step, MessageProcessor chain, MuleContext muleContext) {
        super(String.format("batch-step-%s-streaming-commit-buffer", step.getName()), 0, batchEngine, step, chain, muleContext);

        queueManager = batchEngine.getBatchQueueManager();
        inputQueueBuffer = new StreamingCommitInputQueueBuffer(batchEngine, step, muleContext);
        outputQueueBuffer = new StreamingCommitOutputQueueBuffer(batchEngine, step, muleContext);

        inputContexts = newProvider();
        outputContexts = newProvider();
        steppingContexts = newProvider();
    }

    /**
     * Buffers the record under this instance's input context, and acknowledges it on the caller's
     * context.
     */
    @Override
    public int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, Record record) {
        return addToBuffer(jobInstance, inputQueueBuffer, ctx, inputContexts, record);
    }

    /**
     * Pushes records still held in the input buffer into the input queue and drops that buffer's
     * state for the instance, which also resets its flushed-record count.
     */
    @Override
    public void forget(BatchJobInstanceAdapter jobInstance) {
        inputQueueBuffer.flushAndForget(jobInstance);
    }

    /**
     * Same as flush, which already empties the input buffer first.
     */
    @Override
    public void flushAndForget(BatchJobInstanceAdapter jobInstance) {
        flush(jobInstance);
    }

    @Override
    public void flush(BatchJobInstanceAdapter jobInstance) {
        // add returns false when this instance is already being flushed, so a second concurrent or
        // reentrant flush returns at once instead of waiting.
        if (!flushingInstances.add(jobInstance)) {
            return;
        }

        try {
            // The input buffer must reach the queue before doFlush, because configureChainEvent
            // reads records from the queue iterator and ignores the multimap, which is why an
            // empty one is passed.
            forget(jobInstance);
            doFlush(jobInstance, ArrayListMultimap.<BatchTransactionContext, Record>create());
        } finally {
            // Released in finally so a failed flush does not block later flushes of the same
            // instance.
            flushingInstances.remove(jobInstance);
        }
    }

    /**
     * Records still buffered plus those already dispatched to the input queue; e.g. 40 buffered
     * and 200 flushed give 240.
     */
    @Override
    public synchronized long size(BatchJobInstanceAdapter jobInstance) {
        return inputQueueBuffer.size(jobInstance) + inputQueueBuffer.getFlushedRecordCount(jobInstance);
    }

    /**
     * Opens the input queue iterator under the instance's input context and wraps it as the chain
     * payload.
     */
    @Override
    protected MuleEvent configureChainEvent(MuleEvent event, BatchJobInstanceAdapter jobInstance, Multimap<BatchTransactionContext, Record> records) throws MuleException {
        BatchTransactionContext ctx = inputContexts.get(jobInstance);
        Iterator<List<Record>> iterator = queueManager.streamingCommitInputQueue(jobInstance, step).iterator(ctx);
        IteratorWrapper wrapper = new IteratorWrapper(iterator, ctx, jobInstance, event);

        // With nothing queued, the input transaction is committed and the iterator closed here,
        // and null is returned instead of an event.
        if (!wrapper.hasNext()) {
            wrapper.commit();
            wrapper.close();
            return null;
        }

        event.getMessage().setPayload(wrapper);
        return event;
    }

    private void flushOutputBuffer(BatchJobInstanceAdapter jobInstance) {
        outputQueueBuffer.flushAndForget(jobInstance);
    }

    /**
     * Reads the output queue block by block in the output context, routing each block in its own
     * stepping transaction; the output context commits only after every block has routed, and on
     * any failure it is rolled back and the exception rethrown.
     */
    private void backToSteppingQueue(BatchJobInstanceAdapter jobInstance, Exception e) throws MuleException {
        BatchTransactionContext ctx = outputContexts.get(jobInstance);
        Iterator<List<Record>> iterator = queueManager.streamingCommitOutputQueue(jobInstance, step).iterator(ctx);

        try {
            while (iterator.hasNext()) {
                updateStatisticsAndRoute(jobInstance, iterator.next(), e);
            }

            BatchUtils.commit(ctx);
        } catch (Exception ex) {
            BatchUtils.rollback(ctx);
            throw ex;
        } finally {
            // The iterator is closed whether routing succeeded or not.
            if (iterator instanceof Closeable) {
                ((Closeable) iterator).close();
            }
        }
    }

    /**
     * When e is set, the block's records are marked with that error before routing, so records of
     * a failed chain run are routed as errors.
     */
    private void updateStatisticsAndRoute(BatchJobInstanceAdapter jobInstance, List<Record> records, Exception e) throws MuleException {
        if (e != null) {
            markError(jobInstance, records, e);
        }

        BatchTransactionContext ctx = steppingContexts.get(jobInstance);

        try {
            batchEngine.updateStatisticsAndRoute(ctx, records);
            records.clear();
            BatchUtils.commit(ctx);
        } catch (Exception ex) {
            BatchUtils.rollback(ctx);
            throw ex;
        }
    }

    /**
     * Adds under the target buffer's monitor, using the instance's context from contexts for the
     * buffered record. When currentContext is given, the record is acknowledged on it, and that
     * context commits once its block reports complete, so the caller's block commits only after
     * its last record is buffered.
     */
    private int addToBuffer(BatchJobInstanceAdapter jobInstance, RecordBuffer buffer,
                            BatchTransactionContext currentContext, BatchTransactionContextProvider contexts,
                            Record record) {
        int size;
        synchronized (buffer) {
            BatchTransactionContext ctx = contexts.get(jobInstance);
            size = buffer.add(jobInstance, ctx, record);

            if (currentContext != null) {
                currentContext.ackSingleRecordProcessed();
                if (currentContext.isBlockCompleted()) {
                    BatchUtils.commit(currentContext);
                }
            }
        }

        return size;
    }

    /**
     * Captures the wrapper from the payload before running the chain; afterwards both success and
     * failure drain the rest of the stream and route the output, then the input context is
     * committed on success or rolled back on exception.
     */
    @Override
    protected BatchProcessingTemplate makeProcessingTemplate(Multimap<BatchTransactionContext, Record> records, MessageProcessor processor, MuleContext muleContext) {
        return new BatchProcessingTemplate(processor, muleContext) {

            private IteratorWrapper streamingIterator;

            @Override
            public MuleEvent process(BatchJobInstanceAdapter jobInstance, MuleEvent event) throws MuleException {
                streamingIterator = (IteratorWrapper) event.getMessage().getPayload();
                return super.process(jobInstance, event);
            }

            @Override
            protected void onSuccess(BatchJobInstanceAdapter jobInstance, MuleEvent originalEvent, MuleEvent responseEvent) throws MuleException {
                // Routing comes first, so the input transaction commits only after the output
                // stage has committed.
                route(jobInstance, streamingIterator, null);
                streamingIterator.commit();
            }

            @Override
            protected void onException(BatchJobInstanceAdapter jobInstance, Exception e, MuleEvent originalEvent, MuleEvent responseEvent) throws MuleException {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Exception was found processing streaming commit on step %s for instance %s of job %s", step.getName(), jobInstance.getId(), jobInstance.getOwnerJobName()));
                    logger.debug(DefaultBatchEngine.buildExceptionLogMessage(e));
                }
                // Records are routed with the exception attached, then the input context is rolled
                // back.
                route(jobInstance, streamingIterator, e);
                streamingIterator.rollback();
            }

            @Override
            protected void onFinally(BatchJobInstanceAdapter jobInstance, MuleEvent originalEvent, MuleEvent resultEvent) throws MuleException {
                // Closes the input queue iterator once the input transaction is settled, as the
                // empty case in configureChainEvent does.
                super.onFinally(jobInstance, originalEvent, resultEvent);
                streamingIterator.close();
            }
        };
    }

    /**
     * Reads out whatever the chain left unread, so each record passes through next and reaches the
     * output buffer; the last record is still held as previous after the loop and is added here.
     * E.g. reading a, b, c: returning b buffers a, returning c buffers b, and c is buffered here.
     */
    private void consumePayload(BatchJobInstanceAdapter jobInstance, IteratorWrapper stream) {
        while (stream.hasNext()) {
            stream.next();
        }

        Record previous = stream.getPrevious();
        if (previous != null) {
            addToBuffer(jobInstance, outputQueueBuffer, null, outputContexts, previous);
        }
    }

    private void route(BatchJobInstanceAdapter jobInstance, IteratorWrapper stream, Exception e) throws MuleException {
        consumePayload(jobInstance, stream);
        flushOutputBuffer(jobInstance);
        backToSteppingQueue(jobInstance, e);
    }

    private BatchTransactionContextProvider newProvider() {
        return new ManagedBatchTransactionContextProvider(batchEngine, true);
    }

    /**
     * Presents the queue's record blocks as one flat stream of record payloads. It lags by one
     * record: a record reaches the output buffer only when the next one is read or in
     * consumePayload, and the current record is exposed to the chain through the COMMIT_RECORD
     * flow variable.
     */
    private class IteratorWrapper implements Iterator<Object>, ProvidesTotalHint, Closeable {

        private final Iterator<List<Record>> wrapped;
        private final BatchTransactionContext ctx;
        private final BatchJobInstanceAdapter jobInstance;
        private final MuleEvent event;
        private Iterator<Record> block = null;
        private Record previous = null;

        private IteratorWrapper(Iterator<List<Record>> wrapped, BatchTransactionContext ctx,
                                BatchJobInstanceAdapter jobInstance, MuleEvent event) {

            this.wrapped = wrapped;
            this.ctx = ctx;
            this.jobInstance = jobInstance;
            this.event = event;
        }

        @Override
        public boolean hasNext() {
            // A block in progress decides; otherwise it depends on whether more blocks remain.
            return block != null ? block.hasNext() : wrapped.hasNext();
        }

        @Override
        public Object next() {
            if (block == null) {
                // Starts the next block once the previous one is used up.
                block = wrapped.next().iterator();
            }

            Record record = block.next();
            // Dropping the finished block lets hasNext fall back to the outer iterator.
            if (!block.hasNext()) {
                block = null;
            }

            if (previous != null) {
                addToBuffer(jobInstance, outputQueueBuffer, null, outputContexts, previous);
            }

            previous = record;
            event.setFlowVariable(BatchProperties.COMMIT_RECORD, new CommitRecordWrapper(record));

            return record.getPayload();
        }

        @Override
        public void close() throws MuleException {
            if (wrapped instanceof Closeable) {
                ((Closeable) wrapped).close();
            }
        }

        /**
         * Settles the input transaction that configureChainEvent opened the iterator under.
         */
        public void commit() throws MuleException {
            BatchUtils.commit(ctx);
        }

        public void rollback() throws MuleException {
            BatchUtils.rollback(ctx);
        }

        /**
         * Delegates to the outer iterator, which works on whole blocks, not single records.
         */
        @Override
        public void remove() {
            wrapped.remove();
        }

        /**
         * Estimated total that counts every block as full: 3 blocks with a block size of 100
         * report 300. Returns -1 when the queue iterator offers no hint.
         */
        @Override
        public int size() {
            if (wrapped instanceof ProvidesTotalHint) {
                return ((ProvidesTotalHint) wrapped).size() * batchEngine.getBlockSize(jobInstance);
            } else {
                return -1;
            }
        }

        private Record getPrevious() {
            return previous;
        }
    }
}
