/*
 * A poller the scheduler can run repeatedly and then query for its backoff state and next delay.
 */
package com.garletia.module.client.backoff.scheduler;

import com.garletia.module.client.backoff.state.BackoffState;

public interface BackoffRunnable
{
    void run();

    boolean isBackingOff();

    boolean isBackingOn();

    boolean isStable();

    BackoffState state();

    long getDelay();
}
