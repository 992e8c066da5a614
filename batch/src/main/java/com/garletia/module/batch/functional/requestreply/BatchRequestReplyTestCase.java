/*
 * Sends a list of the integers 0 to 999 into the requestReply flow, waits for the batch job to
 * end, and expects it to succeed with every flow assertion defined in the configuration passing.
 */
package com.garletia.module.batch.functional.requestreply;

import com.garletia.module.batch.AbstractBatchTestCase;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.mule.tck.functional.FlowAssert;

public class BatchRequestReplyTestCase extends AbstractBatchTestCase
{

    @Override
    protected String getConfigFile()
    {
        return "functional/request-reply/batch-request-reply.xml";
    }

    @Test
    public void requestReply() throws Exception
    {
        int size = 1000;
        List<Integer> payload = new ArrayList<Integer>(size);
        for (int i = 0; i < size; i++)
        {
            payload.add(i);
        }
        doTest("requestReply", payload);

        awaitJobTermination();
        Assert.assertTrue(wasJobSuccessful());
        FlowAssert.verify();
    }
}
