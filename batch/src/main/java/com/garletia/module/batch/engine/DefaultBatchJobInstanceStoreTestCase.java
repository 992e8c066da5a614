/*
 * Builds a DefaultBatchJobInstanceStore directly, with a 1-second history expiration interval and
 * a cap of 50 stored instances. It then checks that storing 60 instances of the same job leaves
 * exactly 50 visible. The count is polled because trimming is not required to happen at store
 * time.
 */
package com.garletia.module.batch.engine;

import com.garletia.module.batch.AbstractBatchTestCase;
import com.garletia.module.batch.DefaultBatchJobInstance;
import com.garletia.module.batch.api.BatchJobInstance;

import java.util.Iterator;

import org.junit.Test;
import org.mule.tck.probe.PollingProber;
import org.mule.tck.probe.Probe;
import org.mule.util.UUID;

public class DefaultBatchJobInstanceStoreTestCase extends AbstractBatchTestCase
{

    private static final int EXPIRATION_INTERVAL = 1000;
    /**
     * Ten more instances than this are stored, so at least ten must be evicted.
     */
    private static final int MAX_INSTANCES = 50;
    private DefaultBatchJobInstanceStore jobInstanceStore;

    protected String getConfigFile()
    {
        return "";
    }

    @Override
    protected boolean assertNoOpenTransactions()
    {
        // Returning false turns off the base class check for open transactions after each test.
        return false;
    }

    @Override
    protected void doSetUp() throws Exception
    {
        jobInstanceStore = new DefaultBatchJobInstanceStore();
        // All settings are applied before initialise, so the store starts with the expiration
        // interval and cap already in place.
        jobInstanceStore.setMuleContext(muleContext);
        jobInstanceStore.setHistoryExpirationInterval(EXPIRATION_INTERVAL);
        jobInstanceStore.setMaxStoredJobInstances(MAX_INSTANCES);
        jobInstanceStore.initialise();
    }

    @Test
    public void maxStoredInstances() throws Exception
    {
        String jobName = "job";

        for (int i = 0; i < MAX_INSTANCES + 10; ++i)
        {
            // Each instance gets a fresh UUID, so none of the 60 are duplicates, and all use the
            // owner job name "job", which matches jobName.
            jobInstanceStore.store(new DefaultBatchJobInstance(UUID.getUUID(), "job", getTestEvent("")));
        }

        //within five seconds, exactly MAX_INSTANCES should be left
        PollingProber prober = new PollingProber(5000, 1000);
        // Counts by walking the iterator returned for the job, since it offers no size; checked up
        // to five times, once a second.
        prober.check(new Probe()
        {
            @Override
            public boolean isSatisfied()
            {
                int count = 0;
                Iterator<BatchJobInstance> it = jobInstanceStore.getJobInstances(jobName);
                while (it.hasNext())
                {
                    it.next();
                    ++count;
                }
                return count == MAX_INSTANCES;
            }

            @Override
            public String describeFailure()
            {
                return "exceeding instances were not evicted";
            }
        });
    }
}
