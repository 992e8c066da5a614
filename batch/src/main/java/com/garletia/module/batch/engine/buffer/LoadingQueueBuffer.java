/*
 * Buffers records during the loading phase and, on each flush, dispatches them to the job
 * instance's stepping queue one transaction context at a time. After each context's dispatch, it
 * adds that context's record count to the job result's loaded-records counter when the result is a
 * BatchJobResultAdapter. It also fires a load-progress notification. Any failure is rethrown as a
 * runtime exception carrying the record count and the job identifiers.
 */
package com.garletia.module.batch.engine.buffer;

import com.google.common.collect.Multimap;
import com.garletia.module.batch.BatchJobResultAdapter;
import com.garletia.module.batch.api.BatchJobResult;
import com.garletia.module.batch.api.notification.BatchNotification;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.queue.BatchQueueManager;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.config.i18n.MessageFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RecordBuffer} which loads the buffered records into the job instance's stepping queue
 */
public class LoadingQueueBuffer extends InMemoryRecordBuffer
{

    private static final String NAME = "BATCH_LOADING_QUEUE_BUFFER";
    private static final Logger logger = LoggerFactory.getLogger(LoadingQueueBuffer.class);

    private BatchQueueManager batchQueueManager;

    public LoadingQueueBuffer(BatchQueueManager batchQueueManager, int blockSize, MuleContext muleContext)
    {
        super(NAME, blockSize, muleContext);
        this.batchQueueManager = batchQueueManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doFlush(BatchJobInstanceAdapter jobInstance, Multimap<BatchTransactionContext, Record> records)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Loading %d records from instance %s of job %s", records.size(), jobInstance.getId(), jobInstance.getOwnerJobName()));
        }

        try
        {
            // Each dispatch carries one context and its records. With two contexts holding 3 and 2
            // records, the queue gets two dispatches, and the counter rises by 3 and then by 2,
            // each followed by a notification.
            for (Map.Entry<BatchTransactionContext, Collection<Record>> entry : records.asMap().entrySet())
            {
                // The stepping queue is looked up again for each context, and the records are
                // copied into a new ArrayList rather than passing the multimap's view.
                batchQueueManager.steppingQueue(jobInstance).dispatch(entry.getKey(), new ArrayList<Record>(entry.getValue()));
                BatchJobResult result = jobInstance.getResult();
                if (result instanceof BatchJobResultAdapter)
                {
                    ((BatchJobResultAdapter) result).incrementLoadedRecords(entry.getValue().size());
                }
                muleContext.fireNotification(new BatchNotification(jobInstance, BatchNotification.LOAD_PHASE_PROGRESS));

            }
        }
        catch (Exception e)
        {
            // Dispatches and counter increments already made for earlier contexts are not undone
            // here, and the message reports the whole batch's record count.
            throw new MuleRuntimeException(MessageFactory.createStaticMessage(String.format(
                    "Found exception while trying to flush %d records during loading phase for instance %s of job %s",
                    records.size(), jobInstance.getId(), jobInstance.getOwnerJobName())), e);
        }
    }
}
