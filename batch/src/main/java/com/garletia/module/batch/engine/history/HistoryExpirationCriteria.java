package com.garletia.module.batch.engine.history;

import com.garletia.module.batch.api.BatchJobInstance;

import java.util.concurrent.TimeUnit;

/**
 * Base contract for criteria which may be used as part of an
 * {@link HistoryExpirationPolicy} to determine if the history of a
 * {@link BatchJobInstance} has expired or not
 */
public class HistoryExpirationCriteria
{

    private final long maxAge;
    private final TimeUnit ageUnit;

    public HistoryExpirationCriteria(long maxAge, TimeUnit ageUnit)
    {
        this.maxAge = maxAge;
        this.ageUnit = ageUnit;
    }

    /**
     * @return {@code false} for every instance which's age is lower than
     *         {@link #maxAge}
     */
    public boolean shouldExpire(BatchJobInstance jobInstance)
    {
        // Strictly greater, so an instance exactly maxAge old is kept. For example, maxAge 7 with
        // DAYS gives a limit of 604,800,000 ms.
        if (getAge(jobInstance) > ageUnit.toMillis(maxAge))
        {
            return true;
        }

        return false;
    }

    private long getAge(BatchJobInstance jobInstance)
    {
        // Uses the wall clock, so moving the clock back makes instances look younger.
        return System.currentTimeMillis() - jobInstance.getCreationTime().getTime();
    }

}
