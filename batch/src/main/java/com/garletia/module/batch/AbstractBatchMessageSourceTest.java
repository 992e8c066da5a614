package com.garletia.module.batch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

public abstract class AbstractBatchMessageSourceTest extends AbstractBatchTestCase implements Callable
{

    /**
     * Static, so it is shared by every instance; doSetUp replaces it before each test so no
     * payloads from an earlier test are counted. Synchronized because the job calls onCall from
     * several threads at once.
     */
    protected static List<Serializable> payloads;
    protected List<String> testPayload;

    @Override
    protected void doSetUp() throws Exception {
        super.doSetUp();
        payloads = Collections.synchronizedList(new ArrayList<Serializable>());
        testPayload = createTestPayload();
    }

    protected void doAssert() throws Exception {
        awaitJobTermination();
        Assert.assertTrue(wasJobSuccessful());
        Assert.assertEquals(payloads.size(), testPayload.size());
        assertUpperCasePipes(payloads);
    }

    @Override
    public Object onCall(MuleEventContext eventContext) throws Exception
    {
        // Stores the raw payload before delegating, so this list gets every message, even ones the
        // superclass cannot resolve to a record.
        payloads.add((Serializable) eventContext.getMessage().getPayload());
        super.onCall(eventContext);
        return payloads;
    }


}
