/*
 * Queues loaded records for a job instance on one stepping queue per instance and tells registered
 * listeners after records are dispatched. Queue mechanics come from AbstractBatchQueueDelegate;
 * this class adds the queue name and the listener calls, which in dispatchAndCommit wait until the
 * commit has gone through.
 */
package com.garletia.module.batch.engine.queue;

import com.garletia.module.batch.BatchProcessingListener;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;

import java.util.Collection;
import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.util.queue.QueueManager;

/**
 * Manages the queue where records which have been loaded and have not yet been through any step are dispatched.
 */
public class SteppingQueueDelegate extends AbstractBatchQueueDelegate
{

    private final List<BatchProcessingListener> listeners;

    public SteppingQueueDelegate(BatchJobInstanceAdapter jobInstance, QueueManager queueManager, long queueTimeout, ObjectSerializer serializer, MuleContext muleContext, List<BatchProcessingListener> listeners)
    {
        super(jobInstance, queueManager, queueTimeout, serializer, muleContext);
        this.listeners = listeners;
    }

    @Override
    public void dispatch(BatchTransactionContext ctx, Collection<Record> records) throws MuleException
    {
        super.dispatch(ctx, records);
        // Listeners hear of the records only after the inherited dispatch returns without
        // throwing.
        notifyListeners(records);
    }

    private void notifyListeners(Collection<Record> records)
    {
        // A null list means nobody is notified.
        if(listeners != null)
        {
        for (BatchProcessingListener listener : listeners)
        {
            listener.onSteppingQueueDispatch(jobInstance, records);
        }
    }
    }

    @Override
    protected String buildQueueName()
    {
        // For job "orders" and instance id "42" the name is "BSQ-orders-42".
        return String.format("BSQ-%s-%s", jobInstance.getOwnerJobName(), jobInstance.getId());
    }

    @Override
    public void dispatchAndCommit(BatchTransactionContext ctx, BatchJobInstanceAdapter jobInstance, List<Record> records, BatchContextTransactionManager manager)
    {
        try
        {
            // super.dispatch is used rather than this.dispatch so listeners are not told before
            // the commit; if a MuleException is thrown here, rollback runs with the parameter
            // jobInstance and no listener is notified.
            super.dispatch(ctx, records);
            manager.commit(ctx);
            notifyListeners(records);
        }
        catch (MuleException e)
        {
            manager.rollback(ctx, jobInstance, records, e);
        }
    }

}
