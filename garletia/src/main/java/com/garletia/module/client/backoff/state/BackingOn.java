/*
 * A recovering state that steps its delay down after each clean run. The step counts down to 1,
 * and the next clean run returns to NoBacking, while a failing run hands the current step to
 * BackingOff.
 */
package com.garletia.module.client.backoff.state;

import com.garletia.module.client.backoff.BackoffConfiguration;
import com.garletia.module.client.backoff.BackoffRequestStatus;

public class BackingOn extends Unstable
{
    public BackingOn(int step)
    {
        this(BackoffConfiguration.getInstance(), step);
    }

    public BackingOn(BackoffConfiguration configuration, int step)
    {
        super(configuration, step);
    }

    public BackoffState next(BackoffRequestStatus backoffRequestStatus)
    {
        if (!backoffRequestStatus.hasEnoughFailures(configuration) && step == 1)
        {
            return new NoBacking(configuration);
        }
        else if (backoffRequestStatus.hasEnoughFailures(configuration))
        {
            return new BackingOff(configuration, step);
        }
        else
        {
            // Mutates this instance and returns it; for example, from step 3, three clean runs go
            // 3, 2, 1, then NoBacking.
            step--;
            return this;
        }
    }

    public long getDelay()
    {
        return configuration.calculateBackon(step);
    }

    public BackoffState copy()
    {
        return new BackingOn(configuration, step);
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof BackingOn)) return false;

        BackingOn backingOn = (BackingOn) o;

        // Equality ignores the configuration and compares only the step.
        return step == backingOn.step;

    }

    public int hashCode()
    {
        return step;
    }

    public String toString()
    {
        return "BackingOn{" + "step=" + step + '}';
    }
}
