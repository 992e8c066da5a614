/*
 * Periodically deletes stored job instances whose history has expired. beginMonitoring starts a
 * single-thread scheduler that calls run after each delay. run walks every job of the engine,
 * reads that job's instances from the store, asks the job's expiration policy about each one and
 * removes those it accepts. stopMonitoring uses the executor that beginMonitoring creates, so
 * beginMonitoring must be called first.
 */
package com.garletia.module.batch.engine.history;

import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceStore;

import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.mule.api.Closeable;
import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.config.i18n.MessageFactory;
import org.mule.util.concurrent.ThreadNameHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link HistoryExpirationMonitor} implementation which will check for
 * expired histories on a configured time interval by performing batch queries
 * to the {@link BatchJobInstanceStore}
 */
public class DefaultHistoryExpirationMonitor implements HistoryExpirationMonitor, Runnable
{

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultHistoryExpirationMonitor.class);

    private final BatchEngine batchEngine;
    private final BatchJobInstanceStore store;
    private final long frequency;
    private final TimeUnit timeUnit;
    private final MuleContext muleContext;

    /**
     * Set by beginMonitoring and used by stopMonitoring; it is null until monitoring starts.
     */
    private ScheduledExecutorService executor;

    public DefaultHistoryExpirationMonitor(BatchEngine batchEngine, BatchJobInstanceStore store, long frequency, TimeUnit timeUnit, MuleContext muleContext)
    {
        this.batchEngine = batchEngine;
        this.store = store;
        this.frequency = frequency;
        this.timeUnit = timeUnit;
        this.muleContext = muleContext;
    }

    @Override
    public void beginMonitoring()
    {
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
        {

            @Override
            public Thread newThread(Runnable r)
            {
                return new Thread(r, ThreadNameHelper.getPrefix(muleContext) + "batch.history.expiration.monitor");
            }
        });

        // Fixed delay counts from the end of each cycle, so cycles never overlap: with frequency 1
        // and HOURS, the first check runs an hour after start and each later one an hour after the
        // previous cycle ends.
        executor.scheduleWithFixedDelay(this, frequency, frequency, timeUnit);
    }

    @Override
    public void run()
    {
        if (isStoppedOrStopping())
        {
            return;
        }

        LOGGER.debug("Starting batch history expiration cycle");
        // Everything is caught here because an exception escaping run would suppress all later
        // scheduled executions.
        try
        {

            for (BatchJob job : batchEngine.getBatchJobs())
            {
                // The cast relies on every job from the engine being a BatchJobAdapter; otherwise
                // the exception ends this cycle for the remaining jobs.
                expireJobHistory((BatchJobAdapter) job);
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Exception found processing batch history expiration", e);
        }
    }

    private void expireJobHistory(BatchJobAdapter job)
    {
        // Checked again for each job, so a shutdown that begins mid-cycle stops the cycle before
        // the next job's instances are read.
        if (isStoppedOrStopping())
        {
            return;
        }

        LOGGER.debug("Processing batch history expiration cycle for job {}", job.getName());
        Iterator<BatchJobInstance> jobInstances = null;
        HistoryExpirationPolicy policy = job.getHistoryExpirationPolicy();
        try
        {
            jobInstances = store.getJobInstances(job.getName());
            while (jobInstances.hasNext())
            {
                // A failure on one instance is caught inside expireJobInstanceHistory, so the loop
                // moves on to the next instance; a failure from the iterator itself ends this
                // job's pass.
                expireJobInstanceHistory(jobInstances, policy);
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Exception found expiring history for job " + job.getName(), e);
        }
        finally
        {
            // The store's iterator is expected to be Closeable and is closed whether the loop
            // finished or failed; close errors are only logged.
            try
            {
                ((Closeable) jobInstances).close();
            }
            catch (Exception e)
            {
                LOGGER.error("Exception found closing the instances iterator for job " + job.getName(), e);
            }
        }

    }

    private void expireJobInstanceHistory(Iterator<BatchJobInstance> jobInstances, HistoryExpirationPolicy policy)
    {
        BatchJobInstance jobInstance = jobInstances.next();
        try
        {
            if (policy.shouldExpire(jobInstance))
            {
                LOGGER.debug("Expiring history for instance {} of job {}", jobInstance.getId(), jobInstance.getOwnerJobName());
                store.remove(jobInstance);
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Exception found expiring history for instance {} of job {}", jobInstance.getId(), jobInstance.getOwnerJobName(), e);
        }
    }

    @Override
    public void stopMonitoring()
    {
        executor.shutdown();
        try
        {
            // Waits up to the configured shutdown timeout, read as milliseconds, for a running
            // cycle to finish; shutdown has already stopped further cycles from starting.
            executor.awaitTermination(muleContext.getConfiguration().getShutdownTimeout(), TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            throw new MuleRuntimeException(
                    MessageFactory.createStaticMessage("Exception found while waiting for batch history expiration thread to finish"), e);
        }
    }

    private boolean isStoppedOrStopping()
    {
        return muleContext.isStopping() || muleContext.isStopped();
    }
}
