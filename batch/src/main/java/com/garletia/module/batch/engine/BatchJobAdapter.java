package com.garletia.module.batch.engine;

import com.garletia.module.batch.BatchMessageBlock;
import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.engine.history.HistoryExpirationPolicy;
import com.garletia.module.batch.scheduling.BatchJobInstanceSchedulingStrategy;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.source.MessageSource;

/**
 * Engine-side view of a batch job. It adds what the engine needs to run its instances: input and
 * on-complete blocks, steps by id, threading profile and scheduling strategy. The dispatcher
 * groups executing instances in a HashMap keyed by the adapter returned from
 * BatchEngine.getJobFor. On each pass it asks this job's scheduling strategy for the next instance
 * to run. getBlockSize is one input to BatchEngine.getBlockSize(instance), which falls back to the
 * engine default when the job sets none.
 */
public interface BatchJobAdapter extends BatchJob
{

    /**
     * Creates a new instance for this job definition, using {@param event} as the parent event for creating all of the
     * {@link org.mule.api.MuleMessage}
     *
     * @param  event the parent event
     * @return the new {@link BatchJobInstance} after applying all of the processors to {@param event}
     * @throws MuleException any invalid state
     */
    BatchJobInstance execute(MuleEvent event) throws MuleException;


    /**
     * Returns the {@link BatchMessageBlock} to execute on complete of this {@link BatchJob}
     * @return the {@link BatchMessageBlock} to execute on complete of this {@link BatchJob}
     */
    BatchMessageBlock getOnCompleteBlock();

    /**
     * Returns the input {@link BatchMessageBlock} for this {@link BatchJob}
     * @return the input {@link BatchMessageBlock} for this {@link BatchJob}
     */
    BatchMessageBlock getInputBlock();

    /**
     * Binds {@code messageSource} to this {@link BatchJob}
     *
     * @param messageSource a {@link MessageSource}
     * @throws InitialisationException in case the {@code messageSource} could not be initialised
     */
    void acceptMessageSource(MessageSource messageSource) throws InitialisationException;

    /**
     * Retrieves the {@link BatchStep} with id {@code stepId} defined inside this {@link BatchJob}
     *
     * @param stepId the id of the {@link BatchStep} to retrieve
     * @return a {@link BatchStep} or {@code null} if no step with such id exists
     */
    BatchStepAdapter getStepById(String stepId);

    /**
     * Returns the {@link ThreadingProfile} to be used by this job
     *
     * @return a {@link ThreadingProfile}
     */
    ThreadingProfile getThreadingProfile();

    /**
     * Returns the {@link BatchJobInstanceSchedulingStrategy} for this job
     *
     * @return the {@link BatchJobInstanceSchedulingStrategy} for this job
     */
    BatchJobInstanceSchedulingStrategy getBatchJobInstanceSchedulingStrategy();

    /**
     * Returns the current batch engine instance.
     *
     * @return the current batch engine instance
     */
    BatchEngine getBatchEngine();

    /**
     * Returns the block size of this job, if it was set
     */
    int getBlockSize();

    /**
     * Returns the job instance id of this job.
     */
    String generateJobInstanceId(MuleEvent event);

    /**
     * @return the job instance history expiration policy property, which
     *         will hold the timeToLive and timeUnits,
     *         or null when it was not set.
     */
    HistoryExpirationPolicy getHistoryExpirationPolicy();
}
