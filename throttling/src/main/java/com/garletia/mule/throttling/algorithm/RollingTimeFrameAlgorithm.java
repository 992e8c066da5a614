/*
 * Counts requests per rate limit over the period just before each moment by keeping the time of
 * every counted request. counted drops times a full period old, count appends the current time,
 * and resetIn says when the oldest kept time will drop.
 */
package com.garletia.mule.throttling.algorithm;

import com.garletia.mule.throttling.builder.RateLimit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * A window that ends at each moment: a request counts for the length of the period after it
 * was counted, so room frees one request at a time.
 */
public class RollingTimeFrameAlgorithm extends TimeFrameAlgorithm
{
    /**
     * One queue per limit, in the same order as rateLimits, with times oldest first because each
     * one is appended at its count.
     */
    private final List<Deque<Long>> requests = new ArrayList<Deque<Long>>();

    public RollingTimeFrameAlgorithm(String identifier, List<RateLimit> rateLimits, LongSupplier clock)
    {
        super(identifier, rateLimits, clock);
        for (int i = 0; i < rateLimits.size(); i++)
        {
            requests.add(new ArrayDeque<Long>());
        }
    }

    @Override
    protected long counted(int limit, long now)
    {
        final Deque<Long> times = requests.get(limit);
        // A time exactly one period old is already dropped: with a period of 1000, a request
        // counted at 0 no longer counts at 1000.
        while (!times.isEmpty() && now - times.peekFirst() >= rateLimits.get(limit).getTimePeriodMillis())
        {
            times.removeFirst();
        }
        return times.size();
    }

    @Override
    protected void count(int limit, long now)
    {
        requests.get(limit).addLast(now);
    }

    @Override
    protected long resetIn(int limit, long now)
    {
        final Deque<Long> times = requests.get(limit);
        final long period = rateLimits.get(limit).getTimePeriodMillis();
        // Oldest at 200, period 1000, now 900: room frees in 300.
        return times.isEmpty() ? period : period - (now - times.peekFirst());
    }

    @Override
    protected void clear()
    {
        for (Deque<Long> times : requests)
        {
            times.clear();
        }
    }
}
