/*
 * Base for pollers driven by BackoffScheduler: run wraps the subclass's run in a fresh
 * BackoffRequestStatus, then moves the state machine one step, starting from NoBacking with the
 * default configuration.
 */
package com.garletia.module.client.backoff.scheduler;

import com.garletia.module.client.backoff.BackoffConfiguration;
import com.garletia.module.client.backoff.BackoffRequestStatus;
import com.garletia.module.client.backoff.state.BackingOff;
import com.garletia.module.client.backoff.state.BackingOn;
import com.garletia.module.client.backoff.state.BackoffState;
import com.garletia.module.client.backoff.state.NoBacking;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractBackoffRunnable implements BackoffRunnable
{
    private static final Logger LOGGER = LogManager.getLogger(AbstractBackoffRunnable.class);
    /**
     * Volatile so a state written after one run is visible to whichever thread reads it next.
     */
    private volatile BackoffState state = new NoBacking(BackoffConfiguration.getInstance());

    public void run()
    {
        BackoffRequestStatus backoffRequestStatus = new BackoffRequestStatus();
        try
        {
            run(backoffRequestStatus);
        }
        catch(Exception e)
        {
            LOGGER.error("Exception thrown by poller " + getClass().getSimpleName(), e);
        }

        // Runs even when the subclass threw, so a failed run still advances the state with
        // whatever was recorded before the exception.
        state = state.next(backoffRequestStatus);
    }

    protected abstract void run(BackoffRequestStatus backoffRequestStatus);

    public boolean isBackingOff()
    {
        return state instanceof BackingOff;
    }

    public boolean isBackingOn()
    {
        return state instanceof BackingOn;
    }

    public boolean isStable()
    {
        return state.stable();
    }

    public BackoffState state()
    {
        // A copy is returned because BackingOn changes its own step inside next, so callers hold a
        // value later runs do not alter.
        return state.copy();
    }

    public long getDelay()
    {
        return state.getDelay();
    }
}
