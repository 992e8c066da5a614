package com.garletia.module.batch.api;

import java.io.Serializable;

/**
 * Holds summarized information about the execution of a {@link BatchStep}
 */
public interface BatchStepResult extends Serializable
{

    /**
     * @return the number of records that are actually being processed to the current step
     */
    long getReceivedRecords();

    /**
     * @return the number of records that successfully executed this step
     */
    long getSuccessfulRecords();

    /**
     * @return the number of records that failed while trying to be processed by this step
     */
    long getFailedRecords();

    /**
     * @return statistics of the exceptions that were thrown during this step execution
     */
    BatchStepExceptionSummary getExceptionSummary();
}
