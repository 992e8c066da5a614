/*
 * Runs each flushed batch of records through the commit chain as one event. The payload becomes an
 * immutable list of the record payloads, and the same records, wrapped as CommitRecordWrapper, are
 * stored as a flow variable. The processing template built for each flush matches partial errors
 * on success and marks every record failed on exception. In all cases it then updates statistics
 * and routes records per transaction context before running the template's own cleanup. forget
 * flushes any pending records before dropping the job instance's holder.
 */
package com.garletia.module.batch.engine.buffer;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.garletia.module.batch.BatchProperties;
import com.garletia.module.batch.PartialErrorMatcher;
import com.garletia.module.batch.api.notification.BatchNotification;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchProcessingTemplate;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.commit.CommitRecordWrapper;
import com.garletia.module.batch.engine.commit.ImmutableRecordWrapperAwareList;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;

/**
 * A {@link CommitRecordBuffer} which puts all the records in the buffer
 * as part of a list under the {@code payload} and also sets them as a
 * list flow var.
 * </p>
 * The records are wrapped in {@link CommitRecordWrapper} instances
 * so that the {@link PartialErrorMatcher} can be used to match records
 * after the commit chain runs
 */
public class FixedCommitRecordBuffer extends CommitRecordBuffer
{

    /**
     * Created once in the constructor and reused for every flush that completes the chain without
     * an exception.
     */
    private PartialErrorMatcher partialErrorMatcher;

    public FixedCommitRecordBuffer(int blockSize,
                                   BatchEngine batchEngine,
                                   BatchStepAdapter step,
                                   MessageProcessor commitFlow,
                                   MuleContext muleContext)
    {
        // The buffer name embeds the step name, and blockSize becomes the in-memory threshold that
        // triggers an automatic flush.
        super(String.format("batch-step-%s-fixed-commit-buffer", step.getName()), blockSize, batchEngine, step, commitFlow, muleContext);
        partialErrorMatcher = new PartialErrorMatcher(step, muleContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forget(BatchJobInstanceAdapter jobInstance)
    {
        // Locking the holders cache makes flush and removal one step relative to flushAndForget,
        // which locks the same object. Pending records are flushed, not dropped, when the instance
        // is forgotten.
        synchronized (holders)
        {
            flush(jobInstance);
            super.forget(jobInstance);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MuleEvent configureChainEvent(MuleEvent event, BatchJobInstanceAdapter jobInstance, Multimap<BatchTransactionContext, Record> records)
            throws MuleException
    {
        ImmutableList.Builder<Object> payload = ImmutableList.builder();
        ImmutableList.Builder<CommitRecordWrapper> commitRecordBuilder = ImmutableList.builder();


        // The payload list and the wrapper list are filled in the same loop, so index i in one
        // refers to the same record in the other.
        Collection<Record> actualRecords = records.values();
        for (Record record : actualRecords)
        {
            payload.add(record.getPayload());
            commitRecordBuilder.add(new CommitRecordWrapper(record));
        }

        List<CommitRecordWrapper> commitRecords = commitRecordBuilder.build();

        // The payload list also receives the wrappers and the event. Because this method returns
        // the event it was given rather than null, every flush it handles goes on to the chain.
        event.getMessage().setPayload(new ImmutableRecordWrapperAwareList<>(payload.build(), commitRecords, event));
        event.setFlowVariable(BatchProperties.COMMIT_RECORDS, commitRecords);

        return event;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BatchProcessingTemplate makeProcessingTemplate(final Multimap<BatchTransactionContext, Record> contexts, MessageProcessor chain, MuleContext muleContext)
    {
        return new BatchProcessingTemplate(chain, muleContext)
        {

            private List<Record> records;

            {
                // The records are copied once, when the template is created, so error matching and
                // error marking both see the same list in the multimap's value order.
                records = ImmutableList.copyOf(contexts.values());

            }

            @Override
            protected void onSuccess(BatchJobInstanceAdapter jobInstance, MuleEvent originalEvent, MuleEvent responseEvent)
                    throws MuleException
            {
                // Any failure during matching is caught in matchPartialErrors and handled like a
                // chain failure.
                matchPartialErrors(jobInstance, records, responseEvent);
            }

            @Override
            protected void onException(BatchJobInstanceAdapter jobInstance, Exception e, MuleEvent originalEvent, MuleEvent responseEvent)
                    throws MuleException
            {
                // A chain failure marks every record in this flush as failed in the step, reports
                // the exception and fires STEP_COMMIT_FAILED through markError.
                markError(jobInstance, records, e);
            }

            @Override
            protected void onFinally(BatchJobInstanceAdapter jobInstance, MuleEvent originalEvent, MuleEvent resultEvent)
                    throws MuleException
            {
                //even if there was an exception, we want to update statistics
                for (Map.Entry<BatchTransactionContext, Collection<Record>> entry : contexts.asMap().entrySet())
                {
                    BatchTransactionContext ctx = entry.getKey();
                    // Statistics and routing are done per transaction context with only that
                    // context's records. For example, 5 records split 3 and 2 across two contexts
                    // give two calls.
                    batchEngine.updateStatisticsAndRoute(ctx, ImmutableList.copyOf(entry.getValue()));
                }

                //now do the regular cleanup
                super.onFinally(jobInstance, originalEvent, resultEvent);
            }
        };
    }

    private void matchPartialErrors(BatchJobInstanceAdapter jobInstance, List<Record> records, MuleEvent event)
    {
        try
        {
            // If matching throws, STEP_COMMIT_END is skipped and markError runs on the same
            // records instead.
            partialErrorMatcher.match(records, event);
            muleContext.fireNotification(new BatchNotification(jobInstance, step, BatchNotification.STEP_COMMIT_END));
        }
        catch (Exception e)
        {
            markError(jobInstance, records, e);
        }
    }
}
