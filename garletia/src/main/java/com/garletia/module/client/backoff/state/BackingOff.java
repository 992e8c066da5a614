package com.garletia.module.client.backoff.state;

import com.garletia.module.client.backoff.BackoffConfiguration;
import com.garletia.module.client.backoff.BackoffRequestStatus;

/**
 * The state entered on a failing run. Each further failing run goes one step up, to at most the
 * configured number of backoff steps, with delays from the backoff function; a clean run starts
 * backing on from the step reached.
 */
public class BackingOff extends Unstable
{
    public BackingOff(BackoffConfiguration configuration, int step)
    {
        super(configuration, Math.min(step, configuration.getBackoffSteps()));
    }

    public BackoffState next(BackoffRequestStatus backoffRequestStatus)
    {
        if (backoffRequestStatus.hasEnoughFailures(configuration))
        {
            return new BackingOff(configuration, step + 1);
        }
        return new BackingOn(configuration, step);
    }

    public long getDelay()
    {
        return configuration.calculateBackoff(step);
    }

    public BackoffState copy()
    {
        return new BackingOff(configuration, step);
    }

    public boolean equals(Object o)
    {
        return o instanceof BackingOff && step == ((BackingOff) o).step;
    }

    public int hashCode()
    {
        return step;
    }

    public String toString()
    {
        return "BackingOff{" + "step=" + step + '}';
    }
}
