/*
 * Schedules batch work on a work manager dedicated to each job. Each work manager is built lazily
 * from the job's threading profile the first time that job schedules work, and is then cached.
 * start must run before scheduleWork or stop: it resolves the engine when none was injected and
 * builds the cache. stop disposes every work manager created so far. While the Mule context is not
 * started, scheduling is refused: the transaction context is rolled back and the work is dropped
 * without an exception.
 */
package com.garletia.module.batch.engine.threading;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garletia.module.batch.BatchProperties;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.BatchUtils;

import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkException;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.context.WorkManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link BatchWorkManager} that's able to create
 * dedicated work managers for each {@link BatchJobAdapter}.
 */
public class DefaultBatchWorkManager implements BatchWorkManager, MuleContextAware
{

    private static final Logger logger = LoggerFactory.getLogger(DefaultBatchWorkManager.class);

    /**
     * Keyed by job. The builder sets no size or expiry limit, so an entry stays cached until the
     * manager stops.
     */
    private LoadingCache<BatchJobAdapter, WorkManager> workManagers;
    private BatchEngine batchEngine;
    private MuleContext muleContext;

    @Override
    public void start() throws MuleException
    {
        if (batchEngine == null)
        {
            // An engine injected through setBatchEngine takes precedence. The registry is
            // consulted only when none was set.
            batchEngine = muleContext.getRegistry().lookupObject(BatchProperties.BATCH_ENGINE);
        }

        workManagers = CacheBuilder.newBuilder().build(new CacheLoader<BatchJobAdapter, WorkManager>()
        {
            @Override
            public WorkManager load(BatchJobAdapter job) throws Exception
            {
                // The work manager's name embeds the job name, and it uses the Mule
                // configuration's shutdown timeout. It is started before being returned, so the
                // first work scheduled on it can run.
                WorkManager workManager = job.getThreadingProfile().createWorkManager(String.format("batch-job-%s-work-manager", job.getName()), muleContext.getConfiguration().getShutdownTimeout());
                workManager.start();
                return workManager;
            }
        });
    }

    @Override
    public void stop()
    {
        for (WorkManager workManager : workManagers.asMap().values())
        {
            // Each dispose is wrapped separately, so one failing work manager does not stop the
            // others from being disposed.
            stop(workManager);
        }
    }

    private void stop(WorkManager workManager)
    {
        try
        {
            workManager.dispose();
        }
        catch (Exception e)
        {
            logger.error("Could not dispose work manager. Shutdown will continue", e);
        }
    }

    @Override
    public void scheduleWork(BatchTransactionContext ctx, Work work) throws WorkException
    {
        if (isMuleStarted(ctx))
        {
            BatchJobAdapter job = batchEngine.getJobFor(ctx.getJobInstance());
            // If the loader throws while creating a work manager, getUnchecked rethrows the
            // failure wrapped in an unchecked exception rather than a WorkException.
            workManagers.getUnchecked(job).scheduleWork(work);
        }
    }

    private boolean isMuleStarted(BatchTransactionContext ctx)
    {
        if (!muleContext.isStarted())
        {
            logger.warn(String.format("Mule context is stopped or stopping. Can't schedule task '%s' for instance '%s' of job '%s'", ctx.getId(), ctx.getJobInstance().getId(), ctx.getJob().getName()));
            // Rolling back here meets the BatchWorkManager contract that a context must be rolled
            // back whenever its work is not scheduled.
            BatchUtils.rollback(ctx);
            return false;
        }
        else
        {
            return true;
        }
    }

    public void setBatchEngine(BatchEngine batchEngine)
    {
        this.batchEngine = batchEngine;
    }

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }
}
