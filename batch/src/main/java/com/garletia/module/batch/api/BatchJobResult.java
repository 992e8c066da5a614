package com.garletia.module.batch.api;

import java.io.Serializable;

/**
 * Holds summarized information about the execution of a {@link BatchJobInstance}
 */
public interface BatchJobResult extends Serializable
{

    /**
     * @param stepId the name of a step
     * @return the result of that step
     */
    BatchStepResult getResultForStep(String stepId);

    long getElapsedTimeInMillis();

    long getSuccessfulRecords();

    long getFailedRecords();

    long getTotalRecords();

    long getLoadedRecords();

    long getProcessedRecords();

    String getBatchJobInstanceId();

    boolean isFailedOnInputPhase();

    Exception getInputPhaseException();

    boolean isFailedOnLoadingPhase();

    Exception getLoadingPhaseException();

    boolean isFailedOnCompletePhase();

    Exception getOnCompletePhaseException();
}
