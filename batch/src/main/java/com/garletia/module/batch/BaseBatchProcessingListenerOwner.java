/*
 * Stores batch processing listeners in two groups, those registered for every job and those
 * registered under a job's name, and merges both groups when a job instance's listeners are
 * requested. Subclasses call getListeners to find whom to notify, and registration order is kept
 * within each group.
 */
package com.garletia.module.batch;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchJobInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.mule.util.Preconditions;

/**
 * Keeps global listeners and listeners registered per job name.
 */
public class BaseBatchProcessingListenerOwner implements BatchProcessingListenersOwner
{

    /**
     * Listeners notified for every job instance; duplicates are kept, so a listener added twice is
     * returned twice.
     */
    private List<BatchProcessingListener> globalListeners = new LinkedList<>();
    /**
     * Keyed by job name rather than by job object, so two jobs with the same name share these
     * listeners.
     */
    private Multimap<String, BatchProcessingListener> listeners = LinkedListMultimap.create();

    @Override
    public void addBatchProcessingListener(BatchProcessingListener listener)
    {
        globalListeners.add(listener);
    }

    @Override
    public void addBatchProcessingListener(BatchJob job, BatchProcessingListener listener)
    {
        Preconditions.checkArgument(job != null, "Cannot register a listener on an unspecified job");
        Preconditions.checkArgument(listener != null, "Cannot register a null listener");
        listeners.put(job.getName(), listener);
    }

    @Override
    public boolean removeBatchProcessingListener(BatchJob job, BatchProcessingListener listener)
    {
        return listeners.remove(job.getName(), listener);
    }

    @Override
    public boolean removeBatchProcessingListener(BatchProcessingListener listener)
    {
        return globalListeners.remove(listener);
    }

    protected List<BatchProcessingListener> getListeners(BatchJobInstance jobInstance)
    {
        // The multimap returns an empty collection for a name with no listeners, so an unknown job
        // yields only the global ones.
        Collection<BatchProcessingListener> instanceListeners = listeners.get(jobInstance.getOwnerJobName());
        // Sized exactly for both groups; global listeners come first, then the job's own, in a
        // fresh list that callers may keep.
        List<BatchProcessingListener> all = new ArrayList<>(globalListeners.size() + instanceListeners.size());
        all.addAll(globalListeners);
        all.addAll(instanceListeners);

        return all;
    }
}
