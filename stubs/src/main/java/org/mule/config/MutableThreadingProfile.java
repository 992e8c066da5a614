// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config;

import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.WorkManager;
import org.mule.work.MuleWorkManager;

/** A threading profile with setters; it makes work managers of its size. */
public class MutableThreadingProfile implements ThreadingProfile
{
    private int maxThreadsActive = 16;
    private int maxThreadsIdle = 1;
    private int maxBufferSize = 0;
    private long threadTTL = 60000;
    private int poolExhaustedAction = WHEN_EXHAUSTED_WAIT;
    private long threadWaitTimeout = -1;

    public MutableThreadingProfile()
    {
    }

    public MutableThreadingProfile(ThreadingProfile profile)
    {
        this.maxThreadsActive = profile.getMaxThreadsActive();
        this.maxBufferSize = profile.getMaxBufferSize();
        this.poolExhaustedAction = profile.getPoolExhaustedAction();
        this.threadWaitTimeout = profile.getThreadWaitTimeout();
        // Idle count and TTL are copied only from another MutableThreadingProfile; from any other
        // profile they keep 1 and 60000, whereas Mule's copy constructor reads them through the
        // ThreadingProfile getters.
        if (profile instanceof MutableThreadingProfile)
        {
            this.maxThreadsIdle = ((MutableThreadingProfile) profile).maxThreadsIdle;
            this.threadTTL = ((MutableThreadingProfile) profile).threadTTL;
        }
    }

    @Override
    public WorkManager createWorkManager(String name, int shutdownTimeout)
    {
        return new MuleWorkManager(new MutableThreadingProfile(this), name, shutdownTimeout);
    }

    @Override
    public int getMaxThreadsActive()
    {
        return maxThreadsActive;
    }

    public void setMaxThreadsActive(int maxThreadsActive)
    {
        this.maxThreadsActive = maxThreadsActive;
    }

    public void setMaxThreadsIdle(int maxThreadsIdle)
    {
        this.maxThreadsIdle = maxThreadsIdle;
    }

    @Override
    public int getMaxBufferSize()
    {
        return maxBufferSize;
    }

    public void setMaxBufferSize(int maxBufferSize)
    {
        this.maxBufferSize = maxBufferSize;
    }

    public void setThreadTTL(long threadTTL)
    {
        this.threadTTL = threadTTL;
    }

    @Override
    public int getPoolExhaustedAction()
    {
        return poolExhaustedAction;
    }

    @Override
    public void setPoolExhaustedAction(int poolExhaustedAction)
    {
        this.poolExhaustedAction = poolExhaustedAction;
    }

    @Override
    public long getThreadWaitTimeout()
    {
        return threadWaitTimeout;
    }

    @Override
    public void setThreadWaitTimeout(long threadWaitTimeout)
    {
        this.threadWaitTimeout = threadWaitTimeout;
    }
}
