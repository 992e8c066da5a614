/*
 * Drives the fixed and rolling algorithms on a clock held in an AtomicLong that each call sets
 * before acquiring, so every timing is exact. Each Quota is checked for allowed, limit, remaining
 * and reset in milliseconds, and the first refusal in a window is checked for the first-exceeded
 * mark.
 */
package com.garletia.mule.throttling.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.throttling.algorithm.api.Quota;
import com.garletia.mule.throttling.builder.RateLimit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

/**
 * The window rules of the fixed and rolling algorithms, on a clock the test moves.
 */
public class TimeFrameAlgorithmTestCase
{
    /**
     * The algorithms read the time through now::get, so setting this value is the only way time
     * passes for them.
     */
    private final AtomicLong now = new AtomicLong();

    /**
     * Reads the arguments in pairs, maximum then period; limits(2, 100, 3, 1000) gives two limits.
     */
    private static List<RateLimit> limits(long... maximumAndPeriod)
    {
        List<RateLimit> limits = new ArrayList<RateLimit>();
        for (int i = 0; i < maximumAndPeriod.length; i += 2)
        {
            RateLimit limit = new RateLimit();
            limit.setMaximumRequestsPerPeriod(maximumAndPeriod[i]);
            limit.setTimePeriodMillis(maximumAndPeriod[i + 1]);
            limits.add(limit);
        }
        return limits;
    }

    private Quota at(long time, TimeFrameAlgorithm algorithm)
    {
        now.set(time);
        return algorithm.acquire();
    }

    private static void assertQuota(boolean allowed, long limit, long remaining, long reset, Quota quota)
    {
        assertEquals("allowed", allowed, quota.isAllowed());
        assertEquals("limit", limit, quota.getLimit());
        assertEquals("remaining", remaining, quota.getRemaining());
        assertEquals("reset", reset, quota.getResetInMillis());
    }

    @Test
    public void fixedWindowStartsAgainAtItsEdgeAndWindowsKeepTheirGrid()
    {
        FixedTimeFrameAlgorithm algorithm = new FixedTimeFrameAlgorithm("fixed", limits(2, 1000), now::get);
        // The window starts at the first request, at 100, and runs 1000 ms: that request leaves 1
        // with reset 1000, and the one at 110 leaves 0 with reset 990.
        assertQuota(true, 2, 1, 1000, at(100, algorithm));
        assertQuota(true, 2, 0, 990, at(110, algorithm));
        Quota refused = at(1099, algorithm);
        // At 1099, 1 ms before the window ends at 1100, the third request is refused with reset 1.
        assertQuota(false, 2, 0, 1, refused);
        assertTrue(refused.isFirstExceeded());
        assertFalse(at(1099, algorithm).isFirstExceeded());
        // At the edge both requests are forgotten at once.
        assertQuota(true, 2, 1, 1000, at(1100, algorithm));
        assertQuota(true, 2, 0, 999, at(1101, algorithm));
        // After an idle time the window is the one of the grid that holds now.
        assertQuota(true, 2, 1, 500, at(3600, algorithm));
        assertTrue(at(3601, algorithm).isAllowed());
        // The third request in that window is the first refusal there.
        assertTrue(at(3602, algorithm).isFirstExceeded());
    }

    @Test
    public void rollingWindowFreesOneRequestAtATime()
    {
        RollingTimeFrameAlgorithm algorithm = new RollingTimeFrameAlgorithm("rolling", limits(2, 1000), now::get);
        // In a rolling window each request leaves 1000 ms after it was counted; at 500 the reset
        // of 500 is the time until the request made at 0 leaves.
        assertQuota(true, 2, 1, 1000, at(0, algorithm));
        assertQuota(true, 2, 0, 500, at(500, algorithm));
        // At 999 both requests still count, and the one made at 0 leaves 1 ms later.
        assertQuota(false, 2, 0, 1, at(999, algorithm));
        // Only the first request has left the window; the second still counts.
        assertQuota(true, 2, 0, 500, at(1000, algorithm));
        // At 1001 the requests made at 500 and 1000 fill the window again.
        assertFalse(at(1001, algorithm).isAllowed());
        assertQuota(true, 2, 0, 500, at(1500, algorithm));
    }

    @Test
    public void aRequestCountsOnlyWhenEveryLimitHasRoomAndTheTightestIsShown()
    {
        for (boolean rolling : new boolean[] {false, true})
        {
            List<RateLimit> limits = limits(2, 100, 3, 1000);
            TimeFrameAlgorithm algorithm = rolling ? new RollingTimeFrameAlgorithm("r", limits, now::get) : new FixedTimeFrameAlgorithm("f", limits, now::get);
            // The quota shows the tightest limit; at first that is two per 100 ms.
            assertQuota(true, 2, 1, 100, at(0, algorithm));
            assertQuota(true, 2, 0, 99, at(1, algorithm));
            // Refused by the first limit, so not counted by the second.
            assertQuota(false, 2, 0, 98, at(2, algorithm));
            // At 101 the 100 ms limit has room again, but the second limit now holds three
            // requests (0, 1, 101), so it is shown with remaining 0 and reset 1000 - 101 = 899.
            assertQuota(true, 3, 0, 899, at(101, algorithm));
            // The first limit has room again, the second does not.
            assertQuota(false, 3, 0, 800, at(200, algorithm));
            // At 1000 the second limit has room again, for the fixed and the rolling algorithm
            // alike.
            assertTrue(at(1000, algorithm).isAllowed());
        }
    }

    @Test
    public void disposeForgetsTheCountedRequests()
    {
        FixedTimeFrameAlgorithm algorithm = new FixedTimeFrameAlgorithm("fixed", limits(1, 1000), now::get);
        at(0, algorithm);
        assertFalse(at(1, algorithm).isAllowed());
        algorithm.dispose();
        // After dispose the earlier count is gone, and the request at 2 starts a new window:
        // remaining 0 and reset 1000.
        assertQuota(true, 1, 0, 1000, at(2, algorithm));
    }
}
