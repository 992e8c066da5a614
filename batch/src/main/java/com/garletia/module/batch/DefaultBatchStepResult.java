/*
 * Accumulates per-step record counters that callers add to in any amount, each increment returning
 * the new total. A per-class exception summary is kept alongside the failure count.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchStepExceptionSummary;
import com.garletia.module.batch.api.BatchStepResult;

/**
 * Defines the aggregate result information for a given Step execution.
 *
 */
public class DefaultBatchStepResult implements BatchStepResult
{
    private static final long serialVersionUID = 1199467117865243013L;

    private long successfulRecords = 0l;
    private long failedRecords = 0l;
    private long receivedRecords = 0l;
    private BatchStepExceptionSummaryAdapter exceptionSummary = new DefaultBatchStepExceptionSummary();

    public DefaultBatchStepResult()
    {
    }

    public long incrementSuccessfulRecords(long howMuch)
    {
        return successfulRecords += howMuch;
    }

    /**
     * The exception is accounted once per call, whatever howMuch is: failing 3 records in one call
     * adds 3 to failedRecords but 1 to that exception class's count.
     */
    public long incrementFailedRecords(Exception e, long howMuch)
    {
        exceptionSummary.account(e);
        return failedRecords += howMuch;
    }

    public long incrementReceivedRecords(long howMuch)
    {
        return receivedRecords += howMuch;
    }

    @Override
    public long getReceivedRecords()
    {
        return receivedRecords;
    }

    @Override
    public long getSuccessfulRecords()
    {
        return successfulRecords;
    }

    @Override
    public long getFailedRecords()
    {
        return failedRecords;
    }

    public BatchStepExceptionSummary getExceptionSummary()
    {
        return exceptionSummary;
    }

}
