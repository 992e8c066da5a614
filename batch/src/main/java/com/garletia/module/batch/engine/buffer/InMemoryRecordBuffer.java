/*
 * Keeps records in memory per job instance, grouped by transaction context. It hands them to the
 * subclass's doFlush either when an add fills the buffer to its configured size or when flush is
 * called explicitly. Each job instance gets a lazily created holder in a Guava cache, and the
 * holder's multimap is locked while records are added, counted or copied out. forget invalidates
 * the holder, so a later add for that instance starts with a new, empty one.
 */
package com.garletia.module.batch.engine.buffer;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.config.i18n.MessageFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffer which keeps the records in memory.
 */
public abstract class InMemoryRecordBuffer extends AbstractRecordBuffer
{
    private static Logger logger = LoggerFactory.getLogger(InMemoryRecordBuffer.class);

    /**
     * This is the record count that triggers an automatic flush. It is compared with equality
     * after each put, so a holder flushes exactly on reaching it, and a value of 0 or less never
     * matches.
     */
    private final int size;
    /**
     * Holds one holder per job instance. No eviction is configured, so entries stay until forget
     * invalidates them. flushAndForget and subclasses lock this object to run flush-then-forget as
     * one sequence.
     */
    protected final Cache<BatchJobInstanceAdapter, BufferHolder> holders;

    public InMemoryRecordBuffer(String name, int size, MuleContext muleContext)
    {
        super(name, muleContext);
        this.size = size;
        // The cache's concurrency level follows the maximum active threads of the default receiver
        // threading profile.
        holders = CacheBuilder.newBuilder()
                              .concurrencyLevel(muleContext.getDefaultMessageReceiverThreadingProfile().getMaxThreadsActive())
                              .build();
    }

    /**
     * Flushes the buffer's contents
     *
     * @param jobInstance the owning job instance
     * @param records     the items to be flushed. Will never be empty
     */
    protected abstract void doFlush(BatchJobInstanceAdapter jobInstance, Multimap<BatchTransactionContext, Record> records);

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush(BatchJobInstanceAdapter jobInstance)
    {
        // getHolder creates an empty holder if none exists, so flushing an unseen job instance
        // leaves an empty holder cached and calls nothing.
        BufferHolder holder = getHolder(jobInstance);

        // The copy and the clear happen under the items lock. doFlush also runs under this lock,
        // so adds for the same job instance wait until the flush returns.
        synchronized (holder.items)
        {
            if (!holder.items.isEmpty())
            {
                // An immutable snapshot is handed on because the live multimap is cleared next and
                // reused for later records.
                Multimap<BatchTransactionContext, Record> items = ImmutableMultimap.copyOf(holder.items);
                holder.items.clear();

                doFlush(jobInstance, items);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flushAndForget(BatchJobInstanceAdapter jobInstance)
    {
        // Holding the holders lock keeps this flush-and-remove sequence from interleaving with
        // other code that locks the same cache, such as FixedCommitRecordBuffer.forget.
        synchronized (holders)
        {
            flush(jobInstance);
            forget(jobInstance);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forget(BatchJobInstanceAdapter jobInstance)
    {
        removeHolder(jobInstance);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, Record record)
    {
        // Returns the holder's size after the add, which is 0 when this add triggered a flush.
        return getHolder(jobInstance).add(record, ctx);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size(BatchJobInstanceAdapter jobInstance)
    {
        return getHolder(jobInstance).size();
    }

    private void removeHolder(BatchJobInstanceAdapter jobInstance)
    {
        holders.invalidate(jobInstance);
    }

    private BufferHolder getHolder(final BatchJobInstanceAdapter jobInstance)
    {
        try
        {
            // Cache.get with a loader creates the holder atomically, so concurrent first adds for
            // one job instance share a single holder. A loader failure surfaces as
            // ExecutionException.
            return holders.get(jobInstance, new Callable<BufferHolder>()
            {
                @Override
                public BufferHolder call() throws Exception
                {
                    return new BufferHolder(jobInstance, size);
                }
            });
        }
        catch (ExecutionException e)
        {
            // The failure is rethrown unchecked, naming the instance id, the owning job and this
            // buffer.
            throw new MuleRuntimeException(MessageFactory.createStaticMessage(String.format(
                    "Found exception trying to buffer record from instance '%s' of job '%s' on buffer '%s'",
                    jobInstance.getId(), jobInstance.getOwnerJobName(), getName())), e);
        }
    }

    /**
     * Per-job-instance state: the records waiting to be flushed, keyed by transaction context,
     * plus the flush threshold copied from the buffer.
     */
    private class BufferHolder
    {

        private final BatchJobInstanceAdapter jobInstance;
        /**
         * ArrayListMultimap keeps insertion order within each context and keeps duplicate entries.
         */
        private final Multimap<BatchTransactionContext, Record> items = ArrayListMultimap.create();
        private final int size;

        private BufferHolder(BatchJobInstanceAdapter jobInstance, int size)
        {
            this.jobInstance = jobInstance;
            this.size = size;
        }

        private int add(Record item, BatchTransactionContext ctx)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug(new StringBuilder("Adding record to buffer ").append(getName()).toString());
            }

            int retVal;
            // Set only when this add reaches the threshold. Unlike flush, doFlush is then called
            // after the lock is released, so other adds can continue while the full batch is
            // processed.
            Multimap<BatchTransactionContext, Record> flusheable = null;
            synchronized (items)
            {
                items.put(ctx, item);

                // With a size of 3 and 2 records held, the third put makes the count 3. The
                // records are copied out and cleared, retVal becomes 0, and the copy is then
                // flushed.
                if (items.size() == size)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(String.format("buffer %s has reached %d elements and will be flushed", getName(), size));
                    }

                    // A mutable copy is taken before clearing because items is reused for the next
                    // records.
                    flusheable = ArrayListMultimap.create(items);
                    items.clear();
                }

                retVal = items.size();
            }

            if (flusheable != null)
            {
                doFlush(jobInstance, flusheable);
            }

            return retVal;
        }

        private long size()
        {
            synchronized (items)
            {
                return items.size();
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            // Equality and hash depend only on the job instance, and require an exact class match.
            if (obj != null && obj.getClass().equals(BufferHolder.class))
            {
                BufferHolder other = (BufferHolder) obj;
                return jobInstance.equals(other.jobInstance);
            }

            return false;
        }

        @Override
        public int hashCode()
        {
            return jobInstance.hashCode();
        }
    }
}
