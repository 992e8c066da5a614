/*
 * Collects the statistics of one job instance: per-step results created on demand and keyed by
 * step name, job-wide counts of loaded, processed, successful and failed records, running time
 * summed over start and stop pairs, and one exception slot per phase. updateFor is fed a batch of
 * records together with the job, which maps each record's current step id to its step.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchStepResult;
import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.record.Record;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of {@link BatchJobResultAdapter}
 */
public class DefaultBatchJobResult implements BatchJobResultAdapter
{
    private static final long serialVersionUID = 8915213037073563516L;

    private String batchJodInstanceId;
    private long totalRecords = 0;
    private long successfulRecords = 0;
    private long failedRecords = 0;
    private long loadedRecords = 0;
    private long processedRecords = 0;
    private long processStartTime = 0;
    private long totalRunningTime = 0;
    /**
     * Keyed by step name; entries are created lazily by getResultForStep.
     */
    private Map<String, DefaultBatchStepResult> batchStepResults = new HashMap<String, DefaultBatchStepResult>();

    private Exception inputPhaseException;
    private Exception loadingPhaseException;
    private Exception onCompletePhaseException;

    public DefaultBatchJobResult(String batchJodInstanceId)
    {
        this.batchJodInstanceId = batchJodInstanceId;
    }

    /**
     * For each record, counts a receipt in its current step's result, then a failure or a success
     * there. The job-wide failed count rises only when the record's failed-step count is exactly
     * 1, so a record that fails in step A and later in step B is counted once. At the last step
     * every record counts as processed, and as successful only without errors: three records, one
     * with an error, add 3 processed and 2 successful.
     */
    @Override
    public void updateFor(BatchJobAdapter job, Collection<Record> records)
    {
        for (Record record : records)
        {
            BatchStepAdapter step = job.getStepById(record.getCurrentStepId());
            // The cast is needed because getResultForStep returns the interface, and the increment
            // methods belong to DefaultBatchStepResult.
            DefaultBatchStepResult result = (DefaultBatchStepResult) getResultForStep(step.getName());
            result.incrementReceivedRecords(1L);

            Exception e = record.getExceptionForStep(step.getName());
            if (e != null)
            {
                result.incrementFailedRecords(e, 1L);

                if (record.getFailedStepsCount() == 1)
                {
                    failedRecords++;
                }
            }
            else
            {
                result.incrementSuccessfulRecords(1L);
            }

            if (step.isLast())
            {
                processedRecords++;

                if (!record.hasErrors())
                {
                    successfulRecords++;
                }
            }
        }
    }

    /**
     * Never returns null; an unknown key gets a new empty result that is stored for later calls.
     * The key is the step name, despite the parameter's name.
     */
    @Override
    public BatchStepResult getResultForStep(String stepId)
    {
        DefaultBatchStepResult result = batchStepResults.get(stepId);
        if (result == null)
        {
            result = new DefaultBatchStepResult();
            batchStepResults.put(stepId, result);
        }

        return result;
    }

    @Override
    public long startClock()
    {
        // Records the start of a running period; stopClock measures from this value.
        return processStartTime = System.currentTimeMillis();
    }

    @Override
    public long stopClock()
    {
        // Adds the time since the last startClock to the total, so runs of 2000 ms and 3000 ms
        // give 5000.
        return totalRunningTime += (System.currentTimeMillis() - processStartTime);
    }

    @Override
    public long getElapsedTimeInMillis()
    {
        return totalRunningTime;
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
    public long getProcessedRecords()
    {
        return processedRecords;
    }

    @Override
    public long getTotalRecords()
    {
        return totalRecords;
    }

    @Override
    public String getBatchJobInstanceId()
    {
        return batchJodInstanceId;
    }

    @Override
    public long getLoadedRecords()
    {
        return this.loadedRecords;
    }

    @Override
    public long incrementLoadedRecords(long howMany)
    {
        // Returns the new running total, so loading 100 and then 50 returns 150.
        return this.loadedRecords += howMany;
    }

    @Override
    public void setTotalRecords(long totalRecords)
    {
        this.totalRecords = totalRecords;
    }

    @Override
    public boolean isFailedOnInputPhase()
    {
        // True only when an input-phase exception has been set.
        if (inputPhaseException != null)
            return true;
        else
            return false;
    }

    @Override
    public Exception getInputPhaseException()
    {
        return this.inputPhaseException;
    }

    @Override
    public Exception getLoadingPhaseException()
    {
        return this.loadingPhaseException;
    }

    @Override
    public boolean isFailedOnLoadingPhase()
    {
        if (loadingPhaseException != null)
            return true;
        else
            return false;
    }

    @Override
    public boolean isFailedOnCompletePhase()
    {
        if (onCompletePhaseException != null)
            return true;
        else
            return false;
    }

    @Override
    public Exception getOnCompletePhaseException()
    {
        return this.onCompletePhaseException;
    }

    @Override
    public void setOnCompletePhaseException(Exception onCompleteStepException)
    {
        this.onCompletePhaseException = onCompleteStepException;
    }

    @Override
    public void setInputPhaseException(Exception inputPhaseException)
    {
        this.inputPhaseException = inputPhaseException;
    }

    @Override
    public void setLoadingPhaseException(Exception loadingPhaseException)
    {
        this.loadingPhaseException = loadingPhaseException;
    }
    
    @Override
    public Map<String, BatchStepResult> getBatchStepResults()
    {
        // A read-only view, so later step updates still show through it.
        return Collections.<String, BatchStepResult>unmodifiableMap(this.batchStepResults);
    }
    
}
