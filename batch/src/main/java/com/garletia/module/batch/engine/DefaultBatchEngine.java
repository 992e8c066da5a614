/*
 * Drives each batch job instance through its life: an instance is created and stored in LOADING
 * state, its input block runs, and the load phase splits the event into queued records. Execution
 * then runs until processed records reach the record count, after which on-complete runs and the
 * instance's queues are disposed. Record blocks come back through updateStatisticsAndRoute. It
 * updates counters under a per-instance lock, routes each record to its next step or to error
 * handling, and then either finishes the instance or flushes the buffer. Stop, resume and cancel
 * change the stored status under the same lock, and status checks re-read the instance from the
 * store through refresh. The dispatcher, transaction factory, queue buffer and history monitor are
 * built only when the context-started notification arrives and jobs are registered, so the methods
 * that use them need that event first.
 */
package com.garletia.module.batch.engine;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garletia.module.batch.BaseBatchProcessingListenerOwner;
import com.garletia.module.batch.BatchJobResultAdapter;
import com.garletia.module.batch.BatchMessageBlock;
import com.garletia.module.batch.BatchProperties;
import com.garletia.module.batch.BatchProcessingListener;
import com.garletia.module.batch.DefaultBatchJobInstance;
import com.garletia.module.batch.ImmutableBatchJobResult;
import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchJobInstanceStatus;
import com.garletia.module.batch.api.BatchJobResult;
import com.garletia.module.batch.api.BatchStep;
import com.garletia.module.batch.api.notification.BatchNotification;
import com.garletia.module.batch.el.BatchElExtension;
import com.garletia.module.batch.engine.buffer.RecordBuffer;
import com.garletia.module.batch.engine.buffer.SteppingQueueBuffer;
import com.garletia.module.batch.engine.history.DefaultHistoryExpirationMonitor;
import com.garletia.module.batch.engine.history.HistoryExpirationMonitor;
import com.garletia.module.batch.engine.queue.BatchQueueLoader;
import com.garletia.module.batch.engine.queue.BatchQueueManager;
import com.garletia.module.batch.engine.threading.BatchWorkManager;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.engine.transaction.BatchTransactionContextFactory;
import com.garletia.module.batch.engine.transaction.DefaultBatchTransactionContextFactory;
import com.garletia.module.batch.exception.BatchException;
import com.garletia.module.batch.record.BatchUtils;
import com.garletia.module.batch.record.Record;
import com.garletia.module.batch.reporting.ExceptionsInTextBatchResultReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.MuleMessageCollection;
import org.mule.api.MuleRuntimeException;
import org.mule.api.agent.Agent;
import org.mule.api.context.MuleContextAware;
import org.mule.api.context.notification.FlowTraceManager;
import org.mule.api.context.notification.MuleContextNotificationListener;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.config.ExceptionHelper;
import org.mule.config.i18n.MessageFactory;
import org.mule.context.notification.MuleContextNotification;
import org.mule.context.notification.NotificationException;
import org.mule.message.DefaultExceptionPayload;
import org.mule.routing.MessageSequence;
import org.mule.streaming.ProvidesTotalHint;
import org.mule.util.ExceptionUtils;
import org.mule.util.UUID;
import org.mule.util.collection.EventToMessageSequenceSplittingStrategy;
import org.mule.util.collection.SplittingStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a Mule agent, so initialise, start, stop and dispose follow the context lifecycle, while
 * the batch processing listeners come from the base owner class through getListeners.
 */
public class DefaultBatchEngine extends BaseBatchProcessingListenerOwner implements BatchEngine, Agent, MuleContextAware
{

    private static final Logger logger = LoggerFactory.getLogger(DefaultBatchEngine.class);
    /**
     * Value of a job's max failed records that means no limit; routeError skips the threshold
     * check when the job returns it.
     */
    private static final int UNLIMITED = -1;

    private MuleContextNotificationListener<MuleContextNotification> contextStartListener;
    /**
     * One instance is shared by every load call; the queue loader uses it to turn the event left
     * by the input phase into a sequence of records.
     */
    private final SplittingStrategy<MuleEvent, MessageSequence<?>> splittingStrategy = new EventToMessageSequenceSplittingStrategy();

