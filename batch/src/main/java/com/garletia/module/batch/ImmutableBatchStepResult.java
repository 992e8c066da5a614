/*
 * Snapshots a step result: the three record counts are copied as values, and the exception summary
 * is replaced by an ImmutableBatchStepExceptionSummary copy of it.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchStepExceptionSummary;
import com.garletia.module.batch.api.BatchStepResult;

public final class ImmutableBatchStepResult implements BatchStepResult
{

    /**
     * Fixes the stream identity for Java serialization, which the Serializable result interface
     * makes available.
     */
    private static final long serialVersionUID = 2758228920790920130L;

    private final long receivedRecords;
    private final long successfulRecords;
    private final long failedRecords;
    private final BatchStepExceptionSummary exceptionSummary;

    protected ImmutableBatchStepResult(BatchStepResult result)
    {
        this.receivedRecords = result.getReceivedRecords();
        this.successfulRecords = result.getSuccessfulRecords();
        this.failedRecords = result.getFailedRecords();
        // The source must return a summary here. Its counts are copied at this point, so
        // exceptions counted on the source afterwards are not reflected.
        this.exceptionSummary = new ImmutableBatchStepExceptionSummary(result.getExceptionSummary());
    }

    @Override
    public long getReceivedRecords()
    {
        return this.receivedRecords;
    }

    @Override
    public long getSuccessfulRecords()
    {
        return this.successfulRecords;
    }

    @Override
    public long getFailedRecords()
    {
        return this.failedRecords;
    }

    @Override
    public BatchStepExceptionSummary getExceptionSummary()
    {
        return this.exceptionSummary;
    }
}
