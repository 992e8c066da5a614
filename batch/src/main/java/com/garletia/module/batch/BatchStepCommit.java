/*
 * Groups a step's records before running a chain of message processors on them. Initialisation
 * builds the chain and creates a single buffer, either streaming or of a fixed size. Add, size,
 * flush and releaseResources all pass a job instance to that buffer, so initialise must run first.
 * The exception reporter is passed to the buffer at initialisation and again whenever it is
 * replaced afterwards.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.buffer.CommitRecordBuffer;
import com.garletia.module.batch.engine.buffer.FixedCommitRecordBuffer;
import com.garletia.module.batch.engine.buffer.StreamingCommitBuffer;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;
import com.garletia.module.batch.reporting.StepExceptionReporter;

import java.util.List;

import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessorChain;
import org.mule.processor.AbstractMessageProcessorOwner;
import org.mule.processor.chain.DefaultMessageProcessorChainBuilder;

/**
 * Buffers a step's records and processes them in groups, either of a fixed size or streaming.
 */
public class BatchStepCommit extends AbstractMessageProcessorOwner
{

    /**
     * Null means unset; streaming accepts only a null size, and without streaming the size must be
     * at least 2.
     */
    private Integer size = null;
    private boolean streaming = false;
    private List<MessageProcessor> messageProcessors;
    private BatchStepAdapter step;
    private MessageProcessorChain messageProcessorChain;
    private BatchEngine batchEngine;
    /**
     * Created once in initialise and shared by all job instances; each call names the instance it
     * concerns.
     */
    private CommitRecordBuffer buffer;
    private StepExceptionReporter exceptionReporter;

    @Override
    public void initialise() throws InitialisationException
    {
        super.initialise();

        // A missing step fails as an IllegalArgumentException rather than an
        // InitialisationException, before any chain is built.
        if (step == null)
        {
            throw new IllegalArgumentException("step cannot be null");
        }

        try
        {
            messageProcessorChain = new DefaultMessageProcessorChainBuilder().chain(messageProcessors).build();
        }
        catch (MuleException e)
        {
            throw new InitialisationException(e, this);
        }

        if (streaming)
        {
            if (size != null)
            {
                throw new IllegalArgumentException(String.format("Commit for step %s is in invalid state: Cannot set size if streaming is 'true'", step.getName()));
            }

            buffer = new StreamingCommitBuffer(batchEngine, step, messageProcessorChain, muleContext);
        }
        else
        {
            // A size of 1 is rejected as well as null, zero and negative values: size 1 fails
            // here, while size 2 reaches FixedCommitRecordBuffer.
            if (size == null || size <= 1)
            {
                throw new IllegalArgumentException("Step commit size needs to be greater than one when streaming is off. If you want to process in batches of one use a regular step instead");
            }

            buffer = new FixedCommitRecordBuffer(size, batchEngine, step, messageProcessorChain, muleContext);
        }

        // Applies a reporter set before initialise; one set later is forwarded by
        // setExceptionReporter.
        buffer.setExceptionReporter(this.exceptionReporter);
    }

    public void flush(BatchJobInstanceAdapter jobInstance)
    {
        buffer.flushAndForget(jobInstance);
    }

    public void releaseResources(BatchJobInstanceAdapter jobInstance)
    {
        buffer.forget(jobInstance);
    }

    public int add(Record record, BatchTransactionContext ctx)
    {
        // The job instance is read from the transaction context, so the record is buffered under
        // that context's instance; the returned int is what the buffer reports.
        return buffer.add(ctx.getJobInstance(), ctx, record);
    }

    public long size(BatchJobInstanceAdapter jobInstance)
    {
        return buffer.size(jobInstance);
    }

    @Override
    protected List<MessageProcessor> getOwnedMessageProcessors()
    {
        return messageProcessors;
    }

    public List<MessageProcessor> getMessageProcessors()
    {
        return messageProcessors;
    }

    public void setMessageProcessors(List<MessageProcessor> messageProcessors)
    {
        this.messageProcessors = messageProcessors;
    }

    public void setSize(Integer size)
    {
        this.size = size;
    }

    public boolean isStreaming()
    {
        return streaming;
    }

    public void setStreaming(boolean streaming)
    {
        this.streaming = streaming;
    }

    public Integer getSize()
    {
        return size;
    }

    public void setStep(BatchStepAdapter step)
    {
        this.step = step;
    }

    public void setBatchEngine(BatchEngine batchEngine)
    {
        this.batchEngine = batchEngine;
    }

    public void setExceptionReporter(StepExceptionReporter exceptionReporter)
    {
        this.exceptionReporter = exceptionReporter;
        // Before initialise there is no buffer, so the reporter is only stored and applied when
        // the buffer is created.
        if (buffer != null)
        {
            buffer.setExceptionReporter(exceptionReporter);
        }
    }
}
