/*
 * Shared base for the states that carry a step counter and report themselves as not stable.
 */
package com.garletia.module.client.backoff.state;

import com.garletia.module.client.backoff.BackoffConfiguration;

public abstract class Unstable extends BackoffState
{
    protected int step;

    public Unstable(BackoffConfiguration configuration, int step)
    {
        super(configuration);
        this.step = step;
    }

    public boolean stable()
    {
        return false;
    }
}
