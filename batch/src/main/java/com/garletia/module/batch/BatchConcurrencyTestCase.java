/*
 * Starts ten threads that each call doTest on job "concurrent" with their own copy of the strings
 * "1" to "100". The test then polls the notification listener until ten jobs have reported
 * success, and checks for ten distinct instance ids and 1000 collected records, each in the "x|X"
 * form.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchJobInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class BatchConcurrencyTestCase extends AbstractBatchTestCase
{

    @Override
    protected String getConfigFile()
    {
        return "concurrent-batch-config.xml";
    }

    @Test
    public void concurrent() throws Exception
    {

        final int threadCount = 10;
        final int payloadSize = 100;

        final List<String> testPayload = new ArrayList<String>();
        for (int i = 1; i <= payloadSize; i++)
        {
            testPayload.add(String.valueOf(i));
        }

        final Set<String> instanceIds = Collections.synchronizedSet(new HashSet<String>());
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Each thread gets its own copy so the job instances never share one list.
                    BatchJobInstance jobInstance = doTest("concurrent", new ArrayList<String>(testPayload));
                    instanceIds.add(jobInstance.getId());
                }
                catch (Exception e)
                {
                    // Thrown on the worker thread, not the test thread; the missing job then makes
                    // waitJobs return false.
                    throw new RuntimeException(e);
                }
            }
        };

        for (int i = 0; i < threadCount; i++)
        {
            new Thread(r).start();
        }

        Assert.assertTrue(waitJobs(threadCount, 20));
        Assert.assertEquals(threadCount, instanceIds.size());
        Assert.assertEquals(threadCount * payloadSize, resultRecords.size());
        assertUpperCasePipes();
    }

    /**
     * Polls once a second, up to maxAttempts times (20 gives about 20 s); it needs an exact match
     * with the listener's success count and returns false if interrupted.
     */
    private boolean waitJobs(int count, int maxAttempts)
    {
        for (int i = 0; i < maxAttempts; i++)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                return false;
            }

            if (listener.getJobSuccessful() == count)
            {
                return true;
            }
        }

        return false;
    }
}
