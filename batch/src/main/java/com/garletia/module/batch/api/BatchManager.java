package com.garletia.module.batch.api;

import java.util.Collection;
import java.util.Iterator;

import org.mule.api.MuleException;

/**
 * Manages {@link BatchJob}s and their associated {@link BatchJobInstance}s
 */
public interface BatchManager
{

    /**
     * @return A {@link Collection} of all the registered {@link BatchJob}s
     */
    Collection<BatchJob> getBatchJobs();

    /**
     * Returns the instance with the given id owned by the named job. As delete documents, this may
     * be null once that instance has been deleted.
     */
    public BatchJobInstance getJobInstance(String ownerJobName, String jobInstanceId) throws MuleException;

    /**
     * Returns all the instances defined for the Batch Job with the given {@code ownerJobName}
     *
     * @param ownerJobName the name of the {@link BatchJob} owner of the instances to query
     * @return An {@link Iterator} over the available {@link BatchJobInstance}s
     */
    public Iterator<BatchJobInstance> getJobInstances(String ownerJobName);

    /**
     * Returns the BatchJobInstances which are in state executing
     */
    public Iterator<BatchJobInstance> getExecutingInstances() throws Exception;

    /**
     * Stops the execution of the {@link BatchJobInstance} associated to the given {@code ownerJobName} and {@code instanceId}
     *
     * @param ownerJobName the name of the {@link BatchJob} owner of the instance that is to be stopped
     * @param instanceId   the instance Id of the {@link BatchJobInstance}
     * @throws MuleException
     */
    public void stop(String ownerJobName, String instanceId) throws MuleException;

    /**
     * Resumes the execution of the {@link BatchJobInstance} associated to the given {@code ownerJobName} and {@code instanceId}
     *
     * @param ownerJobName the name of the {@link BatchJob} owner of the instance that is to be resumed
     * @param instanceId   the instance Id of the {@link BatchJobInstance}
     * @throws MuleException
     */
    public void resume(String ownerJobName, String instanceId) throws MuleException;

    /**
     * Cancels the execution of the {@link BatchJobInstance} associated to the given {@code ownerJobName} and {@code instanceId}
     *
     * @param ownerJobName the name of the {@link BatchJob} owner of the instance that is to be cancelled
     * @param instanceId   the instance Id of the {@link BatchJobInstance}
     * @throws MuleException
     */
    public void cancel(String ownerJobName, String instanceId) throws MuleException;

    /**
     * Applies the cancellation of cancel(String, String) to every running instance, rather than to
     * one ownerJobName and instanceId pair.
     */
    public void cancelAllRunningInstances() throws MuleException;

    /**
     * Removes <b>any</b> references to the {@link BatchJobInstance} associated to the given {@code ownerJobName} and {@code instanceId}.
     * After calling this method, calling {@link #getJobInstance(String, String)} with the same arguments shall return {@code null} unless other components
     * also have a reference to it, in which case it could return a valid instance.
     *
     * @param ownerJobName the name of the {@link BatchJob} owner of the instance that is to be deleted
     * @param instanceId   the instance Id of the {@link BatchJobInstance}
     * @throws MuleException
     */
    public void delete(String ownerJobName, String instanceId) throws MuleException;
}
