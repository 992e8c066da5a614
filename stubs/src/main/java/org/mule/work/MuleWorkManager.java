// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.work;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkException;

import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.WorkManager;

/**
 * Work on a pool of the profile's maximum of threads, with a buffer of the profile's size (0 = none:
 * work is handed to a free thread). When the pool and buffer are full the profile's exhausted action decides: wait (up to
 * the wait timeout, -1 = forever), run in the caller, discard, discard the oldest, or refuse.
 */
public class MuleWorkManager implements WorkManager
{
    private final ThreadingProfile profile;
    private final String name;
    private final int shutdownTimeout;
    private ThreadPoolExecutor executor;

    public MuleWorkManager(ThreadingProfile profile, String name, int shutdownTimeout)
    {
        this.profile = profile;
        this.name = name;
        this.shutdownTimeout = shutdownTimeout;
    }

    @Override
    public synchronized void start()
    {
        if (executor != null)
        {
            return;
        }
        final AtomicInteger count = new AtomicInteger();
        int threads = Math.max(1, profile.getMaxThreadsActive());
        BlockingQueue<Runnable> buffer = profile.getMaxBufferSize() > 0 ? new ArrayBlockingQueue<Runnable>(profile.getMaxBufferSize())
                                                                        : new SynchronousQueue<Runnable>();
        // Core and maximum pool size are both the active-thread count, and the keep-alive is a
        // fixed 60 seconds. The profile's maxThreadsIdle and threadTTL, which Mule uses for the
        // core size and the keep-alive, are never read here.
        executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, buffer, new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, name + "." + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        }, exhaustedAction());
    }

    private RejectedExecutionHandler exhaustedAction()
    {
        switch (profile.getPoolExhaustedAction())
        {
            case ThreadingProfile.WHEN_EXHAUSTED_WAIT:
                return new RejectedExecutionHandler()
                {
                    @Override
                    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor pool)
                    {
                        try
                        {
                            long timeout = profile.getThreadWaitTimeout();
                            long end = System.currentTimeMillis() + timeout;
                            while (!pool.getQueue().offer(runnable, 50, TimeUnit.MILLISECONDS))
                            {
                                if (pool.isShutdown())
                                {
                                    throw new RejectedExecutionException("Work manager " + name + " is stopped");
                                }
                                if (timeout >= 0 && System.currentTimeMillis() > end)
                                {
                                    throw new RejectedExecutionException("Work manager " + name + " stayed busy for " + timeout + " ms");
                                }
                            }
                        }
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                            throw new RejectedExecutionException(e);
                        }
                    }
                };
            case ThreadingProfile.WHEN_EXHAUSTED_RUN:
                return new ThreadPoolExecutor.CallerRunsPolicy();
            case ThreadingProfile.WHEN_EXHAUSTED_DISCARD:
                return new ThreadPoolExecutor.DiscardPolicy();
            case ThreadingProfile.WHEN_EXHAUSTED_DISCARD_OLDEST:
                return new ThreadPoolExecutor.DiscardOldestPolicy();
            default:
                return new ThreadPoolExecutor.AbortPolicy();
        }
    }

    @Override
    public void scheduleWork(final Work work) throws WorkException
    {
        ThreadPoolExecutor pool;
        synchronized (this)
        {
            pool = executor;
        }
        if (pool == null)
        {
            throw new WorkException("Work manager " + name + " is not started");
        }
        try
        {
            pool.execute(work);
        }
        catch (RejectedExecutionException e)
        {
            throw new WorkException(e);
        }
    }

    @Override
    public void dispose()
    {
        ThreadPoolExecutor pool;
        synchronized (this)
        {
            pool = executor;
            executor = null;
        }
        if (pool != null)
        {
            pool.shutdown();
            try
            {
                if (!pool.awaitTermination(shutdownTimeout, TimeUnit.MILLISECONDS))
                {
                    pool.shutdownNow();
                }
            }
            catch (InterruptedException e)
            {
                pool.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
}
