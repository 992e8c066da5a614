/*
 * Checks that a job whose step hands records to an async processor still finishes. The latch
 * starts at the payload size and each AsyncInStepTestMessageProcessor call counts it down, so the
 * test first waits until every record has reached the processor and then waits for the job to
 * succeed.
 */
package com.garletia.module.batch;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.junit.Test;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;

public class AsyncInStepTestCase extends AbstractBatchTestCase
{

    /**
     * Static so the processor class, which holds no reference to the test, can count it down.
     */
    private static CountDownLatch latch;

    @Override
    protected String getConfigFile()
    {
        return "async-in-step-config.xml";
    }

    @Test
    public void testAsyncInStep() throws Exception
    {
        final List<String> payload = createTestPayload();
        latch = new CountDownLatch(payload.size());
        doTest("asyncInStep", payload);
        Assert.assertTrue(latch.await(TIMEOUT, TimeUnit.SECONDS));
        awaitJobTermination();
        Assert.assertTrue(wasJobSuccessful());
    }

    public static class AsyncInStepTestMessageProcessor implements MessageProcessor
    {

        @Override
        public MuleEvent process(MuleEvent event) throws MuleException
        {
            latch.countDown();
            return event;
        }
    }
}
