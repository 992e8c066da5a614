/*
 * Callback given a copy of the state after every scheduled run of a poller.
 */
package com.garletia.module.client.backoff.scheduler;

import com.garletia.module.client.backoff.state.BackoffState;

public interface BackoffRunnableListener
{
    void afterRun(BackoffState state);
}
