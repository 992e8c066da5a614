/*
 * Checks that each named batch job, looked up from the Mule registry, uses exactly the expected
 * scheduling strategy class. For the ordered sequential job it also checks that two submitted
 * instances run in submission order. The nested processor records the job instance ids it receives
 * into static fields and counts down a shared latch. The test resets that state, submits two
 * instances, waits for two countdowns, then compares the recorded ids with the submitted ones.
 */
package com.garletia.module.batch.scheduling;

import com.garletia.module.batch.AbstractBatchTestCase;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.engine.BatchJobAdapter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;

/**
 * Integration tests for automatic scheduling of batch job instances submitted
 *
 */
//TODO: create specific tests for each strategy
public class BatchSchedulingTestCase extends AbstractBatchTestCase
{

    public static class OrderedScheduleTestProcessor implements MessageProcessor
    {
        @Override
        public MuleEvent process(MuleEvent event) throws MuleException
        {
            // The payload is cast before the try block, so a non-String payload throws without
            // counting down, and the test's await then times out.
            String jobInstanceId = (String) event.getMessage().getPayload();

            try
            {
                // The first call fills jobId1 and the second fills jobId2, so the recorded order
                // is the order of execution.
                if (jobId1 == null)
                {
                    jobId1 = jobInstanceId;
                }
                else if (jobId2 == null)
                {
                    jobId2 = jobInstanceId;
                }
                else
                {
                    // A third invocation throws an AssertionError here, yet the finally block
                    // still counts the latch down.
                    Assert.fail("Executed three times");
                }
            }
            finally
            {
                // The countdown sits in finally so that an assertion thrown above cannot leave the
                // waiting test blocked until its timeout.
                latch.countDown();
            }

            return event;
        }
    }

    /**
     * These are static so that the processor and the test share them without holding a reference
     * to each other.
     */
    private static CountDownLatch latch;
    private static String jobId1;
    private static String jobId2;

    protected String getConfigFile()
    {
        return "scheduling/batch-scheduling-config.xml";
    }

    @Test
    public void defaultScheduling() throws Exception
    {
        assertStrategyClass("defaultScheduling", CreationTimeSequentialSchedulingStrategy.class);
    }

    @Test
    public void orderedSequential() throws Exception
    {
        assertStrategyClass("orderedSequential", CreationTimeSequentialSchedulingStrategy.class);

        // Statics keep their values from earlier runs, so they are reset before submitting; a
        // count of 2 matches the two submissions.
        latch = new CountDownLatch(2);
        jobId1 = null;
        jobId2 = null;

        BatchJobInstance jobInstance1 = doTest("orderedSequential", createTestPayload());
        BatchJobInstance jobInstance2 = doTest("orderedSequential", createTestPayload());

        // await returns false, failing the test, unless both executions count down within 20
        // seconds.
        Assert.assertTrue(latch.await(20, TimeUnit.SECONDS));

        junit.framework.Assert.assertEquals(jobInstance1.getId(), jobId1);
        junit.framework.Assert.assertEquals(jobInstance2.getId(), jobId2);
    }

    @Test
    public void roundRobin() throws Exception
    {
        assertStrategyClass("roundRobin", RoundRobinBatchJobSchedulingStrategy.class);
    }

    private void assertStrategyClass(String jobName, Class<? extends BatchJobInstanceSchedulingStrategy> expected) throws Exception
    {
        // assertSame on the class means only that exact class passes; a subclass of the expected
        // strategy would fail.
        BatchJobAdapter job = muleContext.getRegistry().lookupObject(jobName);

        Assert.assertSame(expected, job.getBatchJobInstanceSchedulingStrategy().getClass());
    }
}
