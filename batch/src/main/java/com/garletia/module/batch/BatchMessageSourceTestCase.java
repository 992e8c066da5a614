/*
 * Sends the shared test payload into the batch flows of batch-message-source-config.xml, once
 * through a one-way VM endpoint and once over HTTP, then lets the parent's doAssert check the
 * resulting job run.
 */
package com.garletia.module.batch;

import org.junit.Rule;
import org.junit.Test;
import org.mule.tck.junit4.rule.DynamicPort;

public class BatchMessageSourceTestCase extends AbstractBatchMessageSourceTest
{

    /**
     * Picks a free port per run and exposes it under the name port1, which the configuration
     * refers to.
     */
    @Rule
    public DynamicPort httpPort = new DynamicPort("port1");

    @Override
    protected String getConfigFile()
    {
        return "batch-message-source-config.xml";
    }

    @Test
    public void oneWayVM() throws Exception
    {
        muleContext.getClient().dispatch("vm://oneWayVM", getTestEvent(testPayload).getMessage());
        doAssert();
    }

    @Test
    public void httpJobASync() throws Exception
    {
        muleContext.getClient().dispatch(String.format("http://localhost:%d/batchAsync", httpPort.getNumber()), getTestEvent(testPayload).getMessage());
        doAssert();
    }

}
