/*
 * Sends the three-fruit list twice (six items) through job "idempotent". The static count() is
 * called from outside this class, and its total must equal three, one per distinct payload.
 */
package com.garletia.module.batch;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class BatchIdempotentFilterTestCase extends AbstractBatchTestCase
{

    private static int count = 0;

    public static void count()
    {
        count++;
    }

    @Override
    protected String getConfigFile()
    {
        return "batch-idempotent-filter-config.xml";
    }

    @Override
    protected void doSetUp() throws Exception
    {
        super.doSetUp();
        // The counter is static, so it is reset before each test.
        count = 0;
    }

    @Test
    public void idemptotent() throws Exception
    {
        String jobName = "idempotent";
        List<String> payload = createTestPayload();
        payload.addAll(createTestPayload());

        doTest(jobName, payload);

        awaitJobTermination();

        Assert.assertTrue(wasJobSuccessful());
        Assert.assertEquals(payload.size() / 2, count);
    }

}
