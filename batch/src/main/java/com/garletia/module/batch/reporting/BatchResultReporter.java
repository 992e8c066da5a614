package com.garletia.module.batch.reporting;

import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchJobResult;

/**
 * Retrieves structured information from store and builds a report.
 */
public interface BatchResultReporter<T>
{

    /**
     * Retrieves structured information from a persistence store and builds a report.
     * @param batchJob, which holds the relevant information in order to retrieve the information
     * and generate the report.
     * @return the report.
     */
    public abstract T buildReport(BatchJob batchJob, BatchJobResult batchJobResult);
}
