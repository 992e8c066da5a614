package com.garletia.module.batch;

import com.garletia.module.batch.engine.BatchStepAdapter;

import java.util.List;

/**
 * Holder for the steps declared in a batch job's record processing section.
 */
public class BatchRecordProcessors
{

    /**
     * This holds the list as given, without copying or checking it. It stays null until setSteps
     * is called.
     */
    private List<BatchStepAdapter> steps;

    public List<BatchStepAdapter> getSteps()
    {
        return steps;
    }

    public void setSteps(List<BatchStepAdapter> steps)
    {
        this.steps = steps;
    }
}
