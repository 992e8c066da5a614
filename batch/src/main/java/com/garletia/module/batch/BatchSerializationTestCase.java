/*
 * Runs batch jobs from one configuration and checks how they handle payloads. Jobs with a
 * non-serializable input or step payload must still succeed and return "APPLE" as the first result
 * record. Jobs fed SQL timestamp, SQL date, SQL time or plain date values leave their checks to
 * the flow assertions for each job.
 */
package com.garletia.module.batch;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

import junit.framework.Assert;

import org.junit.Test;
import org.mule.tck.functional.FlowAssert;

public class BatchSerializationTestCase extends AbstractBatchTestCase
{

    @Override
    protected String getConfigFile()
    {
        return "batch-serialization-config.xml";
    }

    @Test
    public void nonSerializableInput() throws Exception
    {
        checkSerialized("nonSerializableInput");
    }

    @Test
    public void nonSerializablePayloadInStep() throws Exception
    {
        checkSerialized("nonSerializablePayloadInStep");
    }

    @Test
    public void nonSerializablePayloadInLastStep() throws Exception
    {
        checkSerialized("nonSerializablePayloadInLastStep");
    }

    @Test
    public void sqlTimestampPayload() throws Exception
    {
        assertDateInJob("sqlTimestampPayload", new Timestamp(1401376405000L));
    }

    @Test
    public void sqlDatePayload() throws Exception
    {
        assertDateInJob("sqlDatePayload", new Date(1401376405000L));
    }

    @Test
    public void sqlTimePayload() throws Exception
    {
        assertDateInJob("sqlTimePayload", new Time(1401376405000L));
    }

    @Test
    public void javaDatePayload() throws Exception
    {
        assertDateInJob("javaDatePayload", new java.util.Date(1401376405000L));
    }

    /**
     * Passes three references to the same date object. It waits for the job to end before
     * FlowAssert.verify, so the flow's assertions are checked against a finished job.
     */
    private void assertDateInJob(String jobName, java.util.Date date) throws Exception {
        doTest(jobName, Arrays.asList(date, date, date));
        awaitJobTermination();
        FlowAssert.verify(jobName);
    }

    private void checkSerialized(String jobName) throws Exception
    {
        doTest(jobName, createTestPayload());
        awaitJobTermination();
        Assert.assertTrue(wasJobSuccessful());

        // At least one record must come back before index 0 is read; with none, get(0) would throw
        // instead of failing the assertion.
        Assert.assertTrue(resultRecords.size() >= 1);
        Assert.assertEquals("APPLE", resultRecords.get(0).getPayload());
    }
}
