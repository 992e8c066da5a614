/*
 * Runs pollers on a ScheduledExecutorService as a chain of one-shot tasks. Each schedule call
 * wraps the poller in ReschedulingRunnable, which runs the poller, notifies listeners, and
 * schedules the next run with a delay chosen from the poller's state. Listeners are shared by
 * every poller scheduled on this instance.
 */
package com.garletia.module.client.backoff.scheduler;

import com.garletia.module.client.backoff.state.BackoffState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackoffScheduler
{
    private static final Logger LOGGER = LogManager.getLogger(BackoffScheduler.class);

    private ScheduledExecutorService executorService;

    private boolean initialized;

    private List<BackoffRunnableListener> runnableListeners = new ArrayList<BackoffRunnableListener>();

    public BackoffScheduler(ScheduledExecutorService executorService)
    {
        this.executorService = executorService;
    }

    public void addPollerListener(BackoffRunnableListener pollListener)
    {
        runnableListeners.add(pollListener);
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Sets initialized on the first call; the delay and freq are both measured in unit.
     */
    public void schedule(BackoffRunnable poller, long delay, long freq, TimeUnit unit)
    {
        initialized = true;
        executorService.schedule(new ReschedulingRunnable(poller, freq, unit), delay, unit);
    }

    public void stop()
    {
        // Interrupts running tasks; any later reschedule is rejected by the executor and ends up
        // logged in the runnable's catch block.
        executorService.shutdownNow();
    }

    private class ReschedulingRunnable implements Runnable
    {
        private final BackoffRunnable poller;
        private final long freq;
        private final TimeUnit unit;

        public ReschedulingRunnable(BackoffRunnable poller, long freq, TimeUnit unit)
        {
            this.poller = poller;
            this.freq = freq;
            this.unit = unit;
        }

        public void run()
        {
            try
            {
                poller.run();

                long nextDelay = poller.getDelay();
                if (poller.isStable() == false)
                {
                    LOGGER.info("{} -- {} -- next delay {} secs\n", poller, poller.state(), nextDelay);
                }
                notifyAfterRun(poller.state());

                // Backing off always uses the state's delay, even when freq is 0; backing on uses
                // it only for periodic pollers; otherwise a periodic poller waits freq. With freq
                // of 0 or less and no backing off, the chain ends here and the poller is not run
                // again.
                if (poller.isBackingOff() || (poller.isBackingOn() && freq > 0))
                {
                    BackoffScheduler.this.schedule(poller, nextDelay, freq, unit);
                }
                else if (freq > 0)
                {
                    BackoffScheduler.this.schedule(poller, freq, freq, unit);
                }
            }
            catch(Exception e)
            {
                LOGGER.error("Exception thrown by poller " + poller.getClass().getSimpleName(), e);
            }
        }

        private void notifyAfterRun(BackoffState state)
        {
            for(BackoffRunnableListener runnableListener : runnableListeners)
            {
                runnableListener.afterRun(state);
            }
        }
    }
}
