/*
 * The resting state: it stays itself while runs are clean and moves to BackingOff at step 1 once a
 * run has enough failures.
 */
package com.garletia.module.client.backoff.state;

import com.garletia.module.client.backoff.BackoffConfiguration;
import com.garletia.module.client.backoff.BackoffRequestStatus;

public class NoBacking extends BackoffState
{
    public NoBacking()
    {
        this(BackoffConfiguration.getInstance());
    }

    public NoBacking(BackoffConfiguration configuration)
    {
        super(configuration);
    }

    public BackoffState next(BackoffRequestStatus backoffRequestStatus)
    {
        return backoffRequestStatus.hasEnoughFailures(configuration) ? new BackingOff(configuration, 1) : this;
    }

    public long getDelay()
    {
        // The scheduler waits freq, not this delay, because NoBacking is neither backing off nor
        // backing on.
        return 0L;
    }

    public BackoffState copy()
    {
        return new NoBacking(configuration);
    }

    public boolean stable()
    {
        return true;
    }

    public boolean equals(Object obj)
    {
        // Any two NoBacking instances are equal regardless of configuration.
        return obj != null && obj instanceof NoBacking;
    }

    public String toString()
    {
        return "NoBacking{}";
    }
}
