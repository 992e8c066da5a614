/*
 * Runs a dedicated service thread that keeps reading the executing batch job instances from the
 * engine's store and groups them by owning job. For each job, the job's scheduling strategy picks
 * one instance to dispatch. An instance with records in its stepping queue gets a BatchRecordWork
 * on the work manager. An instance with an empty queue whose processed count has reached its total
 * gets a BatchJobInstanceTerminatorWork instead. When a pass dispatches nothing, the thread blocks
 * on a latch released by the inner listener, the context-stopping listener or triggerShutdown; the
 * stopping flag and the latch are the state shared between the loop and those callbacks.
 */
package com.garletia.module.batch.engine;

import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.garletia.module.batch.BaseBatchProcessingListener;
import com.garletia.module.batch.BatchProcessingListener;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.engine.threading.BatchJobInstanceTerminatorWork;
import com.garletia.module.batch.engine.threading.BatchRecordWork;
import com.garletia.module.batch.engine.threading.BatchWorkManager;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.resource.spi.work.WorkException;

import org.apache.commons.collections.CollectionUtils;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.MuleRuntimeException;
import org.mule.api.context.notification.MuleContextNotificationListener;
import org.mule.config.i18n.MessageFactory;
import org.mule.context.notification.MuleContextNotification;
import org.mule.context.notification.NotificationException;
import org.mule.util.concurrent.Latch;
import org.mule.util.concurrent.ThreadNameHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchRecordDispatcherDelegate extends AbstractExecutionThreadService
{

    public static final String NAME = "Batch Dispatcher thread";
    private static final Logger logger = LoggerFactory.getLogger(BatchRecordDispatcherDelegate.class);

    private final BatchEngine batchEngine;
    private final BatchWorkManager workManager;
    private final BatchProcessingListener listener = new Listener();
    private final MuleContext muleContext;
    /**
     * Set by triggerShutdown or by the context-stopping notification, and checked by both the loop
     * condition and await, so the thread does not block again once stopping.
     */
    private final AtomicBoolean stopping = new AtomicBoolean(false);
    /**
     * Not final because await swaps in a fresh latch after each wake-up, so the next idle pass can
     * block again.
     */
    private Latch latch = new Latch();
    /**
     * Held so run can unregister it when the loop exits; it is assigned only in
     * registerShutdownListener.
     */
    private MuleContextNotificationListener<MuleContextNotification> shutdownListener;

    public BatchRecordDispatcherDelegate(BatchEngine batchEngine, BatchWorkManager workManager, MuleContext muleContext)
    {
        this.muleContext = muleContext;
        this.batchEngine = batchEngine;
        this.workManager = workManager;
    }

    @Override
    protected String serviceName()
    {
        // Guava uses this name for the thread it starts, so the context's prefix appears in the
        // dispatcher thread's name.
        return ThreadNameHelper.getPrefix(muleContext) + NAME;
    }

    @Override
    public void run()
    {
        // Registered before the first pass so that a context stop during the loop sets stopping
        // and wakes a blocked await; if registration fails, a MuleRuntimeException ends the
        // thread.
        registerShutdownListener();
        while (isRunning() && !stopping.get())
        {
            Map<BatchJobAdapter, List<BatchJobInstance>> executableInstances = null;
            try
            {
                executableInstances = getExecutableJobInstances();
            }
            catch (MuleException e)
            {
                handleCouldNotGetInstance(e);
            }

            boolean dispatchedRecords = false;
            if (executableInstances != null)
            {
                dispatchedRecords = dispatch(executableInstances);
            }

            // Only idle passes wait; after any dispatch the loop polls again at once. A false from
            // await (stopping or interrupted) shuts the service down, and the loop condition then
            // exits.
            if (!dispatchedRecords && !await())
            {
                triggerShutdown();
            }
        }
        // The context may go on running after this service stops, so its listener is not left
        // registered there.
        muleContext.unregisterListener(shutdownListener);
    }

    private void registerShutdownListener()
    {
        try
        {
            muleContext.registerListener(shutdownListener = new MuleContextNotificationListener<MuleContextNotification>()
            {
                @Override
                public void onNotification(MuleContextNotification notification)
                {
                    // 105: the context is stopping
                    if (notification.getAction() == MuleContextNotification.CONTEXT_STOPPING)
                    {
                        // The flag is set before the latch is released, so the woken loop sees
                        // stopping on its next condition check and exits instead of polling again.
                        stopping.set(true);
                        releaseLatch();
                        muleContext.unregisterListener(this);
                    }
                }

            });
        }
        catch (NotificationException e)
        {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage("Could not register shutdown listener for batch dispatcher thread"), e);
        }
    }

    /**
     * True once processed records reach the total, e.g. 10 of 10 or 0 of 0, and false for 9 of 10;
     * the dispatcher asks this only after finding the stepping queue empty.
     */
    private boolean areAllRecordsProcessed(BatchJobInstance jobInstance) {
        if(jobInstance.getResult().getProcessedRecords() >= jobInstance.getResult().getTotalRecords()) {
            return true;
        }

        return false;
    }

    /**
     * Dispatches at most one instance per job in this pass and reports whether any record work was
     * scheduled, which decides whether run waits afterwards.
     */
    private boolean dispatch(Map<BatchJobAdapter, List<BatchJobInstance>> executableInstances)
    {

        boolean recordsDispatched = false;

        for (Map.Entry<BatchJobAdapter, List<BatchJobInstance>> entry : executableInstances.entrySet())
        {
            BatchJobAdapter batchJob = entry.getKey();
            BatchJobInstance jobInstance = null;

            try
            {
                // A failing strategy is only logged, which leaves jobInstance null, so this job is
                // skipped for the pass.
                jobInstance = batchJob.getBatchJobInstanceSchedulingStrategy().next(entry.getValue());
            }
            catch (Exception e)
            {
                handleCouldNotGetInstance(e);
            }

            if (jobInstance != null)
            {
                try
                {
                    boolean jobRecordsDispatched = dispatch(batchJob, (BatchJobInstanceAdapter) jobInstance);
                    recordsDispatched |= jobRecordsDispatched;
                    // if there's no records to dispatch and everything has been processed, finish the execution
                    // of the job instance
                    if (!jobRecordsDispatched && areAllRecordsProcessed(jobInstance)) {
                        try {
                            // Termination runs as scheduled work on its own transaction context
                            // rather than on this thread; a WorkException from scheduling it is
                            // only logged.
                            BatchTransactionContext ctx = batchEngine.createTransactionContext((BatchJobInstanceAdapter) jobInstance);
                            BatchJobInstanceTerminatorWork work = new BatchJobInstanceTerminatorWork(batchEngine, (BatchJobInstanceAdapter) jobInstance);
                            workManager.scheduleWork(ctx, work);
                        } catch (WorkException e) {
                            logger.error(String.format("Could not finished execution of instance '%s' of batch job '%s'.",
                                    jobInstance.getId(), jobInstance.getOwnerJobName()), e);
                        }
                    }
                }
                catch (RejectedExecutionException e)
                {
                    // A rejection from either the record work or the terminator work ends up here
                    // and is logged with the instance id and job name.
                    logger.error(String.format("Could not dispatch instance '%s' of batch job '%s'.",
                            jobInstance.getId(), jobInstance.getOwnerJobName()), e);
                    entry.getValue().remove(jobInstance);
                }
            }
        }

        return recordsDispatched;
    }

    private boolean dispatch(BatchJobAdapter job, BatchJobInstanceAdapter jobInstance)
    {
        // Each call opens a new transaction context, which both sizes the stepping queue and
        // carries the scheduled BatchRecordWork.
        BatchTransactionContext ctx = batchEngine.createTransactionContext(jobInstance);
        try
        {
            // Work is scheduled only when the stepping queue holds records. The inner listener is
            // handed to the work so that its dispatch and state-change events wake this thread.
            if (batchEngine.getSteppingQueueSize(ctx) > 0)
            {
                BatchRecordWork work = new BatchRecordWork(batchEngine, job, ctx, listener);
                workManager.scheduleWork(ctx, work);
                return true;
            }
            else if (logger.isDebugEnabled())
            {
                logger.debug(String.format("Found no records for instance '%s' of batch job '%s'",
                        jobInstance.getId(), jobInstance.getOwnerJobName()));
            }
        }
        catch (WorkException e)
        {
            logger.error(String.format("Could not dispatch block '%s' for instance '%s' of batch job '%s'. Records will " +
                    "be queued back ", ctx.getId(), jobInstance.getId(), jobInstance.getOwnerJobName()), e);
        }

        return false;
    }

    /**
     * Returns null rather than an empty map when the store reports no executing instances, which
     * makes run skip dispatch and go straight to await.
     */
    private Map<BatchJobAdapter, List<BatchJobInstance>> getExecutableJobInstances() throws MuleException
    {
        List<BatchJobInstance> elegibleInstances = batchEngine.getJobInstanceStore().getExecutingInstances();

        if (CollectionUtils.isEmpty(elegibleInstances))
        {
            return null;
        }

        // Keying a HashMap by job gives no fixed order between jobs; within a job, instances keep
        // the order the store returned.
        Map<BatchJobAdapter, List<BatchJobInstance>> result = new HashMap<BatchJobAdapter, List<BatchJobInstance>>(elegibleInstances.size());

        for (BatchJobInstance jobInstance : elegibleInstances)
        {
            BatchJobAdapter batchJob = batchEngine.getJobFor(jobInstance);

            List<BatchJobInstance> executables = result.get(batchJob);

            if (executables == null)
            {
                executables = new ArrayList<BatchJobInstance>();
                result.put(batchJob, executables);
            }

            executables.add(jobInstance);
        }

        return result;
    }

    private void releaseLatch()
    {
        latch.release();
    }

    private boolean await()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("BatchDispatcher thread could not find work. Suspending until stepping queue shows activity");
        }

        // Returning false here makes run call triggerShutdown instead of blocking once stopping is
        // set.
        if (stopping.get())
        {
            return false;
        }
        else
        {
            try
            {
                // Blocks until a callback releases the latch; a new latch then replaces the
                // released one, since a released latch would let every later await return
                // immediately.
                this.latch.await();
                this.latch = new Latch();

                if (logger.isDebugEnabled())
                {
                    logger.debug("BatchDispatcher thread received signal from stepping queue. Waking up");
                }
                return true;
            }
            catch (InterruptedException e)
            {
                // An interrupt is treated like a stop: returning false leads run to
                // triggerShutdown.
                if (logger.isInfoEnabled())
                {
                    logger.info("Batch Dispatcher Thread was interrupted while waiting for stepping queue events. " +
                            "Stopping the thread now", e);
                }
                return false;
            }
        }
    }

    /**
     * Exposes the same listener instance that is passed to each BatchRecordWork, so registering it
     * elsewhere also wakes the dispatcher on those events.
     */
    public BatchProcessingListener getListener()
    {
        return listener;
    }

    private void handleCouldNotGetInstance(Exception e)
    {
        logger.error("Exception found while trying to get an executing batch instance", e);
    }

    @Override
    protected void triggerShutdown()
    {
        // Besides the base hook, sets stopping and releases the latch, which unblocks a thread
        // waiting in await so run can leave its loop.
        super.triggerShutdown();
        stopping.set(true);
        releaseLatch();
    }

    /**
     * Both callbacks only release the latch; the loop then rereads the store itself and does not
     * use the instance or records passed in.
     */
    private class Listener extends BaseBatchProcessingListener
    {

        @Override
        public void onSteppingQueueDispatch(BatchJobInstanceAdapter jobInstance, Collection<Record> records)
        {
            releaseLatch();
        }

        @Override
        public void onJobInstanceStateChange(BatchJobInstanceAdapter jobInstance)
        {
            releaseLatch();
        }
    }

}
