/*
 * Counts requests per rate limit in back-to-back windows of the limit's period, starting from the
 * first request counted. counted rolls a window forward and clears its count once the period has
 * passed, count starts a window and adds one, and resetIn gives the time left in the current
 * window.
 */
package com.garletia.mule.throttling.algorithm;

import com.garletia.mule.throttling.builder.RateLimit;

import java.util.Arrays;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * Windows of fixed length, one after the other from the first request counted: all the requests
 * of a window are forgotten together when it ends.
 */
public class FixedTimeFrameAlgorithm extends TimeFrameAlgorithm
{
    /**
     * -1 per limit means no request counted since clear, so no window has started.
     */
    private final long[] windowStart;
    private final long[] requests;

    public FixedTimeFrameAlgorithm(String identifier, List<RateLimit> rateLimits, LongSupplier clock)
    {
        super(identifier, rateLimits, clock);
        windowStart = new long[rateLimits.size()];
        requests = new long[rateLimits.size()];
        clear();
    }

    @Override
    protected long counted(int limit, long now)
    {
        final long period = rateLimits.get(limit).getTimePeriodMillis();
        if (windowStart[limit] >= 0 && now - windowStart[limit] >= period)
        {
            // Moves forward by whole periods so windows stay aligned: start 1000, period 500, now
            // 2300 gives 1300 / 500 = 2, so the new start is 2000.
            windowStart[limit] += (now - windowStart[limit]) / period * period;
            requests[limit] = 0;
        }
        return requests[limit];
    }

    @Override
    protected void count(int limit, long now)
    {
        // The first counted request opens the window at its own time.
        if (windowStart[limit] < 0)
        {
            windowStart[limit] = now;
        }
        requests[limit]++;
    }

    @Override
    protected long resetIn(int limit, long now)
    {
        final long period = rateLimits.get(limit).getTimePeriodMillis();
        // No window yet means a whole period; start 2000, period 500, now 2300 leaves 200.
        return windowStart[limit] < 0 ? period : period - (now - windowStart[limit]);
    }

    @Override
    protected void clear()
    {
        Arrays.fill(windowStart, -1);
        Arrays.fill(requests, 0);
    }
}