    /**
     * Caches job lookups by name, so getJobFor reaches the registry once per job name. A registry
     * miss makes the loader throw, the exception surfaces from getUnchecked, and getJobFor reports
     * it as a consistency error; failed loads are not cached, so a later call asks the registry
     * again.
     */
    private final LoadingCache<String, BatchJobAdapter> jobCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, BatchJobAdapter>() {

                @Override
                public BatchJobAdapter load(String jobName) throws Exception
                {
                    // muleContext is read when a load happens rather than when the cache is built,
                    // so lookups work only after setMuleContext has run.
                    BatchJobAdapter job = muleContext.getRegistry().get(jobName);
                    if (job == null)
                    {
                        throw new IllegalArgumentException(String.format("Consistency error: There's no batch job with name '%s'", jobName));
                    }
                    return job;
                }
            });

    /**
     * The queue manager provides and disposes the stepping queues, the store keeps instance state
     * and failed records, and the lock factory supplies the per-instance locks named in getLock.
     */
    @Inject
    private BatchQueueManager batchQueueManager;
    @Inject
    private BatchJobInstanceStore jobInstanceStore;
    @Inject
    private BatchLockFactory lockFactory;
    /**
     * These four stay null until the context-started notification builds them, which is why stop
     * checks each one before use.
     */
    private BatchTransactionContextFactory batchTransactionContextFactory;
    private BatchRecordDispatcher recordDispatcher;
    private HistoryExpirationMonitor historyExpirationMonitor;
    /**
     * Period handed to the history expiration monitor, in milliseconds; the default is one hour,
     * or 3,600,000 ms. A new value takes effect only if it is set before the context starts,
     * because the monitor reads it once at creation.
     */
    private long historyExpirationFrequency = TimeUnit.HOURS.toMillis(1);
    private MuleContext muleContext;
    private RecordBuffer queueBuffer;
    /**
     * Used only as the initial capacity of the failed-record list in updateStatisticsAndRoute; the
     * block size a job actually uses comes from getBlockSize(jobInstance).
     */
    private int blockSize = BatchProperties.DEFAULT_BLOCK_SIZE;
    private String name = getClass().getSimpleName();

    @Override
    public void initialise() throws InitialisationException
    {
        try
        {
            // Setup is deferred to the context-started notification, so the jobs check and the
            // work manager lookup run against the started context instead of during agent
            // initialisation.
            contextStartListener = new MuleContextNotificationListener<MuleContextNotification>()
            {

                @Override
                public void onNotification(MuleContextNotification notification)
                {
                    // action 104 is the context started notification
                    if (notification.getAction() == MuleContextNotification.CONTEXT_STARTED)
                    {
                        // The field is cleared at once, so dispose will not try to unregister a
                        // listener that has already fired; when no jobs are registered, nothing
                        // else is built and the engine stays idle.
                        contextStartListener = null;
                        if (!areJobsRegistered())
                        {
                            return;
                        }

                        // Order matters here. The transaction factory and queue buffer exist
                        // before the dispatcher starts, and the dispatcher's listener is attached
                        // to both the queue manager and the store before start, so it hears queue
                        // and status changes from its first record on.
                        batchTransactionContextFactory = new DefaultBatchTransactionContextFactory(DefaultBatchEngine.this);
                        queueBuffer = new SteppingQueueBuffer(DefaultBatchEngine.this, muleContext);
                        recordDispatcher = createRecordDispatcher();

                        batchQueueManager.addBatchProcessingListener(recordDispatcher.getListener());
                        jobInstanceStore.addBatchProcessingListener(recordDispatcher.getListener());

                        // The history monitor is created with the current frequency and starts at
                        // once, alongside record dispatching.
                        createAndStartHistoryExpirationMonitor();

                        recordDispatcher.start();
                    }
                }
            };
            // A NotificationException from registering is rethrown as an InitialisationException
            // naming this agent.
            muleContext.registerListener(contextStartListener);
        }
        catch (NotificationException e)
        {
            throw new InitialisationException(e, this);
        }
    }

    /**
     * Nothing starts here, because all runtime setup waits for the context-started notification
     * registered in initialise.
     */
    @Override
    public void start() throws MuleException
    {
        // nothing to do
    }

    @Override
    public void stop() throws MuleException
    {
        // Dispatching stops first so no new records are pulled, then open transaction contexts are
        // closed and rolled back, then history expiration stops; each step is skipped if its
        // component was never built.
        if (recordDispatcher != null)
        {
            recordDispatcher.stop();
        }
        if (batchTransactionContextFactory != null)
        {
            batchTransactionContextFactory.closeAndRollback();
        }
        if (historyExpirationMonitor != null)
        {
            historyExpirationMonitor.stopMonitoring();
        }
    }

    @Override
    public void dispose()
    {
        // A non-null field means the context-started notification never fired, because the
        // listener clears this field when it does.
        if (contextStartListener != null)
        {
            muleContext.unregisterListener(contextStartListener);
        }
    }

    /**
     * Pushes the records that routeNext buffered for this instance into their queues, then returns
     * the instance as re-read from the store.
     */
    private BatchJobInstanceAdapter flushSteppingQueueBuffer(BatchJobInstanceAdapter jobInstance)
    {
        queueBuffer.flush(jobInstance);
        return refresh(jobInstance);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BatchJobInstanceAdapter createNewJobInstance(BatchJobAdapter job, MuleEvent event) throws MuleException
    {
        // The job derives the id from the event, and the id is also set as a flow variable so
        // later processors see the same value. A duplicate id makes the store throw
        // IllegalStateException, which is reported as a MuleRuntimeException asking for an
        // expression that yields unique ids.
        String jobInstanceId = job.generateJobInstanceId(event);
        event.setFlowVariable(BatchProperties.BATCH_JOB_INSTANCE_ID_VARIABLE, jobInstanceId);
        DefaultBatchJobInstance jobInstance = new DefaultBatchJobInstance(jobInstanceId, job.getName(), event);
        jobInstance.setStatus(BatchJobInstanceStatus.LOADING);
        // The stepping queue is resolved now, and its name is saved on the instance before the
        // first store.
        jobInstance.setQueueName(batchQueueManager.steppingQueue(jobInstance).getQueueName());
        try
        {
            jobInstanceStore.store(jobInstance);
        }
        catch (IllegalStateException e)
        {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage(String.format(
                    "Batch Job '%s' already has an instance with id '%s'. Please upgrade the %s expression to produce unique values", job.getName(),
                    jobInstanceId, BatchProperties.BATCH_JOB_INSTANCE_ID_ATTRIBUTE_NAME)), e);
        }
        logger.info(String.format("Created instance %s for batch job %s", jobInstance.getId(), job.getName()));
        return jobInstance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BatchTransactionContext createTransactionContext(BatchJobInstanceAdapter jobInstance)
    {
        // Every transaction context comes from the factory built at context start;
        // releaseResources also goes through here to dispose queues.
        return batchTransactionContextFactory.createTransactionContext(jobInstance);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MuleEvent processInput(final BatchJobAdapter job, BatchJobInstanceAdapter jobInstance, MuleEvent muleEvent) throws MuleException
    {
        // INPUT_PHASE_BEGIN fires even when the job has no input block, whereas INPUT_PHASE_END
        // fires only if the status has not become a failure by the end.
        muleContext.fireNotification(new BatchNotification(jobInstance, BatchNotification.INPUT_PHASE_BEGIN));
        BatchMessageBlock inputBlock = job.getInputBlock();
        if (inputBlock != null)
        {
            if (logger.isInfoEnabled())
            {
                logger.info("Starting input phase");
            }
            // The template runs the input block. On failure, onException marks the instance
            // FAILED_INPUT and runs on-complete through handleInputException, and onFinally closes
            // the flow trace for the original event.
            final BatchProcessingTemplate template = new BatchProcessingTemplate(inputBlock, muleContext)
            {

                @Override
                protected void onSuccess(BatchJobInstanceAdapter jobInstance, MuleEvent originalEvent, MuleEvent responseEvent) throws MuleException
                {
                    if (logger.isInfoEnabled())
                    {
                        logger.info("Input phase completed");
                    }
                }

                @Override
                protected void onException(BatchJobInstanceAdapter jobInstance, Exception e, MuleEvent originalEvent, MuleEvent responseEvent)
                        throws MuleException
                {
                    // The response event's message is preferred, so the exception payload lands on
                    // what the input block produced; the original message is used when there is no
                    // response.
                    handleInputException(e, jobInstance, (responseEvent != null ? responseEvent : originalEvent).getMessage());
                }

                @Override
                protected void onFinally(BatchJobInstanceAdapter jobInstance, MuleEvent originalEvent, MuleEvent resultEvent) throws MuleException
                {
                    FlowTraceManager flowTraceManager = muleContext.getFlowTraceManager();
                    flowTraceManager.onFlowComplete(originalEvent);
                }
            };
            try
            {
                MuleEvent eventAfterInput = template.process(jobInstance, muleEvent);
                // A null result keeps the incoming event, so the load phase still has an event to
                // split.
                if (eventAfterInput != null)
                {
                    muleEvent = eventAfterInput;
                }

                // replace a message collection with a plain message holding its messages
                if (muleEvent.getMessage() instanceof MuleMessageCollection)
                {
                    MuleMessageCollection collection = (MuleMessageCollection) muleEvent.getMessage();
                    muleEvent.setMessage(new DefaultMuleMessage(collection.getMessagesAsArray(), collection, muleEvent.getMuleContext()));
                }
            }
            finally
            {
                // The event, changed or not, is saved on the instance and stored even when the
                // template throws, so createEvent and the later phases copy it.
                jobInstance.updateMuleEvent(muleEvent);
                jobInstanceStore.update(jobInstance);
            }
        }
        else
        {
            if (logger.isInfoEnabled())
            {
                logger.info(String.format("Batch job %s has no input phase. Creating job instance", job.getName()));
            }
        }

        // A failed input phase has already fired INPUT_PHASE_FAILED and run on-complete, so END is
        // suppressed for it.
        if (!jobInstance.getStatus().isFailure())
        {
            muleContext.fireNotification(new BatchNotification(jobInstance, BatchNotification.INPUT_PHASE_END));
        }
        return muleEvent;
    }

    /**
     * Logs the failure and attaches a BatchException to the message, then marks FAILED_INPUT,
     * records the cause on the result, fires INPUT_PHASE_FAILED and runs on-complete. An
     * on-complete failure here is only logged, so the input failure stays the one reported.
     */
    private void handleInputException(Throwable t, BatchJobInstanceAdapter jobInstance, MuleMessage message)
    {
        logger.error(String.format("Found exception executing input phase of instance %s of batch job %s", jobInstance.getId(), jobInstance.getOwnerJobName()));
        logger.error(buildExceptionLogMessage(t));

        Exception e = new BatchException(MessageFactory.createStaticMessage(String.format("Exception found processing input phase for instance %s of batch job %s",
                                                                                          jobInstance.getId(), jobInstance.getOwnerJobName())), t, jobInstance);
        // An exception payload that is already present is kept rather than replaced.
        if (message.getExceptionPayload() == null)
        {
            message.setExceptionPayload(new DefaultExceptionPayload(e));
        }

        jobInstance.setStatus(BatchJobInstanceStatus.FAILED_INPUT);
        BatchJobResult result = jobInstance.getResult();
        // Only the adapter form of the result can record phase exceptions or run clocks; any other
        // result type skips these steps, here and in the other methods.
        if (result instanceof BatchJobResultAdapter)
        {
            ((BatchJobResultAdapter) result).setInputPhaseException(new BatchException(t, jobInstance));
        }
        muleContext.fireNotification(new BatchNotification(jobInstance, BatchNotification.INPUT_PHASE_FAILED));
        try
        {
            doOnComplete(jobInstance);
        }
        catch (MuleException me)
        {
            logger.error(String.format("on-complete was triggered for instance %s of job %s because it failed its input phase. " +
                                       "However, on-complete also failed", jobInstance.getId(), jobInstance.getOwnerJobName()), me);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BatchJobInstanceAdapter load(BatchJobInstanceAdapter jobInstance, MuleEvent muleEvent) throws MuleException
    {
        // The job is resolved first, so an unknown owner job fails before any notification fires.
        BatchJobAdapter job = getJobFor(jobInstance);

        // A size hint is stored before loading, or -1 when the payload gives none, and is then
        // replaced by the count the loader returns. For example, a list payload with 500 items
        // stores 500 up front.
        jobInstance.setRecordCount(getRecordCountIfPossible(muleEvent));
        muleContext.fireNotification(new BatchNotification(jobInstance, BatchNotification.LOAD_PHASE_BEGIN));
        // The loader gets this engine and the job's own block size, not the engine-level field.
        BatchQueueLoader loader = new BatchQueueLoader(this, job.getBlockSize(), splittingStrategy, muleContext);

        try
        {
            jobInstance.setRecordCount(loader.splitAndLoad(job, jobInstance, muleEvent));
        }
        catch (Exception e)
        {
            // On a loading failure, the exception is recorded on the result, FAILED_LOADING is
            // stored, and LOAD_PHASE_FAILED fires with the cause before the exception is rethrown
            // as a BatchException.
            BatchJobResult result = jobInstance.getResult();
            if (result instanceof BatchJobResultAdapter)
            {
                ((BatchJobResultAdapter) result).setLoadingPhaseException(e);
            }
            jobInstance.setStatus(BatchJobInstanceStatus.FAILED_LOADING);
            jobInstanceStore.update(jobInstance);
            muleContext.fireNotification(new BatchNotification(jobInstance, e, BatchNotification.LOAD_PHASE_FAILED));
            throw new BatchException(e, jobInstance);
        }

        try
        {
            // LOAD_PHASE_END fires only after startExecution returns, so an instance with no
            // records finishes, and runs on-complete, before its load phase ends.
            startExecution(jobInstance);
            muleContext.fireNotification(new BatchNotification(jobInstance, BatchNotification.LOAD_PHASE_END));
            return jobInstance;
        }
        catch (Exception e)
        {
            // If starting fails, queues and failed records are released; a failure during the
            // release is only logged, so the start exception is the one rethrown.
            try
            {
                releaseResources(jobInstance, true);
            }
            catch (Exception e2)
            {
                logger.error(String.format("Exception found while trying to release resources of instance %s of job %s. Original exception will be re-thrown",
                                           jobInstance.getId(), job.getName()), e2);
            }
            muleContext.fireNotification(new BatchNotification(jobInstance, BatchNotification.LOAD_PHASE_FAILED));
            throw new BatchException(e, jobInstance);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startExecution(BatchJobInstanceAdapter jobInstance) throws MuleException
    {
        // The status becomes EXECUTING before the count check, so for an empty instance
        // finishExecution sees EXECUTING and goes on to set the final status and run on-complete.
        jobInstance.setStatus(BatchJobInstanceStatus.EXECUTING);
        // Any count that is not above zero finishes at once, without starting the clock or firing
        // JOB_PROCESS_RECORDS_BEGIN.
        if (jobInstance.getRecordCount() > 0)
        {
            BatchJobResult result = jobInstance.getResult();
            if (result instanceof BatchJobResultAdapter)
            {
                ((BatchJobResultAdapter) result).startClock();
            }
            jobInstanceStore.update(jobInstance); // should also notify the dispatcher
            if (logger.isInfoEnabled())
            {
                logger.info(String.format("Started execution of instance '%s' of job '%s'", jobInstance.getId(), jobInstance.getOwnerJobName()));
            }
            muleContext.fireNotification(new BatchNotification(jobInstance, BatchNotification.JOB_PROCESS_RECORDS_BEGIN));
        }
        else
        {

            if (logger.isInfoEnabled())
            {
                logger.info(String.format("Instance '%s' of job '%s' has no records to process. It's execution will be finished now", jobInstance.getId(),
                                          jobInstance.getOwnerJobName()));
            }
            finishExecution(jobInstance, false);
        }
    }

    /**
     * Sets the final status from the failed count: one or more failed records gives
     * FAILED_PROCESS_RECORDS, and none gives SUCCESSFUL. It then stops the clock and stores the
     * instance. Within this class it is called under the instance lock from
     * processJobStatusBeforeOnComplete.
     */
    public BatchJobInstanceAdapter processJobInstanceStatus(BatchJobInstanceAdapter jobInstance, boolean shouldRefresh)
    {
        BatchJobResult result = jobInstance.getResult();
        if (result.getFailedRecords() > 0)
        {
            jobInstance.setStatus(BatchJobInstanceStatus.FAILED_PROCESS_RECORDS);
        }
        else
        {
            jobInstance.setStatus(BatchJobInstanceStatus.SUCCESSFUL);
        }
        stopClock(jobInstance);
        jobInstanceStore.update(jobInstance);

        return jobInstance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BatchJobInstanceAdapter finishExecution(BatchJobInstanceAdapter jobInstance, boolean shouldRefresh) throws MuleException
    {
        // sendNotification starts true, so the finally block still fires the final notification
        // when the status step or on-complete throws. It is cleared only when the instance had
        // already left EXECUTING, such as after stopExecution, which fires its own notification;
        // the instance is still stored and its queues released on that path.
        boolean sendNotification = true;
        try
        {
            // Left holds the instance, refreshed if asked; right is true when the instance was no
            // longer EXECUTING, in which case on-complete is skipped.
            Pair<BatchJobInstanceAdapter, Boolean> result = processJobStatusBeforeOnComplete(jobInstance, shouldRefresh);
            jobInstance = result.getLeft();
            if (result.getRight())
            {
                sendNotification = false;
                return jobInstance;
            }

            processOnComplete(jobInstance);
            return jobInstance;
        }
        finally
        {
            finallyOnFinishJobInstance(jobInstance, sendNotification);
        }
    }

    private Pair<BatchJobInstanceAdapter, Boolean> processJobStatusBeforeOnComplete(BatchJobInstanceAdapter jobInstance, boolean shouldRefresh)
    {
        // The refresh and the status decision happen under one lock, so two threads finishing the
        // same instance cannot both see EXECUTING: the first sets the final status and the second
        // returns early.
        Lock lock = getLock(jobInstance);
        lock.lock();

        try
        {
            // updateStatisticsAndRoute asks for a refresh because its copy may be stale, while
            // startExecution passes false because it has just set the status on its own copy.
            if (shouldRefresh)
            {
                jobInstance = refresh(jobInstance);
            }
            // another process might have stopped this instance
            if (jobInstance.getStatus() != BatchJobInstanceStatus.EXECUTING)
            {
                return new ImmutablePair<BatchJobInstanceAdapter, Boolean>(jobInstance, true);
            }
            return new ImmutablePair<BatchJobInstanceAdapter, Boolean>(processJobInstanceStatus(jobInstance, shouldRefresh), false);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Stores the instance and disposes its queues while keeping failed records; the inner finally
     * makes sure the result is logged and the notification is considered even if the store or the
     * release throws.
     */
    private void finallyOnFinishJobInstance(BatchJobInstanceAdapter jobInstance, boolean sendNotification)
    {
        try
        {
            jobInstanceStore.update(jobInstance); // should also notify the dispatcher
            releaseResources(jobInstance, false);
        }
        finally
        {
            int notificationAction = getNotificationAction(jobInstance);
            logJobInstanceResult(jobInstance);            
            if (notificationAction > 0 && sendNotification)
            {
                muleContext.fireNotification(new BatchNotification(jobInstance, notificationAction));
            }            
        }
    }

    /**
     * Failed records take precedence: any failed record gives JOB_PROCESS_RECORDS_FAILED whatever
     * the status is. A non-failure status gives JOB_SUCCESSFUL, and a failure status with no
     * failed records gives 0, which the caller treats as sending no notification.
     */
    private int getNotificationAction(BatchJobInstanceAdapter jobInstance)
    {
        if (jobInstance.getResult().getFailedRecords() > 0)
        {
            return BatchNotification.JOB_PROCESS_RECORDS_FAILED;
        }
        else if (!jobInstance.getStatus().isFailure())
        {
            return BatchNotification.JOB_SUCCESSFUL;
        }
        else
        {
            return 0;
        }

    }

    /**
     * Listeners hear onJobFinished only after on-complete; if doOnComplete throws, the listeners
     * and the exceptions report are skipped.
     */
    private void processOnComplete(BatchJobInstanceAdapter jobInstance) throws MuleException
    {
        BatchJobResult result = jobInstance.getResult();
        doOnComplete(jobInstance);
        for (BatchProcessingListener listener : getListeners(jobInstance))
        {
            listener.onJobFinished(jobInstance);
        }
        logExceptionsSummary(getJobFor(jobInstance), result);        
    }

    private void logJobInstanceResult(BatchJobInstanceAdapter jobInstance)
    {
        BatchJobResult result = jobInstance.getResult();
        if (logger.isInfoEnabled())
        {
            logger.info(String.format(
                                      "Finished execution for instance '%s' of job '%s'. Total Records processed: %d. Successful records: %d. Failed Records: %d",
                                      jobInstance.getId(), jobInstance.getOwnerJobName(), result.getProcessedRecords(), result.getSuccessfulRecords(),
                                      result.getFailedRecords()));
        }
    }

    /**
     * Failed records are cleared only when the caller asks, as the load-failure and cancel paths
     * do, while a normal finish keeps them. Queues are disposed through a new transaction context,
     * and the buffer drops whatever it still holds for the instance.
     */
    @Override
    public void releaseResources(BatchJobInstanceAdapter jobInstance, boolean includeFailedRecords)
    {
        if (includeFailedRecords)
        {
            jobInstanceStore.clearFailedRecords(jobInstance);
        }
        batchQueueManager.disposeQueues(createTransactionContext(jobInstance));
        queueBuffer.forget(jobInstance);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MuleEvent createEvent(Record record, BatchJobInstanceAdapter jobInstance)
    {
        // Each call works on its own copy of the instance's stored event. The correlation id is
        // cleared and a new unique id is assigned, so copies do not share message identity. The
        // cast requires the copied message to be a DefaultMuleMessage. A null record, as
        // on-complete passes, yields the plain copy.
        MuleEvent event = DefaultMuleEvent.copy(jobInstance.getMuleEvent());
        DefaultMuleMessage message = (DefaultMuleMessage) event.getMessage();
        message.setCorrelationId(null);
        message.setUniqueId(UUID.getUUID());
        if (record != null)
        {
            // The record goes into a flow variable for expression access, and its payload becomes
            // the message payload.
            event.setFlowVariable(BatchElExtension.RECORD, record);
            message.setPayload(record.getPayload());
        }

        return event;
    }

    /**
     * The comparison is strictly greater than, and the failed count already includes the whole
     * block. With a max of 10, a block that lifts the count from 8 to 12 stops the instance on its
     * first failed record, while a count of exactly 10 still routes on.
     */
    private void routeError(BatchTransactionContext ctx, BatchStepAdapter step, Record record) throws MuleException
    {
        BatchJob job = ctx.getJob();
        BatchJobInstanceAdapter jobInstance = ctx.getJobInstance();

        if (job.getMaxFailedRecords() != UNLIMITED && jobInstance.getResult().getFailedRecords() > job.getMaxFailedRecords())
        {
            logger.info(String.format("instance '%s' of job '%s' has reached the max allowed number of failed records. "
                                      + "Record will be added to failed list and the instance will be removed from execution pool", jobInstance.getId(),
                                      jobInstance.getOwnerJobName()));
            // Over the limit, the record is acknowledged and committed here instead of going to a
            // next step, and the instance is marked FAILED_PROCESS_RECORDS. Later failing records
            // in the same block call stop again, and it returns early once the status is no longer
            // EXECUTING.
            BatchUtils.singleAckAndCommitIfNecessary(ctx);
            stopExecution(jobInstance, true);
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(String.format("Failed record number %d is still acceptable for instance %s of job %s. Routing to next step",
                                           jobInstance.getResult().getFailedRecords(), jobInstance.getId(), jobInstance.getOwnerJobName()));
            }

            // Under the limit, a failed record is routed in the same way as a successful one.
            routeNext(ctx, step, record);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopExecution(BatchJobInstanceAdapter jobInstance, boolean markAsFailed) throws MuleException
    {
        // The refresh, the status check and the status change are done under the lock. Any
        // status other than EXECUTING returns without changes, so a second stop or a stop after
        // finishing does nothing. On-complete runs last, for both stopped and failed instances.
        Lock lock = getLock(jobInstance);
        lock.lock();
        int notification;
        try
        {
            jobInstance = refresh(jobInstance);

            if (jobInstance.getStatus() != BatchJobInstanceStatus.EXECUTING)
            {
                return;
            }

            // The clock stops together with the status change under the lock; resumeExecution
            // starts it again.
            stopClock(jobInstance);
            if (markAsFailed)
            {
                jobInstance.setStatus(BatchJobInstanceStatus.FAILED_PROCESS_RECORDS);
                notification = BatchNotification.JOB_PROCESS_RECORDS_FAILED;
            }
            else
            {
                jobInstance.setStatus(BatchJobInstanceStatus.STOPPED);
                notification = BatchNotification.JOB_STOPPED;
            }

            jobInstanceStore.update(jobInstance);
        }
        finally
        {
            lock.unlock();
        }

        // Listeners, the report and the notification run after the lock is released, so their work
        // does not keep other threads waiting on this instance.
        for (BatchProcessingListener listener : getListeners(jobInstance))
        {
            listener.onJobStopped(jobInstance);
        }
        logExceptionsSummary(getJobFor(jobInstance), jobInstance.getResult());
        muleContext.fireNotification(new BatchNotification(jobInstance, notification));

        if (logger.isInfoEnabled())
        {
            logger.info(String.format("instance %s of job %s has been stopped. Instance status is %s", jobInstance.getId(), jobInstance.getOwnerJobName(),
                                      jobInstance.getStatus()));
        }

        doOnComplete(jobInstance);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resumeExecution(BatchJobInstanceAdapter jobInstance) throws MuleException
    {
        // Only STOPPED instances can resume; the check and the change are done under the lock.
        // The clock restarts, and listeners hear of the transition after the store is updated.
        Lock lock = getLock(jobInstance);
        lock.lock();

        try
        {
            // The instance is re-read under the lock before the check, so a status change made by
            // another thread is seen.
            jobInstance = refresh(jobInstance);

            if (jobInstance.getStatus() != BatchJobInstanceStatus.STOPPED)
            {
                throw new IllegalStateException(String.format("Instance '%s' of job '%s' has been requested to resume but it's on '%s' state. "
                                                              + "Only instances in state '%s' can be resumed", jobInstance.getId(), jobInstance.getOwnerJobName(),
                                                              jobInstance.getStatus(), BatchJobInstanceStatus.STOPPED));
            }

            jobInstance.setStatus(BatchJobInstanceStatus.EXECUTING);
            startClock(jobInstance);
            jobInstanceStore.update(jobInstance); // should also notify the dispatcher
        }
        finally
        {
            lock.unlock();
        }

        // onExecutableStateTransition lets listeners, such as the dispatcher's, pick up the
        // instance again.
        for (BatchProcessingListener listener : getListeners(jobInstance))
        {
            listener.onExecutableStateTransition(jobInstance);
        }

        muleContext.fireNotification(new BatchNotification(jobInstance, BatchNotification.JOB_PROCESS_RECORDS_BEGIN));

        if (logger.isInfoEnabled())
        {
            logger.info(String.format("instance '%s' of job '%s' has been resumed", jobInstance.getId(), jobInstance.getOwnerJobName()));
        }
    }

    private void stopClock(BatchJobInstanceAdapter jobInstance)
    {
        BatchJobResult result = jobInstance.getResult();
        if (result instanceof BatchJobResultAdapter)
        {
            ((BatchJobResultAdapter) result).stopClock();
        }
    }

    private void startClock(BatchJobInstanceAdapter jobInstance)
    {
        BatchJobResult result = jobInstance.getResult();
        if (result instanceof BatchJobResultAdapter)
        {
            ((BatchJobResultAdapter) result).startClock();
        }
    }

    private void logExceptionsSummary(BatchJob job, BatchJobResult jobResult)
    {
        if (logger.isInfoEnabled())
        {
            logger.info(new StringBuilder("\n").append(new ExceptionsInTextBatchResultReporter().buildReport(job, jobResult)).toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel(BatchJobInstanceAdapter jobInstance) throws MuleException
    {
        // stopExecution moves an EXECUTING instance to STOPPED and runs on-complete. If the
        // instance was not executing, stop returns early and the cancel continues anyway.
        // CANCELLED is then set without the lock on the caller's copy, not on the refreshed copy
        // stopExecution used, and that copy is stored last, after the resources are released and
        // JOB_CANCELLED has fired.
        stopExecution(jobInstance, false);
        jobInstance.setStatus(BatchJobInstanceStatus.CANCELLED);
        releaseResources(jobInstance, true);
        muleContext.fireNotification(new BatchNotification(jobInstance, BatchNotification.JOB_CANCELLED));
        jobInstanceStore.update(jobInstance); // should also notify the dispatcher
        if (logger.isInfoEnabled())
        {
            logger.info(String.format("instance %s of job %s has been cancelled.", jobInstance.getId(), jobInstance.getOwnerJobName()));
        }
    }

    @Override
    public void cancelAllRunningInstance() throws MuleException
    {
        // Each executing instance returned by the store is cancelled in turn, and an exception
        // from one cancel ends the loop.
        for (BatchJobInstanceAdapter jobInstance : jobInstanceStore.<BatchJobInstanceAdapter>getExecutingInstances())
        {
            cancel(jobInstance);
        }
    }

    @Override
    public long getSteppingQueueSize(BatchTransactionContext context)
    {
        // Returns 0 when the store no longer has the instance, when it is not EXECUTING, or when
        // reading the queue fails; otherwise it returns the stepping queue size seen through the
        // given context, read under the instance lock.
        BatchJobInstanceAdapter jobInstance = context.getJobInstance();
        Lock lock = getLock(jobInstance);
        lock.lock();

        try
        {
            jobInstance = refresh(jobInstance);
            if (jobInstance == null || jobInstance.getStatus() != BatchJobInstanceStatus.EXECUTING)
            {
                return 0;
            }
            else
            {
                return getBatchQueueManager().steppingQueue(jobInstance).size(context);
            }
        }
        catch (MuleException e)
        {
            logger.error(String.format("Could not get stepping queue count for instance '%s' of batch job '%s'",
                                       jobInstance.getId(), jobInstance.getOwnerJobName()), e);
        }
        finally
        {
            lock.unlock();
        }
        return 0;
    }

    /**
     * A record with a next step takes that step's name as its current step and goes into the
     * buffer, which a later flush or finish handles. With no next step, its current step is
     * cleared and it is acknowledged and committed, which ends its run.
     */
    private void routeNext(BatchTransactionContext ctx, BatchStepAdapter step, Record record) throws MuleException
    {
        BatchStep next = step.getNextStep();
        if (next != null)
        {
            record.setCurrentStepId(next.getName());
            if (logger.isDebugEnabled())
            {
                logger.debug(String.format("Queueing record back for step %s in instance %s of job %s", next.getName(), ctx.getJobInstance().getId(), ctx.getJobInstance()
                        .getOwnerJobName()));
            }
            queueBuffer.add(ctx.getJobInstance(), ctx, record);
        }
        else
        {
            record.setCurrentStepId(null);
            BatchUtils.singleAckAndCommitIfNecessary(ctx);
        }
    }

    /**
     * Counters are applied to a freshly read copy under the lock, so concurrent blocks of the same
     * instance add up instead of overwriting each other. The context then gets the updated copy,
     * so routeError compares against the new failed count.
     */
    private BatchJobInstanceAdapter updateStatistics(BatchTransactionContext ctx, List<Record> records)
    {
        BatchJobAdapter job = ctx.getJob();
        BatchJobInstanceAdapter jobInstance = ctx.getJobInstance();

        Lock lock = getLock(jobInstance);
        lock.lock();
        try
        {
            jobInstance = refresh(jobInstance);
            BatchJobResult result = jobInstance.getResult();
            if (result instanceof BatchJobResultAdapter)
            {
                ((BatchJobResultAdapter) result).updateFor(job, records);
            }
            jobInstanceStore.update(jobInstance);
        }
        finally
        {
            lock.unlock();
        }

        ctx.updateJobInstance(jobInstance);
        muleContext.fireNotification(new BatchNotification(jobInstance, BatchNotification.PROGRESS_UPDATE));

        return jobInstance;
    }

    /**
     * Returns whatever the store holds for the owner job name and id; getSteppingQueueSize treats
     * a null result as an instance that is gone.
     */
    public BatchJobInstanceAdapter refresh(BatchJobInstanceAdapter jobInstance)
    {
        return jobInstanceStore.getJobInstance(jobInstance.getOwnerJobName(), jobInstance.getId());
    }

    /**
     * Statistics are updated before any record is routed, so routeError compares against a failed
     * count that already includes this block's failures. Failed records are stored and committed
     * only when the instance has a failure status once the block is routed. The instance
     * finishes once processed records reach the record count; for example, with 1000 records, the
     * block that brings processed to 1000 triggers finishExecution. Otherwise the stepping queue
     * buffer is flushed so that buffered records reach their queues.
     */
    @Override
    public BatchJobInstanceAdapter updateStatisticsAndRoute(BatchTransactionContext ctx, List<Record> records) throws MuleException
    {
        BatchJobInstanceAdapter jobInstance = updateStatistics(ctx, records);

        BatchJobAdapter job = ctx.getJob();

        // The engine-level block size is used only as an initial capacity here.
        List<Record> failedRecords = new ArrayList<Record>(blockSize);
        for (Record record : records)
        {
            // Each record is judged by the step it is currently on, and isFailedFor decides
            // failure for that step.
            BatchStepAdapter step = job.getStepById(record.getCurrentStepId());
            if (record.isFailedFor(step))
            {
                failedRecords.add(record);
                routeError(ctx, step, record);
            }
            else
            {
                routeNext(ctx, step, record);
            }
        }

        // The status is re-read from the store because routeError may have stopped the instance
        // during the loop, while the local copy would still read EXECUTING.
        if (refresh(jobInstance).getStatus().isFailure())
        {
            jobInstanceStore.storeFailedRecords(jobInstance, failedRecords);
            BatchUtils.commit(ctx);
        }

        // The processed count comes from the copy returned by updateStatistics. finishExecution
        // refreshes the instance and returns early if a stop already moved it out of EXECUTING.
        if (jobInstance.getResult().getProcessedRecords() >= jobInstance.getRecordCount())
        {
            jobInstance = finishExecution(jobInstance, true);
        }
        else
        {
            jobInstance = flushSteppingQueueBuffer(jobInstance);
        }

        return jobInstance;
    }

    /**
     * The lock name combines the owner job and the instance id; for example, job orders with
     * instance 42 gives BATCH-JOB-orders-INSTANCE-42.
     */
    @Override
    public Lock getLock(BatchJobInstanceAdapter jobInstance)
    {
        // hold this lock only while reading or updating the instance state
        return lockFactory.createLock(String.format("BATCH-JOB-%s-INSTANCE-%s", jobInstance.getOwnerJobName(), jobInstance.getId()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BatchJobAdapter getJobFor(BatchJobInstance jobInstance)
    {
        // Any failure from the cache, including a registry miss in the loader, is reported as a
        // MuleRuntimeException that names both the instance id and the owner job.
        try
        {
            return jobCache.getUnchecked(jobInstance.getOwnerJobName());
        }
        catch (Exception e)
        {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage(String.format(
                    "Consistency error: job instance with id '%s' has owner job '%s' but such batch job couldn't be located", jobInstance.getId(),
                    jobInstance.getOwnerJobName())), e);
        }
    }

    @Override
    public Collection<BatchJob> getBatchJobs()
    {
        return BatchUtils.getBatchJobs(muleContext);
    }

    /**
     * ON_COMPLETE_BEGIN always fires. ON_COMPLETE_END fires directly when the job has no
     * on-complete block, or from onSuccess after the block has run; when the block fails,
     * onCompleteException records the failure and fires ON_COMPLETE_FAILED instead.
     */
    private void doOnComplete(BatchJobInstanceAdapter jobInstance) throws MuleException
    {
        muleContext.fireNotification(new BatchNotification(jobInstance, BatchNotification.ON_COMPLETE_BEGIN));
        BatchJobAdapter job = getJobFor(jobInstance);
        BatchMessageBlock onComplete = job.getOnCompleteBlock();
        if (onComplete != null)
        {
            if (logger.isInfoEnabled())
            {
                logger.info(String.format("Starting execution of onComplete phase for instance %s of job %s", jobInstance.getId(), jobInstance.getOwnerJobName()));
            }
            // The block gets a fresh copy of the instance event whose payload is an
            // ImmutableBatchJobResult built from the current result.
            MuleEvent event = createEvent(null, jobInstance);
            event.getMessage().setPayload(new ImmutableBatchJobResult(jobInstance.getResult()));

            BatchProcessingTemplate template = new BatchProcessingTemplate(onComplete, muleContext)
            {

                @Override
                protected void onSuccess(BatchJobInstanceAdapter jobInstance, MuleEvent originalEvent, MuleEvent responseEvent) throws MuleException
                {
                    if (logger.isInfoEnabled())
                    {
                        logger.info(String.format("Finished execution of onComplete phase for instance %s of job %s", jobInstance.getId(), jobInstance.getOwnerJobName()));
                    }
                    fireOnCompleteEndNotification(jobInstance);
                }

                @Override
                protected void onException(BatchJobInstanceAdapter jobInstance, Exception e, MuleEvent originalEvent, MuleEvent responseEvent)
                        throws MuleException
                {
                    BatchException batchException = BatchUtils.toBatchException(e, jobInstance);
                    onCompleteException(jobInstance, batchException);
                }

            };

            template.process(jobInstance, event);
        }
        else
        {
            fireOnCompleteEndNotification(jobInstance);
        }
    }

    private void fireOnCompleteEndNotification(BatchJobInstanceAdapter jobInstance)
    {
        muleContext.fireNotification(new BatchNotification(jobInstance, BatchNotification.ON_COMPLETE_END));
    }

    /**
     * Under the instance lock, this records the exception on the result and sets
     * FAILED_ON_COMPLETE only when the status is not already a failure, so an earlier failure
     * status is kept.
     */
    private void onCompleteException(BatchJobInstanceAdapter jobInstance, Exception e) throws MuleException
    {
        Lock lock = getLock(jobInstance);
        lock.lock();

        try
        {
            logger.error(String.format("Exception was found during on-complete step for instance %s of job %s", jobInstance.getId(), jobInstance.getOwnerJobName()), e);
            BatchJobResult result = jobInstance.getResult();
            if (result instanceof BatchJobResultAdapter)
            {
                ((BatchJobResultAdapter) result).setOnCompletePhaseException(e);
            }
            if (!jobInstance.getStatus().isFailure())
            {
                jobInstance.setStatus(BatchJobInstanceStatus.FAILED_ON_COMPLETE);
            }
            muleContext.fireNotification(new BatchNotification(jobInstance, e, BatchNotification.ON_COMPLETE_FAILED));
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * ProvidesTotalHint is checked before Collection, so a payload that implements both gives its
     * hint. Any other payload, or any throwable raised while reading the size, gives -1, and the
     * count is then set from the loader's result.
     */
    private long getRecordCountIfPossible(MuleEvent event)
    {
        Object payload = event.getMessage().getPayload();
        try
        {
            if (payload instanceof ProvidesTotalHint)
            {
                return ((ProvidesTotalHint) payload).size();
            }
            else if (payload instanceof Collection)
            {
                return ((Collection<?>) payload).size();
            }
            else
            {
                return -1;
            }
        }
        catch (Throwable t)
        {
            logger.warn("Exception found while trying to get the record count in advanced. Processing will continue and record count will be determined at the end of the loading phase", t);
            return -1;
        }
    }

    /**
     * Protected, so a subclass can supply its own dispatcher. The work manager is looked up in the
     * registry when the context starts.
     */
    protected BatchRecordDispatcher createRecordDispatcher()
    {
        BatchWorkManager workManager = muleContext.getRegistry().lookupObject(BatchProperties.BATCH_WORK_MANAGER);
        return new DefaultBatchRecordDispatcher(this, workManager, muleContext);
    }

    private void createAndStartHistoryExpirationMonitor()
    {
        // The frequency is read once here, in milliseconds, and the monitor works with this engine
        // and the instance store.
        historyExpirationMonitor = new DefaultHistoryExpirationMonitor(this, jobInstanceStore, historyExpirationFrequency, TimeUnit.MILLISECONDS, muleContext);
        historyExpirationMonitor.beginMonitoring();
    }

    private boolean areJobsRegistered()
    {
        // A null job collection and an empty one both count as no jobs.
        return !CollectionUtils.isEmpty(getBatchJobs());
    }

    @Override
    public BatchJobInstanceStore getJobInstanceStore()
    {
        return jobInstanceStore;
    }

    /**
     * The listener attaches to the store and to the queue manager held when the context starts, so
     * replacements made after that are not wired to the dispatcher.
     */
    public void setJobInstanceStore(BatchJobInstanceStore jobInstanceStore)
    {
        this.jobInstanceStore = jobInstanceStore;
    }

    @Override
    public BatchQueueManager getBatchQueueManager()
    {
        return batchQueueManager;
    }

    public void setBatchQueueManager(BatchQueueManager batchQueueManager)
    {
        this.batchQueueManager = batchQueueManager;
    }

    /**
     * The context must be set before initialise, which registers the listener on it, and before
     * any job lookup.
     */
    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }

    @Override
    public int getBlockSize(BatchJobInstance jobInstance)
    {
        // Resolves the owner job through the cache, so an unknown job raises the same consistency
        // error as getJobFor.
        return getJobFor(jobInstance).getBlockSize();
    }

    @Override
    @Deprecated
    public int getBlockSize()
    {
        // Always returns the default constant, whatever setBlockSize stored.
        return BatchProperties.DEFAULT_BLOCK_SIZE;
    }

    /**
     * Null until the context-started notification has built the factory.
     */
    public BatchTransactionContextFactory getBatchTransactionContextFactory()
    {
        return batchTransactionContextFactory;
    }

    @Override
    @Deprecated
    public void setBlockSize(int blockSize)
    {
        // Values below 1 are rejected, and values from 1 up to just under the default are accepted
        // with a warning; the value only changes the capacity hint used in
        // updateStatisticsAndRoute.
        if (blockSize < 1)
        {
            throw new IllegalArgumentException(String.format("blockSize cannot be lower than 1. Also consider that values under %d are not recommended",
                                                             BatchProperties.DEFAULT_BLOCK_SIZE));
        }
        if (blockSize < BatchProperties.DEFAULT_BLOCK_SIZE)
        {
            logger.warn(String.format("Will set blockSize to %d but values under %d are not recommended", blockSize, BatchProperties.DEFAULT_BLOCK_SIZE));
        }
        this.blockSize = blockSize;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return "Batch module default engine";
    }

    public void setHistoryExpirationFrequency(long historyExpirationFrequency)
    {
        // Read only when the history monitor is created at context start.
        this.historyExpirationFrequency = historyExpirationFrequency;
    }

    public static String buildExceptionLogMessage(final Throwable t)
    {
        // When a root MuleException is found for the throwable, its detailed message is used;
        // otherwise the full stack trace without messages is returned.
        MuleException muleEx = ExceptionHelper.getRootMuleException(t);
        if (muleEx != null)
        {
            return muleEx.getDetailedMessage();
        }
        else
        {
            return ExceptionUtils.getFullStackTraceWithoutMessages(t);
        }
    }
}
