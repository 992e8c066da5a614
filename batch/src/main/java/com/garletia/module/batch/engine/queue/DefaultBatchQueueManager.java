/*
 * Hands out and disposes the queue delegates a batch job instance uses, through one broker per
 * instance. A Guava loading cache keyed by job instance creates a broker on first request. The
 * broker builds the stepping delegate at once, and each step's streaming-commit input and output
 * delegates on first request, all sharing the queue manager, timeout, serializer and context held
 * here. setMuleContext must come before initialise, and initialise before any queue request.
 * disposeQueues ends an instance's queues by removing its broker and disposing every delegate it
 * made.
 */
package com.garletia.module.batch.engine.queue;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garletia.module.batch.BaseBatchProcessingListenerOwner;
import com.garletia.module.batch.BatchProperties;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.DefaultMuleContext;
import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.config.i18n.MessageFactory;
import org.mule.util.ClassUtils;
import org.mule.util.queue.QueueManager;
import org.mule.util.queue.QueueSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBatchQueueManager extends BaseBatchProcessingListenerOwner implements BatchQueueManager, Initialisable, Disposable, MuleContextAware
{

    private static final long DEFAULT_QUEUE_TIMEOUT_MILLIS = 100;
    private static final Logger logger = LoggerFactory.getLogger(DefaultBatchQueueManager.class);

    /**
     * Each delegate copies this value when it is built, so a change through setQueueTimeout
     * reaches only delegates built afterwards.
     */
    private long queueTimeout = DEFAULT_QUEUE_TIMEOUT_MILLIS;

    @Inject
    @Named(BatchProperties.KRYO_OBJECT_SERIALIZER)
    private ObjectSerializer serializer;

    /**
     * Set either through setQueueManager or, if still null, by initialise from the context's local
     * queue manager; it must be set before any broker is built, because delegates receive it at
     * construction.
     */
    private QueueManager queueManager;
    private MuleContext muleContext;

    /**
     * No size or expiry limit is configured, so a broker stays until disposeQueues, disposeBroker
     * or dispose removes it. Keys match by the job instance's equals and hashCode, and the loader
     * runs only for a missing key, on a getBroker call.
     */
    private final LoadingCache<BatchJobInstanceAdapter, DelegateBroker> brokers = CacheBuilder.newBuilder().build(
            new CacheLoader<BatchJobInstanceAdapter, DelegateBroker>()
            {
                @Override
                public DelegateBroker load(BatchJobInstanceAdapter jobInstance) throws Exception
                {
                    return new DelegateBroker(jobInstance);
                }
            });

    @Override
    public QueueSession newQueueSession()
    {
        return queueManager.getQueueSession();
    }

    @Override
    public BatchQueueDelegate steppingQueue(BatchJobInstanceAdapter jobInstance)
    {
        return getBroker(jobInstance).getSteppingQueueDelegate();
    }

    @Override
    public BatchQueueDelegate streamingCommitInputQueue(BatchJobInstanceAdapter jobInstance, BatchStepAdapter step)
    {
        return getBroker(jobInstance).getStreamingCommmitInputDelegate(step);
    }

    @Override
    public BatchQueueDelegate streamingCommitOutputQueue(BatchJobInstanceAdapter jobInstance, BatchStepAdapter step)
    {
        return getBroker(jobInstance).getStreamingCommmitOutputDelegate(step);
    }

    @Override
    public void disposeQueues(BatchTransactionContext ctx)
    {
        // Removing through the map view is atomic, so when two callers dispose the same instance
        // only the one that gets the broker back disposes its delegates; a later request for that
        // instance builds a fresh broker with new delegates.
        DelegateBroker broker = brokers.asMap().remove(ctx.getJobInstance());
        if (broker != null)
        {
            broker.dispose(ctx);
        }
    }

    @Override
    public void disposeBroker(BatchJobInstanceAdapter jobInstace)
    {
        // Only forgets the broker: unlike disposeQueues, it does not dispose the broker's
        // delegates.
        brokers.asMap().remove(jobInstace);
    }

    private DelegateBroker getBroker(BatchJobInstanceAdapter jobInstace)
    {
        // On a miss getUnchecked runs the loader; an exception from the DelegateBroker constructor
        // arrives wrapped in Guava's UncheckedExecutionException.
        return brokers.getUnchecked(jobInstace);
    }

    @Override
    public long brokersSize()
    {
        // Guava reports this count as approximate.
        return brokers.size();
    }

    @Override
    public void initialise() throws InitialisationException
    {
        // A queue manager set through setQueueManager wins; otherwise the context must already be
        // set and be a DefaultMuleContext, or this cast fails.
        if (queueManager == null)
        {
            queueManager = ((DefaultMuleContext) muleContext).getLocalQueueManager();
        }
    }

    @Override
    public void dispose()
    {
        // Drops every broker without calling dispose on its delegates; delegates are disposed only
        // through disposeQueues.
        brokers.invalidateAll();
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }

    /**
     * @param queueTimeout
     *            the queue Timeout in millis
     */
    public void setQueueTimeout(long queueTimeout)
    {
        this.queueTimeout = queueTimeout;
    }

    public void setQueueManager(QueueManager queueManager)
    {
        this.queueManager = queueManager;
    }

    /**
     * Holds one job instance's delegates: the stepping delegate plus per-step input and output
     * delegates, created lazily and cached by step.
     */
    private class DelegateBroker
    {

        private final BatchJobInstanceAdapter jobInstance;
        private final BatchQueueDelegate steppingQueueDelegate;
        private final Cache<BatchStepAdapter, BatchQueueDelegate> streamingCommitInputDelegates = CacheBuilder.newBuilder().build();
        private final Cache<BatchStepAdapter, BatchQueueDelegate> streamingCommitOutputDelegates = CacheBuilder.newBuilder().build();

        private DelegateBroker(BatchJobInstanceAdapter jobInstance)
        {
            this.jobInstance = jobInstance;
            // Built eagerly with the listener list that getListeners returns for this instance at
            // broker creation.
            this.steppingQueueDelegate = new SteppingQueueDelegate(jobInstance, queueManager, queueTimeout, serializer, muleContext, getListeners(jobInstance));
        }

        private BatchQueueDelegate getSteppingQueueDelegate()
        {
            return steppingQueueDelegate;
        }

        private BatchQueueDelegate getStreamingCommmitInputDelegate(BatchStepAdapter step)
        {
            return doGetStreamingCommit(streamingCommitInputDelegates, step, StreamingCommitInputQueueDelegate.class);
        }

        private BatchQueueDelegate getStreamingCommmitOutputDelegate(BatchStepAdapter step)
        {
            return doGetStreamingCommit(streamingCommitOutputDelegates, step, StreamingCommitOutputQueueDelegate.class);
        }

        private <T extends BatchQueueDelegate> BatchQueueDelegate doGetStreamingCommit(Cache<BatchStepAdapter, BatchQueueDelegate> cache, final BatchStepAdapter step, final Class<T> clazz)
        {
            try
            {
                // Guava's get with a loader builds at most one delegate per step even under
                // concurrent calls, and waiting callers receive that same delegate. Checked
                // exceptions from the loader come wrapped in ExecutionException, turned below into
                // a MuleRuntimeException naming the step, instance and job; unchecked ones, such
                // as newDelegate's IllegalArgumentException, arrive wrapped in
                // UncheckedExecutionException instead.
                return cache.get(step, new Callable<BatchQueueDelegate>()
                {
                    @Override
                    public BatchQueueDelegate call() throws Exception
                    {
                        return newDelegate(clazz, step);
                    }
                });
            }
            catch (ExecutionException e)
            {
                throw new MuleRuntimeException(MessageFactory.createStaticMessage(String.format("Could not create streaming delegate for step '%s' processing job instance '%s' of job '%s'", step.getName(), jobInstance.getId(), jobInstance.getOwnerJobName())), e);
            }
        }

        private <T extends BatchQueueDelegate> T newDelegate(Class<T> clazz, BatchStepAdapter step)
        {
            try
            {
                // The argument order must match the constructor of both streaming-commit classes:
                // job instance, queue manager, timeout, step, serializer, context. queueTimeout is
                // read at this call, so the current value is used.
                return ClassUtils.instanciateClass(clazz, new Object[] { jobInstance, queueManager, queueTimeout, step, serializer, muleContext });
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(String.format("Could not instantiate BatchQueueDelegate of class %s. Verify that constructor meets expectation", clazz.getCanonicalName()), e);
            }
        }

        /**
         * Synchronized on the broker so concurrent disposals of it run one after another; the
         * stepping delegate goes first, then input, then output delegates.
         */
        private synchronized void dispose(BatchTransactionContext ctx)
        {
            dispose(steppingQueueDelegate, ctx);
            dispose(streamingCommitInputDelegates, ctx);
            dispose(streamingCommitOutputDelegates, ctx);
        }

        private void dispose(Cache<BatchStepAdapter, BatchQueueDelegate> delegates, BatchTransactionContext ctx)
        {
            for (BatchQueueDelegate delegate : delegates.asMap().values())
            {
                dispose(delegate, ctx);
            }
            // Invalidated after disposal so the cache no longer returns disposed delegates.
            delegates.invalidateAll();
        }

        private void dispose(BatchQueueDelegate delegate, BatchTransactionContext ctx)
        {
            if (delegate != null)
            {
                try
                {
                    delegate.dispose(ctx);
                }
                catch (Exception e)
                {
                    // A failing delegate is logged and skipped, so the remaining delegates in the
                    // loop are still disposed.
                    logger.error(String.format("Exception found trying to dispose queue %s", delegate.getQueueName()), e);
                }
            }
        }
    }
}
