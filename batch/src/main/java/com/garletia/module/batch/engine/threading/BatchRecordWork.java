/*
 * Processes one block of records for a batch job instance inside a queue transaction. It begins
 * the transaction on the context, polls a block from the instance's stepping queue and passes each
 * record to the step matching its current step id. The records that survive go to the engine,
 * which updates statistics and routes them. Each step the block touched is then asked whether it
 * completed. A throwable of any kind, including OutOfMemoryError, leaves shouldRollback set, so
 * the finally block rolls the transaction back and notifies the listener with the polled block.
 */
package com.garletia.module.batch.engine.threading;

import com.garletia.module.batch.BatchProcessingListener;
import com.garletia.module.batch.api.BatchJobInstanceStatus;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.BatchUtils;
import com.garletia.module.batch.record.Record;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.resource.spi.work.Work;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchRecordWork implements Work
{
    private static final Logger logger = LoggerFactory.getLogger(BatchRecordWork.class);

    private final BatchEngine batchEngine;
    private final BatchJobAdapter job;
    private final BatchTransactionContext ctx;
    /**
     * Set to true at the start of each run and cleared only after the whole block has been
     * processed. The private rollback method reads it to decide whether to undo the transaction.
     */
    private boolean shouldRollback;
    private final BatchProcessingListener listener;

    public BatchRecordWork(BatchEngine batchEngine, BatchJobAdapter job, BatchTransactionContext ctx, BatchProcessingListener listener)
    {
        this.batchEngine = batchEngine;
        this.job = job;
        this.ctx = ctx;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        // Starts as true so that every exit before the end of the try block rolls the transaction
        // back, including the early return on an empty queue.
        shouldRollback = true;
        List<Record> block = null;
        try
        {
            ctx.beginTransaction();
            block = batchEngine.getBatchQueueManager().steppingQueue(ctx.getJobInstance()).poll(ctx);
            if (CollectionUtils.isEmpty(block))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(String.format("Stepping queue found empty for instance '%s' of job '%s'", ctx.getJobInstance().getId(), ctx.getJob().getName()));
                }
                // The finally block still runs after this return. The transaction begun above is
                // rolled back, and the listener is skipped because the block is empty.
                return;
            }

            if (logger.isDebugEnabled())
            {
                logger.debug(String.format("Just polled %d records from stepping queue of instance '%s' of job '%s'. %d blocks still remaining",
                                           block.size(), ctx.getJobInstance().getId(), ctx.getJob().getName(),
                                           batchEngine.getBatchQueueManager().steppingQueue(ctx.getJobInstance()).size(ctx)));
            }

            // Uses the number of records actually polled, so a short block is measured against its
            // real size. For example, 37 records polled with a job block size of 100 sets the
            // block size to 37.
            ctx.setBlockSize(block.size());
            List<Record> resultBlock = new ArrayList<>(block.size());
            // A set, so each step is checked for completion once even when many records in the
            // block share it.
            Set<BatchStepAdapter> steps = new HashSet<BatchStepAdapter>();
            for (Record record : block)
            {
                BatchStepAdapter step = job.getStepById(record.getCurrentStepId());
                steps.add(step);
                record = step.onRecord(record, ctx);
                // When onRecord returns null, that record is dropped from the block passed to
                // routing.
                if (record != null)
                {
                    resultBlock.add(record);
                }
            }
            BatchJobInstanceAdapter jobInstance = batchEngine.updateStatisticsAndRoute(ctx, resultBlock);
            for (BatchStepAdapter step : steps)
            {
                boolean completed = step.finishIfCompleted(jobInstance, ctx);
                // Resources are released only for a step that did not complete while the instance
                // has failed or been stopped. Completed steps are left alone.
                if (!completed && (jobInstance.getStatus().isFailure() || jobInstance.getStatus() == BatchJobInstanceStatus.STOPPED))
                {
                    step.releaseResources(jobInstance);
                }
            }
            shouldRollback = false;
        }
        catch (OutOfMemoryError e)
        {
            logger.error(String.format("Ran out of memory while processing instance of batch job '%s'. Increase heap memory or reduce job's thread count", job.getName()), e);
        }
        catch (Throwable t)
        {
            logger.error(String.format("Exception found while processing block '%s' for instance '%s' of batch job '%s'. Records will be queued back", ctx.getId(), ctx.getJobInstance().getId(), job.getName()), t);
        }
        finally
        {
            // The block is null when the failure happened before or during the poll. In that case
            // only the transaction is rolled back.
            rollback(block);
        }
    }

    private void rollback(List<Record> block)
    {
        if (shouldRollback)
        {
            try
            {
                BatchUtils.rollback(ctx);
            }
            finally
            {
                // Inside finally, so the listener still receives the polled records even if the
                // transaction rollback throws.
                if (listener != null && !CollectionUtils.isEmpty(block))
                {
                    listener.onSteppingQueueDispatch(ctx.getJobInstance(), block);
                }
            }
        }
    }

    @Override
    public void release()
    {

    }
}
