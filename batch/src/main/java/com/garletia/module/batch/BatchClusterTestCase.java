package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.mule.cluster.functional.AbstractClusterTestCase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.core.Is;
import org.hamcrest.core.IsEqual;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.mockito.internal.matchers.NotNull;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.client.MuleClient;
import org.mule.api.processor.MessageProcessor;

public class BatchClusterTestCase extends AbstractClusterTestCase
{

    /**
     * Sizes the latch; the test dispatches a literal 100 records, so the two numbers must match
     * for the latch to reach zero.
     */
    private static final int recordCount = 100;
    private static MuleContext currentMuleContext;
    private static boolean multipleContextsDetected;
    private static CountDownLatch latch;

    /**
     * Synchronized because the grabber can be called from several threads. The flag records
     * whether any call came from a different context than the one before it.
     */
    public static synchronized void setCurrentMuleContext(final MuleContext muleContext)
    {
        if (currentMuleContext != null)
        {
            // With calls from contexts A, A, B the flag turns true on the third call, and the |=
            // keeps it true afterwards.
            multipleContextsDetected |= currentMuleContext != muleContext;
        }
        currentMuleContext = muleContext;
    }

    @Before
    public void doSetUp() throws Exception
    {
        // Statics outlive test instances, so they are reset before each test.
        currentMuleContext = null;
        multipleContextsDetected = false;
        latch = new CountDownLatch(recordCount);
    }

    @Override
    public String[] getConfigResources()
    {
        return new String[] {"batch-cluster-config.xml"};
    }

    @Test
    @Ignore("TODO: Fix this flaky test")
    public void simpleClusteredBatch() throws Exception
    {
        final MuleClient client = getMuleContext(0).getClient();
        client.dispatch("vm://clusterSimple",  createRandomPayload(100), new HashMap<String,Object>());
        MuleMessage response = client.request("vm://batchClusterCallback", 20000);

        Assert.assertThat(response, NotNull.NOT_NULL);

        final BatchJobInstance jobInstance = (BatchJobInstance) response.getPayload();

        Assert.assertThat(jobInstance, NotNull.NOT_NULL);
        // The await result is ignored: if fewer than 100 records arrive within 20 s, the checks
        // run on whatever was gathered.
        latch.await(20, TimeUnit.SECONDS);

        Assert.assertThat(currentMuleContext, NotNull.NOT_NULL);
        Assert.assertThat(multipleContextsDetected, Is.is(false));
        Assert.assertThat(response.getMuleContext(), IsEqual.equalTo(currentMuleContext));
    }

    private List<String> createRandomPayload(final int howMany)
    {
        final List<String> payload = new ArrayList<String>(howMany);
        for (int i=0; i<howMany; i++)
        {
            payload.add(RandomStringUtils.random(10, false, true));
        }
        return payload;
    }

    public static class MuleContextGrabber implements MessageProcessor
    {

        @Override
        public MuleEvent process(final MuleEvent event) throws MuleException
        {
            BatchClusterTestCase.setCurrentMuleContext(event.getMuleContext());
            BatchClusterTestCase.latch.countDown();
            return event;
        }
    }
}
