/*
 * Drives the backoff states directly with request statuses built from lists of status codes,
 * checking which state comes next and that its delay falls within expected bounds.
 */
package com.garletia.module.client.backoff.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garletia.module.client.backoff.BackoffConfiguration;
import com.garletia.module.client.backoff.BackoffRequestStatus;

import org.junit.Test;

/**
 * The backoff machine: a failing run backs off one step further, up to the configured steps, with
 * growing delays; clean runs back on step by step to the steady state.
 */
public class BackoffStateTestCase
{
    /**
     * Read when each test instance is created, so it holds the defaults; the disabled
     * configuration is fetched separately after the property is set.
     */
    private final BackoffConfiguration configuration = BackoffConfiguration.getInstance();

    private static BackoffRequestStatus run(int... statusCodes)
    {
        BackoffRequestStatus status = new BackoffRequestStatus();
        // Every code counts as a request, but only codes other than 200 are recorded as responses;
        // run() with no codes records nothing.
        for (int statusCode : statusCodes)
        {
            status.request();
            if (statusCode != 200)
            {
                status.response(statusCode);
            }
        }
        return status;
    }

    private static void assertDelay(long min, long max, BackoffState state)
    {
        // Checked as a range rather than an exact value, since the expected delays are given as
        // bounds.
        long delay = state.getDelay();
        assertTrue(state + " delay " + delay, delay >= min && delay <= max);
    }

    @Test
    public void failingRunsBackOffUpToTheLastStep()
    {
        BackoffState state = new NoBacking(configuration).next(run(503, 429));
        assertEquals(new BackingOff(configuration, 1), state);
        assertDelay(14, 35, state);
        // From step 1, six more failing runs would reach step 7, but the state stops at step 5; a
        // 401 counts as a failure here.
        for (int i = 0; i < 6; i++)
        {
            state = state.next(run(401));
        }
        assertEquals(new BackingOff(configuration, 5), state);
        assertDelay(547, 1368, state);
    }

    @Test
    public void cleanRunsBackOnStepByStep()
    {
        BackoffState state = new BackingOff(configuration, 2).next(run(200));
        assertEquals(new BackingOn(configuration, 2), state);
        assertDelay(62, 88, state);
        // A run with one 200 and one 503 is not all failures, so it still backs on one step, from
        // 2 to 1.
        state = state.next(run(200, 503));
        assertEquals(new BackingOn(configuration, 1), state);
        assertEquals(new NoBacking(configuration), state.next(run()));
        assertEquals(new BackingOff(configuration, 1), new BackingOn(configuration, 1).next(run(503)));
    }

    @Test
    public void onlyOutageCodesOnEveryRequestCountAsFailure()
    {
        assertEquals(new NoBacking(configuration), new NoBacking(configuration).next(run(503, 200)));
        assertEquals(new NoBacking(configuration), new NoBacking(configuration).next(run(500)));
        // getInstance is called after this, so it sees the property; clearing it in finally keeps
        // later tests on the defaults.
        System.setProperty(BackoffConfiguration.BACKOFF_PROPERTY, "false");
        try
        {
            BackoffConfiguration disabled = BackoffConfiguration.getInstance();
            assertEquals(new NoBacking(disabled), new NoBacking(disabled).next(run(503)));
        }
        finally
        {
            System.clearProperty(BackoffConfiguration.BACKOFF_PROPERTY);
        }
    }
}
