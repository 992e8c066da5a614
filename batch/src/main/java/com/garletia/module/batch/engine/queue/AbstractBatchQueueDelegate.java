/*
 * Base for delegates that move blocks of records through one named Mule queue, with subclasses
 * supplying only the name through buildQueueName. dispatch serializes a whole collection into one
 * byte array and offers it as a single queue element; poll, iterator and size read those elements
 * back from the queue that the transaction context returns for that name. Every queue access goes
 * through getQueue, which configures the queue on first use. dispatch, poll, size and iterator
 * first check that Mule is started and roll the context back if it is not.
 */
package com.garletia.module.batch.engine.queue;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.BatchUtils;
import com.garletia.module.batch.record.Record;
import com.garletia.module.batch.streaming.SerializationAwareQueueProducer;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.mule.api.DefaultMuleException;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.MuleRuntimeException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.api.serialization.SerializationException;
import org.mule.api.store.ObjectStoreException;
import org.mule.config.QueueProfile;
import org.mule.config.i18n.CoreMessages;
import org.mule.config.i18n.MessageFactory;
import org.mule.streaming.Consumer;
import org.mule.streaming.ConsumerIterator;
import org.mule.streaming.Producer;
import org.mule.streaming.SimpleConsumer;
import org.mule.util.queue.Queue;
import org.mule.util.queue.QueueManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBatchQueueDelegate implements BatchQueueDelegate
{

    private static final Logger logger = LoggerFactory.getLogger(AbstractBatchQueueDelegate.class);

    private String name;

    protected final BatchJobInstanceAdapter jobInstance;
    private final QueueManager queueManager;
    private final long queueTimeout;
    private final ObjectSerializer serializer;
    private final QueueProfile queueProfile;
    /**
     * Names whose queue has already been configured through queueProfile; getQueue consults this
     * set.
     */
    private final Set<String> configuredQueueNames;
    private final MuleContext muleContext;

    public AbstractBatchQueueDelegate(BatchJobInstanceAdapter jobInstance,
                                      QueueManager queueManager,
                                      long queueTimeout,
                                      ObjectSerializer serializer,
                                      MuleContext muleContext)
    {
        this.jobInstance = jobInstance;
        this.queueManager = queueManager;
        this.queueTimeout = queueTimeout;
        this.serializer = serializer;
        this.muleContext = muleContext;
        this.queueProfile = QueueProfile.newInstanceWithPersistentQueueStore(muleContext);
        this.configuredQueueNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    }

    private void assertMuleStarted(BatchTransactionContext ctx)
    {
        // The rollback of ctx happens here, before the exception is thrown, and applies to every
        // operation that calls this check.
        if (!muleContext.isStarted())
        {
            BatchUtils.rollback(ctx);
            throw new IllegalStateException(String.format("Mule Context is Stopped or stopping. Execution context '%s' for instance '%s' of job '%s' has been rolled back",
                ctx.getId(), ctx.getJobInstance().getId(), ctx.getJob().getName()));
        }
    }

    @Override
    public void dispatch(BatchTransactionContext ctx, Collection<Record> records) throws MuleException
    {
        // The check runs before the empty-input return, so even an empty or null collection fails
        // when Mule is not started.
        assertMuleStarted(ctx);
        if (CollectionUtils.isEmpty(records))
        {
            return;
        }

        Queue queue = getQueue(ctx);
        try
        {
            // The whole collection becomes one queue element: dispatching 100 records adds one
            // byte array, not 100 entries.
            byte[] bytes = serializer.serialize(records);
            // offer returns false when no room appears within queueTimeout; that case is reported
            // as a full queue, together with its current element count.
            if (!queue.offer(bytes, queueTimeout))
            {
                throw new DefaultMuleException(
                    CoreMessages.createStaticMessage(String.format("Batch Queue %s is full (%d elements already queued)",
                        queue.getName(), queue.size())));
            }
        }
        catch (SerializationException e)
        {
            throw new DefaultMuleException(
                String.format("Could not dispatch records to batch queue %s due to Serialization Exception",
                    ctx.getJobInstance().getQueueName()), e);
        }
        catch (ObjectStoreException e)
        {
            throw new DefaultMuleException(
                String.format("Could not dispatch records to batch queue %s due to ObjectStore Exception",
                    ctx.getJobInstance().getQueueName()), e);
        }
        catch (InterruptedException e)
        {
            throw new DefaultMuleException(
                String.format("Could not dispatch records to batch queue %s due to Thread interruption Exception",
                    ctx.getJobInstance().getQueueName()), e);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("dispatched %d records to Batch Queue %s", records.size(),
                ctx.getJobInstance().getQueueName()));
        }

    }

    @Override
    public void dispatchAndCommit(BatchTransactionContext ctx,
                                  BatchJobInstanceAdapter jobInstance,
                                  List<Record> records,
                                  BatchContextTransactionManager manager)
    {
        try
        {
            // commit runs only after dispatch returns normally, and a MuleException from dispatch
            // leads to a rollback with the records and cause instead. Runtime exceptions, such as
            // the one from assertMuleStarted, pass straight to the caller without reaching the
            // manager.
            this.dispatch(ctx, records);
            manager.commit(ctx);
        }
        catch (MuleException e)
        {
            manager.rollback(ctx, jobInstance, records, e);
        }
    }

    @Override
    public List<Record> poll(BatchTransactionContext ctx) throws MuleException
    {
        assertMuleStarted(ctx);
        Queue queue = getQueue(ctx);

        try
        {
            // Waits up to queueTimeout; null means no block arrived in that time, and otherwise
            // the element is deserialized back into the record collection that one dispatch call
            // queued.
            byte[] bytes = (byte[]) queue.poll(queueTimeout);
            if (bytes == null)
            {
                return null;
            }
            return serializer.deserialize(bytes);
        }
        catch (InterruptedException e)
        {
            throw new DefaultMuleException(String.format("Thread interrupted while trying to read from queue %s",
                queue.getName()), e);
        }
    }

    @Override
    public long size(BatchTransactionContext ctx) throws MuleException
    {
        assertMuleStarted(ctx);
        Queue queue = getQueue(ctx);

        // The count is of queue elements, so each dispatched block counts once, however many
        // records it holds.
        return queue != null ? queue.size() : 0;
    }

    @Override
    public Iterator<List<Record>> iterator(BatchTransactionContext ctx) throws MuleException
    {
        assertMuleStarted(ctx);
        // The iterator yields List<Record> items produced from this queue with the same serializer
        // that dispatch uses.
        Producer<List<Record>> producer =
            new SerializationAwareQueueProducer<List<Record>>(getQueue(ctx), serializer);
        Consumer<List<Record>> consumer = new SimpleConsumer<List<Record>>(producer);

        return new ConsumerIterator<List<Record>>(consumer);
    }

    @Override
    public void dispose(BatchTransactionContext ctx)
    {
        // There is no started check, so the queue can be disposed while Mule is stopping; any
        // Exception is logged instead of thrown.
        try
        {
            getQueue(ctx).dispose();
        }
        catch (Exception e)
        {
            logger.error(String.format("Exception found while trying to dispose queue %s for instance '%s' of job '%s",
                getQueueName(), ctx.getJobInstance().getId(), ctx.getJobInstance().getOwnerJobName()), e);
        }
    }

    private synchronized Queue getQueue(BatchTransactionContext ctx)
    {
        String queueName = getQueueName();
        // A name is recorded only after its queue is configured, and callers wait on this
        // delegate meanwhile, so each queue is configured once per delegate before anyone uses it,
        // and a failed configuration is tried again on the next call.
        if (!configuredQueueNames.contains(queueName))
        {
            try
            {
                queueProfile.configureQueue(muleContext, queueName, queueManager);
            }
            catch (InitialisationException e)
            {
                // A configuration failure surfaces as an unchecked exception, and dispatch calls
                // getQueue outside its try, so this failure is not turned into a MuleException.
                throw new MuleRuntimeException(MessageFactory.createStaticMessage("Could not configure queue " + queueName), e);
            }
            configuredQueueNames.add(queueName);
        }
        // The queue is obtained from ctx rather than from queueManager directly, so each operation
        // uses the queue as that transaction context provides it.
        return ctx.getQueue(queueName);
    }

    @Override
    public final String getQueueName()
    {
        // The name is built on first use and reused afterwards, so queue operations and log lines
        // all refer to the same name.
        if (name == null)
        {
            name = buildQueueName();
        }
        return name;
    }

    /**
     * Called by getQueueName when no name is cached yet; its result names the queue that this
     * delegate configures and uses for all operations.
     */
    protected abstract String buildQueueName();

}
