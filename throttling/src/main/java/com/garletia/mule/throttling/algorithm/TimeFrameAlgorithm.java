package com.garletia.mule.throttling.algorithm;

import com.garletia.mule.throttling.algorithm.api.Quota;
import com.garletia.mule.throttling.builder.PersistenceAwareThrottlingAlgorithm;
import com.garletia.mule.throttling.builder.RateLimit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * Counts requests in a time window per rate limit; a request is counted only when every limit has
 * room for it. Subclasses decide how a window moves.
 */
public abstract class TimeFrameAlgorithm implements PersistenceAwareThrottlingAlgorithm
{
    private final String identifier;
    protected final List<RateLimit> rateLimits;
    private final LongSupplier clock;
    private boolean exceeded;

    protected TimeFrameAlgorithm(String identifier, List<RateLimit> rateLimits, LongSupplier clock)
    {
        this.identifier = identifier;
        this.rateLimits = new ArrayList<RateLimit>(rateLimits);
        this.clock = clock;
    }

    @Override
    public synchronized Quota acquire()
    {
        final long now = clock.getAsLong();
        boolean allowed = true;
        for (int i = 0; i < rateLimits.size(); i++)
        {
            allowed &= counted(i, now) < rateLimits.get(i).getMaximumRequestsPerPeriod();
        }
        if (allowed)
        {
            for (int i = 0; i < rateLimits.size(); i++)
            {
                count(i, now);
            }
        }
        final boolean firstExceeded = !allowed && !exceeded;
        exceeded = !allowed;

        if (rateLimits.isEmpty())
        {
            return new Quota(true, false, Long.MAX_VALUE, Long.MAX_VALUE, 0);
        }
        // The statistics are those of the limit with the fewest requests left (the first on a tie).
        int tightest = 0;
        for (int i = 1; i < rateLimits.size(); i++)
        {
            if (remaining(i, now) < remaining(tightest, now))
            {
                tightest = i;
            }
        }
        return new Quota(allowed, firstExceeded, rateLimits.get(tightest).getMaximumRequestsPerPeriod(), remaining(tightest, now), resetIn(tightest, now));
    }

    private long remaining(int limit, long now)
    {
        return Math.max(0, rateLimits.get(limit).getMaximumRequestsPerPeriod() - counted(limit, now));
    }

    /**
     * The requests counted for the limit in the window at now (windows that ended are dropped first).
     */
    protected abstract long counted(int limit, long now);

    protected abstract void count(int limit, long now);

    /**
     * Milliseconds from now until the limit's window frees room.
     */
    protected abstract long resetIn(int limit, long now);

    protected abstract void clear();

    @Override
    public synchronized void dispose()
    {
        clear();
        exceeded = false;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " " + identifier;
    }
}
