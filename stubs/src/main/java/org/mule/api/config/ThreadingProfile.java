// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.config;

import org.mule.api.context.WorkManager;

/** The size of a pool of threads and what a caller does when all are busy. */
public interface ThreadingProfile
{
    int WHEN_EXHAUSTED_WAIT = 0;
    int WHEN_EXHAUSTED_DISCARD = 1;
    int WHEN_EXHAUSTED_DISCARD_OLDEST = 2;
    int WHEN_EXHAUSTED_ABORT = 3;
    int WHEN_EXHAUSTED_RUN = 4;

    int getMaxThreadsActive();

    int getMaxBufferSize();

    int getPoolExhaustedAction();

    void setPoolExhaustedAction(int action);

    long getThreadWaitTimeout();

    void setThreadWaitTimeout(long timeout);

    WorkManager createWorkManager(String name, int shutdownTimeout);
}
