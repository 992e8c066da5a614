/*
 * Runs the messageTransformer job over the test payload, waits for it to end, and requires both a
 * successful job and that job's flow assertions.
 */
package com.garletia.module.batch;

import junit.framework.Assert;

import org.junit.Test;
import org.mule.tck.functional.FlowAssert;

public class BatchWithMessageTransformerTestCase extends AbstractBatchTestCase
{

    @Override
    protected String getConfigFile()
    {
        return "batch-message-transformer-config.xml";
    }

    @Test
    public void messageTransformer() throws Exception
    {
        doTest("messageTransformer", createTestPayload());
        awaitJobTermination();
        Assert.assertTrue(wasJobSuccessful());
        FlowAssert.verify("messageTransformer");
    }
}
