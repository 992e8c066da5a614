package com.garletia.module.batch.engine.history;

import static org.mule.util.Preconditions.checkArgument;

import com.garletia.module.batch.api.BatchJobInstance;

/**
 * A policy which will determine if a {@link BatchJobInstance} history has
 * expired
 * 
 */
public final class HistoryExpirationPolicy
{

    private final HistoryExpirationCriteria criteria;

    public HistoryExpirationPolicy(HistoryExpirationCriteria criteria)
    {
        checkArgument(criteria != null, "criteria cannot be null");
        this.criteria = criteria;
    }

    /**
     * @return {@code true} if {@code jobInstance} is not runnable and fulfills
     *         the configured {@link #criteria}
     */
    public boolean shouldExpire(BatchJobInstance jobInstance)
    {
        // Executable instances are never expired, whatever their age; the criteria only judge the
        // others.
        if (jobInstance.getStatus().isExecutable())
        {
            return false;
        }

        return criteria.shouldExpire(jobInstance);
    }

}
