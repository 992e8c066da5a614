/*
 * Base of the backoff state machine: each state holds the configuration and returns its successor
 * from next, given one run's results. It also reports whether it is stable and what delay to wait.
 */
package com.garletia.module.client.backoff.state;

import com.garletia.module.client.backoff.BackoffConfiguration;
import com.garletia.module.client.backoff.BackoffRequestStatus;

import org.mule.api.util.Copiable;

public abstract class BackoffState implements Copiable<BackoffState>
{
    protected BackoffConfiguration configuration;

    public BackoffState(BackoffConfiguration configuration)
    {
        this.configuration = configuration;
    }

    public abstract BackoffState next(BackoffRequestStatus backoffRequestStatus);

    public abstract boolean stable();

    public abstract long getDelay();
}
