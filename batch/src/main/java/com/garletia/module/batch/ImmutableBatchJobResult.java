/*
 * Takes a snapshot of a batch job result. Every count, the instance id, and each phase's failure
 * flag and exception are read once in the constructor, and the getters then return them unchanged.
 * Per-step results are copied only when the source is a BatchJobResultAdapter. Each one is wrapped
 * in an ImmutableBatchStepResult and keyed by step id in a read-only map. The phase exceptions are
 * kept as the same objects the source returned.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchJobResult;
import com.garletia.module.batch.api.BatchStepResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ImmutableBatchJobResult implements BatchJobResult
{

    private static final long serialVersionUID = 4323747859995526737L;

    /**
     * Keyed by step id. It is empty when the source was not a BatchJobResultAdapter, and every
     * lookup then returns null.
     */
    private final Map<String, BatchStepResult> stepResults;
    private final long elapsedTimeInMillis;
    private final long successfulRecords;
    private final long failedRecords;
    private final long totalRecords;
    private final long loadedRecords;
    private final long processedRecords;
    private final String batchJobInstanceId;
    private final boolean failedOnInputPhase;
    private final Exception inputPhaseException;
    private final boolean failedOnLoadingPhase;
    private final Exception loadingPhaseException;
    private final boolean failedOnCompletePhase;
    private final Exception onCompletePhaseException;


    /**
     * All values are read from jobResult once, here, so later changes to the source do not reach
     * this object.
     */
    public ImmutableBatchJobResult(BatchJobResult jobResult)
    {
        this.elapsedTimeInMillis = jobResult.getElapsedTimeInMillis();
        this.successfulRecords = jobResult.getSuccessfulRecords();
        this.failedRecords = jobResult.getFailedRecords();
        this.totalRecords = jobResult.getTotalRecords();
        this.loadedRecords = jobResult.getLoadedRecords();
        this.processedRecords = jobResult.getProcessedRecords();
        this.batchJobInstanceId = jobResult.getBatchJobInstanceId();
        this.failedOnInputPhase = jobResult.isFailedOnInputPhase();
        this.inputPhaseException = jobResult.getInputPhaseException();
        this.failedOnLoadingPhase = jobResult.isFailedOnLoadingPhase();
        this.loadingPhaseException = jobResult.getLoadingPhaseException();
        this.failedOnCompletePhase = jobResult.isFailedOnCompletePhase();
        this.onCompletePhaseException = jobResult.getOnCompletePhaseException();

        Map<String, BatchStepResult> stepResults = new HashMap<String, BatchStepResult>();

        // Only the adapter exposes its step results as a map. Any other BatchJobResult yields no
        // step entries: for a non-adapter result that ran three steps, getResultForStep("step1")
        // still returns null.
        if (jobResult instanceof BatchJobResultAdapter)
        {
            for (Map.Entry<String, BatchStepResult> entry : ((BatchJobResultAdapter) jobResult).getBatchStepResults().entrySet())
            {
                // Each step result gets its own snapshot, so its counts and exception summary are
                // fixed at this point.
                stepResults.put(entry.getKey(), new ImmutableBatchStepResult(entry.getValue()));
            }
        }
        // The map is wrapped read-only once it is filled. The local HashMap is not kept anywhere
        // else, so the entries stay exactly as copied.
        this.stepResults = Collections.unmodifiableMap(stepResults);
    }

    @Override
    public BatchStepResult getResultForStep(String stepId)
    {
        // Returns null for a step id with no entry, which includes every id when the source was
        // not an adapter.
        return stepResults.get(stepId);
    }

    @Override
    public long getElapsedTimeInMillis()
    {
        return elapsedTimeInMillis;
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

    @Override
    public long getTotalRecords()
    {
        return totalRecords;
    }

    @Override
    public long getLoadedRecords()
    {
        return loadedRecords;
    }

    @Override
    public long getProcessedRecords()
    {
        return processedRecords;
    }

    @Override
    public String getBatchJobInstanceId()
    {
        return batchJobInstanceId;
    }

    @Override
    public boolean isFailedOnInputPhase()
    {
        return failedOnInputPhase;
    }

    @Override
    public Exception getInputPhaseException()
    {
        return inputPhaseException;
    }

    @Override
    public boolean isFailedOnLoadingPhase()
    {
        return failedOnLoadingPhase;
    }

    @Override
    public Exception getLoadingPhaseException()
    {
        return loadingPhaseException;
    }

    @Override
    public boolean isFailedOnCompletePhase()
    {
        return failedOnCompletePhase;
    }

    @Override
    public Exception getOnCompletePhaseException()
    {
        return onCompletePhaseException;
    }
}
