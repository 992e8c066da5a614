package com.garletia.module.batch.engine.queue;

import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.buffer.LoadingQueueBuffer;
import com.garletia.module.batch.engine.buffer.RecordBuffer;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.exception.BatchException;
import com.garletia.module.batch.record.BatchUtils;
import com.garletia.module.batch.record.Record;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleRuntimeException;
import org.mule.config.i18n.MessageFactory;
import org.mule.routing.MessageSequence;
import org.mule.util.collection.SplittingStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits a {@link MuleEvent} into individual {@link Record}s and loads them
 * into the batch queues through a {@link LoadingQueueBuffer}
 * 
 * @see SplittingStrategy
 * @see BatchEngine
 */
public class BatchQueueLoader
{

    private static final Logger logger = LoggerFactory.getLogger(BatchQueueLoader.class);

    private final SplittingStrategy<MuleEvent, MessageSequence<?>> splittingStrategy;
    private final BatchEngine batchEngine;
    private final int blockSize;
    private final MuleContext muleContext;

    public BatchQueueLoader(BatchEngine batchEngine,
                            int blockSize,
                            SplittingStrategy<MuleEvent, MessageSequence<?>> splittingStrategy,
                            MuleContext muleContext)
    {
        this.batchEngine = batchEngine;
        this.blockSize = blockSize;
        this.splittingStrategy = splittingStrategy;
        this.muleContext = muleContext;
    }

    /**
     * Split the given {@code muleEvent} into individual {@link Record}s and load
     * them into the queue of the job's first step
     *
     * @param job         the {@link BatchJob} which owns {@code jobInstance}
     * @param jobInstance the {@link BatchJobInstanceAdapter} for which the {@code muleEvent} is being loaded
     * @param muleEvent   a {@link MuleEvent}
     * @return the number of loaded {@link Record}s
     * @throws {@link BatchException} if an error occurs loading the message
     */
    public long splitAndLoad(BatchJob job, BatchJobInstanceAdapter jobInstance, MuleEvent muleEvent) throws MuleException
    {
        // A new buffer per call, so loads never share buffered records. A failure creating it
        // escapes as MuleRuntimeException before the event is split.
        RecordBuffer buffer = newQueueBuffer();
        MessageSequence<?> messageSequence = splittingStrategy.split(muleEvent);
        long recordCount = 0;
        // Every record starts at the job's first step; a job with no steps fails here.
        String stepId = job.getSteps().get(0).getName();
        if (logger.isInfoEnabled())
        {
            logger.info(String.format("Starting loading phase for instance '%s' of job '%s'", jobInstance.getId(), jobInstance.getOwnerJobName()));
        }

        // One transaction context covers every record of this load.
        BatchTransactionContext ctx = batchEngine.createTransactionContext(jobInstance);

        try
        {
            while (messageSequence.hasNext())
            {
                Record record = BatchUtils.toRecord(messageSequence.next());
                record.setCurrentStepId(stepId);

                buffer.add(jobInstance, ctx, record);
                recordCount++;
            }
            // Reached only after every record was added; any failure skips it.
            buffer.flush(jobInstance);
        }
        catch (Exception e)
        {
            // Any exception, runtime ones included, becomes a BatchException tied to the instance.
            // The count of records already added is not reported.
            throw new BatchException(MessageFactory.createStaticMessage(String.format("Exception found while trying to load queue for instance %s of job %s", jobInstance.getId(),
                jobInstance.getOwnerJobName())), e, jobInstance);
        }

        if (logger.isInfoEnabled())
        {
            logger.info(String.format("Finished loading phase for instance %s of job %s. %d records were loaded",
                jobInstance.getId(), jobInstance.getOwnerJobName(), recordCount));
        }

        // Counts the records handed to the buffer.
        return recordCount;
    }

    private RecordBuffer newQueueBuffer()
    {
        try
        {
            return new LoadingQueueBuffer(batchEngine.getBatchQueueManager(), blockSize, muleContext);
        }
        catch (Exception e)
        {
            throw new MuleRuntimeException(e);
        }
    }
}
