/*
 * Holds one rate limit as a serializable pair of longs that is compared by value, so two limits
 * with the same maximum and period are equal and hash alike.
 */
package com.garletia.mule.throttling.builder;

import java.io.Serializable;

/**
 * At most maximumRequestsPerPeriod requests in timePeriodMillis milliseconds.
 */
public class RateLimit implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long maximumRequestsPerPeriod;
    private long timePeriodMillis;

    public long getMaximumRequestsPerPeriod()
    {
        return maximumRequestsPerPeriod;
    }

    public void setMaximumRequestsPerPeriod(long maximumRequestsPerPeriod)
    {
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
    }

    public long getTimePeriodMillis()
    {
        return timePeriodMillis;
    }

    public void setTimePeriodMillis(long timePeriodMillis)
    {
        this.timePeriodMillis = timePeriodMillis;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof RateLimit && ((RateLimit) obj).maximumRequestsPerPeriod == maximumRequestsPerPeriod
               && ((RateLimit) obj).timePeriodMillis == timePeriodMillis;
    }

    @Override
    public int hashCode()
    {
        // Combines both fields as 31 * hash(maximum) + hash(period), which agrees with equals; for
        // example, maximum 2 and period 1000 give 31 * 2 + 1000 = 1062.
        return 31 * Long.hashCode(maximumRequestsPerPeriod) + Long.hashCode(timePeriodMillis);
    }
}
