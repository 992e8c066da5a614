/*
 * Takes a snapshot of a batch job's name, failure limit and steps, wrapping each step in an
 * ImmutableBatchStep while keeping the job's step order. forCollection applies this to a whole
 * collection and is used by DefaultBatchManager.getBatchJobs.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchStep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public final class ImmutableBatchJob implements BatchJob, Serializable
{

    private static final long serialVersionUID = -5630147014411534l;

    private final String name;
    private final List<BatchStep> steps;
    private final int maxFailedRecords;

    protected static List<BatchJob> forCollection(Collection<BatchJob> coll)
    {
        // A null or empty collection yields the shared empty list rather than a new ArrayList.
        if (CollectionUtils.isEmpty(coll))
        {
            return Collections.emptyList();
        }

        List<BatchJob> immutables = new ArrayList<BatchJob>(coll.size());
        for (BatchJob item : coll)
        {
            immutables.add(new ImmutableBatchJob(item));
        }

        return immutables;
    }

    /**
     * Reads the source job once, so later changes to its name or limit are not seen by this copy.
     */
    protected ImmutableBatchJob(BatchJob job)
    {
        this.name = job.getName();
        this.maxFailedRecords = job.getMaxFailedRecords();

        List<BatchStep> originalSteps = job.getSteps();
        this.steps = new ArrayList<BatchStep>(originalSteps.size());
        for (BatchStep step : originalSteps)
        {
            steps.add(new ImmutableBatchStep(step));
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public List<BatchStep> getSteps()
    {
        return steps;
    }

    @Override
    public int getMaxFailedRecords()
    {
        return maxFailedRecords;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two snapshots are equal when their names match; any other BatchJob type never compares
        // equal.
        if (obj instanceof ImmutableBatchJob)
        {
            return name.equals(((ImmutableBatchJob) obj).getName());
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }
}
