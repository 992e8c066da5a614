package com.garletia.module.batch.engine.buffer;

import com.google.common.collect.Multimap;
import com.garletia.module.batch.api.notification.BatchNotification;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchProcessingTemplate;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;
import com.garletia.module.batch.reporting.StepExceptionReporter;

import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all buffers which are used to buffer records before running
 * them through a chain of message processors. For example, an implementation
 * could collect a number of N records and then run them all through the chain
 */
public abstract class CommitRecordBuffer extends InMemoryRecordBuffer
{

    private static final Logger logger = LoggerFactory.getLogger(CommitRecordBuffer.class);
    private final MessageProcessor chain;
    protected final MuleContext muleContext;
    protected final BatchEngine batchEngine;
    protected final BatchStepAdapter step;
    /**
     * Not final: it is set through setExceptionReporter after construction, and markError relies
     * on it being set.
     */
    protected StepExceptionReporter exceptionReporter;

    public CommitRecordBuffer(String name, int size, BatchEngine batchEngine, BatchStepAdapter step, MessageProcessor chain, MuleContext muleContext)
    {
        super(name, size, muleContext);
        this.chain = chain;
        this.muleContext = muleContext;
        this.batchEngine = batchEngine;
        this.step = step;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doFlush(final BatchJobInstanceAdapter jobInstance, final Multimap<BatchTransactionContext, Record> records)
    {
        // The start notification fires before the event is built, so it is sent even when
        // configureChainEvent aborts or throws.
        muleContext.fireNotification(new BatchNotification(jobInstance, step, BatchNotification.STEP_COMMIT_START));
        // A fresh event is created for each flush, and subclasses populate it in
        // configureChainEvent.
        MuleEvent event = batchEngine.createEvent(null, jobInstance);
        try
        {
            event = configureChainEvent(event, jobInstance, records);
            if (event == null)
            {
                // A null event skips the chain entirely. No template runs, so no commit-end or
                // commit-failed notification follows.
                return;
            }
            makeProcessingTemplate(records, chain, muleContext).process(jobInstance, event);
        }
        catch (Exception e)
        {
            // Exceptions are logged and swallowed, so a failing flush never reaches the caller of
            // add or flush. The holder was already cleared, so these records are not buffered
            // again.
            logger.error(String.format("Exception found flushing %d records on buffer %s", records.size(), getName()), e);
        }
    }

    /**
     * Configures the MuleEvent which will be passed onto the commit message processor chain.
     * Implementations can return null to indicate that the event should not be flushed
     *
     * @param event      a {@link MuleEvent}
     * @param jobInstance    a {@link BatchJobInstanceAdapter}
     * @param records    the map used to create the event
     * @return a {@link MuleEvent} or {@code null} to indicate that the processing should be aborted
     */
    protected abstract MuleEvent configureChainEvent(MuleEvent event,
                                                     BatchJobInstanceAdapter jobInstance,
                                                     Multimap<BatchTransactionContext, Record> records)
            throws MuleException;

    /**
     * Creates a {@link BatchProcessingTemplate} to control the processing
     *
     * @return a {@link BatchProcessingTemplate}
     */
    protected abstract BatchProcessingTemplate makeProcessingTemplate(Multimap<BatchTransactionContext, Record> records,
                                                                      MessageProcessor chain,
                                                                      MuleContext muleContext);

    /**
     * Reports the exception once for the whole block, marks every record as failed in this step,
     * then fires a single commit-failed notification.
     */
    protected void markError(BatchJobInstanceAdapter jobInstance, List<Record> records, Exception e)
    {
        exceptionReporter.report(jobInstance, e);

        for (Record record : records)
        {
            record.markAsFailedInStep(step, e);
        }

        muleContext.fireNotification(new BatchNotification(jobInstance, step, e, BatchNotification.STEP_COMMIT_FAILED));
    }


    public void setExceptionReporter(StepExceptionReporter exceptionReporter)
    {
        this.exceptionReporter = exceptionReporter;
    }

}
