/*
 * Exposes management operations over batch jobs and their running instances, resolving each
 * instance by job name and id through the batch job instance store and passing control actions to
 * the batch engine. Read operations hand back ImmutableBatchJob and ImmutableBatchJobInstance
 * snapshots. Stop, resume, cancel and delete act on the store's BatchJobInstanceAdapter directly.
 * The store and engine are looked up from the Mule registry on first use, so setMuleContext must
 * have been called before any other method.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchManager;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceStore;
import com.garletia.module.batch.record.BatchUtils;

import java.util.Collection;
import java.util.Iterator;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.context.MuleContextAware;

public class DefaultBatchManager implements BatchManager, MuleContextAware
{

    /**
     * Both are resolved on first access by getJobInstanceStore and getBatchEngine, then cached for
     * the life of this manager.
     */
    private BatchJobInstanceStore jobInstanceStore;
    private BatchEngine batchEngine;
    private MuleContext muleContext;

    /**
     * Wraps a store iterator so that each element it yields is a new ImmutableBatchJobInstance,
     * built at the moment next() is called and reflecting the instance state at that time.
     */
    private class ImmutableBatchJobInstaceIterator implements Iterator<BatchJobInstance>
    {

        private final Iterator<BatchJobInstance> decoratee;

        private ImmutableBatchJobInstaceIterator(Iterator<BatchJobInstance> iterator)
        {
            this.decoratee = iterator;
        }

        @Override
        public boolean hasNext()
        {
            return decoratee.hasNext();
        }

        @Override
        public BatchJobInstance next()
        {
            return new ImmutableBatchJobInstance(decoratee.next());
        }

        @Override
        public void remove()
        {
            decoratee.remove();
        }
    }


    public Collection<BatchJob> getBatchJobs()
    {
        return ImmutableBatchJob.forCollection(BatchUtils.getBatchJobs(muleContext));
    }

    public BatchJobInstance getJobInstance(String jobName, String jobInstanceId) throws MuleException
    {
        // Passing false makes an unknown id yield null rather than an IllegalArgumentException, so
        // callers of this lookup can test for absence.
        BatchJobInstance jobInstance = fetchJobInstance(jobName, jobInstanceId, false);

        return jobInstance != null ? (new ImmutableBatchJobInstance(jobInstance)) : null;
    }

    public Iterator<BatchJobInstance> getJobInstances(String jobName)
    {
        return new ImmutableBatchJobInstaceIterator(getJobInstanceStore().getJobInstances(jobName));
    }

    public Iterator<BatchJobInstance> getExecutingInstances() throws Exception
    {
        return new ImmutableBatchJobInstaceIterator(getJobInstanceStore().getExecutingInstances().iterator());
    }

    public void stop(String jobName, String jobInstanceId) throws MuleException
    {
        // Unlike getJobInstance, the control operations use the throwing lookup, so an unknown job
        // name or id fails with IllegalArgumentException before the engine is touched.
        final BatchJobInstanceAdapter jobInstance = fetchJobInstance(jobName, jobInstanceId);
        getBatchEngine().stopExecution(jobInstance, false);
    }

    public void resume(String jobName, String jobInstanceId) throws MuleException
    {
        final BatchJobInstanceAdapter jobInstance = fetchJobInstance(jobName, jobInstanceId);
        getBatchEngine().resumeExecution(jobInstance);
    }

    public void cancel(String jobName, String jobInstanceId) throws MuleException
    {
        final BatchJobInstanceAdapter jobInstance = fetchJobInstance(jobName, jobInstanceId);
        getBatchEngine().cancel(jobInstance);
    }

    @Override
    public void cancelAllRunningInstances() throws MuleException
    {
        getBatchEngine().cancelAllRunningInstance();
    }

    public void delete(String jobName, String jobInstanceId) throws MuleException
    {
        // Fails with IllegalArgumentException for an unknown instance; otherwise the store removes
        // the adapter it returned.
        BatchJobInstance jobInstance = fetchJobInstance(jobName, jobInstanceId);
        getJobInstanceStore().remove(jobInstance);
    }

    private BatchJobInstanceAdapter fetchJobInstance(String jobName, String jobInstanceId)
    {
        return fetchJobInstance(jobName, jobInstanceId, true);
    }

    /**
     * Single lookup path for every operation; the flag decides whether a missing instance is
     * returned as null or rejected.
     */
    private BatchJobInstanceAdapter fetchJobInstance(String jobName, String jobInstanceId, boolean throwsExceptionOnNotFoundInstance)
    {
        BatchJobInstanceAdapter jobInstance = getJobInstanceStore().getJobInstance(jobName, jobInstanceId);
        if (jobInstance == null && throwsExceptionOnNotFoundInstance)
        {
            throw new IllegalArgumentException(String.format("Could not find a BatchJobInstance with id %s for job %s", jobInstanceId, jobName));
        }
        return jobInstance;
    }

    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }

    private BatchEngine getBatchEngine()
    {
        // The registry is read only while the field is null, so a registry that returns null leads
        // to a fresh lookup on the next call.
        if (batchEngine == null)
        {
            batchEngine = muleContext.getRegistry().lookupObject(BatchProperties.BATCH_ENGINE);
        }

        return batchEngine;
    }

    private BatchJobInstanceStore getJobInstanceStore()
    {
        if (jobInstanceStore == null)
        {
            jobInstanceStore = muleContext.getRegistry().lookupObject(BatchProperties.BATCH_INSTANCE_STORE);
        }

        return jobInstanceStore;
    }
}
